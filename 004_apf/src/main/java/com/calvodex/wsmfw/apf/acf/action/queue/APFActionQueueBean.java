package com.calvodex.wsmfw.apf.acf.action.queue;

import java.util.ArrayList;

/**
 * The batches one pre-process step queues; submitQueue hands them all to the action queue.
 */
public class APFActionQueueBean {

    private final ArrayList<String[]> entries = new ArrayList<>();

    public void addToQueue(String refName, String moduleName) {
        entries.add(new String[] {refName, moduleName});
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public void submitQueue() throws Exception {
        for (String[] entry : entries) {
            // Every batch is queued as a first run due now. The list is cleared only after all of
            // them are queued.
            APFActionQueueUtil.queue(entry[0], System.currentTimeMillis(), entry[1], false);
        }
        entries.clear();
    }
}

package com.calvodex.wsmfw.apf.acf.action.queue;

/**
 * The retry side of the action queue, registered as APF_ACTION_QUEUE_IMPL.
 */
public class APFActionQueue {

    public Long createRetryActionQueueRow(String refName, Long time, String moduleName) throws Exception {
        // Retry rows are queued with QUEUE_TYPE 1 and run at the given time, not at once.
        return APFActionQueueUtil.queue(refName, time, moduleName, true);
    }

    public void updateRetryActionQueueStatus(Long retryActionQueueId, int status) throws Exception {
        APFActionQueueUtil.updateActionQueueStatus(retryActionQueueId, status);
    }
}

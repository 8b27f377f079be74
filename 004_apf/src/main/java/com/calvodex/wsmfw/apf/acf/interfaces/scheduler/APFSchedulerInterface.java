package com.calvodex.wsmfw.apf.acf.interfaces.scheduler;

/**
 * A job run by the scheduler: executeSchedule runs onInit, onExecute and onComplete in turn.
 */
public interface APFSchedulerInterface {

    void executeSchedule() throws Exception;

    void onInit() throws Exception;

    void onExecute() throws Exception;

    /**
     * Unlike the other steps, it throws no checked exception.
     */
    void onComplete();
}

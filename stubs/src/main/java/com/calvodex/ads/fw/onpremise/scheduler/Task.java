// Stand-in for the maker's scheduler framework: the type of the task classes that TaskEngine_Task names.
package com.calvodex.ads.fw.onpremise.scheduler;

public interface Task {

    /** Runs the task once for the schedule that came due. */
    void executeTask(Long scheduleId) throws Exception;
}

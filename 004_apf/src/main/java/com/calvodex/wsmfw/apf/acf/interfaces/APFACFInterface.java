package com.calvodex.wsmfw.apf.acf.interfaces;

import com.adventnet.persistence.Persistence;

/**
 * What the action framework needs from the program that hosts it: cache space, database, thread
 * pools, queue stopping and clean-up after a run. The host registers its implementation under the
 * ObjectFactory key "APF_AMF_IMPL".
 */
public interface APFACFInterface {

    String getCommonSpaceName() throws Exception;

    Persistence getCommonDBPersistence() throws Exception;

    /**
     * The host names the thread pool for each module, so modules may run on separate pools.
     */
    String getThreadPoolName(String moduleName) throws Exception;

    boolean stopQueue(boolean isRetry) throws Exception;

    boolean processCleaning(long referenceActionId, boolean isEvent) throws Exception;
}

package com.calvodex.wsmfw.apf.acf.core.executor;

/**
 * Sends the built request and stores the response (or the failure) on the executor bean.
 */
public interface APFActionExecutorInterface {

    void doExecute(APFActionExecutorBean actionExecutorBean) throws Exception;

    /**
     * For a retried action: sends the request again as it was built.
     */
    void reExecute(APFActionExecutorBean actionExecutorBean) throws Exception;
}

package com.calvodex.wsmfw.apf.acf.core.executor;

import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderUtil;
import com.calvodex.wsmfw.apf.acf.core.executor.impl.APFActionRESTAPIExecutorImpl;

/**
 * The execution step of an action: the executor named by the input's EXECUTOR_ID
 * (APFActionExecutors; the REST executor when none) sends the request; the bean keeps the response,
 * the failure and the next-page token.
 */
public class APFActionExecutorBean {

    private final APFActionBuilderBean actionBuilderBean;
    private APFActionExecutorInterface executor = null;
    private Object actionResponse = null;
    private Exception exception = null;
    private String nextToken = null, nextTokenRequestStructure = null;

    public APFActionExecutorBean(APFActionBuilderBean actionBuilderBean) {
        this.actionBuilderBean = actionBuilderBean;
    }

    /**
     * Must run before execute, which uses the executor chosen here.
     */
    public APFActionExecutorBean build() throws Exception {
        Long executorId = actionBuilderBean.getActionInput().getExecutorId();
        executor = (APFActionExecutorInterface) APFActionBuilderUtil.newImpl(executorId == null ? null : DBUtil.getRowFromTable("APFActionExecutors", "EXECUTOR_ID", executorId), APFActionRESTAPIExecutorImpl.class);
        return this;
    }

    /** Sends the request; a retried action is sent again as it was built. */
    public void execute(boolean isRetried) throws Exception {
        // Clearing both first means a response or failure left from an earlier attempt or page is
        // never read as this call's outcome.
        actionResponse = null;
        exception = null;
        if (isRetried) {
            executor.reExecute(this);
        } else {
            executor.doExecute(this);
        }
    }

    /** True while the last parsed page named a next page. */
    public boolean hasNext() {
        // execute never clears nextToken, so a parser must set it back to null on the last page or
        // hasNext stays true.
        return nextToken != null;
    }

    public APFActionBuilderBean getActionBuilderBean() {
        return actionBuilderBean;
    }

    public Object getActionResponse() {
        return actionResponse;
    }

    public void setActionResponse(Object actionResponse) {
        this.actionResponse = actionResponse;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public String getNextToken() {
        return nextToken;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
    }

    public String getNextTokenRequestStructure() {
        return nextTokenRequestStructure;
    }

    /**
     * Sets nextTokenRequestStructure despite the shorter name.
     */
    public void setNextTokenStructure(String nextTokenRequestStructure) {
        this.nextTokenRequestStructure = nextTokenRequestStructure;
    }
}

/*
 * Holds the outcome of one action run, filled through setters and read back by the steps that run
 * the action. Only the two ids can be given at construction, and appConfigId can be replaced
 * later.
 */
package com.calvodex.wsmfw.apf.acf.bean.io;

import java.io.Serializable;

/**
 * The outcome of one action run: the parsed result (or the exception), its status and HTTP code,
 * and whether the run asks for a retry.
 */
public class APFActionResult implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private Long appConfigId = null, appEntityActionId = null;
    /**
     * Being transient, the result is dropped by Java serialization, so a deserialized copy has a
     * null result but keeps its ids, flags and code.
     */
    private transient Object result = null;
    /**
     * Every flag starts false, so a fresh result reads as a failure that needs no retry and was
     * never retried.
     */
    private boolean resultStatus = false, retryNeeded = false, isRetried = false;
    /**
     * An Integer, so a run that set no code keeps null.
     */
    private Integer resultCode = null;

    public APFActionResult() {
    }

    public APFActionResult(Long appConfigId, Long appEntityActionId) {
        this.appConfigId = appConfigId;
        this.appEntityActionId = appEntityActionId;
    }

    public void setAppConfigId(Long appConfigId) {
        this.appConfigId = appConfigId;
    }

    public Long getAppConfigId() {
        return appConfigId;
    }

    public Long getAppEntityActionId() {
        return appEntityActionId;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }

    public void setResultStatus(boolean resultStatus) {
        this.resultStatus = resultStatus;
    }

    public boolean getResultStatus() {
        return resultStatus;
    }

    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public void setRetryNeeded(boolean retryNeeded) {
        this.retryNeeded = retryNeeded;
    }

    public boolean isRetryNeeded() {
        return retryNeeded;
    }

    public void setIsRetried(boolean isRetried) {
        this.isRetried = isRetried;
    }

    public boolean getIsRetried() {
        return isRetried;
    }

    @Override
    public APFActionResult clone() throws CloneNotSupportedException {
        // Object.clone copies field by field, so the copy shares the same result object with the
        // original.
        return (APFActionResult) super.clone();
    }
}

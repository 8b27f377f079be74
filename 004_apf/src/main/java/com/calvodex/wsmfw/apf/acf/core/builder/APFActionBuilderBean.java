package com.calvodex.wsmfw.apf.acf.core.builder;

import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.builder.impl.APFActionRESTAPIBuilderImpl;

import org.json.JSONObject;

/**
 * The build step of an action: the builder named by the input's BUILDER_ID (APFActionBuilders;
 * the REST builder when none) fills the URL and API beans, or stores the failure.
 */
public class APFActionBuilderBean {

    private final APFActionInput actionInput;
    private APFAPIURLBean urlBuilder = null;
    private APFAPIBean apiBuilder = null;
    private Exception exception = null;

    public APFActionBuilderBean(APFActionInput actionInput) {
        this.actionInput = actionInput;
    }

    private APFActionBuilderInterface builder() throws Exception {
        Long builderId = actionInput.getBuilderId();
        // With no BUILDER_ID, a null row is passed with the REST builder class as the fallback.
        return (APFActionBuilderInterface) APFActionBuilderUtil.newImpl(builderId == null ? null : DBUtil.getRowFromTable("APFActionBuilders", "BUILDER_ID", builderId), APFActionRESTAPIBuilderImpl.class);
    }

    /** Builds from the database configuration, or again from the stored one on a retry. */
    public APFActionBuilderBean build(boolean isRetried) throws Exception {
        // A retry rebuilds from the stored configuration instead of reading the database again.
        if (isRetried) {
            builder().reBuild(this);
        } else {
            builder().doBuild(this);
        }
        return this;
    }

    /**
     * Explicit builder values always go through doBuild, never reBuild.
     */
    public APFActionBuilderBean build(JSONObject builderValues) throws Exception {
        builder().doBuild(this, builderValues);
        return this;
    }

    public APFActionInput getActionInput() {
        return actionInput;
    }

    public APFAPIURLBean getURLBuilder() {
        // This is null until the builder sets it.
        return urlBuilder;
    }

    public void setURLBuilder(APFAPIURLBean urlBuilder) {
        this.urlBuilder = urlBuilder;
    }

    public APFAPIBean getApiBuilder() {
        return apiBuilder;
    }

    public void setApiBuilder(APFAPIBean apiBuilder) {
        this.apiBuilder = apiBuilder;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}

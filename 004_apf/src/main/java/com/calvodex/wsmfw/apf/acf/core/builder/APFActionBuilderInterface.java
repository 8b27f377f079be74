package com.calvodex.wsmfw.apf.acf.core.builder;

import org.json.JSONObject;

/**
 * Builds an action's request (URL and API beans) onto the builder bean; failures are stored on it.
 */
public interface APFActionBuilderInterface {

    /**
     * Builds from the action's own configuration; build failures are kept on the bean for the
     * caller to check.
     */
    void doBuild(APFActionBuilderBean actionBuilderBean) throws Exception;

    /**
     * Same build, but with the builder values handed in by the caller as JSON.
     */
    void doBuild(APFActionBuilderBean actionBuilderBean, JSONObject builderValues) throws Exception;

    /** Builds a retried action again from the configuration stored when it failed. */
    void reBuild(APFActionBuilderBean actionBuilderBean) throws Exception;
}

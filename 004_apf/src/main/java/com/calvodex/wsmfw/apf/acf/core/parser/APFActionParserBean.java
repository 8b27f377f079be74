/*
 * Runs the parse step of an action and hands the parsed page on. build picks where the parser
 * takes its settings from: the database, or the JSON values passed in, and the JSON route also
 * makes parse deliver the page to the caller's callback. parse needs a prior build. After doParse,
 * parse reads the status, code and result from the shared APFActionResult and passes them on along
 * with any delta token.
 */
package com.calvodex.wsmfw.apf.acf.core.parser;

import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderUtil;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.parser.impl.APFActionRESTAPIParserImpl;

import org.json.JSONObject;

/**
 * The parse step of an action: the parser named by the input's PARSER_ID (APFActionParsers; the
 * REST parser when none) fills the result. Each parsed page is then handed on: to the callback
 * class named in the parser values, or, for a queued action, to the result store of its group.
 */
public class APFActionParserBean {

    private final APFActionExecutorBean actionExecutorBean;
    private final APFActionResult actionResult;
    private APFActionParserInterface parser = null;
    /**
     * This is set only by build(JSONObject); when it is non-null, parse routes the page to the
     * callback.
     */
    private JSONObject parserValues = null;
    /**
     * Stays null unless setDeltaToken is called, and is passed on with each page.
     */
    private String deltaToken = null;

    public APFActionParserBean(APFActionExecutorBean actionExecutorBean, APFActionResult actionResult) {
        this.actionExecutorBean = actionExecutorBean;
        this.actionResult = actionResult;
    }

    /**
     * Each call creates a new parser: the class from the APFActionParsers row of PARSER_ID, or the
     * REST parser when no id is set.
     */
    private APFActionParserInterface newParser() throws Exception {
        Long parserId = actionExecutorBean.getActionBuilderBean().getActionInput().getParserId();
        return (APFActionParserInterface) APFActionBuilderUtil.newImpl(parserId == null ? null : DBUtil.getRowFromTable("APFActionParsers", "PARSER_ID", parserId), APFActionRESTAPIParserImpl.class);
    }

    public APFActionParserBean build() throws Exception {
        parser = newParser();
        // The parser receives this bean, through which it reaches the executor's response and the
        // shared result.
        parser.initWithDbData(this);
        return this;
    }

    public APFActionParserBean build(JSONObject parserValues) throws Exception {
        this.parserValues = parserValues;
        parser = newParser();
        parser.initWithJSONData(this, parserValues);
        return this;
    }

    public void parse() throws Exception {
        parser.doParse();
        APFActionInput actionInput = actionExecutorBean.getActionBuilderBean().getActionInput();
        Object data = actionResult.getResult();
        // An Exception left as the result is wrapped in a JSONObject holding its message and the
        // exception itself.
        if (data instanceof Exception) {
            data = new JSONObject().put(APFActionParserUtil.EXCEPTION_TITLE, ((Exception) data).getMessage()).put(APFActionParserUtil.EXCEPTION_TRACE, data);
        }
        // The callback takes priority: when parser values are set, the page goes to the caller
        // even for a queued action, and the retry flag is not checked.
        if (parserValues != null) {
            APFActionParserUtil.sendResultToCaller(actionInput.getRequestId(), actionResult.getResultStatus(), data, deltaToken, actionResult.getResultCode(),
                    parserValues.optString("CALLBACK_CLASS_NAME", null), parserValues.optString("CALLBACK_METHOD_NAME", null));
        } else if (actionInput.getExecutableActionGroupId() != null && !actionResult.isRetryNeeded()) {
            // A queued action stores its page only when no retry is pending. An action with
            // neither parser values nor a group id is not handed on at all.
            APFActionParserUtil.storeResultInDS(actionInput.getRequestId(), actionResult.getResultStatus(), actionResult.getIsRetried(), data, deltaToken, actionResult.getResultCode(), actionInput.getExecutableActionGroupId().toString());
        }
    }

    public APFActionExecutorBean getActionExecutorBean() {
        return actionExecutorBean;
    }

    public APFActionResult getActionResult() {
        return actionResult;
    }

    public String getDeltaToken() {
        return deltaToken;
    }

    public void setDeltaToken(String deltaToken) {
        this.deltaToken = deltaToken;
    }
}

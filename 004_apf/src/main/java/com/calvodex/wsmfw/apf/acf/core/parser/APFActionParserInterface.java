package com.calvodex.wsmfw.apf.acf.core.parser;

import org.json.JSONObject;

/**
 * Turns the executor's response into the action result, with paging and retry decisions.
 */
public interface APFActionParserInterface {

    /** Takes the parsing structures of the action's URL from APFAPIValues. */
    void initWithDbData(APFActionParserBean actionParserBean) throws Exception;

    /** Takes the parsing structures from the given values (STRUCTURES, CALLBACK_CLASS_NAME ...). */
    void initWithJSONData(APFActionParserBean actionParserBean, JSONObject parserValues);

    /**
     * Must leave the action result filled; parse hands on whatever the result holds afterwards.
     */
    void doParse() throws Exception;
}

/*
 * Runs connector actions by chaining three beans. An APFActionBuilderBean is made from the input,
 * an APFActionExecutorBean from the builder, and an APFActionParserBean from the executor and the
 * result holder. Each method builds all three first, then calls execute on the executor and parse
 * on the parser, in that order, once per response. List fetches and quick callbacks repeat that
 * pair while the executor reports more pages through hasNext. The retry flag from APFActionResult
 * is passed to the builder and to the first request.
 */
package com.calvodex.wsmfw.apf.acf.core;

import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionResult;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.parser.APFActionParserBean;

import org.json.JSONObject;

/**
 * Service class is used to fetch objects and perform actions
 */

public class APFExecutionService {

    /**
     * Fetches a single object
     * @param actionInput
     * @param actionResult
     * @throws Exception
     */
    public static void fetchObject(APFActionInput actionInput, APFActionResult actionResult) throws Exception {
        // The parser is bound to the executor and result before any request is sent, so each parse
        // reads the response of the execute call just before it.
        APFActionBuilderBean             actionBuilderBean = new APFActionBuilderBean(actionInput).build(actionResult.getIsRetried());
        APFActionExecutorBean          actionExecutorBean  = new APFActionExecutorBean(actionBuilderBean).build();
        APFActionParserBean               actionParserBean = new APFActionParserBean(actionExecutorBean, actionResult).build();

        actionExecutorBean.execute(actionResult.getIsRetried());
        actionParserBean.parse();
    }

    /**
     * Fetches list of objects
     * @param actionInput
     * @param actionResult
     * @throws Exception
     */
    public static void fetchObjects(APFActionInput actionInput, APFActionResult actionResult) throws Exception {
        // Same chain as fetchObject, but responses are read page by page until hasNext is false.
        APFActionBuilderBean actionBuilderBean  =  new APFActionBuilderBean(actionInput).build(actionResult.getIsRetried());
        APFActionExecutorBean actionExecutorBean = new APFActionExecutorBean(actionBuilderBean).build();
        APFActionParserBean actionParserBean     = new APFActionParserBean(actionExecutorBean, actionResult).build();
        // On a retry only the first request is sent with the retry flag set. Later pages are sent
        // with false, and the while loop checks hasNext before each later page.
        if(actionResult.getIsRetried()){
            actionExecutorBean.execute(actionResult.getIsRetried());
            actionParserBean.parse();
            while (actionExecutorBean.hasNext()) {
                actionExecutorBean.execute(false);
                actionParserBean.parse();
            }
        }
        else {
            // Without a retry, the do-while sends at least one request even if hasNext would
            // already be false, and it passes false on every call.
            do {
                actionExecutorBean.execute(false);
                actionParserBean.parse();
            } while (actionExecutorBean.hasNext());
        }
    }

    /**
     * This method fetches data from DB.
     * @param actionInput
     * @param actionResult
     * @throws Exception
     */
    public static void fetchDBObject(APFActionInput actionInput, APFActionResult actionResult) throws Exception {
        // Unlike the other methods, the builder is not built here, so the executor gets it as
        // constructed from the input.
        APFActionBuilderBean actionBuilderBean  = new APFActionBuilderBean(actionInput);
        APFActionExecutorBean actionExecutorBean = new APFActionExecutorBean(actionBuilderBean).build();
        APFActionParserBean actionParserBean     = new APFActionParserBean(actionExecutorBean, actionResult).build();

        actionExecutorBean.execute(actionResult.getIsRetried());
        actionParserBean.parse();
    }

    /**
     * Create an object
     * @param actionInput
     * @param actionResult
     * @throws Exception
     */
    public static void createObject(APFActionInput actionInput, APFActionResult actionResult) throws Exception {
        APFActionBuilderBean             actionBuilderBean = new APFActionBuilderBean(actionInput).build(actionResult.getIsRetried());
        APFActionExecutorBean          actionExecutorBean  = new APFActionExecutorBean(actionBuilderBean).build();
        APFActionParserBean               actionParserBean = new APFActionParserBean(actionExecutorBean, actionResult).build();

        actionExecutorBean.execute(actionResult.getIsRetried());
        actionParserBean.parse();
    }

    /**
     * Perform the quick callback action.
     * @param actionInput
     * @param actionResult
     * @param actionValues
     * @throws Exception
     */
    public static void quickCallbackAction(APFActionInput actionInput, APFActionResult actionResult, JSONObject actionValues) throws Exception {
        // PARSER_VALUES is required, because getJSONObject throws when it is missing.
        JSONObject                         parserValues = actionValues.getJSONObject("PARSER_VALUES");
        // Both callback names are checked before anything is built.
        if(parserValues.getString("CALLBACK_CLASS_NAME") != null && parserValues.getString("CALLBACK_METHOD_NAME") != null) {
            // The builder takes its URL values from URL_VALUES, and the parser below takes the
            // same PARSER_VALUES object.
            APFActionBuilderBean          actionBuilderBean = new APFActionBuilderBean(actionInput).build(actionValues.getJSONObject("URL_VALUES"));
            APFActionExecutorBean       actionExecutorBean  = new APFActionExecutorBean(actionBuilderBean).build();
            APFActionParserBean            actionParserBean = new APFActionParserBean(actionExecutorBean, actionResult).build(actionValues.getJSONObject("PARSER_VALUES"));

            actionExecutorBean.execute(false);
            actionParserBean.parse();
            // The next token request structure is read and set only when the first response
            // reports more pages. A single-page response therefore never needs
            // STRUCTURES.NEXT_TOKEN_REQUEST_STRUCTURE.
            if(actionExecutorBean.hasNext()) {
                String nextTokenRequestStructure = actionValues.getJSONObject("PARSER_VALUES").getJSONObject("STRUCTURES").getString("NEXT_TOKEN_REQUEST_STRUCTURE");
                actionExecutorBean.setNextTokenStructure(nextTokenRequestStructure);
                while (actionExecutorBean.hasNext()) {
                    actionExecutorBean.execute(false);
                    actionParserBean.parse();
                }
            }
        } else {
            // Reached when the callback name check fails. No request has been sent by then.
            throw new NullPointerException("callback class or method name not found for quick callback action execution");
        }
    }

    /**
     * Build the action URL with the given params dynamically and fetch results from a REST API
     * @param     actionInput     Empty APFActionInput
     * @param     actionResult    Empty APFActionResult
     * @param     actionValues    Required URL values to build the action
     * @return JSONObject         Returns the fetched results
     */
    public static JSONObject quickAction(APFActionInput actionInput, APFActionResult actionResult, JSONObject actionValues) throws Exception {
        // Builds the action from URL_VALUES and sends one request with the result's retry flag. No
        // further pages are fetched.
        APFActionBuilderBean          actionBuilderBean = new APFActionBuilderBean(actionInput).build(actionValues.getJSONObject("URL_VALUES"));
        APFActionExecutorBean        actionExecutorBean = new APFActionExecutorBean(actionBuilderBean).build();
        APFActionParserBean             actionParserBean = new APFActionParserBean(actionExecutorBean, actionResult).build(actionValues.getJSONObject("PARSER_VALUES"));

        actionExecutorBean.execute(actionResult.getIsRetried());
        actionParserBean.parse();
        // The parsed result must be a JSONObject, otherwise the cast throws ClassCastException.
        return (JSONObject)(actionResult.getResult());
    }

    /**
     * Fetches list of objects.
     * @param actionInput
     * @param actionResult
     * @throws Exception
     */
    @Deprecated
    public static void fetchObjectsWithAuthUpdation(APFActionInput actionInput, APFActionResult actionResult) throws Exception {
        // Runs the same retry and paging sequence as fetchObjects.
        APFActionBuilderBean actionBuilderBean  =  new APFActionBuilderBean(actionInput).build(actionResult.getIsRetried());
        APFActionExecutorBean actionExecutorBean = new APFActionExecutorBean(actionBuilderBean).build();
        APFActionParserBean actionParserBean     = new APFActionParserBean(actionExecutorBean, actionResult).build();
        if(actionResult.getIsRetried()){
            actionExecutorBean.execute(actionResult.getIsRetried());
            actionParserBean.parse();
            while (actionExecutorBean.hasNext()) {
                actionExecutorBean.execute(false);
                actionParserBean.parse();
            }
        }
        else {
            do {
                actionExecutorBean.execute(false);
                actionParserBean.parse();
            } while (actionExecutorBean.hasNext());
        }
    }
}

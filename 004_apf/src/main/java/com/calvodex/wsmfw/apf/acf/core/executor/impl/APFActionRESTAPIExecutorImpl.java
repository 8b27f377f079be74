/*
 * Sends an action's HTTP request with a JSON body and stores the result on the executor bean.
 * doExecute works only when the builder reported no exception. For paged calls it first applies
 * the next-token rewrite and appends authorization headers, then adds the query params to the URL
 * and sends the request. reExecute resends the request as it stands now, without either of those
 * steps. Both methods catch failures and store them on the bean, and both send through
 * constructHttpReqAndGetResponse, which the stream subclass overrides.
 */
package com.calvodex.wsmfw.apf.acf.core.executor.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorHandler;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorInterface;
import com.calvodex.wsmfw.apf.integration.connection.handler.APFCredentialModuleHandler;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFActionRESTAPIExecutorImpl implements APFActionExecutorInterface {

    private static final Logger LOGGER = Logger.getLogger(APFActionRESTAPIExecutorImpl.class.getName());

    @Override
    public void doExecute(APFActionExecutorBean actionExecutorBean) throws Exception {
        APFActionBuilderBean actionBuilderBean = actionExecutorBean.getActionBuilderBean();
        // A builder exception is copied to the executor bean, and no request is sent.
        if (actionBuilderBean.getException() == null) {
            try {
                APFActionInput actionInput = actionBuilderBean.getActionInput();

                APFAPIURLBean urlBuilder = actionBuilderBean.getURLBuilder();
                APFAPIBean apiBuilder = actionBuilderBean.getApiBuilder();
                //Next call
                if (actionExecutorBean.hasNext()) {
                    // The next-token rewrite runs first, so the header lookup below receives the
                    // URL and API builders after they have been updated.
                    APFActionExecutorHandler.setNextToken(actionExecutorBean);
                    apiBuilder.appendHeaders(APFCredentialModuleHandler.getAuthorizationHeaderMap(actionInput,actionInput.getCredentialId(), null, APFCredentialUtil.getURLKeys(actionInput.getCredentialId(), actionInput.getAppConfigId()), apiBuilder, actionBuilderBean.getURLBuilder()));
                }

                // Query params are joined to the URL only now, so changes made by setNextToken to
                // the params are included.
                String absoluteURL = HttpUtil.constructUrl(urlBuilder.getAbsoluteURL(), apiBuilder.getQueryParams());

                HttpUtil.HttpResult httpResponse = constructHttpReqAndGetResponse(absoluteURL, urlBuilder, apiBuilder);
                
                // A response that is not a success is still stored as the action response. It is
                // not turned into an exception.
                if(httpResponse.isSuccess()){
                    LOGGER.log(Level.INFO,"APFActionRESTAPIExecutorImpl Response : Http Result is success.");
                }else{
                    LOGGER.log(Level.INFO,"APFActionRESTAPIExecutorImpl Response : Http Error Response  {0}",httpResponse.toString());
                }
                
                actionExecutorBean.setActionResponse(httpResponse);
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception occurred in executor", exception);
                // Failures are recorded on the bean instead of propagating, so callers must check
                // the bean for an exception.
                actionExecutorBean.setException(exception);

            }

        } else {
            LOGGER.log(Level.INFO, "Exception is forward from the builder");
            actionExecutorBean.setException(actionBuilderBean.getException());
        }

    }

    @Override
    public void reExecute(APFActionExecutorBean actionExecutorBean) throws Exception {

        APFActionBuilderBean actionBuilderBean = actionExecutorBean.getActionBuilderBean();
        if (actionBuilderBean.getException() == null) {
            try {
                APFAPIURLBean urlBuilder = actionBuilderBean.getURLBuilder();
                APFAPIBean apiBuilder = actionBuilderBean.getApiBuilder();
                String absoluteURL = HttpUtil.constructUrl(urlBuilder.getAbsoluteURL(), apiBuilder.getQueryParams());

                HttpUtil.HttpResult httpResponse = constructHttpReqAndGetResponse(absoluteURL, urlBuilder, apiBuilder);
                if(httpResponse.isSuccess()){
                    LOGGER.log(Level.INFO,"APFActionRESTAPIExecutorImpl Response : Http Result is success.");
                }else{
                    LOGGER.log(Level.INFO,"APFActionRESTAPIExecutorImpl Response : Http Error Response  {0}",httpResponse.toString());
                }
                actionExecutorBean.setActionResponse(httpResponse);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred in executor", e);
                actionExecutorBean.setException(e);
            }

        } else {
            LOGGER.log(Level.INFO, "Exception is forward from the builder");
            actionExecutorBean.setException(actionBuilderBean.getException());
        }

    }

    public HttpUtil.HttpResult constructHttpReqAndGetResponse(String absoluteURL, APFAPIURLBean urlBuilder, APFAPIBean apiBuilder) throws Exception {
        JSONObject bodyContent;
        Object bodyContentObj = apiBuilder.getBodyContent();
        // A null body becomes an empty object, so processHttpRequest always receives a JSONObject.
        // A Map is copied into a new object, while a JSONObject is passed through as the same
        // instance.
        if (bodyContentObj == null) {
            bodyContent = new JSONObject();
        } else if (bodyContentObj instanceof JSONObject){
            bodyContent = (JSONObject)bodyContentObj;
        } else if (bodyContentObj instanceof Map){
            bodyContent = new JSONObject((Map) bodyContentObj);
        } else {    // other objects are read as beans
            bodyContent = new JSONObject(bodyContentObj);
        }
        LOGGER.log(Level.FINE, "RestAPIExecutor : Going to send third party request");
        // The headers are converted to a JSONObject. The timeout comes from the URL builder.
        HttpUtil.HttpResult httpResponse = HttpUtil.processHttpRequest(
                absoluteURL,
                urlBuilder.getMethod(),
                new JSONObject(apiBuilder.getHeaders()),
                bodyContent,
                urlBuilder.getTimeout()
        );
        // This is logged at CONFIG level after the call, and it includes the full request body and
        // response content.
        LOGGER.log(Level.CONFIG, "APFActionRESTAPIExecutorImpl: Request URL " + absoluteURL + " | Request Type: " + urlBuilder.getMethod() + " | Request Body: " + bodyContent);
        LOGGER.log(Level.CONFIG, "APFActionRESTAPIExecutorImpl: Response Code: " + httpResponse.getStatus() + " | Response Body: " + httpResponse.getContent());
        return httpResponse;
    }
}

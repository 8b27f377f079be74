/*
 * Sends an action's request with a form-url-encoded body. doExecute applies the next-token rewrite
 * when hasNext is true, but unlike the REST executor it does not append authorization headers. It
 * flattens the body JSON into name/value pairs and encodes them as a UTF-8 form entity. That
 * entity goes onto a request chosen by the HTTP method, the builder's headers are copied on, and
 * the request is sent through HttpUtil.getHttpResponse. The result, or any caught exception, is
 * stored on the executor bean.
 */
package com.calvodex.wsmfw.apf.acf.core.executor.impl;

import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorBean;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorHandler;
import com.calvodex.wsmfw.apf.acf.core.executor.APFActionExecutorInterface;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class APFActionURLEncodedExecutorImpl implements APFActionExecutorInterface{
    
    private static final Logger LOGGER = Logger.getLogger(APFActionURLEncodedExecutorImpl.class.getName());

    @Override
    public void doExecute(APFActionExecutorBean actionExecutorBean) throws Exception {
        APFActionBuilderBean actionBuilderBean = actionExecutorBean.getActionBuilderBean();
        if (actionBuilderBean.getException() == null) {

            try {
                APFAPIURLBean urlBuilder = actionBuilderBean.getURLBuilder();
                if (actionExecutorBean.hasNext()) {
                    APFActionExecutorHandler.setNextToken(actionExecutorBean);
                }
                APFAPIBean apiBuilder = actionBuilderBean.getApiBuilder();
                String absoluteURL = HttpUtil.constructUrl(urlBuilder.getAbsoluteURL(), apiBuilder.getQueryParams());
                // A null body gives an empty JSONObject, so the form
                // is empty, not missing.
                JSONObject bodyContentAsJSON = apiBuilder.getBodyContentAsJSON();
                // The array holds keys and values alternately. For example, {"a":1,"b":"x"} gives
                // ["a","1","b","x"] and then the form a=1&b=x. The pair order follows JSONObject's
                // key iteration order.
                String[] postParamStrings = new String[bodyContentAsJSON.length()*2];
                int index = 0;
                for(Iterator<String> it = bodyContentAsJSON.keys();it.hasNext();){
                    String key = it.next();
                    postParamStrings[index++] = key;
                    // Each value is converted with toString, so a nested object or array is sent
                    // as its JSON text.
                    postParamStrings[index++] = bodyContentAsJSON.get(key).toString();
                }
                ArrayList<NameValuePair> postParameters = new ArrayList<>();
                for (int i = 0; i <postParamStrings.length; i+=2) {
                    postParameters.add(new BasicNameValuePair(postParamStrings[i], postParamStrings[i + 1]));
                }
                StringEntity entity = new UrlEncodedFormEntity(postParameters, StandardCharsets.UTF_8);

                JSONObject headerProperties = new JSONObject(apiBuilder.getHeaders());
                // A GET or DELETE request gets no entity, so the form body is dropped for those
                // methods.
                HttpRequestBase httpRequestBase = getHttpRequestBase(actionBuilderBean.getURLBuilder().getMethod(), entity);
                httpRequestBase.setURI(URI.create(absoluteURL));
                Iterator<String> headerItr = headerProperties.keys();
                while (headerItr.hasNext()) {
                    String headerKey = headerItr.next();
                    httpRequestBase.setHeader(headerKey, headerProperties.getString(headerKey));

                }
                // The raw body is logged only for reference. The form entity was already built
                // from the JSON view of it.
                if (apiBuilder.getBodyContent() != null) {
                    LOGGER.log(Level.INFO,"APFActionRESTAPIExecutorImpl : Http Body Content : {0}",apiBuilder.getBodyContent().toString());
                }
                HttpUtil.HttpResult httpResponse = HttpUtil.getHttpResponse(httpRequestBase, urlBuilder.getTimeout());
                if(httpResponse.isSuccess()){
                    LOGGER.log(Level.INFO,"APFActionRESTAPIExecutorImpl Response : Http Result is success.");
                }else{
                    LOGGER.log(Level.INFO,"APFActionRESTAPIExecutorImpl Response : Http Error Response  {0}",httpResponse.toString());
                }
                actionExecutorBean.setActionResponse(httpResponse);
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "Exception occurred in executor", exception);
                actionExecutorBean.setException(exception);
            }

        } else {
            LOGGER.log(Level.INFO, "Exception is forward from the builder");
            actionExecutorBean.setException(actionBuilderBean.getException());
        }
    }

    @Override
    public void reExecute(APFActionExecutorBean actionExecutorBean) throws Exception {

        // Because this simply calls doExecute, a retry also runs setNextToken again when hasNext
        // is true.
        doExecute(actionExecutorBean);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    // Unknown methods fall back to GET
    public static HttpRequestBase getHttpRequestBase(String method, StringEntity requestEntity) {
        // Method names are matched case-sensitively, so "post" is sent as a GET. A null method
        // makes the switch throw a NullPointerException.
        switch (method) {
            case "POST":
                HttpPost httpPost = new HttpPost();
                // A null entity gives a POST with no body.
                if (requestEntity != null) {
                    httpPost.setEntity(requestEntity);
                }
                return httpPost;
            case "DELETE":
                // The entity is ignored for DELETE.
                return new HttpDelete();
            case "PATCH":
                HttpPatch httpPatch = new HttpPatch();
                if (requestEntity != null) {
                    httpPatch.setEntity(requestEntity);
                }
                return httpPatch;
            case "PUT":
                HttpPut httpPut = new HttpPut();
                if (requestEntity != null) {
                    httpPut.setEntity(requestEntity);
                }
                return httpPut;
        }
        return new HttpGet();
    }
}

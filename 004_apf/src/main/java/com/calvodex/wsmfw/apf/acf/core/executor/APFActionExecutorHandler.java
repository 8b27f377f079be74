/*
 * Rewrites a paged request so that it fetches the next page. When the executor bean holds no
 * next-token structure, setNextToken loads one from the APFAPIValues row for the action's URL id.
 * It then splits the structure on ";;" and uses the first piece as a code that chooses where the
 * bean's next token goes: the URL builder's absolute URL, the API builder's query params, or the
 * body content. Query params are a flat array that alternates key and value. The REST and
 * URL-encoded executors call this before sending whenever hasNext is true.
 */
package com.calvodex.wsmfw.apf.acf.core.executor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;
import com.calvodex.wsmfw.apf.acf.core.builder.APFActionBuilderBean;
import com.calvodex.wsmfw.apf.acf.util.JSONTransformerUtil;
import com.calvodex.wsmfw.apf.common.iamapps.server.util.JSONMergeUtil;
import com.calvodex.wsmfw.apf.integration.connection.util.APFCredentialUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class APFActionExecutorHandler {

    private static final Logger LOGGER = Logger.getLogger(APFActionExecutorHandler.class.getName());

    public static void setNextToken(APFActionExecutorBean executorBean) throws Exception {
        APFActionBuilderBean actionBuilderBean = executorBean.getActionBuilderBean();
        // A structure already set on the bean, for example from input data, takes priority, and
        // then the database is not read.
        if (executorBean.getNextTokenRequestStructure() == null) {
            Row urlValuesRow = DBUtil.getRowFromTable("APFAPIValues", "URL_ID", actionBuilderBean.getActionInput().getURLId());
            if (urlValuesRow != null) {
                executorBean.setNextTokenStructure((String) urlValuesRow.get("NEXT_TOKEN_REQUEST_STRUCTURE"));
            } else {
                LOGGER.log(Level.INFO, "No request structure is found in DB or through input data");
            }
        }

        //commonly get next token structure and value
        String nextTokenStructure = executorBean.getNextTokenRequestStructure();
        String nextToken = executorBean.getNextToken();

        // For example, "1003;;page" gives dataValue[0] = "1003" and dataValue[1] = "page". Some
        // cases read dataValue[1] or dataValue[2], so the structure must carry those pieces.
        String[] dataValue = nextTokenStructure.split(";;");
        LOGGER.log(Level.INFO, "Going to construct next token value for :: {0}", nextTokenStructure);

        switch (dataValue[0]) {
            case "1000":
                APFAPIURLBean urlBuilder = actionBuilderBean.getURLBuilder();
                // The token is appended to the base URL. The URL keys for the action's credential
                // and app config are then passed to processBaseURL.
                urlBuilder.setAbsoluteURL(urlBuilder.getBaseURL() + nextToken);
                urlBuilder.processBaseURL(APFCredentialUtil.getURLKeys(actionBuilderBean.getActionInput().getCredentialId(), actionBuilderBean.getActionInput().getAppConfigId()));
                break;
            case "1001":
                urlBuilder = actionBuilderBean.getURLBuilder();
                // The token is used as the whole URL, not as a suffix.
                urlBuilder.setAbsoluteURL(nextToken);
                
                //The next token is a full URL; clear the query params when the structure asks for it
                if (dataValue[1].contains("<RemoveQueryParams>")) {
                    actionBuilderBean.getApiBuilder().setQueryParams(new String[]{});
                }
                break;
            case "1002":
                // dataValue[1] is parsed into a model with ATTRIBUTE_NAME and ATTRIBUTE_PATH. Keys
                // sit at even indices, so the loop steps by two.
                HashMap<String, String> attributeModel = JSONTransformerUtil.getAttributeModel(dataValue[1]);
                String attributeName = attributeModel.get("ATTRIBUTE_NAME");
                APFAPIBean apiBuilder = actionBuilderBean.getApiBuilder();
                String queryParams[] = apiBuilder.getQueryParams();
                for (int itr = 0; itr < queryParams.length; itr += 2) {
                    if (attributeName.equalsIgnoreCase(queryParams[itr])) {
                        // The matching value must be JSON text. The part found at ATTRIBUTE_PATH
                        // is merged back into it, and the merged JSON replaces the value.
                        JSONObject valueJSON = new JSONObject(queryParams[itr + 1]);
                        Object attributeValue = JSONTransformerUtil.transform(attributeModel.get("ATTRIBUTE_PATH"), valueJSON);
                        JSONObject queryParamsJSON = new JSONObject(JSONMergeUtil.merge(valueJSON.toString(), attributeValue.toString()));
                        queryParams[itr + 1] = queryParamsJSON.toString();
                        apiBuilder.setQueryParams(queryParams);

                        // Only the first key that matches, ignoring case, is rewritten.
                        return;
                    }
                }
                break;
            case "1003":
                apiBuilder = actionBuilderBean.getApiBuilder();
                queryParams = apiBuilder.getQueryParams();
                ArrayList<String> wordList = new ArrayList<>(Arrays.asList(queryParams));

                // For example, "cursor<ToBeRemoved>offset" splits into ["cursor", "offset"].
                // "cursor" is set to the token, and the pair for "offset" is removed first.
                String[] paramArray = dataValue[1].split("<ToBeRemoved>");
                if (paramArray.length > 1) {
                    //Key to be removed from the query params
                    int paramIndex = wordList.indexOf(paramArray[1]);
                    if (paramIndex >= 0) {
                        // The value is removed before the key so that paramIndex + 1 still points
                        // at it. If the key went first, the value would shift down to paramIndex.
                        wordList.remove(paramIndex + 1);//remove the value
                        wordList.remove(paramArray[1]);//remove the key
                    }
                }
                boolean isNewVariable = false;
                boolean sort = false;
                if (paramArray[0].contains("<SortAlphabetically>")) {
                    // "page<SortAlphabetically>" splits to ["page"] because trailing empty strings
                    // are dropped, which leaves the bare name in paramArray[0].
                    paramArray = paramArray[0].split("<SortAlphabetically>");
                    sort = true;
                }
                int paramIndex = wordList.indexOf(paramArray[0]);
                // A missing name is added as a new pair at the end. An existing name keeps its
                // position and has only its value replaced.
                if (paramIndex < 0) {//new query params 
                    isNewVariable = true;
                    wordList.add(paramArray[0]);
                    wordList.add(nextToken);
                } else {
                    //existing query params. want to update the value
                    wordList.set(paramIndex + 1, nextToken);
                }
                // The list is reordered only when a pair was added. It is rewritten in place
                // through a TreeMap, which sorts keys by case-sensitive String order. For example,
                // ["size","10","page","3"] becomes ["page","3","size","10"].
                if (sort && isNewVariable) {
                    //To add new query params orderly.
                    TreeMap<String, String> sortedMap = new TreeMap<>();
                    for (int i = 0; i < wordList.size(); i += 2) {
                        sortedMap.put(wordList.get(i), wordList.get(i + 1));
                    }
                    int index = 0;
                    for (Map.Entry<String, String> entry : sortedMap.entrySet()) {
                        wordList.set(index, entry.getKey());
                        wordList.set(index + 1, entry.getValue());
                        index += 2;
                    }
                }
                apiBuilder.setQueryParams(wordList.toArray(new String[]{}));
                break;
            case "1004":
                apiBuilder = actionBuilderBean.getApiBuilder();
                queryParams = apiBuilder.getQueryParams();
                // Each piece after the code is its own attribute model. Unlike code 1002, every
                // matching key is rewritten, and the values are passed to the transform as strings
                // rather than as JSONObjects.
                for (int i = 1; i < dataValue.length; i++) {
                    attributeModel = JSONTransformerUtil.getAttributeModel(dataValue[i]);
                    attributeName = attributeModel.get("ATTRIBUTE_NAME");
                    for (int itr = 0; itr < queryParams.length; itr += 2) {
                        if (attributeName.equalsIgnoreCase(queryParams[itr])) {
                            queryParams[itr + 1] = String.valueOf(JSONTransformerUtil.transform(attributeModel.get("ATTRIBUTE_PATH"), queryParams[itr + 1]));
                        }
                    }
                }
                // The array was changed in place, and it is set back on the builder.
                apiBuilder.setQueryParams(queryParams);
                break;
            case "1005":
                urlBuilder = actionBuilderBean.getURLBuilder();
                apiBuilder = actionBuilderBean.getApiBuilder();
                // dataValue[1] is a fixed URL and dataValue[2] is a body key. The body is replaced
                // by the single pair {key: token}.
                urlBuilder.setAbsoluteURL(dataValue[1]);
                JSONObject bodyContent = new JSONObject();
                bodyContent.put(dataValue[2], nextToken);
                apiBuilder.setBodyContent(bodyContent);
                break;
            case "1006":
                urlBuilder = actionBuilderBean.getURLBuilder();
                String absoluteUrl = urlBuilder.getAbsoluteURL();
                // The whole structure string, code included, is passed as the transform model, and
                // the current URL is its input. The result must be a String.
                urlBuilder.setAbsoluteURL((String) JSONTransformerUtil.transform(nextTokenStructure, absoluteUrl));
                break;
            default:
                // An unknown code leaves the request exactly as it was.
                LOGGER.log(Level.INFO, "Logic is not found to construct next token value for {0}", nextTokenStructure);
                break;
        }
    }
}

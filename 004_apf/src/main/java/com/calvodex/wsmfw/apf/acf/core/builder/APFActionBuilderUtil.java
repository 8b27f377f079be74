package com.calvodex.wsmfw.apf.acf.core.builder;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.cache.CacheUtil;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.util.storage.APFCacheStorageUtil;
import com.calvodex.wsmfw.apf.common.util.APFCommonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class APFActionBuilderUtil {

    /**
     * Keeps the built request of an action that will be retried under "BUILDER_CONFIG_" and its
     * executable action id, for reBuild.
     */
    @SuppressWarnings("unchecked")
    public static void storeBuilderConfig(APFActionBuilderBean actionBuilderBean) {
        APFAPIBean apiBuilder = actionBuilderBean.getApiBuilder();
        Object body = apiBuilder.getBodyContent();
        HashMap<Object, Object> builderConfig = new HashMap<>();
        builderConfig.put("HEADERS", apiBuilder.getHeaders());
        builderConfig.put("QUERY_PARAMS", apiBuilder.getQueryParams());
        // org.json's JSONObject is not Serializable, so a JSONObject body is stored as a HashMap
        // and a Map body is copied; a null body stays null.
        builderConfig.put("BODY", body instanceof JSONObject ? APFCommonUtil.convertJSONToHashMap((JSONObject) body) : body == null ? null : new HashMap<>((Map<Object, Object>) body));
        builderConfig.put("ABSOLUTE_URL", actionBuilderBean.getURLBuilder().getAbsoluteURL());
        builderConfig.put("METHOD", actionBuilderBean.getURLBuilder().getMethod());
        // One entry per executable action id, so storing again for the same action replaces the
        // earlier config.
        APFCacheStorageUtil.put("BUILDER_CONFIG_" + actionBuilderBean.getActionInput().getExecutableActionId(), CacheUtil.serializeObject(builderConfig));
    }

    /** A new instance of the named class, or of the default class when none is named. */
    public static Object newImpl(Row implRow, Class<?> defaultImpl) throws Exception {
        // The named class must have an accessible no-argument constructor, and IMPL_CLASS must
        // hold its fully qualified name.
        return (implRow == null ? defaultImpl : Class.forName((String) implRow.get("IMPL_CLASS"))).getDeclaredConstructor().newInstance();
    }
}

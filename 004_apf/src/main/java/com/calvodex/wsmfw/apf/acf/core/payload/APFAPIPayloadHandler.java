package com.calvodex.wsmfw.apf.acf.core.payload;

import com.calvodex.wsmfw.apf.acf.api.attribute.APFAttributeHandler;
import com.calvodex.wsmfw.apf.acf.bean.attribute.APFAttributeBean;
import com.calvodex.wsmfw.apf.acf.bean.io.APFActionInput;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIBean;
import com.calvodex.wsmfw.apf.acf.core.bean.APFAPIURLBean;

import org.json.JSONObject;

public class APFAPIPayloadHandler {

    /**
     * For a URL that needs a payload, builds the body from the action's properties through the
     * entity's outbound attribute mapping, merged with the body fields already set.
     */
    public static void constructAPIPayload(APFActionInput actionInput, APFAPIURLBean urlBuilder, APFAPIBean apiBean) throws Exception {
        // A URL that needs no payload keeps its body exactly as it was.
        if (!urlBuilder.IsPayloadNeeded()) {
            return;
        }
        JSONObject bodyContent = apiBean.getBodyContentAsJSON();
        APFAttributeBean attributeBean = new APFAttributeBean(actionInput.getAppEntityId()).build();
        // getEntityData receives the current body as JSON, and whatever it returns becomes the
        // whole body.
        apiBean.setBodyContent(APFAttributeHandler.getEntityData(attributeBean, actionInput.getProperties(), bodyContent));
    }
}

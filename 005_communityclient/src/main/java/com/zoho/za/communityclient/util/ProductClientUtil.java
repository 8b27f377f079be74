package com.zoho.za.communityclient.util;

import com.calvodex.ads.fw.util.CommonUtil;

/**
 * What the community client tells the community server about the product it runs in.
 */
public class ProductClientUtil {

    /** The product's display name, e.g. "CalvoDex Office365 Manager Plus". */
    public static String getProductName() {
        return CommonUtil.getProductDisplayName();
    }
}

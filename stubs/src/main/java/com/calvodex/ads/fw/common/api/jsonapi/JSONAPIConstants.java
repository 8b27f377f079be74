// Stand-in for the maker's JSON:API constants.
package com.calvodex.ads.fw.common.api.jsonapi;

public class JSONAPIConstants {
    /** JSON pointer of an error that concerns the request's whole "data" member. */
    public static final String DATA_PATH = "/data";
}

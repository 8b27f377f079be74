// Stand-in for the maker's log upload service: logs of a failed update are uploaded to the maker, which can't be had here, so none are ever uploaded.
package com.calvodex.ads.fw.util;

public class BonitasUpload {

    public static boolean isLogsUploaded(long buildNumber) {
        return false;
    }
}

// Stand-in for the maker's backup product (integrated add-on, not part of this install): it backs up no mailboxes here, so it uses no licences.
package com.calvodex.rmp.office365;

public class O365Util {

    public static long getUsedLicenseCount() {
        return 0L;
    }
}

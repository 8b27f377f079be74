// Stand-in for the maker's two-factor authentication: sign-in is not hosted here, so no second-factor enrollment is kept and removing one has nothing to remove.
package com.calvodex.ads.fw.authentication.twofactor;

import com.adventnet.ds.query.Criteria;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ADSTwoFactorHandler {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    public static void deleteUserEnrollment(Criteria userCriteria) {
        LOGGER.log(Level.FINE, "Two-factor authentication not hosted: no enrollment to delete for {0}", userCriteria);
    }
}

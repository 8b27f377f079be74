// Stand-in for the maker's technician sign-in credentials: sign-in is not hosted here, so a domain technician's credentials are not stored; the request is logged.
package com.calvodex.ads.fw.common.delegation;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TechnicianCredential {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    public static void setTechnicianCredentials(JSONObject techDetails) {
        LOGGER.log(Level.INFO, "Sign-in service not hosted: credentials of technician {0} not stored", techDetails.opt("USER_ID"));
    }
}

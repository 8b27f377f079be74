package com.calvodex.o365.server.restapi;

import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Tells which REST API an account's tenant offers where Microsoft serves more than one version.
 */
public class RestAPIProvider {

    /** Message trace: V2 when the tenant's Exchange Online module exports Get-MessageTraceV2. */
    public static class MessageTraceAPIProvider {

        /**
         * Cached per account for the life of the process and shared by every thread. Two threads
         * may both run the check; the last answer stored wins.
         */
        private static final Map<Long, Boolean> supported = new ConcurrentHashMap<>();

        public static boolean isMessageTraceV2Supported(O365Credential credential) {
            Object accountId = credential == null ? null : credential.getCreds().get("O365_ACCOUNT_ID");
            if (accountId == null) {
                return false;
            }
            // Parsing the text form accepts the id whether it is stored as a number or a string.
            // Non-numeric text throws NumberFormatException.
            Long id = Long.valueOf(accountId.toString());
            Boolean known = supported.get(id);
            if (known == null) {
                JSONObject cmdlets = RestAPIUtil.isEXOCmdletSupported(id, "Get-MessageTraceV2");
                if (cmdlets == null) {
                    return false; // not cached, so the check is made again next time
                }
                // When the answer lacks the cmdlet key, it is taken as false and cached like any
                // other answer.
                known = cmdlets.optBoolean("Get-MessageTraceV2");
                supported.put(id, known);
            }
            return known;
        }
    }
}

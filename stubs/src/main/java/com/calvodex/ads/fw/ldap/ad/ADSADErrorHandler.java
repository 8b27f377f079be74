// Stand-in for the maker's Active Directory access: errors of an AD operation, per domain controller (each a Hashtable with ERROR_MESSAGE and ERROR_SEVERITY).
package com.calvodex.ads.fw.ldap.ad;

import java.util.ArrayList;
import java.util.Hashtable;

public class ADSADErrorHandler {

    private final Hashtable<String, ArrayList<Hashtable<String, String>>> errors = new Hashtable<>();

    public void addError(String server, String message, String severity) {
        Hashtable<String, String> error = new Hashtable<>();
        error.put("ERROR_MESSAGE", message);
        error.put("ERROR_SEVERITY", severity);
        errors.computeIfAbsent(server, s -> new ArrayList<>()).add(error);
    }

    public Hashtable getErrors() {
        return errors;
    }

    /** The messages of one server's errors, or null when it has none. */
    public ArrayList getErrorMessage(String server) {
        ArrayList<Hashtable<String, String>> serverErrors = errors.get(server);
        if (serverErrors == null) {
            return null;
        }
        ArrayList<String> messages = new ArrayList<>();
        for (Hashtable<String, String> error : serverErrors) {
            messages.add(error.get("ERROR_MESSAGE"));
        }
        return messages;
    }
}

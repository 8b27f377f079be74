// Stand-in for the maker's authentication framework: holds the logged-in user's credential for the current thread; sign-in itself is not hosted here.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthUtil {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    /** The credential of the user whose request this thread serves, or null outside a request. */
    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    /** Called by the host at the start (credential) and end (null) of a signed-in request. */
    public static void setUserCredential(Credential credential) {
        if (credential == null) {
            CREDENTIAL.remove();
        } else {
            CREDENTIAL.set(credential);
        }
    }

    /** Passwords belong to the sign-in service, which is not hosted here and keeps none of the logins' passwords: the change fails. */
    public static void changePassword(String loginName, String serviceName, String oldPassword, String newPassword, String domainName) throws Exception {
        LOGGER.log(Level.INFO, "Sign-in service not hosted: password of {0} ({1}) not changed", new Object[]{loginName, domainName});
        throw new Exception("The password of " + loginName + " was not changed: the sign-in service that keeps passwords is not hosted here");
    }
}

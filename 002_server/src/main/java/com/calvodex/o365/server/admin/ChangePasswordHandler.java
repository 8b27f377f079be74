/*
 * Changes the signed-in user's password after three checks, each throwing an Exception whose
 * message is a resource key. A session must exist, and the account must belong to the product's
 * own authentication domain. The new password must be non-empty and differ from the old one.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.o365.server.authentication.AuthConstants;

/**
 * Changes the signed-in user's own password, through the sign-in service.
 */
public class ChangePasswordHandler {

    public static void changePassword(String oldPassword, String newPassword) throws Exception {
        Credential credential = AuthUtil.getUserCredential();
        if (credential == null) {
            throw new Exception("o365.common.error.session_expired");
        }
        if (!AuthConstants.O365_AUTHENTICATION.equals(credential.getDomainName())) {
            throw new Exception("o365.personalize.change_password.domain_user");
        }
        if (newPassword == null || newPassword.isEmpty() || newPassword.equals(oldPassword)) {
            throw new Exception("o365.personalize.change_password.invalid_new_password");
        }
        AuthUtil.changePassword(credential.getLoginName(), "System", oldPassword, newPassword, credential.getDomainName());
    }
}

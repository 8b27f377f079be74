package com.calvodex.o365.client.admin;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;

/**
 * Checks made before the technicians page changes a technician.
 */
public class Technicians {

    /**
     * Throws (with a resource key) when the signed-in user may not change this technician: nobody
     * changes their own login or the built-in admin, and only a super admin changes others.
     */
    public static void isPermissionAllowed(Long userId) throws Exception {
        Credential credential = AuthUtil.getUserCredential();
        Long loginUserId = credential == null ? null : credential.getUserId();
        // userId must not be null. The own-login check comes first so that case gets its own
        // message.
        if (userId.equals(loginUserId)) {
            throw new Exception("o365.admin.technicians.no_permission_modify_logged_in_user");
        }
        // With no one signed in, only the built-in admin is refused.
        if (RoleHandler.isDefaultAdmin(userId) || (loginUserId != null && !RoleHandler.isSuperAdmin(loginUserId))) {
            throw new Exception("o365.admin.technicians.no_permission");
        }
    }
}

package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.msrestapi.token.CredentialManager;
import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;

import java.util.EnumMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The PowerShell session kinds, the sessions one task holds, and the handling of an account whose
 * service account changed.
 */
public class O365SessionHandler {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");

    /** The module a session runs; MODULE columns number them from 1. */
    public enum SessionType {
        EXCHANGE, MSOL, AZURE, RESTAPI, SKYPE, TEAMS;

        public static SessionType getSessionType(int module) {
            // MODULE is 1-based: 1 gives EXCHANGE and 6 gives TEAMS, while 0 or anything above 6
            // throws ArrayIndexOutOfBoundsException. Reordering the constants changes what stored
            // MODULE values mean.
            return values()[module - 1];
        }
    }

    /** The sessions acquired together for one task, one per session type. */
    public static class SessionInfo {

        public final O365Credential credential;
        public final Map<SessionType, Long> acquiredSessions = new EnumMap<>(SessionType.class);
        private boolean released = false;

        public SessionInfo(O365Credential credential) {
            this.credential = credential;
        }

        public synchronized void addSessionId(SessionType type, Long sessionId) {
            acquiredSessions.put(type, sessionId);
            // Adding a session makes releaseSession act again, and the next call gives back every
            // entry in the map.
            released = false;
        }

        public Long getSessionId(SessionType type) {
            return acquiredSessions.get(type);
        }

        /** The sessions can still run commands: their credential was not dropped. */
        public boolean isValid() {
            return credential != null && !credential.isDeleted();
        }

        /** Gives every session back to the credential's pool; later calls do nothing more. */
        public synchronized void releaseSession() {
            if (!released && credential != null) {
                for (Map.Entry<SessionType, Long> session : acquiredSessions.entrySet()) {
                    credential.releaseSession(session.getKey(), session.getValue());
                }
            }
            // Set even when credential is null, so later calls do nothing.
            released = true;
        }
    }

    /**
     * The account's service account changed: the credential built from the old one is dropped
     * with its sessions, and so are the tokens of the old user.
     */
    public static void updateO365Account(String oldUserName, String oldPassword, String oldEnvironment, String userName, String password, String environment, Long accountId) {
        LOGGER.log(Level.INFO, "Service account of account " + accountId + " changed, environment " + oldEnvironment + " -> " + environment);
        // The old user's tokens are keyed by the old user name; the new name is not touched here.
        CredentialManager.clearUserCredentialFor(oldUserName);
        O365CredentialProvider.clearCredentialForAccountID(accountId);
    }

    /** Sets the service account of the account's live credential, closing the sessions opened with the old one. */
    public static void updateO365Account(Long accountId, String userName, String password) {
        O365Credential credential = O365CredentialProvider.getCredentialForAccountID(accountId);
        if (credential != null) {
            // Tokens are cleared under the user name in use, before the new name is set below.
            CredentialManager.clearUserCredentialFor(credential.getUsername());
            // Sessions opened under the old service account are closed before the credential's
            // user and password change.
            credential.destroyAllSessions();
            // A null user name or password is stored as an empty string.
            credential.getCreds().setProperty("USER_NAME", userName == null ? "" : userName);
            credential.getCreds().setProperty("PASSWORD", password == null ? "" : password);
        }
    }
}

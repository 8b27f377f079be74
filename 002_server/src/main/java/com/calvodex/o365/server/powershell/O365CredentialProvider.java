/*
 * Keeps one O365Credential per account id, each holding the sign-in properties and per-type pools
 * of numbered sessions. A caller takes an id with getFreeSession, marks it prepared with
 * addSuccessSessions or drops it with addFailureSession, and hands it back with releaseSession.
 * Clearing an account removes its credential from the map first, then closes each runspace through
 * PSNativeHandler.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The PowerShell credential of each Office 365 account, with the pool of sessions opened with it.
 */
public class O365CredentialProvider {

    private static final Logger LOGGER = Logger.getLogger("O365Logger");
    private static final Map<Long, O365Credential> credentials = new ConcurrentHashMap<>();
    /**
     * Starts at 0 and is incremented before use, so the first id is 1 and no id repeats across
     * accounts or types.
     */
    private static final AtomicLong sessionIds = new AtomicLong();

    /**
     * The account's sign-in properties (USER_NAME, PASSWORD, AZURE_ENVIRONMENT and what callers
     * add) and its sessions: each session is busy or free, and prepared successfully or not.
     */
    public static class O365Credential {

        /**
         * The Exchange limit lives in this field rather than in maxSessions; other types default
         * to 3.
         */
        public int maxExchangeSessions = 3;
        /**
         * Properties refuses null values, so the constructor stores empty strings for a missing
         * user name or password.
         */
        private final Properties creds = new Properties();
        private final Map<String, Object> properties = new ConcurrentHashMap<>();
        private final Map<SessionType, Integer> maxSessions = new EnumMap<>(SessionType.class);
        /**
         * Per type, maps session id to a busy flag; TreeMap makes getFreeSession hand out the
         * lowest free id first.
         */
        private final Map<SessionType, Map<Long, Boolean>> sessions = new EnumMap<>(SessionType.class);
        /**
         * Ids whose preparation succeeded, removed again by addFailureSession and
         * destroyAllSessions.
         */
        private final Map<SessionType, Set<Long>> successfulSessions = new EnumMap<>(SessionType.class);
        /**
         * Volatile so isDeleted can be read without taking the monitor.
         */
        private volatile boolean deleted = false;

        O365Credential(String userName, String password, String environment, Long accountId) {
            creds.setProperty("USER_NAME", userName == null ? "" : userName);
            creds.setProperty("PASSWORD", password == null ? "" : password);
            if (environment != null) {
                creds.setProperty("AZURE_ENVIRONMENT", environment);
            }
            if (accountId != null) {
                // Stored as a Long through put, so getProperty, which returns only String values,
                // gives null for it; read it with get.
                creds.put("O365_ACCOUNT_ID", accountId);
            }
        }

        public Properties getCreds() {
            return creds;
        }

        public String getUsername() {
            return creds.getProperty("USER_NAME");
        }

        public String getAzureEnvironment() {
            return creds.getProperty("AZURE_ENVIRONMENT");
        }

        public Object getProperty(String key) {
            return properties.get(key);
        }

        /**
         * ConcurrentHashMap refuses null keys and values, so use removeProperty instead of a null
         * value.
         */
        public void setProperty(String key, Object value) {
            properties.put(key, value);
        }

        public void removeProperty(String key) {
            properties.remove(key);
        }

        public boolean isDeleted() {
            return deleted;
        }

        public synchronized int getMaxSessionCount(SessionType type) {
            return type == SessionType.EXCHANGE ? maxExchangeSessions : maxSessions.getOrDefault(type, 3);
        }

        public synchronized void setMaxSessions(SessionType type, int max) {
            if (type == SessionType.EXCHANGE) {
                maxExchangeSessions = max;
            }
            maxSessions.put(type, max);
        }

        /**
         * A free session of the type, marked busy; a new one when there is none free, creating is
         * allowed and the type's limit is not reached; else -1.
         */
        public synchronized Long getFreeSession(SessionType type, boolean create) {
            // The pool counts busy and free sessions alike. With the default limit 3 and three
            // busy sessions, the call returns -1 even when creating is allowed.
            Map<Long, Boolean> pool = sessions.computeIfAbsent(type, t -> new TreeMap<>());
            for (Map.Entry<Long, Boolean> session : pool.entrySet()) {
                if (!session.getValue()) {
                    session.setValue(true);
                    return session.getKey();
                }
            }
            if (create && pool.size() < getMaxSessionCount(type)) {
                // The new id is recorded as busy at once, so no other caller can take it before it
                // is prepared.
                Long id = sessionIds.incrementAndGet();
                pool.put(id, true);
                return id;
            }
            return -1L;
        }

        public synchronized void releaseSession(SessionType type, Long sessionId) {
            Map<Long, Boolean> pool = sessions.get(type);
            // Ids no longer in the pool, for example those dropped by addFailureSession or
            // destroyAllSessions, are ignored.
            if (pool != null && pool.containsKey(sessionId)) {
                pool.put(sessionId, false);
            }
        }

        public synchronized boolean hasSuccessfulSessions(SessionType type) {
            Set<Long> ok = successfulSessions.get(type);
            return ok != null && !ok.isEmpty();
        }

        public synchronized void addSuccessSessions(SessionType type, Long sessionId) {
            successfulSessions.computeIfAbsent(type, t -> new HashSet<>()).add(sessionId);
        }

        /** A session that could not be prepared leaves the pool. */
        public synchronized void addFailureSession(SessionType type, Long sessionId) {
            Map<Long, Boolean> pool = sessions.get(type);
            if (pool != null) {
                // Removing the id frees its slot, so the next getFreeSession with creating allowed
                // can open a replacement.
                pool.remove(sessionId);
            }
            Set<Long> ok = successfulSessions.get(type);
            if (ok != null) {
                ok.remove(sessionId);
            }
        }

        /** Closes the runspace of every session and empties the pool. */
        public void destroyAllSessions() {
            Map<SessionType, Set<Long>> toClose = new EnumMap<>(SessionType.class);
            // Ids are copied and the maps cleared under the lock, and the runspaces are closed
            // after it, so PSNativeHandler calls never run while holding this credential's
            // monitor.
            synchronized (this) {
                for (Map.Entry<SessionType, Map<Long, Boolean>> pool : sessions.entrySet()) {
                    toClose.put(pool.getKey(), new HashSet<>(pool.getValue().keySet()));
                }
                sessions.clear();
                successfulSessions.clear();
            }
            for (Map.Entry<SessionType, Set<Long>> pool : toClose.entrySet()) {
                for (Long id : pool.getValue()) {
                    NativeException ne = new NativeException();
                    try {
                        switch (pool.getKey()) {
                            case EXCHANGE:
                                PSNativeHandler.removeExchangeRunSpaceCache(this, id, ne);
                                break;
                            case MSOL:
                                PSNativeHandler.removeMSOnlineRunSpaceCache(this, id, ne);
                                break;
                            case AZURE:
                                PSNativeHandler.removeAzureADRunSpaceCache(this, id, ne);
                                break;
                            case SKYPE:
                                PSNativeHandler.removeSkypeRunSpaceCache(this, id, ne);
                                break;
                            case TEAMS:
                                PSNativeHandler.removeTeamsRunSpaceCache(this, id, ne);
                                break;
                            default:
                        }
                    } catch (Throwable t) {
                        LOGGER.log(Level.INFO, "Unable to close " + pool.getKey() + " session " + id, t);
                    }
                }
            }
        }

        void delete() {
            // Flagged before the sessions are closed, so isDeleted is already true while they shut
            // down.
            deleted = true;
            destroyAllSessions();
        }

        @Override
        public synchronized String toString() {
            return getUsername() + " sessions=" + sessions + " prepared=" + successfulSessions + (deleted ? " (deleted)" : "");
        }
    }

    /** The account's credential, built once and then shared by every task of the account. */
    public static O365Credential getO365CredentialOrCreate(String userName, String password, String environment, Long accountId) {
        // Keyed by account id only, so a later call with another password returns the existing
        // credential until clearCredentialForAccountID drops it. ConcurrentHashMap refuses a null
        // id.
        return credentials.computeIfAbsent(accountId, id -> new O365Credential(userName, password, environment, id));
    }

    /** A credential used once, e.g. to test an account before it is saved; it is not kept. */
    public static O365Credential getO365TempCredential(String userName, String password, String environment, Long accountId) {
        return new O365Credential(userName, password, environment, accountId);
    }

    public static O365Credential getCredentialForAccountID(Long accountId) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return accountId == null ? null : credentials.get(accountId);
    }

    public static void clearCredentialForAccountID(Long accountId) {
        // Removed from the map before its sessions close, so no new caller finds it half torn
        // down.
        O365Credential credential = credentials.remove(accountId);
        if (credential != null) {
            credential.delete();
        }
    }

    /** Drops every credential, so they are built again with the current execution policy. */
    public static void resetCredentials() {
        // The concurrent map allows removing entries while its key set is iterated.
        for (Long accountId : credentials.keySet()) {
            clearCredentialForAccountID(accountId);
        }
    }

    public static void deleteAllCredentials() {
        resetCredentials();
    }

    public static void logSessionInfo(boolean all) {
        for (Map.Entry<Long, O365Credential> credential : credentials.entrySet()) {
            // Visible only at FINE logging unless all is true.
            LOGGER.log(all ? Level.INFO : Level.FINE, "Session pool of account " + credential.getKey() + " : " + credential.getValue());
        }
    }
}

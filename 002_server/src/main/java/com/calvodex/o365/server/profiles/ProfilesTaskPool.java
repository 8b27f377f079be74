/*
 * Keeps a static list of session-based audit profiles and hands each profile, or each Graph or
 * Management API profile request, to the native execution queue. That queue later calls
 * onSessionPrepared or onFailed. onSessionPrepared builds or picks a listener, gives it the
 * session info inside the profile properties, starts it and marks its ProfileJob as running.
 * onFailed releases the profile from the listener's account queue and completes the job with an
 * error. Only Profile objects enter the static list, so the remove methods can dequeue and stop
 * only those, besides clearing the listener tracking maps.
 */
package com.calvodex.o365.server.profiles;

import com.adventnet.persistence.Row;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.audit.AuditLogSourceType;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeExecutionQueue;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.powershell.QueueObject;
import com.calvodex.o365.server.profiles.handler.ProfileCommandBuilder;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.profiles.listener.AbstractListener;
import com.calvodex.o365.server.profiles.listener.ManagementAPIListener;
import com.calvodex.o365.server.profiles.listener.RestAPIListener;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.restapi.RestAPIProvider;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

// Queues audit profiles for execution through the native execution queue
public class ProfilesTaskPool extends Thread {

    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Shared by all instances and the static methods; each iteration holds the list's lock because
     * a synchronized list only guards single calls.
     */
    private static List<Profile> queue = Collections.synchronizedList(new ArrayList<>());

    /**
     * Drops only the first entry whose account and profile ids both match, without stopping its
     * job or touching the native queue.
     */
    public static void removeFinishedProfiles(Long accountId, Long profileId) {
        synchronized (queue) {
            Iterator<Profile> itr = queue.iterator();
            while (itr.hasNext()){
                Profile profile = itr.next();
                if(profile.accountId == accountId && profile.profileId == profileId) {
                    itr.remove();
                    break;
                }
            }
        }
    }

    public static void removeProfile(Long profileId, Long accountId) throws Exception {
        removeProfile(profileId, accountId, false);
    }

    /**
     * The null ids are never unboxed, because removeAll short-circuits each id comparison in
     * removeProfile.
     */
    public static void removeAllProfiles() throws Exception {
        removeProfile(null, null, true);
    }

    /**
     * Only the profiles being removed are pulled from the native queue first.
     * The listener tracking maps are cleared for all accounts only when removeAll is set.
     */
    public static void removeProfile(Long profileId, Long accountId, boolean removeAll) throws Exception {
        // Both passes and the map clearing run under the list lock, so no add or remove on the
        // list can slip in between dequeuing and stopping.
        synchronized (queue) {
            Iterator<Profile> queueObjects = queue.iterator();
            logger.info("Remove profile called... Going to remove profile from native queue...");
            while (queueObjects.hasNext()) {
                Profile queued = queueObjects.next();
                if (removeAll || (queued.profileId == profileId && queued.accountId == accountId)) {
                    // The first pass withdraws matching entries from the native execution queue;
                    // the second pass then drops them from the static list and stops what they
                    // already started.
                    NativeExecutionQueue.getInstance().removeFromQueue(queued);
                    if (!removeAll) {
                        break;
                    }
                }
            }
            logger.info("Rremoved profiles from native queue...");
            logger.info("Going to stop profiles from execution...");
            Iterator<Profile> itr = queue.iterator();
            while (itr.hasNext()){
                Profile profile =  itr.next();
                // Without removeAll only the first profile matching both ids is stopped.
                if(!removeAll && (profile.profileId != profileId || profile.accountId != accountId)) {
                    continue;
                }
                // Removing through the iterator is the only way to change the list while iterating
                // without a ConcurrentModificationException.
                itr.remove();
                // Stopping the job and stopping the session's running operations are separate
                // steps; each is skipped when its reference is null.
                if(profile.profileJob != null) {
                    profile.profileJob.stopJob();
                }
                if(profile.sessionInfo != null){
                    logger.info("Going to stopOperationsForSession : " + profile.profileId + " " + profile.accountId);
                    PSNativeHandler.stopOperationsForSession(profile.sessionInfo);
                    logger.info("Completed stopOperationsForSession");
                }
                if(!removeAll) {
                    break;
                }
            }
            // removeAll empties both tracking maps for every account; a single removal drops only
            // this profile from the account's queued set and its collecting-data set.
            if (removeAll) {
                AbstractListener.getProfilesInQueue().clear();
                AbstractListener.getProfilesCollectingData().clear();
            } else {
                AbstractListener.removeAccountProfileQueue(accountId, profileId);
                synchronized (AbstractListener.class) {
                    // This set is read and changed under a lock on AbstractListener.class; an
                    // account with no collecting set has nothing to remove.
                    HashSet<Long> collecting = AbstractListener.getProfilesCollectingData().get(accountId);
                    if (collecting != null) {
                        collecting.remove(profileId);
                    }
                }
            }
        }
    }

    //add profile to the queue
    public void addProfileToQueue(JSONObject request) throws Exception {
        // The constructor resolves the session type, base tables and ProfileJob, and throws for an
        // unknown CLASS_NAME before anything is queued.
        Profile profile = new Profile(request);
        // The static list entry is what removeProfile and onFailed work on; the native queue entry
        // is what gets scheduled.
        queue.add(profile);
        logger.log(Level.INFO, "Profile Added to queue :: " + profile.profileId + " accId: " + profile.accountId);
        NativeExecutionQueue.getInstance().addToQueue(profile);
    }

    /**
     * Adds a Graph API or Management API profile to the native execution queue
     */
    public void addRestProfileToQueue(JSONObject request) throws Exception {
        // Graph API profiles run with RestAPIListener; any other source type is treated as a
        // Management API content type covering several child profiles.
        AuditLogSourceType profileSourceType = AuditLogSourceType.getAuditLogSoureType(request.getInt("PROFILE_SOURCE_TYPE"));
        if(profileSourceType == AuditLogSourceType.AUDIT_GRAPH_API) {
            RestAPIProfile profile = new RestAPIProfile(request);
            // Unlike addProfileToQueue, neither branch adds to the static list, so removeProfile
            // cannot reach these profiles.
            logger.log(Level.INFO, "Profile Added to queue :: " + profile.profileId + " accId: " + profile.accountId);
            NativeExecutionQueue.getInstance().addToQueue(profile);
        } else {
            ManagementAPIProfile profile = new ManagementAPIProfile(request);
            logger.log(Level.INFO, "Profiles Added to queue :: " + Arrays.toString(profile.profileIds.toArray()) + " accId: " + profile.accountId + " contentType: " + profile.contentType);
            NativeExecutionQueue.getInstance().addToQueue(profile);
        }
    }

    /**
     * Management API request for a set of child profiles under one content type, run with
     * ManagementAPIListener; a failure releases every child profile.
     */
    private static class ManagementAPIProfile extends RestAPIProfile {

        private Set<Long> profileIds = null;
        private String contentType = null;

        public ManagementAPIProfile(JSONObject profileProps) throws Exception {
            super(profileProps);
            // CHILD_PROFILES must hold a HashSet of Long ids or the cast throws; contentType comes
            // from the same source type code that chose this class.
            this.profileIds = (HashSet<Long>)profileProps.get("CHILD_PROFILES");
            this.contentType = AuditLogSourceType.getAuditLogSoureType(profileProps.getInt("PROFILE_SOURCE_TYPE")).getValue();
        }

        @Override
        public void onSessionPrepared() throws Exception {
            try {
                if (this.profileProps != null) {
                    ProfilesTaskInterface listener = new ManagementAPIListener();
                    // Session info goes into the properties before executeTask so the listener
                    // receives it together with the request.
                    this.profileProps.put("SESSION_INFO", this.sessionInfo);
                    executingThread = (Thread) listener;
                    listener.executeTask(this.profileProps);
                    listener.setProfileJob(this.profileJob);
                    this.profileJob.setRunning(true);
                    logger.log(Level.INFO, "Profile Execution started for :: " + contentType);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Profile Execution failed :: " + contentType);
                onFailed(e);
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }

        @Override
        public void onFailed(Exception ne) {
            // Each child profile is released from the account's listener queue before the single
            // shared job is completed with the error.
            Iterator<Long> itr = profileIds.iterator();
            while (itr.hasNext()) {
                Long profileId = itr.next();
                AbstractListener.removeAccountProfileQueue(this.accountId, profileId);
            }
            this.profileJob.completeJobWithError(ne.getMessage(), true);
        }

        /**
         * getType and getCompleted return the same fixed 0 and null in all three queue object
         * classes here.
         */
        @Override
        public int getType() {
            return 0;
        }

        @Override
        public Boolean getCompleted() {
            return null;
        }
    }

    /**
     * Base for REST-session profiles: one ProfileJob for one PROFILE_ID, queued under the
     * "REST_API" module with only a REST API session required.
     */
    private static class RestAPIProfile extends QueueObject {
        protected Long accountId;
        protected JSONObject profileProps;
        public long profileId;
        public ProfileJob profileJob;

        public RestAPIProfile(JSONObject profileProps) throws Exception {
            super("REST_API", false, (O365CredentialProvider.O365Credential) profileProps.opt("O365_CREDENTIAL"), 3, new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.RESTAPI});
            this.accountId = profileProps.getLong("O365_ACCOUNT_ID");
            this.profileProps = profileProps;
            // USER_ID falls back to the default admin user; the new job id is written back into
            // the properties, so the listener receives it with the request.
            this.profileJob = new ProfileJob(profileProps.optString("PROFILE_DISPLAY_NAME"), profileProps.optLong("PROFILE_ID"), profileProps.optLong("USER_ID", RoleHandler.getDefaultAdminUserId()), this.accountId, profileProps.optBoolean("TRIGGERED_BY_REPORT"), profileProps.optBoolean("IS_USER_GENERATED"), profileProps.optString("PROFILE_NAME"));
            profileProps.put("PROFILE_JOB_ID", this.profileJob.getJobId());
            // PROFILE_ID is optional here and becomes 0 when absent.
            this.profileId = profileProps.optLong("PROFILE_ID");
        }

        @Override
        public void onSessionPrepared() throws Exception {
            try {
                if (this.profileProps != null) {
                    ProfilesTaskInterface listener = new RestAPIListener();
                    this.profileProps.put("SESSION_INFO", this.sessionInfo);
                    executingThread = (Thread) listener;
                    listener.executeTask(this.profileProps);
                    listener.setProfileJob(this.profileJob);
                    this.profileJob.setRunning(true);
                    logger.log(Level.INFO, "Profile Execution started.");
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Profile Execution failed. ");
                onFailed(e);
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }

        @Override
        public void onFailed(Exception ne) {
            // Only releases the profile in the listener's account queue; unlike Profile.onFailed,
            // it has no static list entry to remove.
            AbstractListener.removeAccountProfileQueue(this.accountId, this.profileId);
            this.profileJob.completeJobWithError(ne.getMessage(), true);
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public Boolean getCompleted() {
            return null;
        }
    }

    /**
     * Session-based audit profile whose session type (Exchange, MSOL, Azure, Skype or Teams) comes
     * from CLASS_NAME; it is the only type kept in the static list.
     */
    private static class Profile extends QueueObject {
        public JSONObject profileProps;
        public long profileId;
        public long accountId;
        public int status;
        public String baseTableName;
        public String baseTableIndexName;
        public ProfileJob profileJob;

        public Profile(JSONObject profileProps) throws Exception {
            // getModule and getRequiredSessions are static because they run inside the super call
            // before any field is set; the session types are computed twice from the same
            // properties.
            super(getModule(profileProps), false, (O365CredentialProvider.O365Credential) profileProps.opt("O365_CREDENTIAL"), 3, getRequiredSessions(profileProps));
            this.profileProps = profileProps;
            // getRequiredSessions always returns a one-element array, so index 0 is the single
            // session type.
            this.profileProps.put("SESSION_TYPE", this.requiredSessions[0]);
            this.profileId = profileProps.getLong("PROFILE_ID");
            // Base table names are optional and are used only by holdReportGeneration.
            Row baseTableRow = ProfileHandler.getBaseTableRow(this.profileId);
            if (baseTableRow != null) {
                this.baseTableName = (String) baseTableRow.get("TABLE_NAME");
                this.baseTableIndexName = (String) baseTableRow.get("TABLE_INDEX_NAME");
            }

            this.accountId = profileProps.getLong("O365_ACCOUNT_ID");
            this.profileJob = new ProfileJob(profileProps.optString("PROFILE_DISPLAY_NAME"), this.profileId, profileProps.optLong("USER_ID", RoleHandler.getDefaultAdminUserId()), this.accountId, profileProps.optBoolean("TRIGGERED_BY_REPORT"), profileProps.optBoolean("IS_USER_GENERATED"), profileProps.optString("PROFILE_NAME", null));
            profileProps.put("PROFILE_JOB_ID", this.profileJob.getJobId());
        }

        @Override
        public boolean holdReportGeneration() {
            boolean holdReportGeneration = false;
            List<String> duplicateBaseTables = ReportHandler.baseTableList.get(this.accountId);
            // Holds when the account's base table list contains this profile's table or index
            // name; names are lowercased first, so only lowercase list entries can match.
            holdReportGeneration = duplicateBaseTables != null && ((this.baseTableName != null && duplicateBaseTables.contains(this.baseTableName.toLowerCase())) || (this.baseTableIndexName != null && duplicateBaseTables.contains(this.baseTableIndexName.toLowerCase())));
            // Archiving that is waiting for, or running in, the native queue holds every profile,
            // whatever its tables.
            holdReportGeneration = holdReportGeneration || ArchiveUtil.isArchiveWaitingForNativeQueue || ArchiveUtil.isDataArchiveInProgress();
            return holdReportGeneration;
        }

        @Override
        public int getRunningCount() {
            int count = 0;
            try {
                HashMap<Long, HashSet<Long>> runningProfiles = AbstractListener.getProfilesCollectingData();
                // With no collecting-data entry for the account, get returns null and size fails;
                // the exception is logged and the count stays 0.
                count = runningProfiles.get(this.accountId).size();
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception while getting running reports count");
            }
            return count;
        }

        private static O365SessionHandler.SessionType[] getRequiredSessions(JSONObject request) throws Exception {
            // Checks run in order and the first substring match picks the session; a name matching
            // none throws, which aborts the constructor.
            String mClass = request.optString("CLASS_NAME", null);
            if (mClass.contains("ExchangeListener") || mClass.contains("ExchangePeriodicListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.EXCHANGE};
            }
            if (mClass.contains("MSOnlineListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.MSOL};
            }
            if (mClass.contains("AzureADListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.AZURE};
            }
            if (mClass.contains("SkypeListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.SKYPE};
            }
            if (mClass.contains("TeamsListener")) {
                return new O365SessionHandler.SessionType[]{O365SessionHandler.SessionType.TEAMS};
            }
            throw new Exception("Invalid session type");
        }

        @Override
        public void onSessionPrepared() {
            try {
                if (this.profileProps != null) {
                    // Start time and execution details are recorded before the command is built,
                    // and the returned generation id is stored as AUDIT_GENERATION_ID.
                    ProfileHandler.getExecutionStartTime(this.profileProps);
                    this.profileProps.put("AUDIT_GENERATION_ID", ProfileHandler.addProfileExecutionDetails(this.profileProps));
                    this.profileProps.put("COMMAND", ProfileCommandBuilder.buildCommand(Long.valueOf(this.profileId), this.profileProps));
                    // The listener class comes from the profile id via getListenerClassName, not
                    // from CLASS_NAME, which in this class only picks the session type.
                    Class classToInvoke = Class.forName(ProfilesTaskPool.getListenerClassName(Long.valueOf(this.profileId), credential));
                    // newInstance needs a public no-argument constructor, and the instance is also
                    // cast to Thread below, so the class must be both.
                    ProfilesTaskInterface listener = (ProfilesTaskInterface) classToInvoke.newInstance();
                    this.profileProps.put("SESSION_INFO", this.sessionInfo);
                    executingThread = (Thread) listener;
                    listener.executeTask(this.profileProps);
                    listener.setProfileJob(this.profileJob);
                    this.profileJob.setRunning(true);
                    ProfilesTaskPool.logger.log(Level.INFO, "Profile Execution started :: " + this.profileId + " for account Id ::" + this.accountId);
                }
            } catch (Exception e) {
                ProfilesTaskPool.logger.log(Level.INFO, "Profile Execution failed :: " + this.profileId + " for account Id ::" + this.accountId);
                onFailed(e);
                ProfilesTaskPool.logger.log(Level.INFO, e.getMessage(), e);
            }
        }

        @Override
        public void onFailed(Exception ne) {
            AbstractListener.removeAccountProfileQueue(this.accountId, this.profileId);
            // Native errors on an Exchange session use the Exchange-specific message; other native
            // errors use NATIVE_ERROR_MESSAGE from the error object, or the exception message when
            // that object is null.
            String message = null;
            try {
                if (ne instanceof NativeException) {
                    for (O365SessionHandler.SessionType type : this.requiredSessions) {
                        if (type == O365SessionHandler.SessionType.EXCHANGE) {
                            message = CommonUtil.getEXOErrorMessage((NativeException) ne);
                            break;
                        }
                    }
                    if (message == null) {
                        message = ((NativeException) ne).getErrorMessage() != null ? ((NativeException) ne).getErrorMessage().optString("NATIVE_ERROR_MESSAGE", null) : ne.getMessage();
                    }

                    // Only native failures write the message back into the properties.
                    this.profileProps.put("NATIVE_ERROR_MESSAGE", message);
                } else {
                    message = ne.getMessage();
                }
                this.profileJob.completeJobWithError(message, true);
            } catch (Exception e) {
                // If building the message throws, the job still completes, with a generic message
                // key.
                this.profileJob.completeJobWithError("o365.job.unexpected_exception", true);
                logger.log(Level.INFO, "Exception in ProfilesTaskPool:: onFailed() ", e);
            }
            // Runs after the job is completed, whether or not building the message threw.
            ProfilesTaskPool.queue.remove(this);
        }

        @Override
        public int getType() {
            return 0;
        }

        @Override
        public Boolean getCompleted() {
            return null;
        }

        /**
         * The module is "AUDIT", plus "_" and the credential's maximum session count for the first
         * required session when a credential is present; a count of 2 gives "AUDIT_2".
         */
        private static String getModule(JSONObject profileProps) throws Exception {
            String module = "AUDIT";
            O365CredentialProvider.O365Credential credential = (O365CredentialProvider.O365Credential) profileProps.opt("O365_CREDENTIAL");
            O365SessionHandler.SessionType[] requiredSessions = getRequiredSessions(profileProps);
            if (credential != null) {
                module = module + "_" + credential.getMaxSessionCount(requiredSessions[0]);
            }
            return module;
        }
    }

    /**
     * The mail trace profile uses the V2 listener when the credential supports it and the non-V2
     * one otherwise; every other profile id uses ExchangePeriodicListener.
     */
    private static String getListenerClassName(Long profileId, O365CredentialProvider.O365Credential credential) throws Exception {
        if (profileId.equals(AuditHandler.getMailTraceProfileId())) {
            if (RestAPIProvider.MessageTraceAPIProvider.isMessageTraceV2Supported(credential)) {
                return "com.calvodex.o365.server.profiles.listener.ExchangeMailTraceV2APIListener";
            } else {
                return "com.calvodex.o365.server.profiles.listener.ExchangeMailTraceAPIListener";
            }
        }
        return "com.calvodex.o365.server.profiles.listener.ExchangePeriodicListener";
    }
}

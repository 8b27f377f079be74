/*
 * Runs an Exchange Online mailbox report. It reads mailbox rows from the database in batches of 50
 * and turns each row into a map of macro values. Each batch goes to a ForkedDataCollector on a
 * shared pool of five threads, one batch per free PowerShell session. A collector fills the
 * PowerShell template in the command field with each mailbox's macros, runs it synchronously and
 * passes every returned row through updateData, which stores rows one at a time under a lock.
 * Sessions are marked free or busy with AtomicBooleans and tracked against their Futures, so run
 * must set command, columns and useSyncList before it submits any collector. Errors from
 * collectors meet in resultantNativeError, which run stores with the report after all batches;
 * sessions are released in the finally block whatever the outcome.
 */
package com.calvodex.o365.server.reports.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.ReportsUtil;
import com.calvodex.o365.server.reports.handler.CommandHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ExchangeObjectListener extends AbstractListener {
    private static Logger logger = Logger.getLogger("O365Logger");

    private static final int MAX_RETRY_COUNT = 5;
    private static final int WAIT_TIME = 5000; //milliseconds
    /**
     * Shared by all collectors of this report: each writes its own latest error here, never null,
     * so the last writer wins. run passes it to setErrorMessage after completeReport.
     */
    private JSONObject resultantNativeError = null;
    /**
     * True for templates that yield many rows per mailbox (folder permissions, folder statistics,
     * inbox and sweep rules). Collectors then use the list-returning call and store each row;
     * otherwise they expect one Hashtable per mailbox.
     */
    private Boolean useSyncList = false;
    /**
     * A value of true means the session is free. run claims it with compareAndSet(true, false)
     * before submitting a collector and sets it back once that collector's Future is done.
     */
    HashMap<SessionInfo, AtomicBoolean> sessions = new HashMap<>();
    /**
     * Maps each running collector's Future to the session it holds, so the wait loop knows which
     * session to free or release.
     */
    private HashMap<Future, SessionInfo> collectors = new HashMap<>();
    private String[] columns = null;
    /**
     * Static, so all listener instances share it: at most five collectors run at once across every
     * report, and further submissions queue until a thread frees up.
     */
    private static final ExecutorService THREAD_POOL = Executors.newFixedThreadPool(MAX_RETRY_COUNT);
    /**
     * Mailboxes per batch and per collector; also the page size used to work out the number of
     * batches.
     */
    private int recPerBatch = 50;
    /**
     * Running totals, summed from each collector's own counters when that collector finishes and
     * used only for logging.
     */
    private int globalProcessedCount = 0;
    private int globalSuccessCount = 0;
    private Long reportStartTime, reportEndTime;
    /**
     * Monitor for updateData, since collectors on different pool threads deliver rows at the same
     * time.
     */
    private final Object lock = new Object();
    /**
     * Final template with its columns selected. run sets it before any collector starts, and every
     * collector reads it and fills in the macros on its own copy.
     */
    private String command = null;

    @Override
    public State getReportStatus() {
        return this.getState();
    }

    @Override
    public void run() {
        try {
            reportStartTime = System.currentTimeMillis();
            // SESSION_INFOS may be empty, in which case the listener's own sessionInfo is the only
            // session. If both are missing and there are mailboxes, the map stays empty and the
            // first batch ends the report with the stopped message.
            List<SessionInfo> keys = (List<SessionInfo>) reportProps.get("SESSION_INFOS");
            if(keys.isEmpty() && this.sessionInfo != null) {
                sessions.put(this.sessionInfo, new AtomicBoolean(true));
            } else {
                for (SessionInfo key : keys) {
                    sessions.put(key, new AtomicBoolean(true));
                }
            }

            Criteria modCrit = null;
            // The built command is used only to pick the recipient-type filter below; every branch
            // that follows replaces the command with a template.
            String command = CommandHandler.buildCommand(reportId, loginId, reportProps);
            // The substring checks are case-sensitive: a command holding UserMailBox narrows the
            // query to user mailboxes and one holding SharedMailbox to shared mailboxes. The user
            // check wins if both appear.
            if (command.contains("-RecipientTypeDetails") && command.contains("UserMailBox")) {
                modCrit = new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "UserMailBox", QueryConstants.EQUAL, false);
            } else if (command.contains("-RecipientTypeDetails") && command.contains("SharedMailbox")) {
                modCrit = new Criteria(Column.getColumn("O365Mailboxes", "RECIPIENT_TYPE_DETAILS"), "SharedMailBox", QueryConstants.EQUAL, false);
            }
            SelectQuery selectQuery = ReportsUtil.getMailboxObjectsQuery(accountId, loginId, reportProps.getString("OBJECT_TYPE"), objectTypeDetails);
            if (modCrit != null) {
                // The type filter is ANDed onto the query's existing criteria, so it narrows the
                // mailbox selection rather than replacing it.
                selectQuery.setCriteria(DBUtil.andCriteria(selectQuery.getCriteria(), modCrit));
            }

            // Each template below names mailbox values as %MACRO% placeholders, which the
            // collector fills per mailbox. Each ends with %selectColumns%, which
            // CommandHandler.selectColumns fills from the report's columns.
            if (objectTypeDetails.equals("MBX_FOLDER_PERMISSION")) {
                if (command.contains("-FolderScope Calendar")) {
                    // Walks the mailbox's calendar folders and reads the permissions on each
                    // upn:folder path, with slashes turned to backslashes. Every permission entry
                    // is tagged with the folder's FolderId and the mailbox UPN so rows can be tied
                    // back.
                    command = "$userPrincipalName=\"%MAILBOX_UPN%\";Get-MailboxFolderStatistics -Identity $userPrincipalName -FolderScope Calendar | select FolderPath,FolderId |foreach{$folder=$_;$folderpermission=Get-MailboxFolderPermission -Identity ($userPrincipalName+ ':' +$folder.FolderPath.replace('/','\\')) -ErrorAction Ignore;$folderpermission|Add-Member NoteProperty -Name FolderId -Value $folder.FolderId -Force;$folderpermission|Add-Member NoteProperty -Name UserPrincipalName -Value $userPrincipalName -Force;$folderpermission %selectColumns%}";
                } else {
                    // Same walk over every folder. Each entry also gets its Identity, and
                    // AccessRights is joined with commas so the multi-valued right fits one
                    // column.
                    command = "$userPrincipalName=\"%MAILBOX_UPN%\";Get-MailboxFolderStatistics -Identity $userPrincipalName | select FolderPath,FolderId |foreach{$folder=$_;$identity=$userPrincipalName+ ':' +$folder.FolderPath.replace('/','\\');$folderpermission=Get-MailboxFolderPermission -Identity $identity -ErrorAction Ignore;$folderpermission|Add-Member NoteProperty -Name FolderId -Value $folder.FolderId -Force;$folderpermission|Add-Member NoteProperty -Name UserPrincipalName -Value $userPrincipalName -Force;$folderpermission|Add-Member NoteProperty -Name Identity -Value $identity -Force;$folderpermission | foreach { $_ | Add-Member NoteProperty -Name AccessRights -Value ($_.AccessRights -Join ',') -Force; $_ %selectColumns%}}";
                }
                // A mailbox yields several rows here, one per permission entry, so the
                // list-returning call is needed.
                useSyncList = true;
            } else if (objectTypeDetails.equals("MAILBOX_FOLDER_STATISTICS")) {
                command = "Get-MailboxFolderStatistics -Identity \"%MAILBOX_UPN%\" %selectColumns%";
                useSyncList = true;
            } else if (objectTypeDetails.equals("MAILBOX_INBOX_RULES")) {
                // Tags each inbox rule with the mailbox's OBJECT_ID as ExchangeGuid. Where set,
                // the four date conditions are parsed from MM/dd/yyyy HH:mm:ss text into datetime
                // values.
                command = "$rules = get-inboxrule -Mailbox \"%GUID%\";"
                        + "foreach($rule in $rules){"
                        + "$rule|Add-Member NoteProperty ('ExchangeGuid')(\"%OBJECT_ID%\") -Force;"
                        + "if($rule.ReceivedBeforeDate){$rule|Add-Member NoteProperty ('ReceivedBeforeDate') ([datetime]::ParseExact($rule.ReceivedBeforeDate,'MM/dd/yyyy HH:mm:ss',$null) )-Force;}"
                        + "if($rule.ReceivedAfterDate){$rule|Add-Member NoteProperty ('ReceivedAfterDate') ([datetime]::ParseExact($rule.ReceivedAfterDate,'MM/dd/yyyy HH:mm:ss',$null))-Force;}"
                        + "if($rule.ExceptIfReceivedAfterDate){$rule|Add-Member NoteProperty ('ExceptIfReceivedAfterDate') ([datetime]::ParseExact($rule.ExceptIfReceivedAfterDate,'MM/dd/yyyy HH:mm:ss',$null)) -Force;}"
                        + "if($rule.ExceptIfReceivedBeforeDate){$rule|Add-Member NoteProperty ('ExceptIfReceivedBeforeDate') ([datetime]::ParseExact($rule.ExceptIfReceivedBeforeDate,'MM/dd/yyyy HH:mm:ss',$null)) -Force;}"

                        + "$rule %selectColumns%;"
                        + "}";
                useSyncList = true;
            } else if (objectTypeDetails.equals("MAILBOX_SWEEP_RULES")) {
                // Like the inbox rule template but without date handling; this one addresses the
                // mailbox by UPN, while the inbox rule one uses GUID.
                command = "$rules = get-sweeprule -Mailbox \"%MAILBOX_UPN%\";"
                        + "foreach($rule in $rules){"
                        + "$rule|Add-Member NoteProperty ('ExchangeGuid')(\"%OBJECT_ID%\") -Force;"
                        + "$rule %selectColumns%;"
                        + "}";
                useSyncList = true;
            } else if (objectTypeDetails.equals("MAILBOX_AUTO_REPLY_CONFIGURATION")) {
                // One object per mailbox, so useSyncList stays false and the single result is read
                // as a Hashtable. ExchangeGuid carries the mailbox's OBJECT_ID on the row.
                command = "$res=Get-MailboxAutoReplyConfiguration -Identity \"%MAILBOX_UPN%\";$res | Add-Member NoteProperty ('ExchangeGuid')(\"%OBJECT_ID%\") -Force; $res %selectColumns%";
            } else if (objectTypeDetails.equals("MAILBOX_SMESSAGE_CONFIGURATION")) {
                command = "$res=Get-MailboxMessageConfiguration -Identity \"%MAILBOX_UPN%\";$res | Add-Member NoteProperty ('ExchangeGuid')(\"%OBJECT_ID%\") -Force; $res %selectColumns%";
            } else if (objectTypeDetails.equals("MAILBOX_JUNK_MAIL_CONFIG")) {
                // The three sender and recipient lists are joined into comma-separated strings
                // before selection.
                command = "$msgConfig=Get-MailboxJunkEmailConfiguration -Identity \"%MAILBOX_UPN%\";$msgConfig.TrustedSendersAndDomains=$msgConfig.TrustedSendersAndDomains -Join ',';"
                        + "$msgConfig.BlockedSendersAndDomains=$msgConfig.BlockedSendersAndDomains -Join ',';$msgConfig.TrustedRecipientsAndDomains=$msgConfig.TrustedRecipientsAndDomains -Join ',';"
                        + "$msgConfig|Add-Member NoteProperty ('ExchangeGuid')(\"%OBJECT_ID%\");$msgConfig %selectColumns%;";
            } else if (objectTypeDetails.equals("MAILBOX_CLUTTER_DETAILS")) {
                // Builds a fresh object so a row exists even when Clutter is off. In that case
                // ItemsInFolder is 0 and FolderSize is null; otherwise both come from the
                // mailbox's Clutter folder.
                command = "$obj = New-Object PSObject; $settings = Get-Clutter -Identity \"%MAILBOX_UPN%\"; $obj | Add-member NoteProperty ExchangeGuid(\"%OBJECT_ID%\"); "
                        + "$obj | Add-member NoteProperty IsClutterEnabled($settings.IsEnabled); if($settings.IsEnabled){$clutterfolder = Get-MailboxFolderStatistics -FolderScope Clutter -Identity \"%MAILBOX_UPN%\"; "
                        + "$obj | Add-member NoteProperty ItemsInFolder($clutterfolder.ItemsInFolder); $obj | Add-member NoteProperty FolderSize ($clutterfolder.FolderSize); }"
                        + "else {$obj | Add-member NoteProperty ItemsInFolder(0); $obj | Add-member NoteProperty FolderSize($null); } $obj %selectColumns%;";
            } else if (objectTypeDetails.equals("MBX_AND_PERMISSIONS")) {
                // Collects the distinct FullAccess users and SendAs trustees, keeping only the
                // part after a backslash when one is present. Each list is stored as comma-joined
                // text on a new object.
                command = "$mbx = New-Object PSObject; $mbx | Add-Member NoteProperty ('ExchangeGuid') (\"%OBJECT_ID%\"); $fullAccessMembers=@();Get-MailboxPermission -ResultSize unlimited -Identity \"%GUID%\"|where{($_.AccessRights.getEnumerator() -split ',').contains('FullAccess')}|%{if($_.User.Contains('\\')){$user=$_.User.split('\\')[1]}else{$user=$_.User}if(!$fullAccessMembers.contains($user)){$fullAccessMembers+=$user}};$mbx |Add-Member NoteProperty ('FullAccessMembers') ($fullAccessMembers -Join ',');"
                        + "$sendAsMembers=@();Get-RecipientPermission -ResultSize Unlimited -Identity \"%GUID%\"|where{($_.AccessRights.getEnumerator() -split ',').contains('SendAs')}|%{if($_.Trustee.Contains('\\')){$trustee=$_.Trustee.split('\\')[1];}else{$trustee=$_.Trustee}if(!$sendAsMembers.contains($trustee)){$sendAsMembers+=$trustee}};$mbx |Add-Member NoteProperty ('SendAsMembers') ($sendAsMembers -Join ',') -Force;$mbx %selectColumns%;";

            } else if (reportProps.getString("OBJECT_TYPE").equalsIgnoreCase("ARCHIVE_MAILBOX")) {
                // Archive statistics are read by GUID. ArchiveSize and ArchiveCount copy
                // TotalItemSize and ItemCount, or are 0 when no statistics come back.
                command = "$ArchiveStats = Get-MailboxStatistics -Archive -Identity \"%GUID%\";$ArchiveStats | Add-Member NoteProperty MailboxGuid (\"%OBJECT_ID%\") -Force;if($ArchiveStats -ne $null){$ArchiveStats | Add-Member NoteProperty ArchiveSize ($ArchiveStats.TotalItemSize);$ArchiveStats | Add-Member NoteProperty ArchiveCount ($ArchiveStats.ItemCount);}else{$ArchiveStats | Add-Member NoteProperty ArchiveSize (0);$ArchiveStats | Add-Member NoteProperty ArchiveCount (0);};$ArchiveStats %selectColumns%;";
            } else {
                // Default mailbox size report. The byte count is taken from the parentheses of
                // TotalItemSize: 'X (1,234 bytes)' becomes '1,234 bytes)' after the first replace
                // and 1234 once non-digits are dropped. With a quota of 2468 the percentage is
                // 1234*100/2468 = 50. An UNKNOWN or non-positive quota yields -1.
                command = "Get-MailBoxStatistics -Identity \"%GUID%\"|%{"
                        + "$ProhibitSendReceiveQuota=%MAX_ITEM_SIZE%;"
                        + "if($ProhibitSendReceiveQuota -ne \"UNKNOWN\" -and $ProhibitSendReceiveQuota -gt 0){"
                        + "$totalsize = $_.TotalItemSize -replace '^.+\\((.+\\))','$1' -replace '\\D' -as [long];"
                        + "$maxsize = [long] $ProhibitSendReceiveQuota;"
                        + "$percentageUsed = ($totalsize * 100)/$maxsize;"
                        + "}else{"
                        + "$percentageUsed = -1"
                        + "};"
                        + "$_ | Add-Member NoteProperty ('PercentageQuotaUsed') $percentageUsed;"
                        + "$_ | Add-Member NoteProperty ('ProhibitSendReceiveQuota') $ProhibitSendReceiveQuota;"
                        + "$_"
                        + "}";
            }
            // The template is finalized once here. this.command must be set before the batch loop
            // because collectors read the field, not this local.
            columns = CommandHandler.getColumns(reportId);
            command = CommandHandler.selectColumns(command, columns);
            this.command = command;

            // macro name -> column name
            HashMap<String, String> paramMap = new HashMap<>();
            // MAX_ITEM_SIZE comes from the properties table and is inserted without escaping or
            // quotes, since the template uses it as a number.
            HashMap<String, String> propertiesParamMap = new HashMap<>();
            // Each of these values goes through PowerShellUtil.getEscapedValue before it is put
            // into a template, where the placeholders sit inside double quotes.
            paramMap.put("MAILBOX_UPN", "MAILBOX_UPN");
            paramMap.put("MAILBOX_EMAIL", "MAILBOX_EMAIL");
            paramMap.put("OBJECT_ID", "OBJECT_ID");
            paramMap.put("MAILBOX_DN", "MAILBOX_DN");
            paramMap.put("GUID", "GUID");
            propertiesParamMap.put("MAX_ITEM_SIZE", "MAX_ITEM_SIZE");


            int totalCount = DBUtil.getQueryResultCount(selectQuery);
            logger.log(Level.FINEST, "ExchangeObjectListener : Report Name - " + this.title + " Command : " + command);
            logger.log(Level.INFO, "ExchangeObjectListener : Report Name - " + this.title + "  Total Objects - " + totalCount + " with " + sessions.size() + " sessions");

            int batchNav = 1;
            // Ceiling of totalCount/recPerBatch. For example, 120 mailboxes at 50 per batch give 2
            // + 1 = 3 batches, 100 give 2, and 0 gives 0, so the loop never runs.
            int maxPage = (totalCount != 0 && (totalCount % recPerBatch) != 0) ? (totalCount / recPerBatch) + 1 : (totalCount / recPerBatch);

            boolean hasNoValidSessions = false;
            // Ends when every batch is read, a stop is requested, or no session is valid. A batch
            // that could not be dispatched is read again by stepping batchNav back.
            while (batchNav<=maxPage && !isStopInvoked && !hasNoValidSessions)
            {
                // The Range start is 1-based: batch 1 starts at 1, batch 2 at 51 and batch 3 at
                // 101.
                int startCount = ((totalCount != 0) ? (1 + (recPerBatch*batchNav - recPerBatch)) : 0);
                startCount = (startCount < 0) ? 0 : startCount;
                selectQuery.setRange(new Range(startCount, recPerBatch));

                DataObject dataSrc = CommonUtil.getPersistence().get(selectQuery);

                // Advanced before dispatch, so the checks below already compare the next batch
                // number with maxPage; it is stepped back if no session takes this one.
                batchNav++;
                Iterator<Row> iterator = dataSrc.getRows("O365Mailboxes");
                List<HashMap<String, String>> objects = new ArrayList<>();
                List<String> errors = new ArrayList<>();

                while (iterator.hasNext()) {
                    Row r = iterator.next(), dataRow, propertiesRow;
                    NativeException ne = new NativeException();
                    String modCommand = command;
                    dataRow = r;
                    // Properties are matched to the mailbox row by OBJECT_ID within the same
                    // DataObject. The result is null when the mailbox has no properties row.
                    propertiesRow = dataSrc.getRow("O365MailboxProperties", new Criteria(Column.getColumn("O365MailboxProperties", "OBJECT_ID"), r.get("OBJECT_ID"), QueryConstants.EQUAL));
                    HashMap<String, String> macroMap = new HashMap<>();
                    for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                        String value = (String) dataRow.get(entry.getValue());
                        // Keys are wrapped as %NAME% so they match the template placeholders
                        // directly.
                        macroMap.put("%" + entry.getKey() + "%", PowerShellUtil.getEscapedValue(value));
                    }
                    for (Map.Entry<String, String> entry : propertiesParamMap.entrySet()) {
                        // A missing properties row or a missing column value becomes the quoted
                        // string "UNKNOWN", which the template checks.
                        if (propertiesRow != null && propertiesRow.get(entry.getValue()) != null) {
                            macroMap.put("%" + entry.getKey() + "%", propertiesRow.get(entry.getValue()).toString());
                        } else {
                            macroMap.put("%" + entry.getKey() + "%", "\"UNKNOWN\"");
                        }
                    }
                    // One macro map per mailbox; the list becomes the work of a single collector.
                    objects.add(macroMap);
                }
                // Starts true and is cleared by any valid session seen. When nothing is dispatched
                // every session has been visited, so it stays true only if all sessions are
                // invalid or there are none.
                hasNoValidSessions = true;
                boolean dispatched = false;
                for (SessionInfo key : sessions.keySet()) {
                    hasNoValidSessions &= !key.isValid();
                    if(!key.isValid()){
                        continue;
                    }
                    AtomicBoolean state = sessions.get(key);
                    // Atomically claims a free session; a session already running a collector is
                    // skipped.
                    if (!state.compareAndSet(true, false)) {
                        continue;
                    }
                    ForkedDataCollector dataCollector = new ForkedDataCollector();
                    dataCollector.setSessionInfo(key);
                    // Only one collector is started per pass, so it alone owns and clears this list.
                    dataCollector.setObjects(objects);
                    Future collector = THREAD_POOL.submit(dataCollector);
                    collectors.put(collector, key);
                    dispatched = true;
                    // Only one batch goes out per pass, so each collector gets exactly one batch.
                    break;
                }
                // A batch that no session could take is read again after a session frees up.
                if (!dispatched && !hasNoValidSessions) {
                    batchNav--;
                }
                // After a batch is handed to a session and more batches remain, read the next
                // batch right away so another free session can take it.
                if(dispatched && batchNav<=maxPage){
                    continue;
                }
                // Wait loop. While batches remain, it frees the first session whose collector is
                // done and returns to read the next batch; after the last batch it keeps scanning
                // until every collector is done.
                boolean completed = false;
                while (!completed) {
                    completed = true;
                    // Sleeps five seconds for each unfinished collector found in a pass, then
                    // scans again.
                    for (Future collector : collectors.keySet()) {
                        if(collector.isDone() && batchNav<=maxPage) {
                            SessionInfo key = collectors.get(collector);
                            sessions.get(key).set(true);
                            // Removing from the map being iterated is followed at once by break,
                            // so iteration never continues after the change.
                            collectors.remove(collector);
                            completed = true;
                            break;
                        } else if(collector.isDone() == false) {
                            completed = false;
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                CommonConstants.logger.log(Level.INFO, "", e);
                            }
                        } else if(batchNav>maxPage){
                            SessionInfo key = collectors.get(collector);
                            key.releaseSession();
                        }
                    }
                }

            }
            // With no valid session left the report ends early, and the stopped message is stored
            // as its error.
            if(hasNoValidSessions) {
                resultantNativeError = new JSONObject().put("NATIVE_ERROR_MESSAGE", "o365.reports.stopped_by_user");
            }
            // Results are completed first, then the error for this generation is stored; null is
            // passed when no error was seen.
            completeReport();
            if (resultantNativeError != null) setErrorMessage(generationId, resultantNativeError);
            else setErrorMessage(generationId, null);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            // Any exception from query building, the database or dispatch fails the whole job.
            failJob(e);
        } finally {
            // Runs on success and failure alike: it releases every session this report held, then
            // calls removeRunningReport.
            for (SessionInfo key : sessions.keySet()) {
                key.releaseSession();
            }
            removeRunningReport();
        }
    }
    @Override
    public void updateData(Object data) {
        try {
            synchronized (lock) {
                updateData(new JSONObject((Hashtable) data));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Processes one batch of macro maps on one session. It makes a first pass over all mailboxes,
     * then retries once each command that failed with an error that is not ignored. Its counters
     * and retryCount belong to this collector alone, and the batch's list is cleared at the end.
     */
    public class ForkedDataCollector implements Callable {
        private SessionInfo sessionInfo;
        /**
         * Counts overload-type errors since the last success; once it passes MAX_RETRY_COUNT the
         * collector stops early.
         */
        private int retryCount = 0;
        private List<HashMap<String, String>> objects;
        private int processedCount = 0;
        private int successCount = 0;
        /**
         * This collector's most recent unresolved error. It is copied to resultantNativeError
         * after each mailbox and cleared on success.
         */
        private JSONObject nativeError = null;

        public void setSessionInfo(SessionInfo sessionInfo) {
            this.sessionInfo = sessionInfo;
        }

        public void setObjects( List<HashMap<String, String>> objects) {
            this.objects = objects;
        }

        public SessionInfo getSessionInfo() {
            return this.sessionInfo;
        }

        @Override
        public Boolean call() {
            // Collect entire data
            List<String> failedCmds = new ArrayList<>();
            for (int i=0; i<objects.size(); i++){
                HashMap<String, String> macroMap = objects.get(i);
                // A stopped report or an invalid session skips the mailbox without running
                // anything, but the loop continues over the rest.
                if (sessionInfo.isValid() && !isStopInvoked) {
                    NativeException ne = new NativeException(); /* No I18N */
                    String modCommand = command;
                    for (String macro : macroMap.keySet()) {
                        // String.replace changes every occurrence, so a macro used twice in one
                        // template, such as %MAILBOX_UPN% in the clutter command, is filled in
                        // everywhere.
                        modCommand = modCommand.replace(macro, macroMap.get(macro));
                    }

                    String sessionID = sessionInfo.getSessionId(SessionType.EXCHANGE).toString(); /* No I18N */
                    // useSyncList picks either the call that returns a list of row Hashtables or
                    // the one that returns a single Hashtable. Errors are read from ne afterwards.
                    Object data = useSyncList ? PSNativeHandler.executeExchangeCommandSyncList(modCommand, columns, sessionInfo.credential, sessionID, ne, ProductHandler.isProxyConfigured()) : PSNativeHandler.executeExchangeCommandSyncHashTable(modCommand, columns, sessionInfo.credential, sessionID, ne, ProductHandler.isProxyConfigured());
                    // Counted for every attempt, so a retried mailbox is counted twice.
                    processedCount++;
                    if (ne.getErrors() == null) {
                        if (useSyncList) {
                            for (Object o : (ArrayList) data) {
                                Hashtable result = (Hashtable) o;
                                updateData(result);
                            }
                        } else if (!((Hashtable) data).isEmpty()) {
                            updateData(data);
                        }
                        successCount++;
                        // A success resets the overload counter, so only consecutive overload
                        // errors reach the limit.
                        retryCount = 0;
                        nativeError = null;
                    } else {
                        // Errors classed as ignorable are dropped. All others, including
                        // throttling, are queued for one retry.
                        boolean ignoredError = processNativeException(ne, modCommand, false);
                        if (!ignoredError){
                            failedCmds.add(modCommand);
                        }
                    }
                } else if (!sessionInfo.isValid()) {
                    nativeError = new JSONObject().put("NATIVE_ERROR_MESSAGE", "o365.reports.stopped_by_user");
                }
                // retryCount rises only on overload errors, so the first pass stops after six of
                // them in a row, once the count exceeds 5.
                if (retryCount > MAX_RETRY_COUNT) {
                    logger.log(Level.INFO, "ExchangeObjectListener : Report Name - " + title + " Retry count exceeded  " + MAX_RETRY_COUNT + " for first attempt");
                    break;
                }
                // Publishes this collector's error to the listener after each mailbox; a null here
                // does not overwrite another collector's error.
                if (nativeError != null) resultantNativeError = nativeError;
            }
            // Second pass: each failed command runs once more with isRetry set, which only logs a
            // further failure and never queues it again. A retryCount already above the limit
            // skips this pass entirely.
            for (String comnd : failedCmds) {
                if (retryCount > MAX_RETRY_COUNT) {
                    logger.log(Level.INFO, "ExchangeObjectListener : Report Name - " + title + " Retry count exceeded  " + MAX_RETRY_COUNT + " for retry attempt");
                    break;
                }
                if (sessionInfo.isValid() && !isStopInvoked) {
                    NativeException ne = new NativeException(); /* No I18N */

                    Object data = useSyncList ? PSNativeHandler.executeExchangeCommandSyncList(comnd, columns, sessionInfo.credential, sessionInfo.getSessionId(SessionType.EXCHANGE).toString(), ne, ProductHandler.isProxyConfigured()) : PSNativeHandler.executeExchangeCommandSyncHashTable(comnd, columns, sessionInfo.credential, sessionInfo.getSessionId(SessionType.EXCHANGE).toString(), ne, ProductHandler.isProxyConfigured());
                    processedCount++;
                    if (ne.getErrors() == null) {
                        if (useSyncList) {
                            for (Object o : (ArrayList) data) {
                                Hashtable result = (Hashtable) o;
                                updateData(result);
                            }
                        } else if (!((Hashtable) data).isEmpty()) {
                            updateData(data);
                        }
                        successCount++;
                        retryCount = 0;
                        nativeError = null;
                    } else {
                        // The return value is not needed here, since a failed retry is not queued
                        // again.
                        processNativeException(ne, comnd, true);
                    }
                } else if (!sessionInfo.isValid()) {
                    nativeError = new JSONObject().put("NATIVE_ERROR_MESSAGE", "o365.reports.stopped_by_user");
                }
                if (nativeError != null) resultantNativeError = nativeError;
            }

            try {
                // Each collector adds its own counts once, at the end of its batch.
                globalSuccessCount = globalSuccessCount + successCount;
                globalProcessedCount = globalProcessedCount + processedCount;
                // Empties the list of this batch.
                objects.clear();
                logger.log(Level.FINEST, "ExchangeObjectListener : Report Name - " + title + " Processed Objects Count - " + processedCount + " Success Objects Count - " + successCount);
                logger.log(Level.INFO, "ExchangeObjectListener : Report Name - " + title + " Total Processed Objects Count - " + globalProcessedCount + " Total Success Objects Count - " + globalSuccessCount);
            } catch (Exception e) {
                logger.log(Level.INFO, "ExchangeObjectListener :: Exception while updating processed count");
            }
            // run does not read this result; it only polls isDone on the Future.
            return true;
        }



        /**
         * Classifies one failed command's error, may sleep before returning, and sets nativeError
         * for errors that should reach the report. It returns true only for errors that
         * isIgnoredErrorMessage accepts. Any exception inside, such as a backoff value that is not
         * a number, is logged and the error counts as not ignored.
         */
        private boolean processNativeException(NativeException ne, String command, boolean isRetry) {
            boolean ignoredError = false;
            try{
                JSONObject error = ne.getErrorMessage() == null ? null : ne.getErrorMessage();
                if (error != null) {
                    String errorMessage = error.toString();
                    // Throttling: a case-insensitive check finds the phrase, then the
                    // case-sensitive pattern pulls out the wait. For example, 'Suggested backoff
                    // time 3000 ms.' sleeps 3000 ms. Throttling does not raise retryCount.
                    if (errorMessage.toLowerCase().contains("suggested backoff time")) {
                        Pattern pattern = Pattern.compile(Pattern.quote("Suggested backoff time ") + "(.*?)" + Pattern.quote(" ms."));
                        Matcher matcher = pattern.matcher(errorMessage);

                        Long waitTimeInMillis = null;
                        if (matcher.find()) {
                            waitTimeInMillis = Long.valueOf(matcher.group(1));
                        }
                        if(waitTimeInMillis != null) {
                            logger.log(Level.INFO, "ExchangeObjectListener : Report Name : " + title + " Throttling occurred, waiting for " + waitTimeInMillis + " milliseconds.");
                            Thread.sleep(waitTimeInMillis);
                        }
                        nativeError = error;
                    } else if (error.optString("ERROR_CODE").contains("DCOverloadedException") || error.optString("UNMODIFIED_ERROR_MSG").contains("ADServerSettingsChangedException") || error.optString("CATEGORY").contains("ResourceUnavailable")) {
                        retryCount++;
                        logger.log(Level.INFO, "ExchangeObjectListener : Report Name : " + title + " - Waiting for 5 seconds");
                        nativeError = error;
                        Thread.sleep(WAIT_TIME);
                    } else if(isIgnoredErrorMessage(error)) {
                        // to detect deleted objects and ignore it
                        logger.log(Level.FINE, "Ignored Mailbox due to the error :: " + ne.getErrorMessage().toString());
                        ignoredError = true;
                    } else if(isRetry) {
                        logger.log(Level.INFO, "Retry failed for{0}", command);
                        logger.log(Level.INFO, ne.getErrorMessage().toString());
                    } else {
                        nativeError = error;
                    }
                }else if(isRetry) {
                    logger.log(Level.INFO, "Retry failed for{0}", command);
                    logger.log(Level.INFO, "Unknown Native Exception");
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "ExchangeObjectListener :: Exception while processing Native Exception", e);
            }
            return ignoredError;
        }
    }

    /**
     * Treats the error as ignorable when either its native or its unmodified message matches.
     * Missing keys default to empty text, which matches none of the phrases.
     */
    public static boolean isIgnoredErrorMessage(JSONObject error) {
        String nativeErrorMessage = error.optString("NATIVE_ERROR_MESSAGE", "").toLowerCase();
        String unModifiedErrorMessage = error.optString("UNMODIFIED_ERROR_MSG", "").toLowerCase();

        return isIgnoredErrorMessage(nativeErrorMessage) || isIgnoredErrorMessage(unModifiedErrorMessage);
    }

    /**
     * Lowercases again so it also works when called directly with mixed-case text. 'not found'
     * counts only without 'for the segment': 'x not found' is ignored, but 'not found for the
     * segment' is not unless another phrase matches.
     */
    public static boolean isIgnoredErrorMessage(String errorMessage) {
        errorMessage = errorMessage.toLowerCase();

        // to detect deleted objects and ignore it
        if(errorMessage.contains("managementobjectnotfoundexception")
                || errorMessage.contains("quotaexceededexception")
                || errorMessage.contains("the critical property 'database' is missing in the aduser object")
                || (errorMessage.contains("couldn't find") && errorMessage.contains("as a recipient"))
                || errorMessage.contains("unable to retrieve mailbox folder statistics for mailbox")
                || errorMessage.contains("object reference not set to an instance of an object")
                || errorMessage.contains("couldn't be found")
                || errorMessage.contains("cannot resolve")
                || (errorMessage.contains("not found") && !errorMessage.contains("for the segment"))
                || errorMessage.contains("doesn't exist")) {
            return true;
        }

        return false;
    }

}

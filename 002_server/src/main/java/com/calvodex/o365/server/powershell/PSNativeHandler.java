/*
 * Bridges Java callers to a native PowerShell host, with entry points for Exchange, MSOL, Azure
 * AD, Skype and Teams runspaces that take a credential's Properties and a session id string.
 * Callers first obtain a SessionInfo through acquireSessions, which reserves session ids on the
 * O365Credential and prepares each runspace. They then pass it to an exec* wrapper that runs the
 * command and calls releaseSession in a finally block. Exchange work is routed between a remote
 * PowerShell path and a module path by canUseEXOModule, whose verdict is cached per credential in
 * its properties and process-wide in a static flag. Capability flags, the OS architecture and
 * per-module session limits are resolved lazily and kept in static fields until a reset method
 * clears them.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;
import com.calvodex.o365.server.restapi.RestAPIProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static, so the class holds no instance state and every cache below is shared by
 * the whole process.
 */
public class PSNativeHandler
{

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Cached result of getSystemArchitecture, either "64" or "32"; null until first resolved.
     */
    private static String systemArchitecture = null;
    /**
     * Tri-state capability flags for this field and the next three: null means not yet resolved.
     * After resolution the matching canUse* method keeps returning the stored value, since nothing
     * here sets them back to null.
     */
    private static Boolean canUseMsol = null;
    private static Boolean canUseAzureAD = null;
    private static Boolean canUseSkypeModule = null;
    private static Boolean canUseTeamsModule = null;
    /**
     * Process-wide verdict on whether the Exchange module path may be used. Unlike the
     * per-credential V2_MODULE_SUCCESS property it is shared by every credential, and only
     * resetCanUseEXOModuleStatus sets it back to null.
     */
    private static Boolean canUseEXOModule = null;
    /**
     * Lock that serialises the Exchange probes in canUseEXOModule, so two threads never run the
     * basic-auth check or the first-time module preparation at the same moment.
     */
    private static final Object SYNC_OBJ = new Object();
    /**
     * Session limits keyed as MODULE_suffix, built from the session configuration file by
     * getModuleVsSessionConfig; null means not loaded or the last load threw.
     */
    private static HashMap<String, Integer> moduleVsSessionConfig;

    /**
     * Binds the native methods once, when the class is initialised. A DLL_LOADER integration
     * parameter names a class whose loadDLL method is invoked reflectively with a null target, so
     * that method must be static and take no arguments. Otherwise the bundled library is loaded
     * only when the product reports its system requirements as satisfied. Any failure is only
     * logged, so the class still initialises even though no native implementation was bound.
     */
    static
    {
        try
        {
            String dllLoader = ProductHandler.getIntegrationParam("DLL_LOADER", null);
            Class loaderClass;
            Method loadDllMethod;
            if (dllLoader != null)
            {
                loaderClass = Class.forName(dllLoader);
                loadDllMethod = loaderClass.getDeclaredMethod("loadDLL");
                loadDllMethod.invoke(null);
            }
            else if (ProductHandler.isSystemReqSatisfied())
            {
                System.loadLibrary("ManageEngineO365Reports");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Loads the session configuration once and caches it; each JSON object in the array carries a
     * MODULE name plus limit keys. MAX_LIMIT maps to MODULE_3, MAX_LIMIT_<n> maps to MODULE_<n>,
     * and any key containing MIN_LIMIT maps to MODULE_MINIMUM, each storing that key's integer
     * value. Example: {"MODULE":"EXCHANGE","MAX_LIMIT_5":10,"MIN_LIMIT":2} yields EXCHANGE_5=10
     * and EXCHANGE_MINIMUM=2. A missing file caches an empty map. An exception while parsing
     * leaves the cache null, so the next call tries again.
     */
    public static HashMap<String, Integer> getModuleVsSessionConfig()
    {
        try
        {
            if (PSNativeHandler.moduleVsSessionConfig == null)
            {
                HashMap<String, Integer> moduleVsSession = new HashMap<>();
                String sessionConfigPath = CustomOptionsHandler.CustomOptionFiles.SESSION_CONFIGURATION.getDefaultFilePath();
                if (new File(sessionConfigPath).exists())
                {
                    JSONArray sessionConfigurations = JSONUtil.loadJSONArrayFromFile(sessionConfigPath);
                    logger.log(java.util.logging.Level.INFO, "SessionConfiguration.json :: " + sessionConfigurations);
                    if (sessionConfigurations != null)
                    {
                        for (int i = 0; i < sessionConfigurations.length(); i++)
                        {
                            JSONObject config = sessionConfigurations.getJSONObject(i);
                            JSONArray keys = config.names();
                            // MODULE is required in every object; getString throws when it is
                            // absent, which aborts the whole load through the outer catch.
                            String module = config.getString("MODULE");
                            for (int itr = 0; itr < keys.length(); itr++)
                            {
                                String key = keys.getString(itr);
                                String moduleKey = null;
                                if (!key.equals("MODULE")){
                                    if (key.equals("MAX_LIMIT"))
                                    {
                                        // A bare MAX_LIMIT is filed under the fixed suffix 3, so
                                        // it shares a slot with an explicit MAX_LIMIT_3 entry, and
                                        // whichever key is visited later wins.
                                        int limit = 3;
                                        moduleKey = module + '_' + limit;
                                    }
                                    else if (key.contains("MAX_LIMIT_"))
                                    {
                                        // Everything after the MAX_LIMIT_ marker becomes the
                                        // suffix, so MAX_LIMIT_10 with value 4 gives EXCHANGE_10=4
                                        // for module EXCHANGE.
                                        String max_limit = key.split("MAX_LIMIT_")[1];
                                        moduleKey = module + '_' + max_limit;
                                    }
                                    else if (key.contains("MIN_LIMIT"))
                                    {
                                        moduleKey = module + "_MINIMUM";
                                    }
                                    moduleVsSession.put(moduleKey, config.getInt(key));
                                }
                            }
                        }
                    }
                }
                else
                {
                    logger.log(Level.INFO, "SessionConfiguration.json not exists");
                }
                // The field is assigned only after the whole array has been walked, so a parse
                // failure midway never leaves a partly filled map cached.
                PSNativeHandler.moduleVsSessionConfig = moduleVsSession;
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception while fetching limits from SessionConfiguration.json", e);
        }
        return PSNativeHandler.moduleVsSessionConfig;
    }
    /**
     * Looks the argument up as a full map key, so callers pass the composed name such as
     * EXCHANGE_5 rather than the bare module. Returns -1 when the key is absent or the
     * configuration could not be loaded.
     */
    public static int getSessionLimit(String module)
    {
        int limit = -1;
        try
        {
            // The getter call triggers the lazy load; the field is then read directly, which is
            // only reached after that load produced a non-null map.
            if (PSNativeHandler.getModuleVsSessionConfig() != null && PSNativeHandler.moduleVsSessionConfig.containsKey(module))
            {
                limit = moduleVsSessionConfig.get(module);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception in fetching session limits", e);
        }
        return limit;
    }
    /**
     * Takes the bare module name and appends _MINIMUM itself, so getMinimumLimit("EXCHANGE") reads
     * the entry produced by a MIN_LIMIT key; returns -1 when there is none.
     */
    public static int getMinimumLimit(String module)
    {
        int limit = -1;
        try
        {
            if (PSNativeHandler.getModuleVsSessionConfig() != null && PSNativeHandler.moduleVsSessionConfig.containsKey(module + "_MINIMUM"))
            {
                limit = moduleVsSessionConfig.get(module + "_MINIMUM");
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO, "Exception in fetching session limits", e);
        }
        return limit;
    }

    /**
     * Drops the cached limits so the next lookup rereads the configuration file and picks up edits
     * made since the last load.
     */
    public static void resetSessionConfig()
    {
        PSNativeHandler.moduleVsSessionConfig = null;
    }

    /**
     * Asks PowerShell for the operating system architecture through a CIM query and caches the
     * answer; the method is synchronized so concurrent first callers do not each launch a probe.
     * Any output line containing 64 sets "64", and output with no such line gives "32". An
     * exception while launching or reading falls back to "64".
     */
    public synchronized static String getSystemArchitecture()
    {
        if (PSNativeHandler.systemArchitecture == null)
        {
            try
            {
                String[] command = {"powershell", "-Command", "Get-CimInstance Win32_OperatingSystem | Select-Object -ExpandProperty OSArchitecture"};

                Process p1 = Runtime.getRuntime().exec(command);
                String line = null;
                BufferedReader in = null;

                try
                {
                    in = new BufferedReader(new InputStreamReader(p1.getInputStream()));
                    while ((line = in.readLine()) != null)
                    {
                        // Matches text such as "64-bit"; the loop stops at the first hit, so later
                        // lines are not read.
                        if(line.contains("64"))
                        {
                            PSNativeHandler.systemArchitecture = "64";
                            break;
                        }
                    }
                    // Reached when the output ended without a 64 match, including when there was
                    // no output at all.
                    if (PSNativeHandler.systemArchitecture == null)
                    {
                        PSNativeHandler.systemArchitecture = "32";
                    }
                }
                finally
                {
                    if (in != null)
                    {
                        in.close();
                    }
                }
            }
            catch (Exception e)
            {
                // Failure is treated as 64-bit, which in turn enables the Azure AD, Skype and
                // Teams defaults that depend on this value.
                logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
                PSNativeHandler.systemArchitecture = "64";
            }
        }
        return PSNativeHandler.systemArchitecture;
    }

    /**
     * Resolves once from the CAN_USE_MSOL_MODULE integration parameter: "true" in any letter case
     * enables, any other value disables, and absence or an exception enables. Unlike the Azure AD,
     * Skype and Teams checks, it never consults the architecture.
     */
    public synchronized static boolean canUseMsolModule()
    {
        if (PSNativeHandler.canUseMsol == null)
        {
            try
            {
                String val = ProductHandler.getIntegrationParam("CAN_USE_MSOL_MODULE", null);
                if (val != null)
                {
                    PSNativeHandler.canUseMsol = (val.equalsIgnoreCase("true")) ? true : false;
                }
                else
                {
                    PSNativeHandler.canUseMsol = true;
                }
            }
            catch (Exception e)
            {
                logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
                PSNativeHandler.canUseMsol = true;
            }
        }
        return PSNativeHandler.canUseMsol;
    }

    /**
     * Uses the same override via CAN_USE_AZURE_AD_MODULE, but when the parameter is absent the
     * module is allowed only on a 64-bit system, so a "32" architecture gives false. An exception
     * still yields true. The nested getSystemArchitecture call locks the same class monitor, which
     * Java allows because the lock is re-entrant.
     */
    public synchronized static boolean canUseAzureADModule()
    {
        if (PSNativeHandler.canUseAzureAD == null)
        {
            try
            {
                String val = ProductHandler.getIntegrationParam("CAN_USE_AZURE_AD_MODULE", null);
                if (val != null)
                {
                    PSNativeHandler.canUseAzureAD = (val.equalsIgnoreCase("true")) ? true : false;
                }
                else
                {
                    PSNativeHandler.canUseAzureAD = getSystemArchitecture().equalsIgnoreCase("64");
                }
            }
            catch (Exception e)
            {
                logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
                PSNativeHandler.canUseAzureAD = true;
            }
        }
        return PSNativeHandler.canUseAzureAD;
    }

    /**
     * Resolved like canUseAzureADModule, from CAN_USE_SKYPE_MODULE with the 64-bit default;
     * executeCommandAsync consults it before issuing any Skype command.
     */
    public synchronized static boolean canUseSkypeModule()
    {
        if (PSNativeHandler.canUseSkypeModule == null)
        {
            try
            {
                String val = ProductHandler.getIntegrationParam("CAN_USE_SKYPE_MODULE", null);
                if (val != null)
                {
                    PSNativeHandler.canUseSkypeModule = (val.equalsIgnoreCase("true")) ? true : false;
                }
                else
                {
                    PSNativeHandler.canUseSkypeModule = getSystemArchitecture().equalsIgnoreCase("64");
                }
            }
            catch (Exception e)
            {
                logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
                PSNativeHandler.canUseSkypeModule = true;
            }
        }
        return PSNativeHandler.canUseSkypeModule;
    }

    /**
     * Resolved from CAN_USE_TEAMS_MODULE with the same 64-bit default when the parameter is
     * absent; an exception enables Teams.
     */
    public synchronized static boolean canUseTeamsModule()
    {
        if (PSNativeHandler.canUseTeamsModule == null)
        {
            try
            {
                String val = ProductHandler.getIntegrationParam("CAN_USE_TEAMS_MODULE",null);
                if(val != null)
                {
                    PSNativeHandler.canUseTeamsModule = val.equalsIgnoreCase("true") ? true : false;
                }
                else
                {
                    PSNativeHandler.canUseTeamsModule = getSystemArchitecture().equalsIgnoreCase("64");
                }
            }
            catch(Exception e)
            {
                logger.log(java.util.logging.Level.INFO, "Exception while checking canUseTeamsModule:: ", e);
                PSNativeHandler.canUseTeamsModule = true;
            }
        }
        return PSNativeHandler.canUseTeamsModule;
    }

    /**
     * Native entry points that run a PowerShell command outside any O365 runspace. The public
     * wrappers log and swallow Java exceptions, so callers see no result instead of a throw.
     */
    private static native void executePSCommand(String command, NativeException ne);

    public static void execPSCommand(String command, NativeException ne)
    {
        try
        {
            PSNativeHandler.executePSCommand(command, ne);
        }
        catch (Exception e)
        {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
    }

    private static native List executePSObjectCommand(String command, String[] columns, NativeException ne);

    /**
     * Returns the list the native side produced, or null when the call threw. canUseEXOModule
     * reads the first element of this list as a Hashtable keyed by the requested column names.
     */
    public static List execPSCommand(String command, String[] columns, NativeException ne)
    {
        List data = null;
        try
        {
            data = PSNativeHandler.executePSObjectCommand(command, columns, ne);
        }
        catch (Exception e)
        {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
        return data;
    }

    private static native boolean hasInternetConnection(NativeException ne);


    /**
     * MSOL runspace primitives: each takes the credential's Properties and the session id string
     * that acquireSessions reserved. The Sync variants return their result as either a List or a
     * Hashtable.
     */
    private static native void executeMSOnlineCommandAsync(String command, String[] columns, Properties creds, String sessionId, NativeException ne, NativeListener listener);

    private static native List executeMSOnlineCommandSyncList(String command, String[] columns, Properties creds, String sessionId, NativeException ne);

    public static native Hashtable executeMSOnlineCommandSyncHashTable(String command, String[] columns, Properties creds, String sessionId, NativeException ne);

    private static native void rmvMSOnlineRunSpaceCache(Properties creds, String sessionId, NativeException ne);

    private static native void stopMsolOperation(Properties creds, String sessionId, NativeException ne);


    private static native boolean prepareMsolSession(Properties creds, String sessionId, NativeException ne);

    /**
     * Asks the native side to discard the MSOL runspace for this credential and session; the Long
     * id is turned into its decimal string, the same form prepareSession passes when preparing.
     */
    public static void removeMSOnlineRunSpaceCache(O365Credential o365Credential, Long sessionId, NativeException ne)
    {
        try
        {
            PSNativeHandler.rmvMSOnlineRunSpaceCache(o365Credential.getCreds(), sessionId.toString(), ne);
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Runs an MSOL command without waiting, handing results to the listener. releaseSession runs
     * on every path, including the early return for an invalid SessionInfo, so the caller must not
     * issue a further command through this SessionInfo afterwards.
     */
    public static void execMSOnlineCommandAsync(String command, String[] columns, SessionInfo sessionInfo, NativeException ne, NativeListener listener)
    {
        try
        {
            if (!sessionInfo.isValid())
            {
                return;
            }
            PSNativeHandler.executeMSOnlineCommandAsync(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(SessionType.MSOL).toString(), ne, listener);
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
        finally
        {
            sessionInfo.releaseSession();
        }
    }

    /**
     * Blocking MSOL variant that returns the native list, or null when the SessionInfo is invalid
     * or the native call threw; releaseSession runs on every path.
     */
    public static List execMSOnlineCommandSyncList(String command, String[] columns, SessionInfo sessionInfo, NativeException ne)
    {
        List data = null;
        try
        {
            if (!sessionInfo.isValid())
            {
                return null;
            }
            data = PSNativeHandler.executeMSOnlineCommandSyncList(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(SessionType.MSOL).toString(), ne);

        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, "PSNativeHandler::execMSOnlineCommandSyncList()", ex);
        }
        finally
        {
            sessionInfo.releaseSession();
        }
        return data;

    }

    /**
     * Same contract as the list form, returning the native Hashtable instead.
     */
    public static Hashtable execMSOnlineCommandSyncHashtable(String command, String[] columns, SessionInfo sessionInfo, NativeException ne)
    {
        Hashtable data = null;
        try
        {
            if (!sessionInfo.isValid())
            {
                return null;
            }
            data = PSNativeHandler.executeMSOnlineCommandSyncHashTable(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(SessionType.MSOL).toString(), ne);

        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
        finally
        {
            sessionInfo.releaseSession();
        }
        return data;

    }

    /**
     * Remote PowerShell primitives for Exchange. proxyConfigured carries the product's proxy flag,
     * and isCheck on prepareExchangeRPSSession is passed true by the basic-auth probe in
     * canUseEXOModule and false by prepareExchangeSession.
     */
    private static native void executeExchangeRPSCommandAsync(String command, String[] columns, Properties creds, String sessionId, NativeException ne, NativeListener listener, boolean proxyConfigured);

    public static native List executeExchangeRPSCommandSyncList(String command, String[] columns, Properties creds, String sessionId, NativeException ne, boolean proxyConfigured);

    public static native Hashtable executeExchangeRPSCommandSyncHashTable(String command, String[] columns, Properties creds, String sessionId, NativeException ne, boolean proxyConfigured);

    private static native void rmvExchangeRPSRunSpaceCache(Properties creds, String sessionId, NativeException ne);

    private static native void stopExchangeRPSOperation(Properties creds, String sessionId, NativeException ne);

    private static native boolean prepareExchangeRPSSession(Properties creds, String sessionId, NativeException ne, boolean proxyConfigured, boolean isCheck);



    /**
     * Module-based Exchange primitives. They take the cached proxy settings as Properties instead
     * of a flag, and the command text they receive has already been rewritten by
     * modifyToEXOCmdlet.
     */
    private static native void executeExchangeModuleCommandAsync(String command, String[] columns, Properties creds, String sessionId, NativeException ne, NativeListener listener, Properties proxySettings);

    private static native List executeExchangeModuleCommandSyncList(String command, String[] columns, Properties creds, String sessionId, NativeException ne, Properties proxySettings);

    public static native Hashtable executeExchangeModuleCommandSyncHashTable(String command, String[] columns, Properties creds, String sessionId, NativeException ne, Properties proxySettings);

    private static native void rmvExchangeModuleRunSpaceCache(Properties creds, String sessionId, NativeException ne);

    private static native void stopExchangeModuleOperation(Properties creds, String sessionId, NativeException ne);

    private static native boolean prepareExchangeModuleSession(Properties creds, String sessionId, NativeException ne, Properties proxySettings);


    /**
     * Chooses the Exchange path for each call. When canUseEXOModule approves, the command is
     * rewritten to its EXO form and sent to the module runspace with the proxy settings; otherwise
     * the original text goes to the remote PowerShell runspace. canUseEXOModule may itself run a
     * probe or a module preparation when no verdict is cached yet, before the command is sent.
     */
    private static void executeExchangeCommandAsync(String command, String[] columns, O365Credential credentials, String sessionId, NativeException ne, NativeListener listener, boolean proxyConfigured)
    {
        if (canUseEXOModule(credentials, sessionId, proxyConfigured))
        {
            String newCommand = PSNativeHandler.modifyToEXOCmdlet(command, credentials);
            PSNativeHandler.executeExchangeModuleCommandAsync(newCommand, columns, credentials.getCreds(), sessionId, ne, listener, ProductHandler.getProxySettingsCacheAsProperties());
            return;
        }
        PSNativeHandler.executeExchangeRPSCommandAsync(command, columns, credentials.getCreds(), sessionId, ne, listener, proxyConfigured);

    }

    /**
     * Same routing as the async form; unlike the exec* wrappers it neither catches exceptions nor
     * releases sessions, so callers own both.
     */
    public static List executeExchangeCommandSyncList(String command, String[] columns, O365Credential credentials, String sessionId, NativeException ne, boolean proxyConfigured)
    {
        if (canUseEXOModule(credentials, sessionId, proxyConfigured))
        {
            String newCommand = PSNativeHandler.modifyToEXOCmdlet(command, credentials);
            return PSNativeHandler.executeExchangeModuleCommandSyncList(newCommand, columns, credentials.getCreds(), sessionId, ne, ProductHandler.getProxySettingsCacheAsProperties());
        }
        return PSNativeHandler.executeExchangeRPSCommandSyncList(command, columns, credentials.getCreds(), sessionId, ne, proxyConfigured);
    }

    /**
     * Hashtable counterpart of executeExchangeCommandSyncList, with identical routing and no
     * exception handling.
     */
    public static Hashtable executeExchangeCommandSyncHashTable(String command, String[] columns, O365Credential credentials, String sessionId, NativeException ne, boolean proxyConfigured)
    {
        if (canUseEXOModule(credentials, sessionId, proxyConfigured))
        {
            String newCommand = PSNativeHandler.modifyToEXOCmdlet(command, credentials);
            return PSNativeHandler.executeExchangeModuleCommandSyncHashTable(newCommand, columns, credentials.getCreds(), sessionId, ne, ProductHandler.getProxySettingsCacheAsProperties());
        }
        return PSNativeHandler.executeExchangeRPSCommandSyncHashTable(command, columns, credentials.getCreds(), sessionId, ne, proxyConfigured);

    }



    /**
     * Rewrites classic Exchange cmdlet names into their EXO equivalents using case-insensitive
     * regexes. Each pattern ends with a space, so only a whole cmdlet name followed by arguments
     * matches. For example, "Get-Mailbox -ResultSize Unlimited" becomes "Get-EXOMailbox
     * -PropertySets All -ResultSize Unlimited", while Get-MailboxFolderStatistics is left for its
     * own rule. A cmdlet at the very end of the string, with no trailing space, is not rewritten.
     */
    private static String modifyToEXOCmdlet(String command, O365Credential credentials)
    {
        // Runs before the Get-Recipient rules. Once renamed, Get-EXORecipientPermission no longer
        // contains the text Get-Recipient, so it is not rewritten a second time.
        command = command.replaceAll("(?i)Get-RecipientPermission ", "Get-EXORecipientPermission ");
        // Commands that use -RecipientPreviewFilter or mention Search-UnifiedAuditLog keep
        // Get-Recipient unchanged.
        if (!command.contains("-RecipientPreviewFilter") && !command.toLowerCase().contains("search-unifiedauditlog"))
        {
            // The wildcard form is handled first so that its "* " is dropped: "Get-Recipient *
            // -ResultSize 10" becomes "Get-EXORecipient -PropertySets All -ResultSize 10". The
            // general rule on the next line would otherwise keep the asterisk.
            command = command.replaceAll("(?i)Get-Recipient \\* ", "Get-EXORecipient -PropertySets All ");
            command = command.replaceAll("(?i)Get-Recipient ", "Get-EXORecipient -PropertySets All ");
        }
        command = command.replaceAll("(?i)Get-MobileDeviceStatistics ", "Get-EXOMobileDeviceStatistics ");
        command = command.replaceAll("(?i)Get-MailboxFolderStatistics ", "Get-EXOMailboxFolderStatistics ");
        command = command.replaceAll("(?i)Get-MailboxFolderPermission ", "Get-EXOMailboxFolderPermission ");
        // Matches only Get-Mailbox itself because of the trailing space; Get-CASMailbox does not
        // contain that text and is handled on the next line.
        command = command.replaceAll("(?i)Get-Mailbox ", "Get-EXOMailbox -PropertySets All ");
        command = command.replaceAll("(?i)Get-CASMailbox ", "Get-EXOCASMailbox -PropertySets All ");
        // The rewritten CAS mailbox command has its -RecalculateHasActiveSyncDevicePartnership
        // switch replaced by a space.
        if (command.contains("Get-EXOCASMailbox"))
        {
            command = command.replaceAll("-RecalculateHasActiveSyncDevicePartnership", " ");
        }
        else if (command.contains("Get-MessageTrace"))
        {
            // Fills the %useV1% placeholder with a PowerShell boolean: $false when
            // isMessageTraceV2Supported reports true for this credential, and $true otherwise. The
            // backslash stops replaceAll from treating $ as a group reference.
            command = command.replaceAll("%useV1%", RestAPIProvider.MessageTraceAPIProvider.isMessageTraceV2Supported(credentials) ? "\\$false" : "\\$true");
        }
        CommonConstants.logger.log(java.util.logging.Level.FINEST, "EXO Modified command -> " + command);
        return command;
    }

    /**
     * Clears the runspace on whichever Exchange path canUseEXOModule currently selects; the remote
     * PowerShell cache is cleared only when the credential has a non-empty USER_NAME. Because it
     * asks canUseEXOModule, clearing can itself run a probe when no verdict is cached yet.
     */
    private static void rmvExchangeRunSpaceCache(O365Credential credentials, String sessionId, NativeException ne)
    {
        if (PSNativeHandler.canUseEXOModule(credentials, sessionId, ProductHandler.isProxyConfigured()))
        {
            PSNativeHandler.rmvExchangeModuleRunSpaceCache(credentials.getCreds(), sessionId, ne);
        }
        else
        {
            if (!credentials.getCreds().get("USER_NAME").toString().isEmpty())
            {
                PSNativeHandler.rmvExchangeRPSRunSpaceCache(credentials.getCreds(), sessionId, ne);
            }
        }
    }

    /**
     * Stops the running operation on the path canUseEXOModule selects; unlike cache removal, the
     * remote path is used here without checking USER_NAME.
     */
    private static void stopExchangeOperation(O365Credential credentials, String sessionId, NativeException ne)
    {
        if (PSNativeHandler.canUseEXOModule(credentials, sessionId, ProductHandler.isProxyConfigured()))
        {
            PSNativeHandler.stopExchangeModuleOperation(credentials.getCreds(), sessionId, ne);
        }
        else
        {
            PSNativeHandler.stopExchangeRPSOperation(credentials.getCreds(), sessionId, ne);
        }
    }

    /**
     * Prepares an Exchange runspace, preferring the module path and falling back to remote
     * PowerShell. A module failure records V2_MODULE_SUCCESS=false and stores the failing
     * NativeException under V2_MODULE_NATIVE_ERROR. When the policy mandates the module, or there
     * is no USER_NAME, stored errors are copied into ne and false is returned without trying basic
     * auth. Otherwise the remote session is prepared. If that leaves an error in ne, and the
     * module was neither tried above nor ruled out by a confirmed basic auth, the module is tried
     * once more.
     */
    private static boolean prepareExchangeSession(O365Credential credentials, String sessionId, NativeException ne)
    {
        Boolean exoModuleFailed = false;
        if (PSNativeHandler.canUseEXOModule(credentials, sessionId, ProductHandler.isProxyConfigured()) && PSNativeHandler.hasAppCeriticate(credentials.getCreds()))
        {
            boolean exchangeModuleSession = PSNativeHandler.prepareExchangeModuleSession(credentials.getCreds(), sessionId, ne, ProductHandler.getProxySettingsCacheAsProperties());
            if (exchangeModuleSession)
            {
                CommonConstants.logger.finest("Using Exchange Module Modern Authentication");
                return exchangeModuleSession;
            }
            CommonConstants.logger.finest("prepareExchangeSession:: Exchange Module Modern Authentication failed");
            // Recorded per credential, so the next canUseEXOModule call for it returns false at
            // once instead of probing again.
            credentials.setProperty("V2_MODULE_SUCCESS", false);
            credentials.setProperty("V2_MODULE_NATIVE_ERROR", ne);
            exoModuleFailed = true;
        }
        // With the module mandated, remote PowerShell is never attempted; ne receives the errors
        // saved from the module attempt.
        if(mandateEXOModule()){
            CommonConstants.logger.info("Exchange Modern Authentication not done. Skipped using old flow.");
            ne.setErrors(((NativeException)credentials.getProperty("V2_MODULE_NATIVE_ERROR")).getErrors());
            return false;
        }
        else if (credentials.getCreds().get("USER_NAME").toString().isEmpty()){
            // Reuses the saved module error when one exists, so the caller sees why the module
            // failed; otherwise a generic ExchangeModule entry is set.
            if(credentials.getProperty("V2_MODULE_NATIVE_ERROR") != null)
                ne.setErrors(((NativeException)credentials.getProperty("V2_MODULE_NATIVE_ERROR")).getErrors());
            else
                ne.setErrorList("POWERSHELL", "SEVERE", "0", "ExchangeModule", "", null);
            // Removing the flag lets the next canUseEXOModule call for this credential decide
            // afresh instead of reusing the failed verdict.
            credentials.removeProperty("V2_MODULE_SUCCESS");
            CommonConstants.logger.info("Exchange Modern Authentication not done. Skipping basic auth since service account is not found!");
            return false;
        }
        boolean exchangeRPSSession = false;
        CommonConstants.logger.info("Exchange Modern Authentication not done. Using old flow.");
        if (credentials.getCreds().get("USER_NAME").toString().isEmpty())
        {
            CommonConstants.logger.info("Basic Auth skipped - service account is not configured");
            ne.setErrorList("POWERSHELL", "SEVERE", "0", "", "", "aad.config.account.not_configured");

        }
        else
            exchangeRPSSession = PSNativeHandler.prepareExchangeRPSSession(credentials.getCreds(), sessionId, ne, ProductHandler.isProxyConfigured(), false);
        // Checking basic auth error
        if(ne != null && ne.getErrorMessage() != null)
        {
            CommonConstants.logger.log(Level.INFO, "After basic:"+ne.getErrorMessage().toString());
            // Skipped when the module already failed above or the basic-auth probe succeeded
            // earlier, so the module is attempted at most once per call.
            if (!exoModuleFailed && (credentials.getProperty("EXO_BASIC_AUTH") == null || !(Boolean)credentials.getProperty("EXO_BASIC_AUTH")))
            {
                CommonConstants.logger.info("trying EXO module ");
                boolean exchangeModuleSession = PSNativeHandler.prepareExchangeModuleSession(credentials.getCreds(), sessionId, ne, ProductHandler.getProxySettingsCacheAsProperties());
                if (exchangeModuleSession)
                {
                    // Success here flips the per-credential verdict to true, so later commands for
                    // this credential route to the module.
                    credentials.setProperty("V2_MODULE_SUCCESS", true);
                    CommonConstants.logger.finest("Using Exchange Module Modern Authentication");
                    CommonConstants.logger.log(java.util.logging.Level.FINEST,"Using Exchange Module Modern Authentication {0}", credentials.getUsername());
                    return exchangeModuleSession;
                }
            }
        }
        return exchangeRPSSession;
    }

    private static boolean hasAppCeriticate(Properties credentials)
    {
        return true;
    }

    /**
     * Convenience form that always allows new sessions to be created.
     */
    public static SessionInfo acquireSessions(O365Credential credential, SessionType... requiredSessions) throws NativeException
    {
        return PSNativeHandler.acquireSessions(credential, true, requiredSessions);
    }

    /**
     * Reserves and prepares one session per requested type, skipping RESTAPI, and returns them
     * bundled in a SessionInfo. A free existing session is tried first, and a new one only when
     * none is free. When creation is disallowed but a session of that type has already succeeded,
     * null is returned. If no session of that type ever succeeded, creation is allowed regardless.
     * A preparation failure calls releaseSession, then throws that failure's NativeException if
     * the type never succeeded, and otherwise returns null.
     */
    public static SessionInfo acquireSessions(O365Credential credential, boolean isAllowedToCreate, SessionType... requiredSessions) throws NativeException
    {
        // A deleted credential is rejected with an empty NativeException before any session is
        // reserved.
        if (credential != null && credential.isDeleted())
        {
            throw new NativeException();
        }
        SessionInfo sessionInfo = new SessionInfo(credential);
        // With no types requested, the empty SessionInfo is returned and no session methods on the
        // credential are called.
        if (requiredSessions.length == 0)
        {
            return sessionInfo;
        }

        for (SessionType requiredSession : requiredSessions)
        {
            if(requiredSession != SessionType.RESTAPI)
            {
                Long sessionId = credential.getFreeSession(requiredSession, false);
                // -1L means the credential handed out no session for this type.
                if (sessionId != -1L)
                {
                    // The id is added before preparation, so the releaseSession call on failure
                    // also covers this id.
                    sessionInfo.addSessionId(requiredSession, sessionId);
                    NativeException ne = new NativeException();
                    if (!PSNativeHandler.prepareSession(credential, requiredSession, sessionId, ne))
                    {
                        sessionInfo.releaseSession();
                        // Only a type that has never worked for this credential produces an
                        // exception; if another session of the type has succeeded, the caller gets
                        // null instead.
                        if (!credential.hasSuccessfulSessions(requiredSession))
                        {
                            throw ne;
                        }
                        else
                        {
                            return null;
                        }
                    }
                }
                else
                {
                    // Creation is disallowed and a working session of this type exists, so the
                    // method returns without creating more.
                    if (!isAllowedToCreate && credential.hasSuccessfulSessions(requiredSession))
                    {
                        sessionInfo.releaseSession();
                        return null;
                    }
                    // Example: isAllowedToCreate false with no successful sessions yet gives true,
                    // so the first session for a type is still created.
                    boolean createSession = isAllowedToCreate || !credential.hasSuccessfulSessions(requiredSession);
                    sessionId = credential.getFreeSession(requiredSession, createSession);
                    if (sessionId == -1L)
                    {
                        sessionInfo.releaseSession();
                        return null;
                    }

                    NativeException ne = new NativeException();
                    sessionInfo.addSessionId(requiredSession, sessionId);
                    if (!PSNativeHandler.prepareSession(credential, requiredSession, sessionId, ne))
                    {
                        sessionInfo.releaseSession();
                        if (!credential.hasSuccessfulSessions(requiredSession))
                        {
                            throw ne;
                        }
                        else
                        {
                            return null;
                        }
                    }

                }
            }
        }
        return sessionInfo;
    }

    /**
     * Checks preconditions, dispatches to the native preparation for the type, and records the
     * outcome on the credential as a success or failure session. Every type except EXCHANGE needs
     * a non-empty USER_NAME. EXCHANGE may run without one when USE_APP_FOR_EXCHANGE_MODULE is set
     * to anything other than "false". Early precondition exits return false without recording a
     * failure session. The deleted, MSOL-disabled and Azure-disabled exits also leave ne without
     * errors.
     */
    private static boolean prepareSession(O365Credential credential, SessionType requiredSession, Long sessionId, NativeException ne)
    {
        if (credential.isDeleted())
        {
            return false;
        }
        if(requiredSession == SessionType.MSOL && !PSNativeHandler.canUseMsolModule())
        {
            return false;
        }
        if (requiredSession != SessionType.EXCHANGE && (credential.getCreds().get("USER_NAME") == null || credential.getCreds().get("USER_NAME").toString().isEmpty()))
        {
            ne.setErrorList("POWERSHELL", "SEVERE", "0", "ExchangeModule", "", "aad.config.account.not_configured");
            return false;
        }
        else if (requiredSession == SessionType.EXCHANGE && (credential.getCreds().get("USER_NAME") == null || credential.getCreds().get("USER_NAME").toString().isEmpty())
                && (credential.getCreds().get("USE_APP_FOR_EXCHANGE_MODULE") == null || credential.getCreds().get("USE_APP_FOR_EXCHANGE_MODULE").toString().equalsIgnoreCase("false")))
        {
            ne.setErrorList("POWERSHELL", "SEVERE", "0", "ExchangeModule", "", "o365.rest_api.exception.missing_permission_graphapi");
            return false;
        }
        if(!PSNativeHandler.canUseAzureADModule() && (requiredSession == SessionType.AZURE))
        {
            return false;
        }
        // An exception during preparation leaves result false, so it is logged and then recorded
        // below as a failure session.
        boolean result = false;
        try
        {
            switch (requiredSession)
            {
                case EXCHANGE:
                    result = PSNativeHandler.prepareExchangeSession(credential, sessionId.toString(), ne);
                    break;
                case MSOL:
                    result = PSNativeHandler.prepareMsolSession(credential.getCreds(), sessionId.toString(), ne);
                    break;
                case AZURE:
                    result = PSNativeHandler.prepareAzureADSession(credential.getCreds(), sessionId.toString(), ne);
                    break;
                case SKYPE :
                    result = PSNativeHandler.prepareSkypeSession(credential.getCreds(), sessionId.toString(), ne, ProductHandler.isProxyConfigured());
                    result = PSNativeHandler.prepareTeamsSession(credential.getCreds(), sessionId.toString(),  ne, ProductHandler.isProxyConfigured());
                    break;
                case TEAMS:
                    result = PSNativeHandler.prepareTeamsSession(credential.getCreds(), sessionId.toString(), ne, ProductHandler.isProxyConfigured());
                    break;
            }
        }
        catch (Exception e)
        {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
        if (result)
        {
            credential.addSuccessSessions(requiredSession, sessionId);
        }
        else
        {
            credential.addFailureSession(requiredSession, sessionId);
        }
        return result;
    }

    public static native void logGCDetails();

    /**
     * Exchange counterpart of the MSOL async wrapper; it passes the current proxy flag so the
     * routing in executeExchangeCommandAsync can pick a path, and releaseSession runs on every
     * path.
     */
    public static void execExchangeCommandAsync(String command, String[] columns, SessionInfo sessionInfo, NativeException ne, NativeListener listener)
    {
        try
        {
            if (!sessionInfo.isValid())
            {
                return;
            }
            PSNativeHandler.executeExchangeCommandAsync(command, columns, sessionInfo.credential, sessionInfo.getSessionId(SessionType.EXCHANGE).toString(), ne, listener, ProductHandler.isProxyConfigured());
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
        finally
        {
            sessionInfo.releaseSession();
        }
    }

    /**
     * Blocking Exchange list variant with the same validity check and release; returns null when
     * the SessionInfo is invalid or an exception was caught.
     */
    public static List execExchangeCommandSyncList(String command, String[] columns, SessionInfo sessionInfo, NativeException ne)
    {
        List data = null;
        try
        {
            if (!sessionInfo.isValid())
            {
                return null;
            }
            data = PSNativeHandler.executeExchangeCommandSyncList(command, columns, sessionInfo.credential, sessionInfo.getSessionId(SessionType.EXCHANGE).toString(), ne, ProductHandler.isProxyConfigured());
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
        finally
        {
            sessionInfo.releaseSession();
        }
        return data;
    }

    /**
     * Blocking Exchange Hashtable variant with the same validity check, routing and release as the
     * list form.
     */
    public static Hashtable execExchangeCommandSyncHashtable(String command, String[] columns, SessionInfo sessionInfo, NativeException ne)
    {
        Hashtable data = null;
        try
        {
            if (!sessionInfo.isValid())
            {
                return null;
            }
            data = PSNativeHandler.executeExchangeCommandSyncHashTable(command, columns, sessionInfo.credential, sessionInfo.getSessionId(SessionType.EXCHANGE).toString(), ne, ProductHandler.isProxyConfigured());
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
        finally
        {
            sessionInfo.releaseSession();
        }
        return data;
    }

    /**
     * Public wrapper around rmvExchangeRunSpaceCache that converts the Long id to its string form
     * and only logs exceptions.
     */
    public static void removeExchangeRunSpaceCache(O365Credential credentials, Long sessionId, NativeException ne)
    {
        try
        {
            PSNativeHandler.rmvExchangeRunSpaceCache(credentials, sessionId.toString(), ne);
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Reports connectivity through the native probe using a throwaway NativeException; any
     * exception yields false, the same answer as a host without a connection.
     */
    public static boolean hasInternetConnection()
    {
        boolean isExists = false;
        try
        {
            NativeException ne = new NativeException();
            isExists = PSNativeHandler.hasInternetConnection(ne);
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
        return isExists;
    }

    private static native java.util.List checkInstallRequirements(NativeException ne);

    /**
     * Returns the native requirement list, or null if the call threw; the NativeException passed
     * in is discarded, so native error details are not returned from here.
     */
    public static java.util.List checkInstallRequirements()
    {
        java.util.List requirements = null;
        try
        {
            NativeException ne = new NativeException();
            requirements = PSNativeHandler.checkInstallRequirements(ne);
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
        return requirements;
    }

    /**
     * Native sign-in check. Callers build the requestId from the current time in milliseconds
     * followed by the absolute value of a SecureRandom int, so 1000 and 42 would give "100042".
     */
    private static native boolean authenticateO365User(Properties credentials, String requestId, NativeException ne, boolean isExchange, boolean isForced, Properties proxySettings);

    /**
     * Authenticates on the non-Exchange path, with isExchange false and isForced false. The
     * AzureEnvironment key is removed from the caller's Properties first, so the map is changed in
     * place.
     */
    public static boolean authenticateMSOL(Properties credentials, NativeException ne)
    {
        boolean authenticated = false;
        try
        {
            credentials.remove("AzureEnvironment");
            authenticated =  PSNativeHandler.authenticateO365User(credentials, System.currentTimeMillis() + String.valueOf( Math.abs( (new SecureRandom()).nextInt()) ), ne, false, false, ProductHandler.getProxySettingsCacheAsProperties());
        }
        catch(Exception e)
        {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
        return authenticated;
    }
    /**
     * Same as authenticateMSOL, except that isExchange and isForced are both true.
     */
    public static boolean authenticateExchange(Properties credentials, NativeException ne)
    {
        boolean authenticated = false;
        try
        {
            credentials.remove("AzureEnvironment");
            authenticated =  PSNativeHandler.authenticateO365User(credentials, System.currentTimeMillis() + String.valueOf( Math.abs( (new SecureRandom()).nextInt()) ), ne, true, true, ProductHandler.getProxySettingsCacheAsProperties());
        }
        catch(Exception e)
        {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
        return authenticated;
    }
    /**
     * Registers the credential with O365CredentialProvider before any native call. Then, when MSOL
     * is allowed and FORCE_EXCHANGE is not true, it tries the MSOL path first; otherwise only the
     * Exchange path runs. O365_ACCOUNT_ID must be a Long and FORCE_EXCHANGE a Boolean, since any
     * other type throws ClassCastException, which is logged and yields false. Unlike
     * authenticateMSOL, this method leaves AzureEnvironment in the Properties.
     */
    public static boolean authenticateOffice365User(Properties credentials, NativeException ne)
    {
        boolean authenticated = false;
        try
        {
            //to store credentials beforehand before sending it to native for authentication
            O365CredentialProvider.getO365CredentialOrCreate(credentials.getProperty("USER_NAME"), credentials.getProperty("PASSWORD"), credentials.getProperty("AZURE_ENVIRONMENT"), (Long)credentials.get("O365_ACCOUNT_ID"));
            if(PSNativeHandler.canUseMsolModule() && (credentials.get("FORCE_EXCHANGE") == null || !(boolean)credentials.get("FORCE_EXCHANGE")))
            {
                authenticated =  PSNativeHandler.authenticateO365User(credentials, System.currentTimeMillis() + String.valueOf( Math.abs( (new SecureRandom()).nextInt()) ), ne, false, false, ProductHandler.getProxySettingsCacheAsProperties());
                // The Exchange fallback runs only for errors canProceedExchange accepts, such as
                // connection failures; credential errors end the attempt here, and the fallback
                // reuses the same ne.
                if (!authenticated && ne != null && PSNativeHandler.canProceedExchange(ne))
                {
                    authenticated = PSNativeHandler.authenticateO365User(credentials, System.currentTimeMillis() + String.valueOf( Math.abs( (new SecureRandom()).nextInt()) ), ne, true, false, ProductHandler.getProxySettingsCacheAsProperties());
                }
            }
            else
            {
                authenticated = PSNativeHandler.authenticateO365User(credentials, System.currentTimeMillis() + String.valueOf( Math.abs( (new SecureRandom()).nextInt()) ), ne, true, false, ProductHandler.getProxySettingsCacheAsProperties());
            }
        }
        catch(Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
        return authenticated;
    }
    /**
     * Decides from the error's CATEGORY, UNMODIFIED_ERROR_MSG and ERROR_CODE whether to try the
     * Exchange path after a failed MSOL sign-in. Messages about a wrong user name or password,
     * blocked, expired or must-change passwords, access denied or logon failure, and the listed
     * error code all return false. An endpointnotfoundexception code, or a category of
     * operationstopped, openerror or connectionerror, returns true, and anything else returns
     * false. If any of the three fields is missing, or ne is null, the lookup throws and the
     * method returns true.
     */
    public static boolean canProceedExchange(NativeException ne)
    {
        String category = null,error,fqid;
        try{
            category =ne.getErrorMessage().optString("CATEGORY",null).toLowerCase();
            error = ne.getErrorMessage().optString("UNMODIFIED_ERROR_MSG",null).toLowerCase();
            fqid = ne.getErrorMessage().optString("ERROR_CODE",null).toLowerCase();
        }
        catch (Exception e){
            return true;
        }
        // Example: "The user name or password is incorrect." contains both "user name" and
        // "incorrect", so it returns false.
        if (((error.contains("user name") || error.contains("password")) && (error.contains("incorrect") || error.contains("bad"))) || fqid.contains("0x80048821")) {
            return false;
        }
        else if (error.contains("unable to authenticate")) {
            return false;
        }
        else if (error.contains("blocked")) {
            return false;
        } else if (error.contains("password must be changed")) {
            return false;
        }else if (error.contains("credentials could not be authenticated")) {
            return false;
        } else if (((error.contains("user name") || error.contains("password")) && error.contains("incorrect")) || fqid.contains("0x80048821")) {
            return false;
        }else if (fqid.contains("accessdenied") || error.contains("access denied") || error.contains("access is denied")) {
            return false;
        } else if (error.contains("password expired") ) {
        return false;
        } else if (error.contains("logon failure") || error.contains("unknown username") || error.contains("bad password")) {
        return false;
        } else if (fqid.contains("endpointnotfoundexception")) {
        return true;
        }
        else {
            // Reached only when no message or code rule matched. The category was lowercased, so a
            // category of ConnectionError with an unrelated message returns true.
            switch (category) {
                case "operationstopped":
                case "openerror":
                case "connectionerror":
                    return true;
            }
        }
        return false;
    }


    /**
     * Azure AD runspace primitives, shaped like the MSOL ones and driven by the AZURE session id.
     */
    private static native void executeAzureADCommandAsync(String command, String[] columns, Properties creds, String sessionId, NativeException ne, NativeListener listener);

    private static native List executeAzureADCommandSyncList(String command, String[] columns, Properties creds, String sessionId, NativeException ne);

    public static native Hashtable executeAzureADCommandSyncHashTable(String command, String[] columns, Properties creds, String sessionId, NativeException ne);

    private static native void rmvAzureADRunSpaceCache(Properties creds, String SessionId, NativeException ne);

    private static native void stopAzureADOperation(Properties creds, String sessionId, NativeException ne);

    private static native boolean prepareAzureADSession(Properties creds, String sessionid, NativeException ne);

    /**
     * Discards the Azure AD runspace for this credential and session; exceptions are only logged.
     */
    public static void removeAzureADRunSpaceCache(O365Credential o365Credential, Long sessionId, NativeException ne)
    {
        try
        {
            PSNativeHandler.rmvAzureADRunSpaceCache(o365Credential.getCreds(), sessionId.toString(), ne);
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Azure AD async wrapper: same validity check as the others, and releaseSession runs on every
     * path.
     */
    public static void execAzureADCommandAsync(String command, String[] columns, SessionInfo sessionInfo, NativeException ne, NativeListener listener)
    {
        try
        {
            if (!sessionInfo.isValid())
            {
                return;
            }
            PSNativeHandler.executeAzureADCommandAsync(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(SessionType.AZURE).toString(), ne, listener);
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
        finally
        {
            sessionInfo.releaseSession();
        }
    }

    /**
     * Deprecated Skype primitives, still reached through executeCommandAsync when
     * canUseSkypeModule allows it and through stopOperationsForSession.
     */
    @Deprecated
    private static native void executeSkypeCommandAsync(String command, String[] columns, Properties creds, String sessionId, NativeException ne, NativeListener listener, boolean proxyConfigured);

    @Deprecated
    private static native List executeSkypeCommandSyncList(String command, String[] columns, Properties creds, String sessionId, NativeException ne, boolean proxyConfigured);

    @Deprecated
    public static native Hashtable executeSkypeCommandSyncHashTable(String command, String[] columns, Properties creds, String sessionId, NativeException ne, boolean proxyConfigured);

    @Deprecated
    private static native void rmvSkypeRunSpaceCache(Properties creds, String sessionId, NativeException ne);

    @Deprecated
    private static native void stopSkypeOperation(Properties credential, String sessionId, NativeException ne);

    @Deprecated
    private static native boolean prepareSkypeSession(Properties creds, String sessionId, NativeException ne, boolean proxyConfigured);


    /**
     * Passes false for proxyConfigured whatever the product's proxy setting is, unlike
     * executeCommandAsync, which passes the real flag.
     */
    @Deprecated
    public static void execSkypeCommandAsync(String command, String[] columns, SessionInfo sessionInfo, NativeException ne, NativeListener listener)
    {
        try
        {
            if (!sessionInfo.isValid())
            {
                return;
            }
            PSNativeHandler.executeSkypeCommandAsync(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(SessionType.SKYPE).toString(), ne, listener, false);
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
        finally
        {
            sessionInfo.releaseSession();
        }
    }

    /**
     * Blocking Skype list variant; it also hard-codes proxyConfigured to false and releases the
     * session on every path.
     */
    @Deprecated
    public static List execSkypeCommandSyncList(String command, String[] columns, SessionInfo sessionInfo, NativeException ne)
    {
        List data = null;
        try
        {
            if (!sessionInfo.isValid())
            {
                return null;
            }
            data = PSNativeHandler.executeSkypeCommandSyncList(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(SessionType.SKYPE).toString(), ne, false);
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
        finally
        {
            sessionInfo.releaseSession();
        }
        return data;
    }

    /**
     * Discards the Skype runspace for this credential and session; exceptions are only logged.
     */
    @Deprecated
    public static void removeSkypeRunSpaceCache(O365Credential o365Credential, Long sessionId, NativeException ne)
    {
        try
        {
            PSNativeHandler.rmvSkypeRunSpaceCache(o365Credential.getCreds(), sessionId.toString(), ne);
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Dispatching form that always releases the session afterwards.
     */
    public static void executeCommandAsync(String command, String[] columns, SessionInfo sessionInfo, SessionType sessionType, NativeException ne, NativeListener listener)
    {
        executeCommandAsync(command,columns,sessionInfo,sessionType,ne,listener,true);
    }
    /**
     * Runs a command on the runspace that matches sessionType, reading that type's id from the
     * SessionInfo. An invalid SessionInfo runs nothing but still reaches the finally block. With
     * removeSession false the session is not released, which leaves the caller responsible for
     * releasing it.
     */
    public static void executeCommandAsync(String command, String[] columns, SessionInfo sessionInfo, SessionType sessionType, NativeException ne, NativeListener listener, boolean removeSession)
    {
        try
        {
            if (sessionInfo.isValid())
            {
                switch (sessionType)
                {
                    case EXCHANGE:
                        PSNativeHandler.executeExchangeCommandAsync(command, columns, sessionInfo.credential, sessionInfo.getSessionId(SessionType.EXCHANGE).toString(), ne, listener, ProductHandler.isProxyConfigured());
                        break;
                    case MSOL:
                        // MSOL is skipped when the module is disabled and a non-empty USER_NAME is
                        // present; with no USER_NAME the command is still sent.
                        if (!PSNativeHandler.canUseMsolModule() && sessionInfo.credential.getCreds().get("USER_NAME") != null && !sessionInfo.credential.getCreds().get("USER_NAME").toString().isEmpty())
                        {
                            break;
                        }
                        PSNativeHandler.executeMSOnlineCommandAsync(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(SessionType.MSOL).toString(), ne, listener);
                        break;
                    case AZURE:
                        PSNativeHandler.executeAzureADCommandAsync(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(SessionType.AZURE).toString(), ne, listener);
                        break;
                    case SKYPE:
                        // Nothing is sent for Skype when canUseSkypeModule is false.
                        if(!PSNativeHandler.canUseSkypeModule())
                        {
                            break;
                        }
                        PSNativeHandler.executeSkypeCommandAsync(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(SessionType.SKYPE).toString(), ne, listener, ProductHandler.isProxyConfigured());
                    case TEAMS:
                        if(PSNativeHandler.canUseTeamsModule())
                        {
                            PSNativeHandler.executeTeamsCommandAsync(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(SessionType.TEAMS).toString(), ne, listener, ProductHandler.isProxyConfigured());
                        }
                }
            }
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
        finally
        {
            if(removeSession){
                sessionInfo.releaseSession();
            }
        }
    }

    /**
     * Blocking Azure AD list variant; returns null when the SessionInfo is invalid or the call
     * threw, and releases the session on every path.
     */
    public static List execAzureADCommandSyncList(String command, String[] columns, SessionInfo sessionInfo, NativeException ne)
    {
        List data = null;
        try
        {
            if (!sessionInfo.isValid())
            {
                return null;
            }
            data = PSNativeHandler.executeAzureADCommandSyncList(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(SessionType.AZURE).toString(), ne);
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
        finally
        {
            sessionInfo.releaseSession();
        }
        return data;
    }

    /**
     * Blocking Azure AD Hashtable variant with the same contract as the list form.
     */
    public static Hashtable execAzureADCommandSyncHashtable(String command, String[] columns, SessionInfo sessionInfo, NativeException ne)
    {
        Hashtable data = null;
        try
        {
            if (!sessionInfo.isValid())
            {
                return null;
            }
            data = PSNativeHandler.executeAzureADCommandSyncHashTable(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(SessionType.AZURE).toString(), ne);
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
        finally
        {
            sessionInfo.releaseSession();
        }
        return data;
    }

    /**
     * Sends a stop request, by type, for every session id held in the SessionInfo. One
     * NativeException is shared across all the calls and then dropped. An exception for one type
     * is logged, and the loop goes on with the rest. Sessions are not released here, so the caller
     * still has to release them.
     */
    public static void stopOperationsForSession(SessionInfo sessionInfo)
    {
        Properties credential = sessionInfo.credential.getCreds();
        NativeException nativeException = new NativeException();
        for (Map.Entry<SessionType, Long> sessionTypeLongEntry : sessionInfo.acquiredSessions.entrySet())
        {
            try
            {
                switch (sessionTypeLongEntry.getKey())
                {
                    case EXCHANGE:
                        PSNativeHandler.stopExchangeOperation(sessionInfo.credential, sessionTypeLongEntry.getValue().toString(), nativeException);
                        break;
                    case MSOL:
                        PSNativeHandler.stopMsolOperation(credential, sessionTypeLongEntry.getValue().toString(), nativeException);
                        break;
                    case AZURE:
                        PSNativeHandler.stopAzureADOperation(credential, (sessionTypeLongEntry.getValue().toString()), nativeException);
                        break;
                    case SKYPE:
                        PSNativeHandler.stopSkypeOperation(credential, sessionTypeLongEntry.getValue().toString(), nativeException);
                        break;
                    case TEAMS:
                        PSNativeHandler.stopTeamsOperation(credential, sessionTypeLongEntry.getValue().toString(), nativeException);
                }
            }
            catch (Exception e)
            {
                logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
            }
        }
    }

    /**
     * True only when the execution policy sets MANDATE_EXO_MODULE, and false when the entry is
     * absent. When it is true, canUseEXOModule skips the basic-auth probe and
     * prepareExchangeSession never falls back to remote PowerShell.
     */
    public static boolean mandateEXOModule(){
        return ProductHandler.getExecutionPolicy().optBoolean("MANDATE_EXO_MODULE");
    }
    /**
     * Decides whether Exchange work for this credential goes through the module. It first writes
     * the module path into the credential's Properties, and the connection URI for its Azure
     * environment too. Cached answers are checked in order: EXO_BASIC_AUTH true gives false, then
     * a stored V2_MODULE_SUCCESS is returned as is. Unless the policy forces or mandates the
     * module, a basic-auth probe runs next, and success marks EXO_BASIC_AUTH and returns false.
     * Last comes the process-wide flag; any exception gives false.
     */
    public static boolean canUseEXOModule(O365Credential credentials, String sessionId, boolean proxyConfigured)
    {
        try
        {
            // Recomputed from the execution policy on every call, so the native side always
            // receives the path that getEXOModulePath currently resolves.
            credentials.getCreds().put("EXO_MODULE_PATH", getEXOModulePath());
            if (!credentials.getCreds().contains("EXCHANGE_URI"))
            {
                credentials.getCreds().put("EXCHANGE_URI", Environment.getEnvironmentName(credentials.getAzureEnvironment()).exoRPSConnectionURI());
            }
            if (credentials.getProperty("EXO_BASIC_AUTH") != null && (Boolean) credentials.getProperty("EXO_BASIC_AUTH"))
            {
                return false;
            }
            // Set by a module preparation in this method or in prepareExchangeSession; once
            // present, it settles the answer for this credential without any further probing.
            if(credentials.getProperty("V2_MODULE_SUCCESS") != null)
            {
                return (Boolean) credentials.getProperty("V2_MODULE_SUCCESS");
            }
            // The probe holds SYNC_OBJ, so concurrent callers wait for it instead of each opening
            // a remote session at the same time.
            synchronized (PSNativeHandler.SYNC_OBJ)
            {
                JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
                boolean forceExoModernAuth = executionPolicy.optBoolean("FORCE_EXO_MODULE") || mandateEXOModule();
                if(!forceExoModernAuth)
                {
                    NativeException ne = new NativeException();
                    // The probe runs only with a non-empty USER_NAME, and it passes isCheck true
                    // to the native preparation.
                    boolean exchangeBasicAuth = !credentials.getCreds().get("USER_NAME").toString().isEmpty() && prepareExchangeRPSSession(credentials.getCreds(), sessionId, ne, proxyConfigured, true);
                    if (exchangeBasicAuth)
                    {
                        credentials.setProperty("EXO_BASIC_AUTH", true);
                        CommonConstants.logger.info("Basic authentication successful..");
                        CommonConstants.logger.log(java.util.logging.Level.FINE,"Basic authentication successful for {0}", credentials.getUsername());
                        return false;
                    }
                    // Recorded as false; prepareExchangeSession treats null and false alike when
                    // deciding whether to retry the module.
                    credentials.setProperty("EXO_BASIC_AUTH", false);
                    if (ne != null && ne.getErrorMessage() != null)
                    {
                        CommonConstants.logger.log(java.util.logging.Level.INFO, ne.getErrorMessage().toString());
                    }
                }
            }
            // Resolved once per process from the EXO_MODULE policy entry, which defaults to true;
            // when it is false, every later call that gets this far returns false.
            if (PSNativeHandler.canUseEXOModule == null)
            {
                synchronized (PSNativeHandler.SYNC_OBJ)
                {
                    JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
                    PSNativeHandler.canUseEXOModule = executionPolicy.optBoolean("EXO_MODULE", true);
                    if (!PSNativeHandler.canUseEXOModule)
                    {
                        return PSNativeHandler.canUseEXOModule;
                    }
                    credentials.getCreds().put("EXO_MODULE_PATH", PSNativeHandler.getEXOModulePath());
                    NativeException ne = new NativeException();
                    // On first resolution, a module session is also prepared for the calling
                    // credential and the outcome is stored on that credential. On failure,
                    // V2_MODULE_SUCCESS is set to false only when the module is not mandated. The
                    // process-wide flag keeps its policy value even when this preparation fails.
                    boolean modernAuth = PSNativeHandler.prepareExchangeModuleSession(credentials.getCreds(), sessionId, ne, ProductHandler.getProxySettingsCacheAsProperties());
                    if (modernAuth)
                    {
                        credentials.setProperty("V2_MODULE_SUCCESS", true);
                    }
                    else
                    {
                        CommonConstants.logger.log(java.util.logging.Level.INFO,"prepareExchangeModuleSession failed.");
                        if (ne != null && ne.getErrorMessage() != null)
                        {
                            CommonConstants.logger.log(java.util.logging.Level.INFO, ne.getErrorMessage().toString());
                            credentials.setProperty("V2_MODULE_NATIVE_ERROR", ne);
                        }
                        if(!mandateEXOModule()){
                            credentials.setProperty("V2_MODULE_SUCCESS",false);
                        }
                    }
                    try
                    {
                        // Builds a one-property PSObject holding the major PowerShell version and
                        // reads it back as PS_VERSION from the first returned row. A version below
                        // 5 is only logged, not rejected, and any failure here is logged without
                        // changing the result.
                        String command = "$requirementStatus = New-Object PSObject; $requirementStatus | Add-Member NoteProperty -Name 'PS_VERSION' -Value $PSVersionTable.PSVersion.Major;$requirementStatus";
                        List list = PSNativeHandler.execPSCommand(command, new String[]{"PS_VERSION"}, new NativeException());
                        Hashtable versionInfo = (Hashtable) list.get(0);
                        CommonConstants.logger.log(java.util.logging.Level.INFO, "Found powershell version:{0}", versionInfo.get("PS_VERSION"));
                        if (Long.valueOf(versionInfo.get("PS_VERSION").toString()) < 5L)
                        {
                            CommonConstants.logger.log(java.util.logging.Level.INFO, "Recommended version is 5. Powershell version is less than 5.");
                        }
                    }
                    catch (Exception e)
                    {
                        logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
                    }
                }
            }
            return PSNativeHandler.canUseEXOModule;
        }
        catch (Exception e)
        {
            logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Clears the process-wide module verdict, so the next canUseEXOModule call that reaches it
     * rereads EXO_MODULE and prepares the module again; per-credential properties are left as they
     * are.
     */
    public static void resetCanUseEXOModuleStatus()
    {
        PSNativeHandler.canUseEXOModule = null;
    }

    private static String executeInCommandLine(String cmd) {
        StringBuilder commandOutput = new StringBuilder();
        try {
            Runtime runTime = Runtime.getRuntime();
            String strCmd = System.getenv("COMSPEC") + " /c powershell.exe  "+cmd;
            Process psProc = runTime.exec(strCmd); //returns process
            psProc.getOutputStream().close();

            //Stream returned is output of command
            BufferedReader stdInput = new BufferedReader(new
                    InputStreamReader(psProc.getInputStream()));
            String line;
            while ((line = stdInput.readLine()) != null)
                commandOutput.append(line);
            stdInput.close();

            //Stream returned is error
            BufferedReader stdError = new BufferedReader(new
                    InputStreamReader(psProc.getErrorStream()));
            while ((line = stdError.readLine()) != null)
                commandOutput.append(line);
            stdError.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return commandOutput.toString();
    }

    private static boolean crashOccurredWithExoModule()
    {
        String home = System.getProperty("server.home");
        File logs = new File(home + File.separator + "logs");
        FilenameFilter filenameFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                if (name.contains("hs_err_pid")) {
                    return true;
                }
                return false;
            }
        };
        File[] inLogs = logs.listFiles(filenameFilter);
        File bin = new File(home + File.separator + "bin");
        File[] inBin = bin.listFiles(filenameFilter);
        ArrayList<File> hsFiles = new ArrayList<>();
        for (File file : inLogs) {
            hsFiles.add(file);
        }
        for (File file : inBin) {
            hsFiles.add(file);
        }
        for (File log : hsFiles) {
            try (FileReader fileReader = new FileReader(log)) {
                try(BufferedReader bufferedReader = new BufferedReader(fileReader)){
                    String readLine;
                    while ((readLine = bufferedReader.readLine()) != null) {
                        if ((readLine != null && readLine.contains("prepareExchangeModuleSession")) || readLine.contains("executeExchangeModuleCommand")) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                CommonConstants.logger.log(Level.INFO, "Errro while reading {0}", log.getName());
            }
        }
        return false;
    }

    /**
     * Returns the versioned module file when EXO_VERSION names one that exists, and otherwise the
     * unversioned file; both lie under lib/native/ExchangeOnlineManagement beneath the server.home
     * system property.
     */
    public static String getEXOModulePath()
    {
        String preferredEXOPath = getPreferredEXOPath();
        return preferredEXOPath == null ? getDefaultEXOPath() : preferredEXOPath;
    }

    private static String getDefaultEXOPath() 
    {
        return System.getProperty("server.home") + File.separator + "lib" + File.separator + "native" + File.separator + "ExchangeOnlineManagement" + File.separator + "ExchangeOnlineManagement.psm1";
    }

    /**
     * Example: EXO_VERSION set to V gives
     * server.home/lib/native/ExchangeOnlineManagement/V/ExchangeOnlineManagement.psm1. A missing
     * file is logged and null is returned, so the caller falls back to the default path.
     */
    private static String getPreferredEXOPath() 
    {
        if (ProductHandler.getExecutionPolicy().has("EXO_VERSION")) 
        {
            logger.log(java.util.logging.Level.FINE, "EXO Version specified in ExecutionPolicy.json is " + ProductHandler.getExecutionPolicy().getString("EXO_VERSION"));
            String exoPath = System.getProperty("server.home") + File.separator + "lib" + File.separator + "native" + File.separator + "ExchangeOnlineManagement" + File.separator + ProductHandler.getExecutionPolicy().optString("EXO_VERSION", null) + File.separator + "ExchangeOnlineManagement.psm1";
            if(new File(exoPath).exists() == true)
            {
                return exoPath;
            }
            logger.log(java.util.logging.Level.INFO, "Unable to find EXO Path : " + exoPath);
        }
        return null;
    }

    /**
     * Teams runspace primitives. Unlike most families here, the execute methods are public, so
     * they can also be called without the SessionInfo wrappers and their release handling.
     */
    public static native void executeTeamsCommandAsync(String command, String[] Columns, Properties creds, String sessionId, NativeException ne, NativeListener listener, boolean proxyConfigured);

    public static native List executeTeamsCommandSyncList(String command, String[] Columns, Properties creds, String sessionId, NativeException ne, boolean proxyConfigured);

    public static native Hashtable executeTeamsCommandSyncHashTable(String command, String[] Columns, Properties creds, String sessionId, NativeException ne, boolean proxyConfigured);

    private static native void rmvTeamsRunSpaceCache(Properties creds, String sessionId, NativeException ne);

    private static native void stopTeamsOperation(Properties creds, String sessionId, NativeException ne);

    private static native boolean prepareTeamsSession(Properties creds, String sessionId, NativeException ne, boolean proxyConfigured);

    /**
     * Discards the Teams runspace for this credential and session; exceptions are only logged.
     */
    public static void removeTeamsRunSpaceCache(O365Credential o365Credential, Long sessionId, NativeException ne)
    {
        try
        {
            PSNativeHandler.rmvTeamsRunSpaceCache(o365Credential.getCreds(), sessionId.toString(), ne);
        }
        catch (Exception ex)
        {
            logger.log(java.util.logging.Level.INFO, ex.getMessage(), ex);
        }
    }
}

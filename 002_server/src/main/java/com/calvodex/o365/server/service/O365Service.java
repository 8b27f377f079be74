/*
 * Implements the framework's Service lifecycle for the server. start() first compares the product
 * build number with the one stored in the database and stops if they differ. It then starts many
 * independent background threads for RedisManager startup, temp cleanup, licensing bookkeeping,
 * archive migration, alert mailing, domain and tenant checks, and reply-URL updates. Elastic
 * search initialization, technician sync publishing and cache teardown run on the calling thread.
 * None of the threads are joined, so their work can still be running after start() returns, and
 * their order relative to each other is not fixed. stop() shuts the subsystems down one after
 * another and saves live job state.
 */
package com.calvodex.o365.server.service;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.securityhardening.SecurityAdvisoryHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.admin.TechnicianUserHandler;
import com.calvodex.o365.server.alert.AlertMailer;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.es.ESMigrationHandler;
import com.calvodex.o365.server.ip.IPInfoProvider;
import com.calvodex.o365.server.jobs.JobManager;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.metrack.METrackConfig;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.performance.PerformanceUtil;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.redis.RedisManager;
import com.calvodex.o365.server.roboupdate.RoboUpdateHandler;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import com.calvodex.o365.server.util.PostBuildUpdateUtil;
import com.me.tools.zcutil.METrack;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class O365Service implements Service
{
    /**
     * Shared by the static helpers and by every background thread started in start().
     */
    private static Logger out = Logger.getLogger("O365Logger");

    /**
     * Runs a PowerShell CIM query for the operating system caption. It returns the first output
     * line that contains "windows" in any letter case. If no line matches, or if launching or
     * reading the process fails, it returns null and only logs the exception.
     */
    private static String getOSName() {

        String OSName = null;
        String temp = null;

        try
        {
            // Passing an argument array hands the command to PowerShell as a single -Command
            // string, without any further shell splitting.
            Process p = Runtime.getRuntime().exec(new String[]{"powershell", "-Command", "Get-CimInstance Win32_OperatingSystem | Select-Object -ExpandProperty Caption"});

            BufferedReader in = null;

            try
            {
                in = new BufferedReader(new InputStreamReader(p.getInputStream()));

                // Reading stops at the first matching line, and the rest of the process output is
                // left unread.
                while((temp = in.readLine())!= null)
                {
                    if(temp.toLowerCase().indexOf("windows") != -1) {
                        OSName = temp;
                        break;
                    }
                }
            }
            finally {

                // Runs even when readLine throws, so the stream is closed on both paths.
                if(in != null)
                {
                    in.close();
                }

            }
        }
        catch (Exception e)
        {
            out.log(Level.INFO,e.getMessage(),e);
        }

        return OSName;
    }

    /**
     * Logs processor count, JVM memory, the space on each file system root, physical RAM, the
     * system and build architectures, and the OS name. Any exception is caught and ignored, so a
     * failure only cuts the log short and never reaches start().
     */
    private static void logSystemInfo() {

        try {
            // print the number of processors/cores
            out.info("Available processors (cores): " + Runtime.getRuntime().availableProcessors());

            // print the free memory of the JVM

            out.info("Free memory : " + DataHandler.getUICustomizedSize(Runtime.getRuntime().freeMemory()));

            // print the total memory currently available to the JVM
            out.info("Total memory available to JVM (bytes): " + DataHandler.getUICustomizedSize(Runtime.getRuntime().totalMemory()));

            // print the maximum memory the JVM will attempt to use
            long maxMemory = Runtime.getRuntime().maxMemory();
            // Runtime.maxMemory reports Long.MAX_VALUE when there is no limit, and that case is
            // printed as "no limit" instead of being formatted as a size.
            out.info("Maximum memory (bytes): " + (maxMemory == Long.MAX_VALUE ? "no limit" : DataHandler.getUICustomizedSize(maxMemory)));


            // get the file system roots
            File[] roots = File.listRoots();

            /* For each filesystem root, print some info */
            for (File root : roots) {
                out.info("File system root     : " + root.getAbsolutePath());
                out.info("Total space (bytes)  : " + DataHandler.getUICustomizedSize(root.getTotalSpace()));
                out.info("Free space (bytes)   : " + DataHandler.getUICustomizedSize(root.getFreeSpace()));
                out.info("Usable space (bytes) : " + DataHandler.getUICustomizedSize(root.getUsableSpace()));
                out.info("\n");
            }

            // log the RAM size
            OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            long physicalMemorySize = os.getTotalPhysicalMemorySize();
            out.info("RAM size  :"+DataHandler.getUICustomizedSize(physicalMemorySize));

            //log the free RAM size
            long freePhysicalMemory = os.getFreePhysicalMemorySize();
            out.info("Free ram size :"+DataHandler.getUICustomizedSize(freePhysicalMemory));
            out.info("\n");

            //log system architecture
            out.info("System Architecture   : " + PSNativeHandler.getSystemArchitecture());
            //log product architecture
            out.info("Product Architecture  : " + CommonUtil.getBuildArchitecture());
            //log operating system name
            out.info("Operating System (OS) : " + getOSName());
            out.info("\n");

        } catch (Exception e){

        }

    }

    /**
     * The thread is created on every call but started only on a cold start. It reads a value from
     * RoleHandler.getAdminDefaultPassword, and when that value is not "admin" it calls
     * AuthUtil.changePassword with it for the admin, operator, helpdesk and hrassociate accounts.
     * The calls run in that order, so a failure skips the accounts after it and is logged at INFO.
     */
    public void awsHandling() {

        Thread thread = new Thread() {
            public void run() {
                try {
                    String EC2Id = RoleHandler.getAdminDefaultPassword();
                    if (!"admin".equals(EC2Id)) {

                        final String serviceName = "System";
                        AuthUtil.changePassword("admin", serviceName, "admin", EC2Id, CommonUtil.getApplicationDomainName());
                        AuthUtil.changePassword("operator", serviceName, "admin", EC2Id, CommonUtil.getApplicationDomainName());
                        AuthUtil.changePassword("helpdesk", serviceName, "admin", EC2Id, CommonUtil.getApplicationDomainName());
                        AuthUtil.changePassword("hrassociate", serviceName, "admin", EC2Id, CommonUtil.getApplicationDomainName());
                    }
                }
                catch(Exception e){
                    out.log(Level.INFO,"Unable to change password as AWS Instance ID.");
                }
            }
        };

        if(PersistenceInitializer.isColdStart()) {
            thread.start();
        }

    }

    /**
     * Follows the same cold-start pattern as awsHandling: the install time is stored only on a
     * cold start and on its own thread, so the caller does not wait.
     */
    private void updateProductInstallationTime(){
        Thread thread = new Thread(){
            public void run(){
                ProductHandler.storeProductInstallationTime();
            }
        };
        if(PersistenceInitializer.isColdStart()) {
            thread.start();
        }
    }

    public O365Service()
    {
    }

    public void create(DataObject paramDataObject)
    {
    }

    /**
     * Everything before the first thread start runs synchronously. After that point, each
     * subsystem is brought up on its own thread, and the Elastic Search and cache steps at the end
     * also run on the caller's thread.
     */
    public void start()
    {
        try {
            // For the standalone product, start() calls stop() and returns before any thread
            // starts when CommonUtil's build number differs from the PRODUCT_DB_BUILD_NUMBER
            // stored in the database. This happens, for example, when the program files are at a
            // newer build than the database.
            if (!ProductHandler.isIntegratedProduct) {
                String confBuildNo = CommonUtil.getBuildNumber();
                String dbBuildNo = ProductHandler.getParam("PRODUCT_DB_BUILD_NUMBER", null, null);
                if (!confBuildNo.equals(dbBuildNo)) {
                    out.log(Level.INFO, "O365Service:: Database and Product files are in different version!!!");
                    out.log(Level.INFO, "O365Service:: Hence stopping");
                    stop();
                    return;
                }
            }

            // Runs before any background thread starts, so the failed-job state is written to the
            // database before anything new is scheduled.
            JobManager.getInstance().updateAllFailedJobsInDB();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Any leftover server is killed first. The kill and the start are in separate
                    // try blocks, so a failed kill still lets the password be set and the server
                    // start. The IP data check runs only if the start did not throw.
                    if (RedisManager.allowRedis()) {
                        try {
                            RedisManager.killServer();
                        } catch (Exception ex) {
                            out.log(Level.INFO, "O365Service:Redis server stop before start:", ex);
                        }

                        try {
                            RedisManager.setPassword();
                            RedisManager.startServer();
                            IPInfoProvider.checkForLatestData(false);
                        } catch (Exception ex) {
                            out.log(Level.INFO, "O365Service:Redis server start:", ex);
                        }
                    } else {
                        out.log(Level.INFO, "Geo Location feature is not supported for this version. Hence redis is not started");
                    }
                    // Runs whether or not the RedisManager steps succeeded.
                    AuditHandler.enableAuditByDefault(false);

                    /**
                     * Clean up temporary tables and folders
                     */
                    try {
                        // The three cleanup steps share one catch block. A failure in one silently
                        // skips the steps after it, for example a failing cleanDirectory leaves
                        // the archive temp folder in place.
                        DBUtil.deleteTempTables();
                        FileUtils.cleanDirectory(new File(ProductHandler.MMP_TMP_DIR));
                        ArchiveUtil.deleteArchiveTempFolder();
                    }catch (Exception e){

                    }
                }
            }).start();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        // awsHandling and updateProductInstallationTime each start their own
                        // thread, so they return at once and this thread continues.
                        awsHandling();

                        if (!ProductHandler.isIntegratedProduct) {
                            updateProductInstallationTime();
                            out.log(Level.INFO, "METrack started");
                            String homeDir = ProductHandler.INSTALL_LOCATION;
                            String confDir = homeDir + "\\conf";
                            // METrack runs on its own thread, with its conf directory built from
                            // the install location and a backslash separator.
                            METrack me = new METrack(confDir, homeDir, "mickeylite", null, null, true, METrackConfig.getProxySettings(), CommonUtil.getProductName());
                            Thread metrack = new Thread(me);
                            metrack.start();
                            String productName = CommonUtil.getProductName();
                            // When the previous upgrade failed and the logs for that failed build
                            // number have not been uploaded yet, METrack's ZCScheduler is run with
                            // the proxy settings. Details without a BUILD_NO skip this step.
                            if (RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
                                JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
                                if (failedDetails.has("BUILD_NO")) {
                                    if (!BonitasUpload.isLogsUploaded(failedDetails.getLong("BUILD_NO"))) {
                                        METrack.ZCScheduler(METrackConfig.getProxySettings());
                                    }
                                }
                            }

                            /* If RoboUpdate is enabled, notify admin about update failures */
                            if (RoboUpdateHandler.isRoboUpdateEnabled()) {
                                RoboUpdateHandler.checkAndNotifyFailureToAdmin();
                            }
                        }
                        try {
                            out.info("METrack customer ID : " + METrack.getCustomerID());
                        } catch (Exception ex) {
                            out.info("Exception while getting METrack customer ID");
                        }

                        // With license type code "F", or with a tenant license count other than
                        // -1, tenants and technicians are managed against that count. Otherwise
                        // the product parameters for license name, expiry and ALLOW_ALL_SERVICES
                        // are kept up to date.
                        JSONObject licenseDetails = LicenseManager.getLicenseDetails();
                        String licenseCode = licenseDetails.optString("LICENSE_TYPE_CODE", null);
                        Long tenantLicenseCount = LicenseHandler.getTenantLicenseCount();
                        if (licenseCode.equalsIgnoreCase("F") || tenantLicenseCount != -1) {
                            ManageLicenseHandler.manageTenants(tenantLicenseCount);
                            ManageLicenseHandler.manageTechnicians();
                        } else {
                            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                            String productId = CommonUtil.getProductId().toString();
                            String expiryDate = CommonUtil.getProductParamValue(Long.parseLong(productId), "LICENSE_EXPIRY_DATE");
                            String isAllow = CommonUtil.getProductParamValue(Long.parseLong(productId), "ALLOW_ALL_SERVICES");

                            String licenseName = licenseDetails.optString("PRODUCT_NAME", null);
                            // This path only applies when the licensed product name contains the
                            // given product string and ALLOW_ALL_SERVICES is either unset or
                            // "true".
                            if (licenseName.contains("Exchange Reporter Plus")) {
                                if (isAllow == null || isAllow.equalsIgnoreCase("true")) {

                                    // On the first run no expiry is stored yet, so the license
                                    // name is saved along with EXPIRY_DATE when it is present. A
                                    // value of "never" is replaced by today plus one year,
                                    // formatted with the "MMM dd, yyyy" pattern.
                                    if (expiryDate == null) {
                                        CommonUtil.setProductParamValue(productId, "LICENSE_NAME", licenseName);
                                        if (licenseDetails.has("EXPIRY_DATE")) {
                                            expiryDate = licenseDetails.optString("EXPIRY_DATE", null);
                                            if (expiryDate.equalsIgnoreCase("never")) {
                                                Calendar calendar = Calendar.getInstance();
                                                calendar.setTime(new Date());
                                                calendar.add(Calendar.YEAR, 1);
                                                expiryDate = sdf.format(calendar.getTime());
                                            }
                                            CommonUtil.setProductParamValue(productId, "LICENSE_EXPIRY_DATE", expiryDate);
                                        }
                                    } else {
                                        // On later runs the stored expiry is parsed with the same
                                        // pattern. A date in the past sets ALLOW_ALL_SERVICES to
                                        // "false". Once it is "false", the isAllow check above
                                        // skips this block on every later start, so the flag is
                                        // never set back to "true" here.
                                        Date newExpiryDate = sdf.parse(expiryDate);
                                        Date today = new Date();
                                        if (today.after(newExpiryDate)) {
                                            CommonUtil.setProductParamValue(productId, "ALLOW_ALL_SERVICES", "false");
                                        } else {
                                            CommonUtil.setProductParamValue(productId, "ALLOW_ALL_SERVICES", "true");
                                        }
                                    }
                                }
                            }
                        }
                        // Reached only if no earlier step in this thread threw, because the single
                        // catch below covers the whole block.
                        logSystemInfo();


                    }
                    catch(Exception e){
                        out.log(Level.INFO, e.getMessage(),e);
                    }
                }
            }).start();

            if(!ProductHandler.isIntegratedProduct) {
                // Installed only for the standalone product. It becomes the JVM-wide default
                // handler for uncaught exceptions in any thread.
                UncaughtExceptionImpl exceptionHandler = new UncaughtExceptionImpl();
                out.info("Setting UncaughtException Handler...");
                Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Both calls run on the same thread, so validation always sees the result of
                    // the migration.
                    ArchiveUtil.migrateData();
                    ArchiveUtil.validateArchiveTables();
                }
            }).start();


            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!ProductHandler.isIntegratedProduct) {
                        MonitorHandler.enableMonitorByDefault(false);
                    }
                }
            }).start();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    AlertMailer.getInstance().start();
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Office365Handler.updateDomains();
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The proxy properties are set on this thread before validateTenants, so the
                    // validation runs after them. Tenant validation errors are logged and not
                    // rethrown.
                    ProductHandler.setProxySystemProperties(null);
                    try {
                        out.info("Validation Tenant Details");
                        Office365Handler.validateTenants();
                    } catch (Exception e) {
                        out.log(Level.INFO, e.getMessage(), e);
                    }
                }
            }).start();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    ArchiveUtil.updateArchivedFilesTable();
                }
            }).start();

            if (!ProductHandler.isIntegratedProduct) {
                SecurityAdvisoryHandler.updateBuildInfo();
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        // The parameter acts as a one-time flag. After the reply URLs update
                        // successfully, it is set to "false" so later starts skip this step. If
                        // updateReplyURLS throws, the flag stays "true" and the update is
                        // attempted again on the next start.
                        if(!ProductHandler.isIntegratedProduct && "true".equalsIgnoreCase(ProductHandler.getParam("O365_NOTIFY_CONNECTION_CHANGE_ON_STARTUP")))
                        {
                            MSRestAPIHandler.updateReplyURLS();
                            ProductHandler.setParam("O365_NOTIFY_CONNECTION_CHANGE_ON_STARTUP",null,null,"false");
                        }
                    }catch (Exception e){
                        out.log(Level.INFO,"Exception while updating reply URL",e);
                    }
                }
            }).start();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    PostBuildUpdateUtil.PostPGMigrationHandler.deleteOldPGSQLFolder();
                }
            }).start();

            out.log(Level.INFO, "Going to Start Elastic Search");
            // Runs on the caller's thread, so start() returns only after Elastic Search
            // initialization, technician sync publishing and cache teardown have finished.
            ProductHandler.initElasticSearch();
            TechnicianUserHandler.publishTechnicianSyncModules();

            CacheUtil.destroyCacheSpaces(null);
            if(!ProductHandler.isIntegratedProduct) {
                PerformanceUtil.init();
            }
        }
        catch (Exception ex) {
            // Only the synchronous part is covered here. Threads that have already started keep
            // running after this is logged.
            out.log(Level.INFO, "Exception in starting O365 Service!!! "+ex.getMessage(), ex);
        }
    }

    /**
     * Also called from start() on a build mismatch, before any subsystem has started. The
     * RedisManager and Elastic Search steps are guarded by their enable checks. Schedules are shut
     * down before the live jobs are written to the database, so no new job starts after the state
     * is saved.
     */
    public void stop()
    {
        ESMigrationHandler.getInstance().setProductStopTriggered();
        O365CredentialProvider.deleteAllCredentials();
        out.log(Level.INFO,"O365Service::stop() Destroyed all credentials and sessions");
        METrack.shutdown(METrackConfig.getProxySettings());
        AlertMailer.stopMailer();
        out.log(Level.INFO,"O365Service::stop() METrack and AlertMailer stopped");
        if (RedisManager.allowRedis()) {
            RedisManager.stopServer();
            out.log(Level.INFO,"O365Service::stop() Redis server stopped");
        }
        if(ProductHandler.isESEnabled) {
            ESHandler.stopElasticsearch(true);
            out.log(Level.INFO,"O365Service::stop() ES stopped");
        }
        ScheduleHandler.shutdownSchedules();
        JobManager.getInstance().updateAllLiveJobsToDB();
    }

    public void destroy()
    {
    }
}

/*
 * Runs as the pre-install step of a service pack through the update manager's
 * PrePostProcessInterface. install reads conf/product.conf under the "home" directory and refuses
 * the pack with result 7 unless the build number is at least 4400. If the build is allowed, on an
 * HA master node it starts the database Windows service through bin/RunAsAdmin.exe, then stops the
 * product's java and wrapper processes with PowerShell before reporting progress. The static
 * productHome is shared state: getFilePath resolves every conf path against it, so install must
 * set it before any helper runs. The CRC and copy helpers compare and copy files, and revert and
 * the backup methods report that there is no extra work.
 */
package com.calvodex.o365.ppm;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.InstallUI;
import com.adventnet.tools.update.installer.UpdateManagerUI;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;

import javax.swing.JOptionPane;

public class UMPreInvoke implements PrePostProcessInterface
{
	private static Logger logger = Logger.getLogger("O365PPMLogger");
	private static boolean invoked = false;

	/**
	 * Default relative home used until install or startPostgresService overwrites it; every
	 * getFilePath result is prefixed with it.
	 */
	private static String productHome = "..";
	/**
	 * Server type assumed when HA is off or fos.conf is absent; it is compared case-insensitively.
	 */
	private static String haMaster = "MASTER";
	private static String haFOS = "conf"+File.separator+"fos.conf";
	private static String prodConf = "conf"+File.separator+"product.conf";
	private static String haDBPostgres = "Postgres";
	private static String haRunAsAdmin = "bin"+File.separator+"RunAsAdmin.exe";
	String errorStr = null;
    InstallUI iu = null;
	
	/**
	 * Sets productHome first, then acts only when HA is enabled and this node is the master. The
	 * service name is product.name with spaces removed plus "Postgres", so "My Product" gives
	 * "MyProductPostgres". A failure to start the service is printed and not thrown, so install
	 * carries on.
	 */
	private static void  startPostgresService(String homeLocation){
		productHome = homeLocation;
		if(isHAEnabled() && isMasterServer()){
			Properties props = getProperties(getFilePath(prodConf));
			String serviceName = props.getProperty("product.name").replace(" ", "")+haDBPostgres;
			try {
				runAsAdmin("net","start "+serviceName);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private static String getFilePath(String fileName){
		return productHome+File.separator+fileName;
	}
	/**
	 * HA is detected only by the presence of conf/Persistence/module-startstop-processors.xml
	 * under productHome.
	 */
	private static boolean isHAEnabled(){
		File mssp = new File(getFilePath("conf"+File.separator+"Persistence"+File.separator+"module-startstop-processors.xml"));
		return mssp.exists();
	}
	private static boolean isMasterServer(){
		return haMaster.equalsIgnoreCase(getHAServerType());
	}
	/**
	 * Returns "MASTER" unless HA is enabled and conf/fos.conf exists, in which case it returns the
	 * ha.server value. That value is null when the key is absent, which makes isMasterServer
	 * false.
	 */
	private static String getHAServerType(){
		String haServer = haMaster;
		if(isHAEnabled()){
			FileInputStream fosFileStream = null;
			try {
				if(new File(getFilePath(haFOS)).exists()){
					Properties fosConf = new Properties();
					fosFileStream = new FileInputStream(new File(getFilePath(haFOS)));
					fosConf.load(fosFileStream);
					haServer = fosConf.getProperty("ha.server");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(fosFileStream != null){
					try {
						fosFileStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return haServer;
	}
	/**
	 * Passes the command, the whole parameter string and the literal "replace" to RunAsAdmin.exe
	 * as separate arguments. It blocks until the process exits and returns its exit code, for
	 * example runAsAdmin("net", "start MyProductPostgres").
	 */
	public static int runAsAdmin(String cmd, String params)throws Exception {
    	String runAsExe = getFilePath(haRunAsAdmin);
    	ProcessBuilder pb = new ProcessBuilder(runAsExe, cmd, params, "replace");
		Process process = pb.start();
        return process.waitFor();
    }
	/**
	 * Returns an empty Properties object when the file is missing or unreadable; errors are only
	 * logged at INFO level.
	 */
	public static Properties getProperties(String confFileName){
		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			if(new File(confFileName).exists()){
				fis = new FileInputStream(confFileName);
				props.load(fis);
				fis.close();
			} 
		} catch (Exception ex) {
			logger.log(Level.INFO,ex.getMessage(),ex);
		} finally{
			try {
				if(fis!=null){
					fis.close();
				}
			} catch (Exception ex) {
				logger.log(Level.INFO,ex.getMessage(),ex);
			}
		}
		return props;
	}
    
    public int install(Properties updateProps) {
        // UPDATE_STEP is 0 while the checks run and becomes 2 only on the normal path. A rejected
        // build returns 7 and leaves it at 0.
        System.setProperty("UPDATE_STEP",String.valueOf(0L));
        try
        {
            String header = "Update Manager Information";
            String isWebUpdate = System.getProperty("IsWebUpdate");
            String dirToUnzip = updateProps.getProperty("home");	
			String fileHome = dirToUnzip + File.separator + "conf";
			File installFile = new File(fileHome + File.separator + "product.conf");
			// When product.conf is absent under home, every pre-step is skipped and install still
			// returns 1.
			if(installFile.exists()){ 
				// This must be set before the next line, or getFilePath would resolve product.conf
				// against the default "..".
				productHome = dirToUnzip;
				Properties properties = getProperties(getFilePath(prodConf));
				String productName = properties.getProperty("product.name");
				// The support address quoted in the rejection messages depends on an exact match
				// of product.name.
				boolean allowPPMUpgrade = allowPPMUpgrade(installFile, isWebUpdate, "CalvoDex M365 Security Plus".equals(productName) ? "support-team-a@mail.example" : "support-team-b@mail.example");
				if(!allowPPMUpgrade) {
					return 7;
				}
			
				// The database service is started before the product processes are stopped, and
				// progress is reported last.
				startPostgresService(dirToUnzip);
                killProcess(updateProps);
                UpdateManagerUtil.updateInstallUIProgress(0, "This process will take some time. Please wait..", "Service Pack Installation");
			}
        }
		catch(RuntimeException e)
		{
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
        System.setProperty("UPDATE_STEP",String.valueOf(2L));
        return 1;
    }
    
    /**
     * Walks the UI parent chain: the updater's parent is an InstallUI, whose parent is the
     * UpdateManagerUI that supplies the PPM path. It also stores iu for dispose.
     */
    public String getPatchFilePath() {
        iu = (InstallUI)UpdateManagerUtil.getParent();
        UpdateManagerUI umu = (UpdateManagerUI)iu.getParent();
        return umu.getPPMPath();
    }
	
    /**
     * Depends on getPatchFilePath having run first, because iu is assigned only there.
     */
    public void dispose()
    {
        ((UpdateManagerUI)iu.getParent()).dispose();
		iu.dispose();
    }
	/**
	 * Nothing is undone; 1 is reported as the result.
	 */
	public int revert(Properties p)
	{
		return 1;
	}
	
	public String getErrorMsg()
	{
		return errorStr;
	}
	
	public  Object[] getFilesToModify() {
		return null;
	}
    
	public boolean isFilesToBeBackedUp() {
		return false;
	}
	
	/**
	 * Files count as different only when their CRC32 values differ. A missing or unreadable file
	 * yields -1, so two missing files compare as equal.
	 */
	public  boolean checkFilesDiffer(File f1, File f2) {
	     long crc1 = determineCRC(f1);
	     long crc2 = determineCRC(f2);
	        
	    return crc1!=crc2;
	}
	
	/**
	 * @param file File whose CRC value has to be found.
	 * @return long CRC value of the file, or -1 if it cannot be read.
	 */
	private long determineCRC(File file) {
	    FileInputStream fis = null;
	    if (file != null && file.exists()) 
	    {
	        try 
	        {
	            fis = new FileInputStream(file);
	            // The stream is closed in the finally block after the checksum has been computed
	            // and returned.
	            return determineCRC(fis);
	        }
	        catch(Exception ex) 
	        {
	            logger.log(Level.INFO,ex.getMessage(),ex);
	        }
	        finally 
	        {
	            try
	            {
	                if(fis!=null) 
	                {
		                fis.close();
		            }
	            } 	
	            catch(Exception e) 
		        {
			        logger.log(Level.INFO,"Exception has occured while closing the streams :"+e);
		        }	    
	        }
	    }
	    return -1l;
	}	
	
	/*===========================================================================
	| Find the CRC value of the content of the passed InputStream.
	| input : in (InputStream)
	| output : long CRC value.
	|*===========================================================================*/	
	private long determineCRC(InputStream in) throws IOException
	{
		// CRC32 values lie between 0 and 2^32-1, so they never collide with the -1 used for
		// unreadable files.
		CRC32 crc32 = new CRC32();
		byte []newBytes = new byte[2048];
		int read=0;
		
		// Only the bytes actually read are added to the checksum, so a final short read of 100
		// bytes contributes 100 bytes, not 2048.
		while((read=in.read(newBytes))!=-1)
		{
			crc32.update(newBytes,0,read);
		}
		return crc32.getValue();
	}
	
	/*===========================================================================
	| Copies the content of the in file to the out file.
	|*===========================================================================*/	
	private boolean copyFile(File in, File out) 
	{
	    FileInputStream input = null;
	    FileOutputStream output = null;
	    BufferedInputStream binput = null;
	    try 
	    {
	    	// Buffer size of 10*1024 = 10240 bytes, used both for reading and for the
	    	// BufferedInputStream.
	    	int BUFFER = 10*1024;
		    byte data[] = new byte[BUFFER];
	        // If the source file does not exist, nothing is written and true is still returned;
	        // only an exception yields false.
	        if(in.exists()) 
	        {
	            input = new FileInputStream(in);
	            output = new FileOutputStream(out);
	            binput = new BufferedInputStream(input, BUFFER);
	            int count = 0;
	            while((count = binput.read(data, 0, BUFFER)) != -1) 
	            {
		             output.write(data, 0, count);
	            }
	        }
	    } 
	    catch(Exception ex) 
	    {
	        logger.log(Level.INFO,ex.getMessage(),ex);
	        return false;
	    }
	    finally 
	    {
	        try
	        {    
				if(input!=null) 
				{
		            input.close();
				}
				if(output!=null) 
				{
                    output.close();
				}
                if(binput!=null) 
				{
                    binput.close();
				}
			}
	        catch(Exception e) 
			{
	            logger.log(Level.INFO,"Exception has occured while closing the streams :"+e);
	        }
	    }
		
	    return true;
	}
	
	/**
	 * Reads product.build_number and checks it against thresholds in ascending order, so the first
	 * bound that fails picks the message. For example, 4250 passes the checks below 4200 but fails
	 * the one below 4300, asking for an update to 4300. A missing key makes parseInt throw
	 * NumberFormatException.
	 */
	public static boolean allowPPMUpgrade(File installFile, String isWebUpdate, String supportMailId) throws Exception {
		String errorStr = null;
		String header = "Update Manager Information";
		String udpateFailureMessage = "UPDATE_FAILURE_MESSAGE";
		Properties installProp = new Properties();
		installProp.load(new FileInputStream(installFile));
		int buildNumber = Integer.parseInt(installProp.getProperty("product.build_number"));
			logger.log(Level.INFO,"Build Number : "+buildNumber);
			logger.log(Level.INFO,"java.library.path:"+System.getProperty("java.library.path"));
		if (buildNumber < 4002) {	
			errorStr = "The service pack is not compatible with this version. Please contact " + supportMailId + " for further support.";
			logger.log(Level.SEVERE,"Build No. is less than 4002");
			// For web updates the message goes into the UPDATE_FAILURE_MESSAGE system property
			// instead of a dialog; each later branch reports the same way.
			if(isWebUpdate != null && isWebUpdate.equalsIgnoreCase("true"))	{
				System.setProperty(udpateFailureMessage, errorStr);	
			}else {
			    JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),errorStr,header,JOptionPane.WARNING_MESSAGE);
			}
			return false;	
		}
		if (buildNumber < 4100) {	
			errorStr = "This service pack can be applied only on 4.2 or later versions. So please update your product to version 4.2. Please contact " + supportMailId + " for further support.";
			logger.log(Level.SEVERE,"Build No. is less than 4100");
			if(isWebUpdate != null && isWebUpdate.equalsIgnoreCase("true"))	{
				System.setProperty(udpateFailureMessage, errorStr);	
			}else {
			    JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),errorStr,header,JOptionPane.WARNING_MESSAGE);
			}
			return false;	
		}
		if (buildNumber < 4200) {	
			errorStr = "Please apply service pack to your product to update to 4200 and try again. Please contact " + supportMailId + " for further support.";
			logger.log(Level.SEVERE,"Build No. is less than 4200");
			if(isWebUpdate != null && isWebUpdate.equalsIgnoreCase("true"))	{
				System.setProperty(udpateFailureMessage, errorStr);	
			}else {
			    JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),errorStr,header,JOptionPane.WARNING_MESSAGE);
			}
			return false;	
		}
		if (buildNumber < 4300) {	
			errorStr = "Please apply service pack to your product to update to 4300 and try again. Please contact " + supportMailId + " for further support.";
			logger.log(Level.SEVERE,"Build No. is less than 4300");
			if(isWebUpdate != null && isWebUpdate.equalsIgnoreCase("true"))	{
				System.setProperty(udpateFailureMessage, errorStr);	
			}else {
			    JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),errorStr,header,JOptionPane.WARNING_MESSAGE);
			}
			return false;	
		}
		if (buildNumber < 4400) {	
			errorStr = "Please apply service pack to your product to update to 4400 and try again. Please contact " + supportMailId + " for further support.";
			logger.log(Level.SEVERE,"Build No. is less than 4400");
			if(isWebUpdate != null && isWebUpdate.equalsIgnoreCase("true"))	{
				System.setProperty(udpateFailureMessage, errorStr);	
			}else {
			    JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),errorStr,header,JOptionPane.WARNING_MESSAGE);
			}
			return false;	
		}
		return true;	
	}
	/**
	 * Issues three PowerShell queries, each stopping processes whose executable path begins with
	 * the home directory: the tray icon java process, the Elasticsearch wrapper and the
	 * Elasticsearch java process.
	 */
	private void killProcess(Properties properties) {
		executeCommand(new String[]{"powershell", "-Command", "Get-CimInstance Win32_Process | Where-Object { $_.Name -eq 'java.exe' -and $_.CommandLine -like '*com.calvodex.ads.startup.trayicon.TrayIconHandler*' -and $_.ExecutablePath -like '" + properties.getProperty("home").replace("\\\\", "\\\\\\\\") +"*' } | ForEach-Object { Stop-Process -Id $_.ProcessId -Force }"});
		executeCommand(new String[]{"powershell", "-Command", "Get-CimInstance Win32_Process | Where-Object { $_.Name -eq 'wrapper.exe' -and $_.CommandLine -like '*..\\\\elasticsearch\\\\bin*' -and $_.ExecutablePath -like '" + properties.getProperty("home").replace("\\\\", "\\\\\\\\") + "*' } | ForEach-Object { Stop-Process -Id $_.ProcessId -Force }"});
		executeCommand(new String[]{"powershell", "-Command", "Get-CimInstance Win32_Process | Where-Object { $_.Name -eq 'java.exe' -and $_.CommandLine -like '*-Delasticsearch*' -and $_.ExecutablePath -like '" + properties.getProperty("home").replace("\\\\", "\\\\\\\\") +"*' } | ForEach-Object { Stop-Process -Id $_.ProcessId -Force }"});
	}
	
	/**
	 * Reads standard output line by line until it closes, joining the lines without separators for
	 * the log. Failures are logged and never thrown, so a failed kill does not stop install.
	 */
	private void executeCommand(String[] command) {
		logger.log(Level.INFO, "UMPreinvoke :: executeCommand -> " + Arrays.toString(command));
		try {
			ProcessBuilder pb = new ProcessBuilder(command);
			Process process = pb.start();
			BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			StringBuilder output = new StringBuilder();
			String s = "";
			while ((s = inStreamReader.readLine()) != null) {
				output.append(s);
			}
			logger.log(Level.INFO,"executeCommand output  " + output);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "UMPreinvoke :: executeCommand", e);
		}
	}
}

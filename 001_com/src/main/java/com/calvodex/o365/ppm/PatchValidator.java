/*
 * Decides whether a service-pack install may proceed. The update framework calls
 * allowProductUpgrade before the patch is applied and isServerDown to check readiness. The upgrade
 * check reads the installed build number from conf/product.conf under the update home directory.
 * It refuses any build below a ladder of thresholds and accepts a build of 4800 or more only while
 * it is below the new build number from PPMUtil. Each refusal is shown in a Swing warning dialog
 * or, for web updates, stored in the UPDATE_FAILURE_MESSAGE system property. JVM-wide system
 * properties carry state between calls; UPDATE_MANAGER_INSTALLER_INVOKED, set on acceptance, makes
 * any later run in the same JVM refuse.
 */
package com.calvodex.o365.ppm;

import com.adventnet.persistence.DefaultPatchValidator;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.XmlData;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Hooks product-specific checks into the DefaultPatchValidator callbacks; every refusal returns
 * false after reporting its text.
 */
public class PatchValidator extends DefaultPatchValidator{
	
    private static Logger logger = Logger.getLogger("O365PPMLogger");
    private static boolean invoked = false;
    /**
     * Title used for every warning dialog this class shows.
     */
    private static String header = "Update Manager Information";
    /**
     * Holds the most recent refusal text; each check overwrites it before reporting.
     */
    String errorStr = null;
    
    @Override
    public boolean allowProductUpgrade(final Connection con, final  XmlData genpatchData) {
    	// Stored as "0" on entry, so the property is set even when a check below refuses.
    	System.setProperty("UPDATE_STEP", String.valueOf(0L));
		try {
			String dirToUnzip = UpdateManagerUtil.getHomeDirectory();
			String fileHome = dirToUnzip + File.separator + "conf";
			String isWebUpdate = System.getProperty("IsWebUpdate");
			final File installFile = new File(fileHome + File.separator + "product.conf");
			// Only non-web runs are blocked for beta builds; a null IsWebUpdate counts as non-web,
			// so a beta web update passes this check.
			if(isBeta() && (isWebUpdate == null || isWebUpdate.equalsIgnoreCase("false"))){
				errorStr="Service pack upgrade is not supported for a beta version. Please contact "+ PPMUtil.getProductProperties("SUPPORT_MAIL_ID")+" for further assistance.";
				JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), errorStr, header, JOptionPane.WARNING_MESSAGE);
				return false;
			}
			// This property is set only on acceptance further down, so a second call in the same
			// JVM after an accepted run refuses and asks for a restart.
			if (System.getProperty("UPDATE_MANAGER_INSTALLER_INVOKED") != null) {
				errorStr =  "Please restart Update Manager and continue migration. Please contact "+PPMUtil.getProductProperties("SUPPORT_MAIL_ID")+" for further support.";
				if(isWebUpdate != null && isWebUpdate.equalsIgnoreCase("true")){
					System.setProperty("UPDATE_FAILURE_MESSAGE", errorStr);
					return false;
				}else{
					JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), errorStr, header, JOptionPane.WARNING_MESSAGE);
					return false;
				}
			}
			// With no product.conf every build check is skipped and the method reaches the final
			// return true.
			if (installFile.exists()) {
				final Properties installProp = new Properties();
				installProp.load(new FileInputStream(installFile));
				// A missing or non-numeric build number makes parseInt throw
				// NumberFormatException, a RuntimeException, which the first catch rethrows.
				final int buildNumber = Integer.parseInt(installProp.getProperty("product.build_number"));
				
				logger.log(Level.INFO, "Build Number : "+buildNumber);
				logger.log(Level.INFO,"java.library.path:"+System.getProperty("java.library.path"));
				
				// Thresholds are tested in ascending order, so the first one the build falls below
				// picks the message; e.g. build 4350 passes 4002 through 4300 and is told to
				// update to 4400.
				if (buildNumber < 4002) {
					errorStr =  "The service pack is not compatible with this version. Please contact "+PPMUtil.getProductProperties("SUPPORT_MAIL_ID")+" for further support.";
					logger.log(Level.SEVERE, "Build No. is less than 4002");
					if(isWebUpdate != null && isWebUpdate.equalsIgnoreCase("true")){
						System.setProperty("UPDATE_FAILURE_MESSAGE", errorStr);
						return false;
					}else{
						JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),errorStr, header, JOptionPane.WARNING_MESSAGE);
						return false;
					}
				}
				if (buildNumber < 4100) {
					errorStr = "This service pack can be applied only on 4.2 or later versions. So please update your product to version 4.2. Please contact "+PPMUtil.getProductProperties("SUPPORT_MAIL_ID")+" for further support.";
					logger.log(Level.SEVERE, "Build No. is less than 4100");
					if(isWebUpdate != null && isWebUpdate.equalsIgnoreCase("true")){
						System.setProperty("UPDATE_FAILURE_MESSAGE", errorStr);
						return false;
					}else{
						JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), errorStr, header, JOptionPane.WARNING_MESSAGE);
						return false;
					}
				}
				if (buildNumber < 4200) {
					errorStr = "Please apply service pack to your product to update to 4200 and try again. Please contact "+PPMUtil.getProductProperties("SUPPORT_MAIL_ID")+" for further support.";
					logger.log(Level.SEVERE, "Build No. is less than 4200");
					if(isWebUpdate != null && isWebUpdate.equalsIgnoreCase("true")){
						System.setProperty("UPDATE_FAILURE_MESSAGE", errorStr);
						return false;
					}else{
						JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), errorStr, header, JOptionPane.WARNING_MESSAGE);
						return false;
					}
				}
				if (buildNumber < 4300) {
					errorStr = "Please apply service pack to your product to update to 4300 and try again. Please contact "+PPMUtil.getProductProperties("SUPPORT_MAIL_ID")+" for further support.";
					logger.log(Level.SEVERE, "Build No. is less than 4300");
					if(isWebUpdate != null && isWebUpdate.equalsIgnoreCase("true")){
						System.setProperty("UPDATE_FAILURE_MESSAGE", errorStr);
						return false;
					}else{
						JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), errorStr, header, JOptionPane.WARNING_MESSAGE);
						return false;
					}
				}
				if (buildNumber < 4400) {
					errorStr = "Please apply service pack to your product to update to 4400 and try again. Please contact "+PPMUtil.getProductProperties("SUPPORT_MAIL_ID")+" for further support.";
					logger.log(Level.SEVERE, "Build No. is less than 4400");
					if(isWebUpdate != null && isWebUpdate.equalsIgnoreCase("true")){
						System.setProperty("UPDATE_FAILURE_MESSAGE", errorStr);
						return false;
					}else{
						JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), errorStr, header, JOptionPane.WARNING_MESSAGE);
						return false;
					}
				}
				if (buildNumber < 4500) {
					errorStr = "Please apply service pack to your product to update to 4500 and try again. Please contact "+PPMUtil.getProductProperties("SUPPORT_MAIL_ID")+" for further support.";
					logger.log(Level.SEVERE, "Build No. is less than 4500");
					if(isWebUpdate != null && isWebUpdate.equalsIgnoreCase("true")){
						System.setProperty("UPDATE_FAILURE_MESSAGE", errorStr);
						return false;
					}else{
						JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), errorStr, header, JOptionPane.WARNING_MESSAGE);
						return false;
					}
				}
				if (buildNumber < 4600) {
					errorStr = "Please apply service pack to your product to update to 4600 and try again. Please contact "+PPMUtil.getProductProperties("SUPPORT_MAIL_ID")+" for further support.";
					logger.log(Level.SEVERE, "Build No. is less than 4600");
					if(isWebUpdate != null && isWebUpdate.equalsIgnoreCase("true")){
						System.setProperty("UPDATE_FAILURE_MESSAGE", errorStr);
						return false;
					}else{
						JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), errorStr, header, JOptionPane.WARNING_MESSAGE);
						return false;
					}
				}
				if (buildNumber < 4700) {
					errorStr = "Please apply service pack to your product to update to 4700 and try again. Please contact "+PPMUtil.getProductProperties("SUPPORT_MAIL_ID")+" for further support.";
					logger.log(Level.SEVERE, "Build No. is less than 4700");
					if(isWebUpdate != null && isWebUpdate.equalsIgnoreCase("true")){
						System.setProperty("UPDATE_FAILURE_MESSAGE", errorStr);
						return false;
					}else{
						JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), errorStr, header, JOptionPane.WARNING_MESSAGE);
						return false;
					}
				}
				// A build of 4800 or more goes on to the else-if, which accepts it only when it is
				// strictly below the new build number; e.g. 4850 against 4900 is accepted, while
				// 4900 against 4900 falls through to the latest-version refusal.
				if (buildNumber < 4800) {
					errorStr = "Please apply service pack to your product to update to 4800 and try again. Please contact "+PPMUtil.getProductProperties("SUPPORT_MAIL_ID")+" for further support.";
					logger.log(Level.SEVERE, "Build No. is less than 4800");
					if(isWebUpdate != null && isWebUpdate.equalsIgnoreCase("true")){
						System.setProperty("UPDATE_FAILURE_MESSAGE", errorStr);
						return false;
					}else{
						JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), errorStr, header, JOptionPane.WARNING_MESSAGE);
						return false;
					}
				}
				else if (buildNumber < Integer.parseInt(PPMUtil.getNewbuildNumber())) {
						// Shows a progress message at step 0 before the install starts.
						UpdateManagerUtil.updateInstallUIProgress(0,"This process will take some time. Please wait..", "Service Pack Installation");
						// Marks this JVM so the invoked check above rejects a repeat run.
						System.setProperty("UPDATE_MANAGER_INSTALLER_INVOKED", "true");
						return true;
				}
				// Reached only when the build is at least the new build number.
				errorStr =  "You are already having the latest version. Please contact "+PPMUtil.getProductProperties("SUPPORT_MAIL_ID")+" for further support.";
				if(isWebUpdate != null && isWebUpdate.equalsIgnoreCase("true")){
					System.setProperty("UPDATE_FAILURE_MESSAGE", errorStr);
				}else{
					JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(),errorStr, header, JOptionPane.WARNING_MESSAGE);
				}
				return false;
			}
			return true;
		} catch (final RuntimeException e) {
			logger.log(Level.SEVERE, "Runtime Exception occurred in allowPatchUpgrade", e);
			throw new RuntimeException(e.getMessage() != null ? e.getMessage() : "Please restart Update Manager and continue migration. Please contact "+PPMUtil.getProductProperties("SUPPORT_MAIL_ID")+" for further support.");
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "Exception occurred in allowPatchUpgrade", e);
			return true;
		}
	}
    
    /**
     * Reads conf/demo.conf under the server.home system property rather than the update home;
     * returns false when the file or the isBeta key is absent, when the value is anything but
     * "true" in any case, or when any exception occurs.
     */
    public static Boolean isBeta(){
		boolean isBeta = false;
		try{
			final String fileHome = System.getProperty("server.home") + File.separator + "conf";
	    	final Properties installProp = new Properties();
	    	final File installFile = new File(fileHome + File.separator + "demo.conf");
	    	if(installFile.exists()){
	    		installProp.load(new FileInputStream(installFile));
		        isBeta=(installProp.getProperty("isBeta") != null && installProp.getProperty("isBeta").equalsIgnoreCase("true"));
	    	}
		}catch(final Exception e){
			logger.log(Level.INFO,"Error while fetching isBeta value : ", e.getMessage());
		}
		return isBeta;
    }
    
    /**
     * Adds product checks only when the superclass reports the server down; a running server
     * returns false at once with no message from here. True requires all three conditions.
     */
    @Override
    protected boolean isServerDown(){
    	if(!super.isServerDown()){
    		return false;
    	}
		// A product that has never started once cannot be migrated.
		if (StartupUtil.isFirstTimeStartup()) {
			errorStr = "Migration is not allowed if the product has not been started at-least once. Please contact "+PPMUtil.getProductProperties("SUPPORT_MAIL_ID")+" for further support.";
			// The robo-update flag, not the IsWebUpdate property, chooses between the property and
			// the dialog here.
			displayError(errorStr, PPMUtil.isRoboUpdate());
			return false;
		}
		if(!isProductStartedAfterChangeDB()){
			errorStr = "Database is changed, so kindly start the product at-least once and try upgrade or contact "+PPMUtil.getProductProperties("SUPPORT_MAIL_ID")+" for further support.";
			displayError(errorStr, PPMUtil.isRoboUpdate());
			return false;
		}
    	return true;
    }
    /**
     * A pending database change is marked by conf/changeDB.lock under the product home; true means
     * the file is absent.
     */
    private static boolean isProductStartedAfterChangeDB(){
    	File lockfile = new File(PPMUtil.getProductHome() + File.separator + "conf"+ File.separator +"changeDB.lock");
    	return !lockfile.exists();
    }
    /**
     * Routes a refusal: a true flag stores the text in UPDATE_FAILURE_MESSAGE for the web flow,
     * otherwise a warning dialog shows it. The errorStr parameter shadows the field of the same
     * name.
     */
    private void displayError(final String errorStr, final boolean isWebUpdate) {
		if(isWebUpdate){
			System.setProperty("UPDATE_FAILURE_MESSAGE", errorStr);
		}else{
			JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), errorStr, header, JOptionPane.WARNING_MESSAGE);
		}
	}
}

/*
 * Receives patch installation state changes and, only when installation fails outside a robo
 * update, shows a warning with support contacts and opens a failure-tracking web page. The page
 * address carries the customer ID from PPMUtil, the value of CommonUtil.getBuildNumber() and
 * PPMUtil.getNewbuildNumber(). Every other state is only logged.
 */
package com.calvodex.o365.ppm;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.PatchInstallationState;
import com.adventnet.tools.update.installer.PatchInstallationStateTracker;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class O365PatchInstallationStateTracker implements PatchInstallationStateTracker
{

	private static Logger logger = Logger.getLogger("O365PPMLogger");
	@Override
	public void onNotify(String patchName,PatchInstallationState installationState) {
	logger.log(Level.INFO,"PatchInstallationState: "+installationState.name());
		switch (installationState) {
		 case  PATCH_INSTALLATION_FAILED:
			// A robo update gets no dialog or browser page, only the log line above.
			if(!PPMUtil.isRoboUpdate())
			{
			 launchSPFailurePage();
			}
		    break;
		 default:
			break;
		}

	}
		private void launchSPFailurePage()
	{
		try
		{
			String productName = PPMUtil.getProductName();
			// An exact match of PPMUtil.getProductName() on one fixed name selects the first
			// support address and page; any other name gets the second.
			String supportMailId = productName.equals("CalvoDex Office365 Manager Plus")?"reporting-support@vendor.example":"security-support@vendor.example";
			String errorMessage = "An error occurred while applying the service pack. Call +1-555-010-0000 or write to "+supportMailId+" to complete the update.";
			JOptionPane.showMessageDialog(UpdateManagerUtil.getParent(), errorMessage, "Update Manager Information", JOptionPane.WARNING_MESSAGE);
			// Open the failure tracking page in the browser
			String oldBuildNumber = CommonUtil.getBuildNumber();
			String clientURL;
			// The value comes from the ID property of PPMUtil's properties and is added to the
			// address as the cid parameter.
			String customerId = PPMUtil.getZohoCreatorProperties().getProperty("ID");
			if(productName.equals("CalvoDex Office365 Manager Plus"))
			{
				clientURL = "https://www.vendor.example/microsoft-365-management-reporting/service-pack-installation-failed.html?cid="+customerId+"&buildno="+oldBuildNumber+"&PPMBuildNo="+PPMUtil.getNewbuildNumber();
			}
			else
			{
				clientURL = "https://www.vendor.example/microsoft-365-security-protection/service-pack-installation-failed.html?cid="+customerId+"&buildno="+oldBuildNumber+"&PPMBuildNo="+PPMUtil.getNewbuildNumber();
			}	
			// rundll32 with url.dll's FileProtocolHandler opens the address with the default
			// Windows handler; the started process is not waited on.
			ProcessBuilder processBuilder = new ProcessBuilder("rundll32", "url.dll", "FileProtocolHandler", clientURL);
			processBuilder.start();
		}
		catch (Exception e)
		{
			// Failures are logged at INFO and not rethrown, so onNotify returns normally even when
			// the page cannot be opened.
			logger.log(Level.INFO,"launchSPFailurePage():Error while redirecting to service pack failure tracking page.",e);
		}

	}
}

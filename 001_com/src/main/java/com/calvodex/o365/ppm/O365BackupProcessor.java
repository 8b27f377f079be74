/*
 * Adds a step to the base backup processor's preInstall that makes sure the stored update
 * parameters name a file-encryption class and key before the base processing runs.
 * storeSecurityCipher and storeMailHandler both read settings through RoboUpdateFileUtil and write
 * defaults only where values are missing, logging and swallowing any failure.
 */
package com.calvodex.o365.ppm;

import com.calvodex.ads.fw.roboupdate.RoboUpdateFileUtil;
import com.calvodex.ads.fw.roboupdate.process.BackupProcessor;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class O365BackupProcessor extends BackupProcessor{
	private Logger logger = Logger.getLogger(O365BackupProcessor.class.getName());
	@Override
	public Properties preInstall(String version, String buildNo,String ppmLocation) {
		logger.log(Level.INFO, "O365BackupProcessor preInstall : "+version+" : "+buildNo+" : "+ppmLocation);
		// Runs before super.preInstall, so the two keys are already in the file when the base
		// processing starts.
		storeSecurityCipher();
		return super.preInstall(version, buildNo, ppmLocation);
	}

	/**
	 * Read-modify-write of the parameters file: existing values are never overwritten, and any
	 * exception is logged at INFO and swallowed so preInstall still goes on.
	 */
	private void storeSecurityCipher() {
		try
		{
			JSONObject rumParams = RoboUpdateFileUtil.getRUMParamsFromFile();
			if(!rumParams.has("FILE_ENDECRYPT_CLASS"))
			{
				rumParams.put("FILE_ENDECRYPT_CLASS","com.calvodex.ads.fw.security.AES128BlockCipher");
			}
			if(!rumParams.has("RU_ENCRYPT_DECRYPT"))
			{
				rumParams.put("RU_ENCRYPT_DECRYPT","ADS_ENDECRYPT_SALT");
			}
			RoboUpdateFileUtil.updateRUMParamsToFile(rumParams);
		}catch(Exception e)
		{
			logger.log(Level.INFO, "Exception in storeSecurityCipher : "+e.getMessage(),e);
		}
	}	

	public void storeMailHandler() {
		try
		{
			JSONObject mailSettings = RoboUpdateFileUtil.getMailSettingsFromFile();
			
			// Writes default mail settings when nothing is stored or when MAIL_HANDLER is absent;
			// existing settings are left alone.
			if (mailSettings == null || !(mailSettings.has("MAIL_HANDLER"))) {
				RoboUpdateFileUtil.setMailSettingsToFile();
			}
		}catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while storeMailHandler : "+e.getMessage(),e);
		}
	}
}

/*
 * Asks the user whether to back up the database before a product update and, if they agree, runs
 * the backup through the persistence layer. install skips the question when the IsWebUpdate system
 * property is "true"; otherwise a yes hands control to doBackup. doBackup starts the database,
 * installs a cache repository, checks support, writes the backup, and stops the database again.
 * When the backup fails, it offers a manual-backup prompt. Every path that returns gives 1; the
 * only other outcome is System.exit(0) when the user picks Cancel or declines at a prompt.
 */
package com.calvodex.o365.ppm;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.cache.CacheRepository;
import com.adventnet.persistence.cache.CacheRepositoryImpl;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.ads.fw.db.backup.BackUpRestoreHandler;
import com.calvodex.ads.fw.db.backup.BackupDBUtil;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

@SuppressWarnings("restriction")
public class O365BackupDBPreProcessor implements PrePostProcessInterface {

	/**
	 * The same logger name is shared with the other update classes in this package, so their
	 * messages go to one log.
	 */
	private static Logger log = Logger.getLogger("O365PPMLogger");

	@Override
	public String getErrorMsg() {
		return null;
	}

	@Override
	public Object[] getFilesToModify() {
		return null;
	}

	@Override
	public int install(Properties installProperties) {
		String[] options = new String[2];
		options[0] = new String("yes");
		options[1] = new String("no");
		String backupConsentMsg = "Do you wish to take backup before updating the product ?";
		String isWebUpdate = System.getProperty("IsWebUpdate");
		// Returns 1 without any dialog or backup, so an update with this property set never
		// prompts.
		if(isWebUpdate != null && isWebUpdate.equals("true"))
		{
         log.log(Level.SEVERE,"The Update is done using Roboupdate. Hence Skipping Manual Update Backup...");
		 return 1;
		}
		// showOptionDialog returns the index of the chosen label (0 for "yes", 1 for "no") or -1
		// when the dialog is closed, so closing it counts as declining.
		int choice = JOptionPane.showOptionDialog(UpdateManagerUtil.getParent(), backupConsentMsg, "DB Backup", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, null);
		if (choice == 0) {
			return doBackup(installProperties);
		}
		return 1;
	}

	public int doBackup(Properties installProperties) {
		// Starts at 0, so an exception before backupDB returns leaves it at 0 and leads to the
		// failure prompt below.
		int backupResult = 0;
		String errorMsg = "";
		String dbName = "";
		String[] options = new String[2];
		int choice = 0;
		String homeDirectory = installProperties.getProperty("home");
		// For a home of "/opt/app" this gives "/opt/app/Patch/BackupDB/", with a trailing
		// separator.
		String backupDir = homeDirectory + File.separator + "Patch"
			+ File.separator + "BackupDB" + File.separator;
		String helpDir = homeDirectory + File.separator + "help";
		// The values 13, 15 and 16 move the installer's progress display forward as the backup
		// advances.
		UpdateManagerUtil.updateInstallUIProgress(13, "",
				"Database backup in progress");
		try {
			String confFileDir = System.getProperty("server.home")
					+ File.separator + "conf" + File.separator;
			// Starts the database from the conf directory under server.home before the support
			// check and backup call.
			PersistenceInitializer.initializeDB(confFileDir);
			PersistenceInitializer.initializeMickey(true);
			dbName = PersistenceInitializer.getConfigurationValue("DBName");
			CacheRepository cacheRespository = new CacheRepositoryImpl();
			cacheRespository.initialize(-1, true);
			CacheManager.setCacheRepository(cacheRespository);
			if(BackupDBUtil.isDBSupported()) {
				UpdateManagerUtil.updateInstallUIProgress(15, "",
						"Database backup in progress");
				backupResult = BackUpRestoreHandler.backupDB(backupDir,null);
			} else {
				// Only this error key fills in the message and button labels; for any other key
				// the dialog shows the initial empty message and unset labels.
				if(BackupDBUtil.getErrorKey().equals("ads.admin.autobackup.savesettings.dbversionnotsupported")) {
					errorMsg = "Configured Database Version is not supported. Please update your database to proceed further.";
					options[0] = new String("Proceed without backup");
					options[1] = new String("Cancel");
				}
				choice = JOptionPane.showOptionDialog(UpdateManagerUtil.getParent(), errorMsg, "DB Backup Failed", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, null);
				// Index 1 is "Cancel" and ends the JVM; closing the dialog (-1) falls through to
				// the confirmation question.
				if (choice == 1) {
					System.exit(0);
				} else {
					options[0] = new String("yes");
					options[1] = new String("no");
					String updateConsentMsg = "Are you sure want to proceed without backup ?";
					choice = JOptionPane.showOptionDialog(UpdateManagerUtil.getParent(), updateConsentMsg, "DB Backup", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, null);
					// Only an explicit "yes" proceeds; the database is stopped here because this
					// early return skips the shared stopDB call further down.
					if (choice == 0) {
						try {
							PersistenceInitializer.stopDB();
						} catch (Exception ex) {
							log.log(Level.SEVERE, "Exception occured while stopping database", ex);
						}
						return 1;
				    } else {
						System.exit(0);
					}
				}
			}
		} catch (Exception ex) {
			log.log(Level.SEVERE, "Database Backup Failed",ex);
		}
		// Runs after both a successful and a failed backup, so the database is left stopped either
		// way.
		try{
			PersistenceInitializer.stopDB();
		}
		catch(Exception ex)
		{
			log.log(Level.SEVERE, "Exception occured while stopping database",ex);
		}
		// Only status 1 counts as success; for example 0 from an exception or any other handler
		// status goes to the manual-backup prompt.
		if (backupResult == 1) {
			UpdateManagerUtil.updateInstallUIProgress(16, "",
					"Database backup finished");
			log.log(Level.INFO, "Backup DB Finished");
			return 1;
		} else {
			log.log(Level.SEVERE, "Backup Database Failed || BackUpRestoreHandler Status : " + backupResult);
			errorMsg = "Unable to backup the database automatically. Please ensure that there is sufficient space on the disk and then manually backup the entire product folder to proceed further. ";
			// dbName stays "" if initialization failed before it was read, so the generic message
			// is kept in that case.
			if(dbName.equalsIgnoreCase("mssql"))
			{
				errorMsg = "Unable to backup the database automatically. Please ensure that there is sufficient space on the disk and then perform a manual backup of the product's conf folder, and MSSQL's data folder before proceeding. ";
			}
			options[0] = new String("Performed manual backup");
			options[1] = new String("Cancel");
			
			JLabel failedMsg = new JLabel();
			failedMsg.setText(errorMsg);
			JLabel hyperlink = new JLabel("");
			hyperlink.setText("<html>[<a href=''>Learn More</a>]</html>");
			hyperlink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			// Clicking the label runs the shell named by COMSPEC with "start iexplore" on the
			// local troubleshooting page, at the database-backup-failed anchor; errors are only
			// logged.
			hyperlink.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					try {
						File troubleshootFile = new File(helpDir
								+ File.separator + "ts" + File.separator
								+ "troubleshooting.html");

						Runtime.getRuntime()
								.exec(System.getenv("COMSPEC")
										+ " /c start iexplore "
										+ troubleshootFile.toURI().toString()
										+ "#database-backup-failed");
					} catch (Exception e1) {
						log.log(Level.SEVERE, "Exception occured while Navigation", e1);
					}
				}
			});
			JPanel labelPanel = new JPanel();
			labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
			labelPanel.add(failedMsg);
			labelPanel.add(hyperlink);

			// Choosing "Performed manual backup" or closing the dialog lets the update continue
			// with 1; "Cancel" (index 1) exits.
			choice = JOptionPane.showOptionDialog(UpdateManagerUtil.getParent(),
					labelPanel, "DB Backup Failed", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, null);
			if (choice == 1) {
				System.exit(0);
			}
		}
		return 1;
	}

	@Override
	public boolean isFilesToBeBackedUp() {
		return false;
	}

	@Override
	public int revert(Properties properties) {
		log.log(Level.INFO, "Entering into :: O365BackupDBPreProcessor  ::  revert ");
		return 1;
	}
}

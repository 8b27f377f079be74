package com.calvodex.o365.server.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * What the product shares with the backup product it integrates with: the tenants' cloud type
 * and, after each mailbox collection, the account's mailboxes (O365RMPMailboxes: O365_ACCOUNT_ID,
 * OBJECT_ID, EMAIL_ADDRESS, GENERATION_ID), and which accounts have their application
 * credentials shared (O365RMPAccounts).
 */
public class RMPIntegrationHandler {

	private static Logger logger = Logger.getLogger("O365Logger");
	private static final RMPIntegrationHandler INSTANCE = new RMPIntegrationHandler();
	/**
	 * One daemon thread: submitted tasks run one at a time in order, and the thread does not keep
	 * the JVM alive.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "RMPIntegration");
		t.setDaemon(true);
		return t;
	});

	public static RMPIntegrationHandler getInstance() {
		return INSTANCE;
	}

	public ExecutorService getExecutorService() {
		return executor;
	}

	/** The cloud type of an Azure environment: 1 global, 2 US government, 3 China, 4 Germany. */
	public static int getAzureCloudType(String environment) {
		String env = environment == null ? "" : environment.toLowerCase();
		// The checks are case-insensitive and run in this order. "AzureUSGovernment" gives 2 and
		// "AzureChinaCloud" gives 3; null or anything unmatched gives 1.
		return env.contains("usgov") || env.contains("dod") || env.contains("gcc") ? 2 : env.contains("china") ? 3 : env.contains("germany") ? 4 : 1;
	}

	/** Replaces the shared mailbox list of the account with the mailboxes of the collection. */
	public static void populateRMPTables(Long accountId, Long generationId) {
		try {
			// The old rows are removed before the new ones are read. If a later step throws, the
			// account has no shared mailboxes until the next call.
			CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("O365RMPMailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			Criteria c = new Criteria(Column.getColumn("O365Mailboxes", "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
			// Without a generationId every mailbox of the account is shared, and the rows get a
			// null GENERATION_ID.
			if (generationId != null) {
				c = c.and(new Criteria(Column.getColumn("O365Mailboxes", "GENERATION_ID"), generationId, QueryConstants.EQUAL));
			}
			DataObject mailboxes = CommonUtil.getPersistenceLite().get("O365Mailboxes", c);
			DataObject shared = new WritableDataObject();
			for (Iterator<Row> rows = mailboxes.getRows("O365Mailboxes"); rows.hasNext();) {
				Row mailbox = rows.next();
				Row row = new Row("O365RMPMailboxes");
				row.set("O365_ACCOUNT_ID", accountId);
				row.set("OBJECT_ID", mailbox.get("OBJECT_ID"));
				// O365Mailboxes.MAILBOX_EMAIL is stored as EMAIL_ADDRESS.
				row.set("EMAIL_ADDRESS", mailbox.get("MAILBOX_EMAIL"));
				row.set("GENERATION_ID", generationId);
				shared.addRow(row);
			}
			CommonUtil.getPersistenceLite().add(shared);
		} catch (Exception e) {
			// Failures are only logged; callers never see them.
			logger.log(Level.INFO, "Mailboxes not shared for account " + accountId, e);
		}
	}

	/** Marks the accounts whose application id and secret the backup product may use. */
	public static void addAppIdAndAppSecret(JSONArray accountIds) {
		try {
			DataObject shared = new WritableDataObject();
			for (int i = 0; i < accountIds.length(); i++) {
				Criteria c = new Criteria(Column.getColumn("O365RMPAccounts", "O365_ACCOUNT_ID"), accountIds.getLong(i), QueryConstants.EQUAL);
				// Accounts that already have a row are skipped.
				if (CommonUtil.getPersistenceLite().get("O365RMPAccounts", c).isEmpty()) {
					Row row = new Row("O365RMPAccounts");
					row.set("O365_ACCOUNT_ID", accountIds.getLong(i));
					shared.addRow(row);
				}
			}
			// All new rows are added in one call. An empty array adds an empty DataObject.
			CommonUtil.getPersistenceLite().add(shared);
		} catch (Exception e) {
			logger.log(Level.INFO, "Application credentials not shared for " + accountIds, e);
		}
	}
}

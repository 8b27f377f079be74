/*
 * Sends the admin an alert mail about Elasticsearch failures, throttled to one mail per hour, and
 * lifts the read-only block from the indices once there is more than 1 GiB of free disk space. It
 * also finds and caches a default sort column per index family. notifyESFailure and
 * checkAndAllowWriteOperations read the ES state flags on ProductHandler and catch and log their
 * own exceptions. checkAndAllowWriteOperations clears the block through allowESWriteOperations.
 * getDefaultSortColumnForIndex fills its cache from getDefaultSortColumn.
 */
package com.calvodex.o365.server.es;

import com.calvodex.ads.fw.diskspace.DiskSpaceHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.util.ESUtils;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.notificationtemplates.NotificationTemplateHandler;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.JSONObject;

public class ESUtil {

	/**
	 * Cache from a lowercased index prefix (the text before the first underscore) to its sort
	 * column, shared across threads.
	 */
	private static ConcurrentHashMap<String, String> indexVsDefaultSortColumns = new ConcurrentHashMap<>();

	public static void notifyESFailure()
	{
		try
		{
			// Alerts only once Elasticsearch has either finished starting or failed to start;
			// before that nothing is sent.
			if(ProductHandler.isESInitCompleted || ProductHandler.isESStartupFail)
			{
				boolean isIndexLock= CommonUtil.isESLockedForWrite();
				if(MailHandler.isMailConfigured())
				{
					String lastNotifyTime = ProductHandler.getParam("ES_FAILURE_LAST_NOTIFY_TIME", null, null);
					// One-hour throttle: if the last mail went out at T, a call at T+30min returns
					// here, and a call at T+61min sends again.
					if(lastNotifyTime != null && (System.currentTimeMillis() - Long.parseLong(lastNotifyTime)) < (1000 * 60 * 60))
					{
						CommonConstants.logger.info("Elasticsearch failure notified to admin - already sent at : "+lastNotifyTime);
						return;
					}
					ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
					JSONObject mailProps = new JSONObject();
					mailProps.put("TO_ADDRESSES", NotificationTemplateHandler.getAdminMailId());
					mailProps.put("SUBJECT",rb.getString("o365.elasticsearch.notification.data_engine.subject"));
					// An index lock takes precedence over a startup failure, and any other case
					// gets the unknown-error body.
					mailProps.put("MESSAGE", rb.getString(isIndexLock ? "o365.elasticsearch.notification.index_lock.body" : ProductHandler.isESStartupFail ? "o365.elasticsearch.notification.start_fail.body" : "o365.elasticsearch.notification.unknown_error.body"));
					mailProps.put("ENABLE_HTML_FORMAT", true);
					mailProps.put("PRIORITY", "High");

					MailAction.sendMail(mailProps);
					// The send time is stored only after sendMail returns, so a failed send leaves
					// the throttle untouched and the next call retries.
					ProductHandler.setParam("ES_FAILURE_LAST_NOTIFY_TIME", null, null, String.valueOf(System.currentTimeMillis()));
					CommonConstants.logger.info("Elasticsearch failure notified to admin - isIndexlock"+isIndexLock);
				}
			}
		}
		catch(Exception e)
		{
			CommonConstants.logger.log(Level.INFO, "Error while notifyESLockToAdmin : ", e);
		}
	}

	public static void checkAndAllowWriteOperations()
	{
		try
		{
			if(ProductHandler.isESEnabled)
			{
				// Asks for the read-only indices across every index via the "*" pattern.
				List<String> blockedIndices = ESUtils.getReadOnlyIndices(new String[] { "*" });
				if (!blockedIndices.isEmpty())
				{
					JSONObject obj = DiskSpaceHandler.getDriveSpaceDetails();
					Long freeSpace = obj.getLong("FREE_SPACE");
					String customizedFreeSpace = DiskSpaceHandler.getCustomizedSize(freeSpace, HDTAuthHandler.getDefaultADSResourceBundle());
					CommonConstants.logger.log(Level.INFO, "Elasticsearch : Indices blocked. Available free space : " + customizedFreeSpace);
					// The threshold is 1024^3 = 1073741824 bytes; at exactly 1 GiB free the block
					// stays in place.
					if(freeSpace <= (1024L * 1024 * 1024))
					{
						// don't allow write opertaions
						CommonConstants.logger.log(Level.INFO, "Elasticsearch : Not enough free space to allow write opertaions");
					}
					else
					{
						allowESWriteOperations();
					}
				}
			}
		}
		catch (Exception e)
		{
			CommonConstants.logger.log(Level.INFO, "Exception while verifying write operation for elasticsearch", e);
		}
	}

	public static boolean allowESWriteOperations()
	{
		// Passes null as the value of the read_only_allow_delete block on all indices and returns
		// whether the update succeeded.
		boolean isSuccess = ESHandler.updateSettings("index.blocks.read_only_allow_delete", null, new String[] { "*" });
		CommonConstants.logger.log(Level.INFO, "Elastic Search - Update read_only_allow_delete status : " + isSuccess);
		return isSuccess;
	}

	public static String getDefaultSortColumnForIndex(String indexName)
	{
		// Reduces the name to its part before the first underscore and lowercases it, so
		// "Mailbox_123" and "mailbox" share one cache entry.
		indexName =  indexName.substring(0, indexName.contains("_") ? indexName.indexOf("_") : indexName.length());
		indexName = indexName.toLowerCase();
		String finalIndexName = indexName;
		// When getDefaultSortColumn returns null after an exception, computeIfAbsent stores no
		// mapping, so the lookup is retried on the next call.
		return indexVsDefaultSortColumns.computeIfAbsent(indexName, k -> {
			// If primary key doesn't exist, then add _id as sort column
			return getDefaultSortColumn(finalIndexName);
		});
	}

	private static String getDefaultSortColumn(String indexName)
	{
		String columnName = null;
		try
		{
			List<String> fields = ESHandler.getIndexFields(indexName);
			String pk = DBUtil.getPrimaryKeyColumnName(indexName);
			// The primary key is used only if the index actually contains that field; otherwise
			// "_id" is used.
			if(pk != null && fields.contains(pk))
			{
				columnName = pk;
			}
			else
			{
				columnName  = "_id";
			}
		}
		catch(Exception e)
		{
			CommonConstants.logger.log(Level.INFO, "Exception while getDefaultSortColumn: " + indexName , e);
		}
		return columnName;
	}

}

/*
 * Extends the framework notification-template handler with behaviour specific to this product. It
 * builds the defaults and module list for the template editor, limits which templates a user sees
 * or may edit by owner and sharing, and stores or reads the links between templates and the alert,
 * monitoring, search, schedule and automation records that use them. Save, delete, copy and share
 * results get a delegation audit entry only when the response carries an sSTATUS key. The nested
 * Module enum ties each module name to its mapping table and column, and getConfiguredTemplates
 * feeds getMailProperties, which turns a stored template into ready-to-send mail fields.
 */
package com.calvodex.o365.server.notificationtemplates;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplate;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplatesConstants;
import com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplatesUtil;
import com.calvodex.ads.fw.common.table.TableUniqueIdentifier;
import com.calvodex.ads.fw.common.table.structure.ClientTableStructureHandler;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import com.calvodex.o365.server.security.SecurityHandler;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.collections4.bidimap.DualTreeBidiMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTemplateHandler extends com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler{

	private static Logger logger = Logger.getLogger("O365Logger");

	private static Map<String, JSONObject> moduleDetailsMap = null;

	/**
	 * Compared with the templateType argument in getModuleDetails. For the alert, monitoring and
	 * search modules it swaps in the send-mail default subject and body and leaves the content
	 * macro list empty.
	 */
	public static final String SEND_MAIL_NOTIFICATION_TEMPLATE_TYPE = "SEND_MAIL";
	
	/**
	 * Both paths end with a separator so file names can be appended directly. getMailProperties
	 * builds DIRECTORY_PATH from the install location plus the relative app directory read back
	 * from the handler instance.
	 */
	public NotificationTemplateHandler() {
		setRelativeEmberAppDir(ProductHandler.getRelativeWebappDirectory()+"NotificationTemplates"+File.separator);
		setWebAppContext(ProductHandler.getDefaultWebappContext()+"NotificationTemplates"+File.separator);
	}

	/**
	 * Builds the editor's startup data. Modes leave out SMS and MAIL_SMS, so only mail-only modes
	 * are offered. MODULES and MAIL_RCPT_MACROS_LIST are always filled in. ATTACHMENT_FORMATS and
	 * EDITOR_OPTIONS depend on the template params table. If that table is null, both keys are
	 * left out. If one of the two steps throws, the catch logs it at FINE and keeps whatever was
	 * already added. The rest of the object is still returned.
	 */
	public JSONObject getDefaults(Long userId) throws Exception {
		HDTAuthHandler.getDefaultADSResourceBundle();
		JSONObject defaults = new JSONObject();
		Set<NotificationTemplatesConstants.Mode> excludeModes = new HashSet<NotificationTemplatesConstants.Mode>(){{
			add(NotificationTemplatesConstants.Mode.SMS);
			add(NotificationTemplatesConstants.Mode.MAIL_SMS);
		}};
		defaults.put("MODES",NotificationTemplatesConstants.Mode.getMap(userId,excludeModes));
		defaults.put("MODULES",getAllModuleDetailsCache());
		defaults.put("MAIL_SEVERITY",NotificationTemplatesConstants.MailSeverity.getMap(userId));
		defaults.put("MAIL_RCPT_MACROS_LIST",getModuleMailRecipientMacros(userId,null));

		Hashtable ht = NotificationTemplatesUtil.getNotificationTemplatesParams();
		if (ht != null){
			try {
				JSONArray attachFormats = NotificationTemplatesUtil.getNotificationTemplateAttachmentFormats();
				defaults.put("ATTACHMENT_FORMATS", attachFormats);

				// RT_EDITOR_OPTIONS is stored as JSON array text. A missing or malformed value
				// throws here and is swallowed by the catch below, so EDITOR_OPTIONS is absent
				// while ATTACHMENT_FORMATS, put just before, stays.
				JSONArray editorOptions = new JSONArray((String)ht.get("RT_EDITOR_OPTIONS"));
				defaults.put("EDITOR_OPTIONS",editorOptions);
				
			}catch (Exception e){
				logger.log(Level.FINE, "Exception while fetching configurations", e);
			}
		}
		return defaults;

	}

	/**
	 * Reads the database on every call and returns one object per supported module, ordered by
	 * PRIORITY. Each object holds SERVER_VALUE (the module id as a string), CLIENT_VALUE (the
	 * display name) and UNIQUE_NAME. MODULE_CONFIG maps each config name attached to the module to
	 * true. Any failure is logged at INFO, and the modules built so far are returned.
	 */
	public JSONArray getAllModuleDetailsCache(){
		JSONArray modules = new JSONArray();
		DualTreeBidiMap<Long, String> configMap = NotificationTemplatesUtil.getNotificationTemplatesConfig();
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplatesModules"));
		// The join is a left join, so a module with no config rows is kept, with empty config columns.
		query.addJoin(new Join("ADSNotificationTemplatesModules", "ADSNotificationTemplatesModuleVsConfig", new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "*"));
		query.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModuleVsConfig", "*"));
		SortColumn sortColumn = new SortColumn("ADSNotificationTemplatesModules","PRIORITY",true);
		query.addSortColumn(sortColumn);
		// The criteria is an IN over the supported module names, so modules that are not licensed
		// never appear.
		Criteria crit = new Criteria(new Column("ADSNotificationTemplatesModules","MODULE_NAME"), getSupportedModules().toArray(),QueryConstants.IN);
		query.setCriteria(crit);
		try {
			// One query brings back the module rows and their config rows together. The inner loop
			// then filters config rows out of this same DataObject by MODULE_ID instead of
			// querying again per module.
			DataObject moduleObj = CommonUtil.getPersistenceLite().get(query);
			if(!moduleObj.isEmpty()){
				Iterator rows = moduleObj.getRows("ADSNotificationTemplatesModules");
				while (rows.hasNext()){
					Row moduleRow = (Row) rows.next();
					Long moduleId = (Long) moduleRow.get("MODULE_ID");
					String moduleName = (String) moduleRow.get("MODULE_NAME");
					String dispName = (String) moduleRow.get("MODULE_DISPLAY_NAME");
					JSONObject moduleDetails = new JSONObject();
					moduleDetails.put("SERVER_VALUE",moduleId.toString());
					moduleDetails.put("CLIENT_VALUE",dispName);
					moduleDetails.put("UNIQUE_NAME",moduleName);
					JSONObject moduleConfig = new JSONObject();
					Iterator configRows = moduleObj.getRows("ADSNotificationTemplatesModuleVsConfig", new Criteria(new Column("ADSNotificationTemplatesModuleVsConfig", "MODULE_ID"), moduleId, QueryConstants.EQUAL));
					while (configRows.hasNext()){
						Row configRow = (Row) configRows.next();
						Long configId = (Long)configRow.get("CONFIG_ID");
						// The id-to-name config map comes from a shared utility. When it is null,
						// no config names are recorded and MODULE_CONFIG is left out for every
						// module.
						if(configMap!=null){
							String configName = configMap.get(configId);
							moduleConfig.put(configName,true);
						}
					}
					// Modules with no config rows get no MODULE_CONFIG key at all, not an empty
					// object.
					if(moduleConfig.length()>0){
						moduleDetails.put("MODULE_CONFIG",moduleConfig);
					}
					modules.put(moduleDetails);
				}
			}
		}catch (Exception e) {
			logger.log(Level.INFO, "Exception in fetching all Module Details::", e);
		}
		return modules;
	}

	/**
	 * Lists module names for the IN filter in getAllModuleDetailsCache. The names come from the
	 * keys of both licence maps, with SECURITY renamed to SEARCH and DELEGATION to REPORTS to
	 * match the module table. The list is not deduplicated. For example, service keys {SECURITY,
	 * AUDIT} and menu keys {AUDIT} give [SEARCH, AUDIT, AUDIT, SCHEDULE]. The repeats do not
	 * change an IN result.
	 */
	public static List<String> getSupportedModules(){
		List<String> list = new ArrayList<>();
		for(String module  : LicenseManager.getInstance().moduleVsService.keySet()){
			if(module.equals("SECURITY")){
				list.add("SEARCH");
			}else if (module.equals("DELEGATION")){
				list.add("REPORTS");
			}else{
				list.add(module);
			}
		}
		for(String module  : LicenseManager.getInstance().moduleVsMenu.keySet()){
			if(module.equals("SECURITY")){
				list.add("SEARCH");
			}else if (module.equals("DELEGATION")){
				list.add("REPORTS");
			}else{
				list.add(module);
			}
		}
		// SCHEDULE is added whatever the licence holds, so the schedule module is always offered.
		list.add(Module.SCHEDULE.name());
		return list;
	}


	/**
	 * Saves through saveTemplateModified and then audits the result, keyed by template name.
	 * Whether the entry is recorded as added or edited depends only on whether the request JSON
	 * has a TEMPLATE_ID key. A response with eSTATUS, such as a duplicate name, writes no audit
	 * entry.
	 */
	public JSONObject saveTemplate(JSONObject template,Long userId) throws Exception {
		JSONObject statusObject = saveTemplateModified(template,userId);
		if(statusObject.has("sSTATUS")){
			boolean isUpdate = template.has("TEMPLATE_ID");
			addHDDAudit(template.get("TEMPLATE_NAME"),isUpdate?HDTAuditHandler.EDITED:HDTAuditHandler.ADDED,isUpdate?"o365.delegation.activity_type.edited":"o365.delegation.activity_type.added");
		}
		return statusObject;
	}

	/**
	 * Deletes through the parent and then writes one delete audit entry per name in the
	 * DELETED_TEMPLATES array of the response. If that array is missing, the JSONException is
	 * logged at FINE and the parent's response is still returned unchanged.
	 */
	@Override
	public JSONObject deleteTemplates(JSONArray templateIdArray, Long userId) throws Exception {
		JSONObject resp = super.deleteTemplates(templateIdArray,userId);
		if(resp.has("sSTATUS")){
			try {
				JSONArray deletedTemplates = resp.getJSONArray("DELETED_TEMPLATES");
				for(int i=0;i<deletedTemplates.length();i++){
					addHDDAudit(deletedTemplates.get(i),HDTAuditHandler.DELETE_ACTIVITY,"o365.delegation.activity_type.deleted");
				}
			}catch (JSONException e){
				logger.log(Level.FINE, "Exception while adding HDT audit", e);
			}
		}
		return resp;
	}

	/**
	 * Copy is audited under the new template name, and only when the parent reports sSTATUS.
	 */
	@Override
	public JSONObject copyTemplate(Long templateId, String newTemplateName, Long userId) {
		JSONObject resp = super.copyTemplate(templateId,newTemplateName,userId);
		if(resp.has("sSTATUS")){
			addHDDAudit(newTemplateName,HDTAuditHandler.COPIED,"o365.delegation.activity_type.copied");
		}
		return resp;
	}

	/**
	 * Returns id and name for those of tempIds that at least one module's mapping table
	 * references. tempIds can be an array of ids or a DerivedColumn subquery, which
	 * changeAssignedTemplatesOwner passes. Grouping by id and name makes a template linked from
	 * several mapping rows appear once. Exceptions are rethrown to the caller after the finally
	 * block runs.
	 */
	@Override
	public JSONArray getAssignedTemplates(Object tempIds) throws Exception{
		Connection connection = null;
		DataSet dataSet = null;
		JSONArray templateNames = new JSONArray();
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));

			Criteria crit = null;
			// Builds the condition "assigned to any module that has a mapping table": one left
			// join per distinct table, and the reference column of each ORed as not null.
			for (Module module : Module.values()) {
				String refTableName = module.getRefTableName();
				String refColumnName = module.getRefColumnName();
				if(refTableName==null || refColumnName==null){
					continue;
				}
				Join join = new Join("ADSNotificationTemplates", refTableName, new String[]{"NOTIFICATION_TEMPLATE_ID"}, new String[]{"NOTIFICATION_TEMPLATE_ID"}, Join.LEFT_JOIN);
				// ALERT and SEARCH name the same mapping table. Without this check the loop would
				// add a second identical join for it; their identical not-null tests are simply
				// ORed twice.
				if(!query.getJoins().contains(join)){
					query.addJoin(join);
				}
				if(crit==null){
					// NOT_EQUAL against null means the column is not null.
					crit = new Criteria(Column.getColumn(refTableName, refColumnName), null,QueryConstants.NOT_EQUAL);
				}else {
					crit = crit.or(new Criteria(Column.getColumn(refTableName, refColumnName), null,QueryConstants.NOT_EQUAL));
				}
			}

			// With the enum as defined, ALERT alone gives a mapping table, so crit is set. The
			// early return only covers an enum whose modules all lack tables.
			if(crit==null){
				return templateNames;
			}
			// Both conditions must hold: the template is among the requested ids and is referenced
			// by at least one mapping table.
			query.setCriteria(crit.and(new Criteria(new Column("ADSNotificationTemplates","NOTIFICATION_TEMPLATE_ID"),tempIds, QueryConstants.IN)));
			query.addSelectColumn(new Column("ADSNotificationTemplates","NOTIFICATION_TEMPLATE_ID"));
			query.addSelectColumn(new Column("ADSNotificationTemplates","TEMPLATE_NAME"));
			List<Column> groupByColumnList = new ArrayList<>();
			groupByColumnList.add(new Column("ADSNotificationTemplates","NOTIFICATION_TEMPLATE_ID"));
			groupByColumnList.add(new Column("ADSNotificationTemplates","TEMPLATE_NAME"));
			GroupByClause groupByClause = new GroupByClause(groupByColumnList);
			query.setGroupByClause(groupByClause);
			dataSet = relationalAPI.executeQuery(query, connection);
			while(dataSet.next()){
				templateNames.put(new JSONObject().put("NOTIFICATION_TEMPLATE_ID",dataSet.getAsLong("NOTIFICATION_TEMPLATE_ID")).put("TEMPLATE_NAME", dataSet.getAsString("TEMPLATE_NAME")));
			}
		}catch (Exception e){
			throw e;
		}finally {
			dataSet.close();
			connection.close();
		}
		return templateNames;
	}

	/**
	 * Returns id (as a string) and display name for the templates linked to moduleID in the given
	 * module. For modules without a mapping table, no join or criteria are added, so every
	 * template is returned. An unknown module name gives a null enum, and the exception ends in
	 * the catch, which returns the empty array. Stored names are passed through the resource
	 * bundle, so a name kept as a bundle key shows in localized form.
	 */
	public static JSONArray getOnlyTemplateProperties(String module,Long moduleID){
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		JSONArray templates = new JSONArray();
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplates","NOTIFICATION_TEMPLATE_ID"));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplates","TEMPLATE_NAME"));

			Module moduleEnum = Module.getModule(module);
			String refTableName = moduleEnum.getRefTableName();
			String refColumnName = moduleEnum.getRefColumnName();
			if (!(refTableName==null || refColumnName==null)){
				Join join = new Join("ADSNotificationTemplates", refTableName,
					new String[]{"NOTIFICATION_TEMPLATE_ID"},
					new String[]{"NOTIFICATION_TEMPLATE_ID"}, Join.LEFT_JOIN);
		
				query.addJoin(join);
				query.setCriteria(new Criteria(Column.getColumn(refTableName, refColumnName), moduleID, QueryConstants.EQUAL));
			}
			
			DataObject object = CommonUtil.getPersistenceLite().get(query);
			if(!object.isEmpty()){
				Iterator rows = object.getRows("ADSNotificationTemplates");
				while (rows.hasNext()) {
					Row row = (Row) rows.next();
					JSONObject obj = new JSONObject();
					String templateID = row.get("NOTIFICATION_TEMPLATE_ID").toString();
					String templateName = (String) row.get("TEMPLATE_NAME");
					obj.put("TEMPLATE_ID",templateID);
					obj.put("TEMPLATE_NAME",rb.getString(templateName));

					templates.put(obj);
				}
			}
		}catch (Exception e){
			logger.log(Level.INFO, "NotificationTemplateHandler Exception:: getOnlyTemplateProperties",e);
		}
		return templates;
	}

	/**
	 * Get notification templates from module,moduleID
	 * This will return only templates which can be seen by a particular user
	 * @param module Module Name
	 * @param moduleID Module ID
	 * @param userId UserId
	 * @return List of NotificationTemplate
	 */
	public static List<NotificationTemplate> getConfiguredTemplates(String module,Long moduleID,Long userId){
		return getConfiguredTemplates(module,moduleID,userId,false);
	}

	/**
	 * Get notification templates from module,moduleID
	 * For the schedule module, passing ignoreUserCriteria will return all templates which are assigned to the module
	 * @param module Module Name
	 * @param moduleID Module ID
	 * @param userId UserId
	 * @param ignoreUserCriteria Whether to Ignore User Criteria or not
	 * @return List of NotificationTemplate
	 */
	public static List<NotificationTemplate> getConfiguredTemplates(String module,Long moduleID,Long userId,boolean ignoreUserCriteria){
		// For each template linked to moduleID, the result comes from the parent handler's
		// getTemplatesProperties, except for SCHEDULE. For SCHEDULE, ignoreUserCriteria picks
		// getAllTemplatesProperties instead, and the attachment flags of each mapping row are
		// merged into the template config. For every other module the flag has no effect, because
		// those return early. On any exception the list is still the empty one created here, since
		// listTemplate is only assigned at the end.
		Connection connection = null;
		DataSet dataSet = null;
		List<NotificationTemplate> listTemplate = new ArrayList<NotificationTemplate>();
		try{
			List<Long> templateIds = new ArrayList<>();
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			connection = relationalAPI.getConnection();

			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
			query.addSelectColumn(Column.getColumn("ADSNotificationTemplates","NOTIFICATION_TEMPLATE_ID"));

			Module moduleEnum = Module.getModule(module);
			String refTableName = moduleEnum.getRefTableName();
			String refColumnName = moduleEnum.getRefColumnName();
			// Without a mapping table there is no filter, so the ids of all templates are
			// collected.
			if (!(refTableName==null || refColumnName==null)){
				Join join = new Join("ADSNotificationTemplates", refTableName,
					new String[]{"NOTIFICATION_TEMPLATE_ID"},
					new String[]{"NOTIFICATION_TEMPLATE_ID"}, Join.LEFT_JOIN);

				query.addJoin(join);
				query.setCriteria(new Criteria(Column.getColumn(refTableName, refColumnName), moduleID, QueryConstants.EQUAL));
				query.addSelectColumn(Column.getColumn(refTableName, "NOTIFICATION_TEMPLATE_ID"));
			}

			dataSet = relationalAPI.executeQuery(query,connection);
			while (dataSet.next()) {
				templateIds.add(dataSet.getAsLong("NOTIFICATION_TEMPLATE_ID"));
			}

			//Only scheduled reports carry attachment options
			if(!Module.SCHEDULE.name().equals(module)){
				return com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getTemplatesProperties(templateIds,userId);
			}
			// Loads every mapping row of this schedule once, so the loop below looks each
			// template's row up in memory rather than querying per template.
			DataObject dataObject = CommonUtil.getPersistenceLite().get(refTableName, new Criteria(new Column(refTableName,refColumnName), moduleID, QueryConstants.EQUAL));
			List<NotificationTemplate> templateList = ignoreUserCriteria ? getAllTemplatesProperties(templateIds,userId) : com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getTemplatesProperties(templateIds,userId);
			for(NotificationTemplate template : templateList){
				Row row = dataObject.getRow(refTableName, new Criteria(new Column(refTableName,"NOTIFICATION_TEMPLATE_ID"),template.getTemplateId(),QueryConstants.EQUAL));
				if(row !=null){
					Boolean compressAttchments = (Boolean) row.get("COMPRESS_ATTACHMENTS");
					Boolean dontAttachEmpty = (Boolean) row.get("DONT_ATTACH_EMPTY_FILE");
					JSONObject config = template.getTemplateConfig();
					// A template can arrive without config, so a fresh object is made before the
					// flags are added.
					if(config == null){
						config = new JSONObject();
					}
					// A flag is written only when it is stored as true. A null or false value
					// leaves the key absent, and getMailProperties' optBoolean then reads it as
					// false.
					if (compressAttchments!= null && compressAttchments){
						config.put("COMPRESS_ATTACHMENTS",true);
					}
					if (dontAttachEmpty!= null && dontAttachEmpty){
						config.put("DONT_ATTACH_EMPTY_FILE",true);
					}
					template.setTemplateConfig(config);
				}
			}
			listTemplate = templateList;
		}catch (Exception e){
			logger.log(Level.INFO, "getconfiguredTemplates",e);
		}finally {
			DBUtil.safeClose(connection,dataSet);
		}
		return listTemplate;
	}

	/**
	 * Get Notification template properties of all templates provided
	 * Bypass user criteria
	 *
	 * @param templateIdList List of templateIds
	 * @param userId UserId
	 * @return List of NotificationTemplate
	 */
	 public static List<NotificationTemplate> getAllTemplatesProperties(List<Long> templateIdList,Long userId) throws Exception {
		// The flag IGNORE_USER_CRITERIA is the one getSelectionCriteria checks to skip its owner
		// and sharing criterion. Each returned JSON becomes a NotificationTemplate keyed by its
		// TEMPLATE_ID. A row without that key throws JSONException to the caller.
		List<NotificationTemplate> templateObjectList = new ArrayList<>();
		JSONObject filterObject = new JSONObject();
		filterObject.put("IGNORE_USER_CRITERIA",true);
		JSONArray templates = com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getTemplates(templateIdList.toArray(),filterObject,userId);
		for(int i =0;i<templates.length();i++){
			JSONObject template = templates.getJSONObject(i);
			NotificationTemplate templateObject = new NotificationTemplate(template.getLong("TEMPLATE_ID"), template);
			templateObjectList.add(templateObject);
		}
		return templateObjectList;
	}

	 /**
	  * Reads ADMIN_MAIL_ID from the mail settings. It returns null when the key is absent, because
	  * of the optString default, and "" only when fetching the settings throws.
	  */
	 public static String getAdminMailId(){
		String adminMailId = "";
		 try {
			 adminMailId = MailHandler.getMailSettings().optString("ADMIN_MAIL_ID",null);
		 } catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while fetching admin mail Id ", e );
		}
		return adminMailId;
	 }

	 /**
	  * A null userId uses the logged-in credential; otherwise the login row of userId is read. The
	  * address is built as login name, "@", domain name, but only for logins outside the O365
	  * authentication domain and only when the product is not integrated. Every other case,
	  * including an unknown userId, falls back to getAdminMailId. Exceptions are logged and return
	  * whatever was built so far.
	  */
	 public static String getTechnicianMailId(Long userId){
		String technicianMailId = "";
		 try {
			 if (userId == null){
				 Credential credential = AuthUtil.getUserCredential();
			 	if (credential != null && !credential.getDomainName().equals(AuthConstants.O365_AUTHENTICATION) && !ProductHandler.isIntegratedProduct){
					technicianMailId = credential.getLoginName()+ "@" + credential.getDomainName();
				}
			}else {
				DataObject userObj = CommonUtil.getPersistenceLite().get("AaaLogin", new Criteria(new Column("AaaLogin","USER_ID"), userId, QueryConstants.EQUAL));
				if (!userObj.isEmpty()){
					Row userRow = userObj.getFirstRow("AaaLogin");
					String loginName = (String) userRow.get("NAME");
					String domainName = (String) userRow.get("DOMAINNAME");
					if (!domainName.equals(AuthConstants.O365_AUTHENTICATION) && !ProductHandler.isIntegratedProduct){
						technicianMailId = loginName+ "@" + domainName;
					}
				}
			}
			 // isBlank covers both the empty start value and null, so either falls through to the
			 // admin address.
			 if (StringUtils.isBlank(technicianMailId)){
				 technicianMailId = getAdminMailId();
			 }
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while fetching technician mail Id ", e );
			}
			return technicianMailId;
	 }
	
	/**
	 * Turns one template into the property set used for sending mail. Explicit addresses and
	 * resolved recipient macros are merged into comma-separated TO and CC values. Severity becomes
	 * a priority word. Attachment details, the image context and the directory path are copied
	 * across. The caller's macros are substituted into the subject and body as %NAME% tokens.
	 * %Admin% and %Technician% are resolved for userId before the template's macro lists are
	 * expanded.
	 */
	public static JSONObject getMailProperties(NotificationTemplate template,Long userId,Map<String,Object> macros) throws Exception {
		JSONObject templateProperties = new JSONObject();
		String toMailAddress ="";
		String ccMailAddress ="";

		Map<String,String> macroReplacements = new HashMap<>();
		macroReplacements.put("%Admin%",getAdminMailId());
		macroReplacements.put("%Technician%",getTechnicianMailId(userId));

		JSONArray toMailIds =template.getToMailIds();
		toMailAddress = JSONUtil.joinWithSeparator(toMailIds,",");
		JSONArray toMacros = template.getToMacros(macroReplacements);
		// The comma is added only when explicit addresses exist, so there is no leading comma. For
		// example, ids [a, b] with macros resolving to [c] give "a,b,c", and no ids with [c] give
		// "c".
		toMailAddress += (StringUtils.isNotBlank(toMailAddress)?","+ JSONUtil.joinWithSeparator(toMacros,",") : ""+ JSONUtil.joinWithSeparator(toMacros,","));
		JSONArray ccMailIds =template.getCcMailIds();
		ccMailAddress= JSONUtil.joinWithSeparator(ccMailIds,",");
		JSONArray ccMacros = template.getCcMacros(macroReplacements);
		ccMailAddress += (StringUtils.isNotBlank(ccMailAddress)?","+ JSONUtil.joinWithSeparator(ccMacros,",") : ""+ JSONUtil.joinWithSeparator(ccMacros,","));
		Integer severity = template.getMailSeverity();
		// LOW maps to Low and HIGH to High; any other value, medium included, maps to Medium.
		String severityStr = severity == NotificationTemplatesConstants.MailSeverity.LOW.getValue() ? "Low" : (severity == NotificationTemplatesConstants.MailSeverity.HIGH.getValue() ? "High" : "Medium");

		templateProperties.put("TO_ADDRESSES",toMailAddress);
		// TO stays a single comma-joined string, while CC is split into an array, or is null when
		// blank.
		templateProperties.put("CC_ADDRESS", StringUtils.isNotBlank(ccMailAddress) ? ccMailAddress.split(",") : null);
		templateProperties.put("PRIORITY", severityStr);
		templateProperties.put("FILE_NAME",template.getMailAttachmentDetails());
		templateProperties.put("IMG_CONTENT",ProductHandler.getDefaultWebappContext()+"NotificationTemplates");
		templateProperties.put("ATTACHMENT_TYPE","FILE");
		templateProperties.put("DIRECTORY_PATH",ProductHandler.INSTALL_LOCATION+ File.separator+com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getRelativeEmberAppDirectory());
		JSONObject templateConfig = template.getTemplateConfig();
		// Both attachment flags read false when the template has no config or the key is missing.
		templateProperties.put("DONT_ATTACH_EMPTY_FILE",(templateConfig != null && templateConfig.optBoolean("DONT_ATTACH_EMPTY_FILE")));
		templateProperties.put("COMPRESS_ATTACHMENTS",(templateConfig!= null && templateConfig.optBoolean("COMPRESS_ATTACHMENTS")));
		String subjectTemp = template.getMailSubject();
		String contentTemp = template.getMailContent();
		if (macros!=null){
			for (String macro : macros.keySet()){
				// Each key is matched as %KEY% in both subject and body. replaceAll treats the
				// pattern as a regex, while quoteReplacement keeps $ and \ in the value literal.
				// For example, key USER with value a$b turns %USER% into a$b. Values are cast to
				// String, so a non-String value throws ClassCastException to the caller.
				subjectTemp = subjectTemp.replaceAll("%" + macro + "%", Matcher.quoteReplacement((String) macros.get(macro)));
				contentTemp = contentTemp.replaceAll("%" + macro + "%", Matcher.quoteReplacement((String) macros.get(macro)));
			}
		}
		templateProperties.put("SUBJECT", subjectTemp);
		templateProperties.put("MESSAGE", contentTemp);
		return templateProperties;
	}

	/**
	 * Get mail properties of all notification templates assigned to particular module
	 * This method will return only templates that can be seen by particular userID
	 *
	 * @param module Module Name
	 * @param moduleID Module ID
	 * @param userId UserId
	 * @param rawData Data for the template module
	 * @return List of Mail Properties
	 */
	public static JSONArray getConfiguredMailProperties(String module,Long moduleID,Long userId,Map<String,Object> rawData) throws Exception{
		return getConfiguredMailProperties(module,moduleID,userId,rawData,false);
	}
	/**
	 * Get mail properties of all notification templates assigned to particular module
	 * By Passing ignoreUserCriteria will return all templates that are assigned to the module id
	 *
	 * @param module Module Name
	 * @param moduleID Module ID
	 * @param userId UserId
	 * @param rawData Data for the template module
	 * @param ignoreUserCriteria Whether to Ignore User Criteria or not
	 * @return List of Mail Properties
	 */
	public static JSONArray getConfiguredMailProperties(String module,Long moduleID,Long userId,Map<String,Object> rawData,boolean ignoreUserCriteria) throws Exception {
		// Produces one property object per configured template, in the order of
		// getConfiguredTemplates. Because that method swallows its errors, a failed lookup shows
		// up here as an empty array, not an exception.
		List<NotificationTemplate> templateList = getConfiguredTemplates(module,moduleID,userId,ignoreUserCriteria);
		JSONArray propertiesArray = new JSONArray();
		for(int i =0; i<templateList.size();i++){
			NotificationTemplate temp = templateList.get(i);
			JSONObject props = getMailProperties(temp,userId,rawData);
			propertiesArray.put(props);
		}
		return propertiesArray;
	}

	/**
	 * Remove association between module,moduleID and mailTemplates(if any) and assign modifiedTemplate instead
	 * @param module Module Name
	 * @param moduleID Module ID
	 * @param modifiedTemplates List of mail templates associated to the module
	 */
	public static void manageConfiguredTemplates(String module,Long moduleID,JSONArray modifiedTemplates){
		try {
			// A null modifiedTemplates gives null ids and takes the delete-all branch. An empty
			// array gives an empty list and takes the update branch instead.
			List<Long> tempIds = getTemplateIds(modifiedTemplates);
			Module moduleEnum = Module.getModule(module);
			String refTableName = moduleEnum.getRefTableName();
			String refColumnName = moduleEnum.getRefColumnName();
			// Modules without a mapping table, such as REPORTS, MANAGEMENT and AUDIT, have nothing
			// to store, so the call is a no-op.
			if (refTableName==null || refColumnName==null){
				return;
			}

			// Removes every mapping row of moduleID in a single delete query.
			if (tempIds == null){
				DeleteQuery delQuery = new DeleteQueryImpl(refTableName);
				Criteria crit = new Criteria(new Column(refTableName, refColumnName),moduleID,QueryConstants.EQUAL);
				delQuery.setCriteria(crit);
				CommonUtil.getPersistenceLite().delete(delQuery);

			}else {
				DataObject obj = CommonUtil.getPersistenceLite().get(refTableName,new Criteria(new Column(refTableName, refColumnName),moduleID,QueryConstants.EQUAL));
				// Mappings not in the new list are removed, while kept
				// ones are retained so their attachment flags survive.
				obj.deleteRows(refTableName, new Criteria(new Column(refTableName,"NOTIFICATION_TEMPLATE_ID"),tempIds.toArray(),QueryConstants.NOT_IN));
				// Only missing pairs get a new row, so new links start with no attachment flags
				// set. For example, existing {1, 2} and new {2, 3} delete 1, keep 2 with its
				// flags, and add 3.
				for(int i =0;i<tempIds.size();i++){
					Row row = new Row(refTableName);
					row.set(refColumnName,moduleID);
					row.set("NOTIFICATION_TEMPLATE_ID",tempIds.get(i));
					Criteria uniqueCriteria = new Criteria(new Column(refTableName, refColumnName),moduleID,QueryConstants.EQUAL).and(new Column(refTableName,"NOTIFICATION_TEMPLATE_ID"),tempIds.get(i),QueryConstants.EQUAL);
					Row existingRow = obj.getRow(refTableName,uniqueCriteria);
					if (existingRow == null){
						obj.addRow(row);
					}
				}
				// A single update writes both the deleted rows and the added rows held in obj.
				// Errors are logged at INFO, never thrown.
				CommonUtil.getPersistenceLite().update(obj);
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception while managing mail templates ", e);
		}
	}

	/**
	 * Returns null for a null array. An exception stops the loop but still returns the list filled
	 * so far. For example, if the second entry lacks TEMPLATE_ID, only the first id is returned.
	 */
	public static List<Long> getTemplateIds(JSONArray templates){
		List<Long> templateIds=null;
		try {
			if (templates != null) {
				templateIds = new ArrayList<>();
				for (int i = 0; i < templates.length(); i++) {
					templateIds.add(templates.getJSONObject(i).getLong("TEMPLATE_ID"));
				}
			}
		}catch (Exception e){
			logger.log(Level.INFO, "Exception while fetching mail template Ids ", e);
		}
		return templateIds;
	}
	/**
	 * Returns SHARE_TYPE and, for RESTRICTED templates, SHARED_USERS with SERVER_VALUE as the user
	 * id and CLIENT_VALUE as the display name. An unknown templateId yields only a localized
	 * eSTATUS message. Exceptions are logged and return whatever was set before.
	 */
	public JSONObject getShareSettings(Long templateId, Long userId) {
		JSONObject shareSettings = new JSONObject();
		try {
			ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
			query.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesShare", new String[]{"NOTIFICATION_TEMPLATE_ID"}, new String[]{"NOTIFICATION_TEMPLATE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("ADSNotificationTemplatesShare", "AaaLogin", new String[]{"SHARED_USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
			Criteria crit = new Criteria(new Column("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"),templateId,QueryConstants.EQUAL);
			query.setCriteria(crit);
			query.addSelectColumn(new Column("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
			query.addSelectColumn(new Column("ADSNotificationTemplates", "SHARE_TYPE"));
			// The share table's template id is aliased so that it does not share a name with the
			// template table's column of the same name in the result.
			query.addSelectColumn(new Column("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID","TEMPLATE_ID_1"));
			query.addSelectColumn(new Column("AaaLogin", "USER_ID"));
			query.addSelectColumn(new Column("AaaLogin", "LOGIN_ID"));
			query.addSelectColumn(new Column("AaaLogin", "NAME"));
			query.addSelectColumn(new Column("AaaLogin", "DOMAINNAME"));
			DataObject dObj = CommonUtil.getPersistenceLite().get(query);
			if(!dObj.isEmpty()){
				Row templateRow = dObj.getFirstRow("ADSNotificationTemplates");
				int shareType = (Integer)  templateRow.get("SHARE_TYPE");
				if (shareType == NotificationTemplatesConstants.ShareType.RESTRICTED.getValue()){
					// The left joins return user rows only for users this template is shared with. A
					// template with no shares gets an empty user list.
					Iterator itr = dObj.getRows("AaaLogin");
					JSONArray restrictedUserArray = new JSONArray();
					while (itr.hasNext()) {
						Row row = (Row) itr.next();
						Object userID = row.get("USER_ID");
						// Logins of the O365 authentication domain show the bare name; all others
						// show name@domain.
						Object userName = AuthConstants.O365_AUTHENTICATION.equals(row.get("DOMAINNAME")) ? row.get("NAME") : row.get("NAME") + "@" + row.get("DOMAINNAME");
						JSONObject userObj = new JSONObject().put("SERVER_VALUE",userID).put("CLIENT_VALUE",userName);
						restrictedUserArray.put(userObj);
					}
					shareSettings.put("SHARED_USERS",restrictedUserArray);
				}
				shareSettings.put("SHARE_TYPE",shareType);
			}else {
				shareSettings.put("eSTATUS",rb.getString("o365.admin.notify_temp.template_deleted"));
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching shared users ", ex );
		}
		return shareSettings;
	}

	@Override
	public JSONObject saveShareSettings(JSONObject saveParams,Long userId) {
		// Audits with the TEMPLATE_NAME from the parent response; optString gives "" when it is
		// absent.
		JSONObject resp = super.saveShareSettings(saveParams,userId);
		if(resp.has("sSTATUS")){
			String templateName = resp.optString("TEMPLATE_NAME");
			addHDDAudit(templateName,HDTAuditHandler.SHARED,"o365.delegation.activity_type.shared");
		}
		return resp;
	}

	/**
	 * Returns one page of users the template can be shared with, plus paging data. The template's
	 * creator and module come first. The module decides which action names qualify a delegated
	 * user. Logins holding any of those actions are then filtered, counted and paged.
	 * navigationDetails is optional JSON text with SEARCH, SORT_TYPE, RECORDS_PER_PAGE and PAGE.
	 * It is returned with START, END, TOTAL_COUNT and the page actually used. A missing template
	 * or module row, or an unknown module name, ends in the catch, which returns an empty object.
	 */
	public JSONObject getShareableUsers(String navigationDetails,Long templateId,Long userId) {
		JSONObject template = new JSONObject();
		try {
			JSONArray data = new JSONArray();
			JSONObject navigation = navigationDetails != null ? new JSONObject(navigationDetails) : new JSONObject();
			SelectQuery getQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
			Criteria c = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"),templateId, QueryConstants.EQUAL);
			Join join = new Join("ADSNotificationTemplates", "ADSNotificationTemplatesModules",
					new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, Join.LEFT_JOIN);
			getQuery.setCriteria(c);
			getQuery.addJoin(join);
			getQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "*"));
			getQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesModules", "*"));
			DataObject object = CommonUtil.getPersistenceLite().get(getQuery);
			Row templateRow = object.getFirstRow("ADSNotificationTemplates");
			Long createdUserId = (Long)templateRow.get("CREATED_BY_USER_ID");
			Row moduleRow = object.getFirstRow("ADSNotificationTemplatesModules");
			String module = (String)moduleRow.get("MODULE_NAME");

			ArrayList<String> menuList = new ArrayList<>();
			// NOTIFICATION_TEMPLATES is always in the list, so a delegated user holding that menu
			// qualifies for every module. AUTOMATION and any module not in the switch need only
			// it.
			menuList.add("NOTIFICATION_TEMPLATES");
			Module tempModule = Module.getModule(module);
			switch (tempModule) {
				case REPORTS:
					menuList.add("REPORTS");
					menuList.add("DELEGATION");
					break;
				case MANAGEMENT:
					menuList.add("MANAGEMENT");
					break;
				case AUDIT:
					menuList.add("AUDIT");
					break;
				case ALERT:
					menuList.add("ALERT");
					menuList.add("ALERT_PROFILES");
					break;
				case MONITORING:
					menuList.add("MONITORING");
					menuList.add("MONITOR_PROFILES");
					break;
				case SEARCH:
					menuList.add("SECURITY");
					menuList.add("SECURITY_PROFILES");
					break;
				case SCHEDULE:
					menuList.add("SCHEDULE_REPORTS");
					break;
				default:
			}

			SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
			// The first join is an inner join, so logins that have no delegated role are left out; the
			// joins to actions that follow are left joins.
			query.addJoin(new Join("AaaLogin", "O365DelegatedVtenants", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("O365DelegatedVtenants", "ADSRoleVsActions", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("ADSRoleVsActions", "ADSActions", new String[]{"ACTION_ID"}, new String[]{"ACTION_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("AaaAccount","AaaAuthorizedRole",new String[] {"ACCOUNT_ID"},new String[] {"ACCOUNT_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, Join.LEFT_JOIN));


			//Should have access to the Module
			Criteria criteria= new Criteria(new Column("ADSActions", "ACTION_NAME"), menuList.toArray(), QueryConstants.IN);
			//Should not be the current user
			criteria = criteria.and(new Criteria(new Column("AaaLogin", "USER_ID"), userId, QueryConstants.NOT_EQUAL));
			//Should not be admin
			criteria = criteria.and(new Criteria(new Column("AaaLogin", "USER_ID"), RoleHandler.getDefaultAdminUserId(), QueryConstants.NOT_EQUAL));
			//Should not be creator
			criteria = criteria.and(new Criteria(new Column("AaaLogin", "USER_ID"),createdUserId, QueryConstants.NOT_EQUAL));

			if(navigation.has("SEARCH")){
				// CONTAINS with the false flag is a case-insensitive pattern match on the
				// login name.
				criteria = criteria.and(new Criteria(new Column("AaaLogin", "NAME"), navigation.optString("SEARCH",null), QueryConstants.CONTAINS,false));
			}
			// This keeps PRODUCT_USER-role logins only when they belong to the O365 authentication
			// domain, and keeps every login whose role is not PRODUCT_USER.
			Criteria normalUser = new Criteria(new Column("AaaRole", "NAME"), "PRODUCT_USER", QueryConstants.EQUAL).and(new Column("AaaLogin","DOMAINNAME"),AuthConstants.O365_AUTHENTICATION,QueryConstants.EQUAL);
			normalUser = normalUser.or(new Column("AaaRole","NAME"),"PRODUCT_USER",QueryConstants.NOT_EQUAL);
			query.setCriteria(DBUtil.andCriteria(criteria,normalUser));
			query.addSelectColumns(DBUtil.getSelectColumnList("AaaLogin", new String[]{"LOGIN_ID", "USER_ID", "NAME", "DOMAINNAME"}));
			query.addSelectColumn(Column.getColumn("AaaRole", "NAME", "AAA_ROLE_NAME"));
			query.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID", "AAA_ROLE_ID"));

			// Group by so that a user matching several actions is listed once
			ArrayList<Column> groupByColumnList = DBUtil.getSelectColumnList("AaaLogin", new String[]{"LOGIN_ID", "USER_ID", "NAME", "DOMAINNAME"});
			groupByColumnList.add(Column.getColumn("O365DelegatedVtenants", "ROLE_ID"));
			groupByColumnList.add(Column.getColumn("AaaRole", "NAME", "AAA_ROLE_NAME"));
			groupByColumnList.add(Column.getColumn("AaaRole", "ROLE_ID", "AAA_ROLE_ID"));
			GroupByClause groupByClause = new GroupByClause(groupByColumnList);
			query.setGroupByClause(groupByClause);

			// SORT_TYPE gives the ascending flag for the name sort; ascending is the default.
			query.addSortColumn(new SortColumn(Column.getColumn("AaaLogin", "NAME"),navigation.has("SORT_TYPE")?navigation.getBoolean("SORT_TYPE"):true));
			query.setDistinct(true);
			// Counted before the range is set, so the total covers every match, not just the page.
			int totalRowCount = DBUtil.getUnmodifiedQueryCount(query);
			// RECORDS_PER_PAGE defaults to 25 and PAGE to 1. Both are parsed from text, so a
			// non-numeric value throws and the catch returns an empty object. A page size of 0
			// gives ArithmeticException at the division below, which ends the same way.
			int recordsPerPage = navigation.has("RECORDS_PER_PAGE")?Integer.parseInt(navigation.optString("RECORDS_PER_PAGE",null)):25;
			int nav = navigation.has("PAGE")?Integer.parseInt(navigation.optString("PAGE",null)):1;
			int pageNav = totalRowCount / recordsPerPage;
			// A page outside 1 to pageNav is moved to the last page. For example, 60 rows at 25
			// per page give pageNav 2 with a remainder, so page 5 or 0 becomes 3. With 50 rows,
			// page 3 becomes 2. Page 3 of 60 also passes through here and stays 3.
			if(nav <= 0 || nav > pageNav ){
				if(totalRowCount % recordsPerPage == 0){
					nav = pageNav;
				}else{
					nav = pageNav + 1;
				}
			}
			// The range is 1-based. Page 3 of 60 rows at 25 per page gives offset 51 and length
			// 25, returning rows 51 to 60. END is then 50 + 10 = 60.
			int offset = ( ( nav-1 ) * recordsPerPage ) + 1;
			Range range = new Range(offset, recordsPerPage < totalRowCount ?recordsPerPage:totalRowCount);
			query.setRange(range);

			DataObject obj = CommonUtil.getPersistenceLite().get(query);
			Iterator rows = obj.getRows("AaaLogin");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				Object userID = row.get("USER_ID");
				Object userName = AuthConstants.O365_AUTHENTICATION.equals(row.get("DOMAINNAME")) ? row.get("NAME") : row.get("NAME") + "@" + row.get("DOMAINNAME");
				JSONObject userObj = new JSONObject().put("SERVER_VALUE",userID).put("CLIENT_VALUE",userName);
				data.put(userObj);
			}

			// An empty result reports START and END as 0 rather than the computed offset.
			navigation.put("START", totalRowCount == 0 ? 0 : offset);
			navigation.put("END", totalRowCount== 0 ? 0 : ((offset - 1) + data.length()));
			navigation.put("TOTAL_COUNT",totalRowCount);
			navigation.put("RECORDS_PER_PAGE",recordsPerPage);
			navigation.put("PAGE",nav);
			template.put("ROWS",data);
			template.put("NAVIGATION",navigation);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching delegated users ", ex );
		}
		return template;
	}

	/**
	 * Collects the editor settings for one module. Default subject and body keys are built from
	 * the lowercased module name; for example, AUDIT reads
	 * o365.notification_template.default.audit_mail_subject. For ALERT, MONITORING and SEARCH, the
	 * SEND_MAIL type replaces those defaults and leaves the macros empty, while other types get
	 * that module's profile macros. SCHEDULE always gets the schedule macros, and the other
	 * modules get none. A null or unknown module throws into the catch, so the UI flags after the
	 * switch are left out. FILE_UPLOAD_EXTENSION is set only when that product parameter exists.
	 */
	public JSONObject getModuleDetails(String module,String templateType,Long userId) {
		JSONObject result = new JSONObject();
		JSONArray macros= new JSONArray();
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
		try {
			//Get module default template content.
			result.put("DEFAULT_MAIL_SUBJECT",rb.getString("o365.notification_template.default."+module.toLowerCase()+"_mail_subject"));
			result.put("DEFAULT_MAIL_CONTENT",rb.getString("o365.notification_template.default."+module.toLowerCase()+"_mail_content"));
			//Get Modules
			Module m =  Module.getModule(module);
			switch (m){
				case ALERT:
					if (SEND_MAIL_NOTIFICATION_TEMPLATE_TYPE.equals(templateType)){
						result.put("DEFAULT_MAIL_SUBJECT",rb.getString("o365.notification_template.default.alert_send_mail_subject"));
						result.put("DEFAULT_MAIL_CONTENT",rb.getString("o365.notification_template.default.alert_send_mail_content"));
					}else {
						macros = ProfileHandler.getProfileMacros();
					}

					break;
				case MONITORING:
					if (SEND_MAIL_NOTIFICATION_TEMPLATE_TYPE.equals(templateType)){
						result.put("DEFAULT_MAIL_SUBJECT",rb.getString("o365.notification_template.default.monitoring_send_mail_subject"));
						result.put("DEFAULT_MAIL_CONTENT",rb.getString("o365.notification_template.default.monitoring_send_mail_content"));
					}else {
						macros = MonitorHandler.getMonitorProfileMacros();
					}
					break;
				case SEARCH:
					if (SEND_MAIL_NOTIFICATION_TEMPLATE_TYPE.equals(templateType)){
						result.put("DEFAULT_MAIL_SUBJECT",rb.getString("o365.notification_template.default.search_send_mail_subject"));
						result.put("DEFAULT_MAIL_CONTENT",rb.getString("o365.notification_template.default.search_send_mail_content"));
					}else {
						macros = SecurityHandler.getSecurityProfileMacros();
					}
					break;
				case SCHEDULE:
					macros = ScheduleHandler.getScheduleMacros();
					break;
			}
			result.put("CONTENT_MACROS",macros);
			result.put("SHOW_MODULE_SMS_CONTENT_MACROS",false);
			result.put("IS_SMS_CONTENT_DISABLED",true);
			result.put("SHOW_EDITOR_MODES",true);
			result.put("SHOW_PRIORITY",true);
			result.put("SHOW_MAIL_RCPT_MACROS_LIST",true);
			result.put("SHOW_SMS_RCPT_MACROS_LIST",false);
			String fileExtensions = CommonUtil.getProductParamValue("NOTIFICATION_FILE_UPLOAD_EXTENSION");
			if(fileExtensions!=null){
				result.put("FILE_UPLOAD_EXTENSION",fileExtensions);
			}

		}catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while fetching macros ", ex );
		}
		return result;
	}

	/**
	 * Records one activity in the mail-templates audit category. The callers pass a template name
	 * as target, an activity type constant and a resource key as status. Failures are logged at
	 * SEVERE and never reach the caller, so the save, delete, copy or share response is
	 * unaffected.
	 */
	public void addHDDAudit(Object target,Object activityType,Object status){
		try {
			JSONObject activity = new JSONObject();
			activity.put("TARGET", target);
			activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_MAIL_TEMPLATES);
			activity.put("ACTIVITY_TYPE_ID", activityType);
			activity.put("STATUS", status);
			HDTAuditHandler.updateHDDAudit(activity, false);
		}catch (Exception e){
			logger.log(Level.SEVERE, "Exception while updating HDT Audit Activities ", e );
		}
	}

	@Override
	public JSONArray getTemplates(Object templateIds,JSONObject filterCriteria,Long userId) throws Exception {
		if(filterCriteria!=null){
			String searchValue = filterCriteria.optString("SEARCH_VALUE",null);
			if(searchValue!=null){
				filterCriteria.put("SEARCH_VALUE",searchValue.replace("\\","\\\\"));
			}
		}
		JSONArray templateArray = super.getTemplates(templateIds,filterCriteria,userId);
		if(userId!=null){
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			for(int i=0;i<templateArray.length();i++){
				JSONObject template  = templateArray.getJSONObject(i);
				Long createdBy = template.optLong("CREATED_BY_USER_ID",-1);
				Boolean isDefault = template.optBoolean("IS_DEFAULT");
				if(isDefault || (!authObject.isDefaultAdmin && !userId.equals(createdBy))){
					template.put("VIEW_ONLY",true);
				}else{
					template.put("VIEW_ONLY",false);
				}
			}
		}

		return templateArray;
	}

	@Override
	public Criteria getSelectionCriteria(JSONObject filterCriteria, Long userId) {
		Criteria searchCrit = super.getSelectionCriteria(filterCriteria, userId);
		HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
		Criteria userCriteria = null;
		SelectQuery elementIdsSubQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplatesShare"));
		elementIdsSubQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplatesShare", "NOTIFICATION_TEMPLATE_ID"));
		elementIdsSubQuery.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplatesShare", "SHARED_USER_ID"), userId, QueryConstants.EQUAL));
		DerivedColumn sharedTemplateIds = new DerivedColumn("TEMPLATE_ID_1",elementIdsSubQuery);
		if(!authObject.isDefaultAdmin && (filterCriteria==null || !filterCriteria.optBoolean("IGNORE_USER_CRITERIA"))){
			userCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates","CREATED_BY_USER_ID"), null,QueryConstants.EQUAL);
			userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"), NotificationTemplatesConstants.ShareType.ALL.getValue(), QueryConstants.EQUAL));
			userCriteria = userCriteria.or((new Criteria(Column.getColumn("ADSNotificationTemplates","NOTIFICATION_TEMPLATE_ID"),sharedTemplateIds,QueryConstants.IN)).and(new Criteria(Column.getColumn("ADSNotificationTemplates", "SHARE_TYPE"), NotificationTemplatesConstants.ShareType.RESTRICTED.getValue(),QueryConstants.EQUAL)));

			if(authObject.lhsMenus.contains("NOTIFICATION_TEMPLATES")){
				userCriteria = userCriteria.or(new Criteria(Column.getColumn("ADSNotificationTemplates","CREATED_BY_USER_ID"),userId,QueryConstants.EQUAL));
			}
		}
		try{
			// A type name keeps untyped templates plus those of that type. An unknown name keeps
			// only untyped ones. If this branch throws, the catch returns the result without the
			// type filter.
			if(filterCriteria!=null && filterCriteria.has("NOTIFICATION_TEMPLATE_TYPE_NAME")){
				String typeName = filterCriteria.optString("NOTIFICATION_TEMPLATE_TYPE_NAME",null);
				Long typeId = (Long) NotificationTemplatesUtil.getNotificationTemplateTypesMap().get(typeName);
				Criteria templateTypeCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates","NOTIFICATION_TEMPLATE_TYPE_ID"),null,QueryConstants.EQUAL);
				if(typeId!=null){
					templateTypeCriteria = templateTypeCriteria.or(Column.getColumn("ADSNotificationTemplates","NOTIFICATION_TEMPLATE_TYPE_ID"),typeId,QueryConstants.EQUAL);
				}
				searchCrit = DBUtil.andCriteria(searchCrit,templateTypeCriteria);
			}
			return DBUtil.andCriteria(searchCrit, userCriteria);
		}catch (Exception ex){
			return DBUtil.andCriteria(searchCrit, userCriteria);
		}
	}

	/**
	 * Adds or updates a template, chosen by whether TEMPLATE_ID is present. First a duplicate-name
	 * check runs; then the template row is prepared and the content, recipients, config and
	 * attachment rows are staged into the same DataObject. Finally everything is written in one
	 * add or update, and the attachment status is refreshed. Failures return a generic eSTATUS
	 * text instead of throwing. Only a JSONException from writing the status itself escapes.
	 */
	public JSONObject saveTemplateModified(JSONObject template,Long userId) throws JSONException {
		JSONObject statusObj = new JSONObject();
		Long currentTime = System.currentTimeMillis();
		try{
			com.calvodex.ads.fw.common.i18n.ADSResourceBundle rb = I18N.getInstance().getBundle(userId);
			boolean isUpdationRequest = template.has("TEMPLATE_ID");
			// The false flag makes the name match case-insensitive, as with the CONTAINS search in
			// getShareableUsers. On update, the template's own row is excluded, so keeping its
			// current name is not a duplicate.
			Criteria nameCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "TEMPLATE_NAME"),template.get("TEMPLATE_NAME"),QueryConstants.EQUAL,false);
			nameCriteria = isUpdationRequest ? nameCriteria.and(new Criteria(Column.getColumn("ADSNotificationTemplates","NOTIFICATION_TEMPLATE_ID"),template.get("NOTIFICATION_TEMPLATE_ID"),QueryConstants.NOT_EQUAL)) : nameCriteria;
			DataObject duplicateObj = DBHandler.getPersistenceLiteObject().get("ADSNotificationTemplates", nameCriteria);
			if(!duplicateObj.isEmpty()) {
				statusObj.put("eSTATUS", rb.getString("ads.notification_template.template_name_already_exists"));
				return statusObj;
			}
			Row tempRow;
			DataObject tempDO;
			// MODE is required; a missing key throws and is reported as the generic save error.
			Integer mode = template.getInt("MODE");
			String templateType = template.optString("NOTIFICATION_TEMPLATE_TYPE_NAME",null);
			Long templateId;
			if(isUpdationRequest) {
				//Updation Request
				SelectQuery presentTemplate = com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getNotificationTemplateSelectQuery();
				Criteria c = new Criteria(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"), template.get("NOTIFICATION_TEMPLATE_ID"), QueryConstants.EQUAL);
				// Default templates match nothing here, so trying to update one reports that the
				// template does not exist.
				c = c.and(new Criteria(Column.getColumn("ADSNotificationTemplates", "IS_DEFAULT"), true, QueryConstants.NOT_EQUAL));
				presentTemplate.setCriteria(c);
				tempDO = DBHandler.getPersistenceLiteObject().get(presentTemplate);
				if(tempDO.isEmpty()){
					statusObj.put("eSTATUS", rb.getString("ads.notification_template.template_update_not_exists"));
					return statusObj;
				}
				tempRow = tempDO.getFirstRow("ADSNotificationTemplates");
				tempRow.set("MODIFIED_TIME_IN_MILLIS",currentTime);
				tempRow.set("MODIFIED_BY_USER_ID",userId);
				Long moduleId = template.getLong("MODULE");
				Long existingModule = (Long)tempRow.get("MODULE_ID");
				boolean isDifferent = !moduleId.equals(existingModule);
				//Clear the type of an untyped template moved to another module
				if(templateType==null && isDifferent){
					tempRow.set("NOTIFICATION_TEMPLATE_TYPE_ID",null);
				}
				templateId = (Long) tempRow.get("NOTIFICATION_TEMPLATE_ID");
			}else {
				tempRow = new Row("ADSNotificationTemplates");
				tempRow.set("CREATION_TIME_IN_MILLIS",currentTime);
				tempRow.set("CREATED_BY_USER_ID",userId);
				if(templateType==null){
					tempRow.set("NOTIFICATION_TEMPLATE_TYPE_ID",null);
				}else{
					tempRow.set("NOTIFICATION_TEMPLATE_TYPE_ID", NotificationTemplatesUtil.getNotificationTemplateTypesMap().get(templateType));
				}
				tempRow.set("SHARE_TYPE",com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getNotificationTemplateDefaultShareType());
				tempDO = new WritableDataObject();
				// Fills the generated primary key now, so the content and recipient helpers below
				// can reference templateId before anything is stored.
				DataAccess.generateValues(tempRow);
				templateId = (Long) tempRow.get("NOTIFICATION_TEMPLATE_ID");
			}
			tempRow.set("TEMPLATE_NAME", template.optString("TEMPLATE_NAME",null));
			tempRow.set("TEMPLATE_DESCRIPTION", template.optString("TEMPLATE_DESC",null));
			tempRow.set("NOTIFICATION_MODE", mode);
			tempRow.set("MODULE_ID", template.getLong("MODULE"));

			// MAIL_SMS matches both conditions, so it writes both the mail parts and the SMS
			// parts.
			if(mode == NotificationTemplatesConstants.Mode.MAIL.getValue() || mode == NotificationTemplatesConstants.Mode.MAIL_SMS.getValue()){
				saveMailContent(templateId,tempDO,template,isUpdationRequest);
				saveMailRecipients(templateId,tempDO,template,isUpdationRequest);
			}
			if(mode == NotificationTemplatesConstants.Mode.SMS.getValue() || mode == NotificationTemplatesConstants.Mode.MAIL_SMS.getValue()) {
				saveSMSContent(templateId, tempDO, template, isUpdationRequest);
				saveSMSRecipients(templateId, tempDO, template, isUpdationRequest);
			}
			saveNotificationTemplateConfig(templateId,tempDO,template,isUpdationRequest);
			List<String> newFileList = new ArrayList<>();
			// INLINE_IMAGES and MAIL_ATTACHMENT arrive as JSON text and default to empty arrays.
			// Every attachment's SERVER_FILE_NAME is both kept and counted as current, while
			// inline images are only kept.
			JSONArray filesToRetain = new JSONArray(template.optString("INLINE_IMAGES","[]"));
			JSONArray newFiles  = new JSONArray(template.optString("MAIL_ATTACHMENT","[]"));
			for(Object o : newFiles){
				JSONObject file  = (JSONObject) o;
				String key = file.optString("SERVER_FILE_NAME");
				filesToRetain.put(key);
				newFileList.add(key);
			}
			if(isUpdationRequest) {
				if (tempDO.isEmpty()) {
					statusObj.put("eSTATUS", rb.getString("ads.notification_template.template_update_not_exists"));
					return statusObj;
				}
				tempDO.updateRow(tempRow);
				DBHandler.getPersistenceLiteObject().update(tempDO);
				// Stored attachments that are no longer listed are removed. For example, stored
				// [a, b, c] and current [b, c, d] remove a.
				List<String> existingFileList = getFileList(templateId, NotificationTemplatesConstants.FileAttachmentType.FILE_ATTACHMENT.getValue());
				existingFileList.removeAll(newFileList);
				if(!existingFileList.isEmpty()){
					//If any extra files remaining in Disk, Remove
					removeFileAttachments(new JSONArray(existingFileList),templateId);
				}
			}else {
				tempDO.addRow(tempRow);
				DBHandler.getPersistenceLiteObject().add(tempDO);
			}
			//Update New or Retained File status
			updateFileAttachmentStatus(filesToRetain,templateId,userId);
			statusObj.put("sSTATUS", isUpdationRequest?rb.getString("ads.notification_template.template_update_success"): rb.getString("ads.notification_template.template_add_success"));
		}catch(Exception e){
			logger.log(Level.INFO,"Exception while saving template:: ",e);
			statusObj.put("eSTATUS", "Exception while saving this template");
		}
		return statusObj;
	}

	/**
	 * Moves ownership of currentOwnerId's templates to newOwnerId. This covers only templates that
	 * some module mapping table references, as found by getAssignedTemplates from a subquery of
	 * that owner's templates. Templates not linked anywhere keep currentOwnerId. Exceptions go to
	 * the caller.
	 */
	public static void changeAssignedTemplatesOwner(Long currentOwnerId,Long newOwnerId) throws Exception{

		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
		subQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates", "NOTIFICATION_TEMPLATE_ID"));
		subQuery.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplates","CREATED_BY_USER_ID"),currentOwnerId,QueryConstants.EQUAL));
		DerivedColumn assignedTemplates = new DerivedColumn("NOTIFICATION_TEMPLATE_ID_1",subQuery);

		JSONArray assignedTemplateObjects = com.calvodex.ads.fw.common.notificationtemplates.NotificationTemplateHandler.getInstance().getAssignedTemplates(assignedTemplates);

		Long []assignedTemplateIdArray = new Long[assignedTemplateObjects.length()];
		for(int index =0; index< assignedTemplateObjects.length();index++){
			assignedTemplateIdArray[index] = assignedTemplateObjects.getJSONObject(index).getLong("NOTIFICATION_TEMPLATE_ID");
		}
		UpdateQuery updateQuery = new UpdateQueryImpl("ADSNotificationTemplates");
		updateQuery.setUpdateColumn("CREATED_BY_USER_ID",newOwnerId);
		updateQuery.setCriteria(new Criteria(Column.getColumn("ADSNotificationTemplates","NOTIFICATION_TEMPLATE_ID"),assignedTemplateIdArray,QueryConstants.IN));
		CommonUtil.getPersistenceLite().update(updateQuery);
	}

	/**
	 * Defaults to the stricter edit check, not the view check.
	 */
	public static boolean isPermissionAllowed(Long templateId,Long userId){
		return isPermissionAllowed(templateId,userId,false);
	}

	public static boolean isPermissionAllowed(Long templateId,Long userId,boolean isOnlyViewing){
		Long[] templateIds = {templateId};
		return isPermissionAllowed(templateIds,userId,isOnlyViewing);
	}

	/**
	 * The default admin is always allowed. For editing, every id must be created by userId, so the
	 * count must equal the array length. A repeated id, for example [4, 4], counts once against
	 * length 2 and fails. For viewing, one match is enough, whether the template is owned,
	 * default, shared with ALL, or listed in the share table for this user. Any exception returns
	 * false.
	 */
	public static boolean isPermissionAllowed(Long []templateIds, Long userId, boolean onlyViewing){
		try{
			HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
			if(authObject.isDefaultAdmin){
				return true;
			}
			Criteria templateCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates","NOTIFICATION_TEMPLATE_ID"), templateIds, QueryConstants.IN);
			Criteria userCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates", "CREATED_BY_USER_ID"), userId,QueryConstants.EQUAL);
			if(onlyViewing){
				Criteria defaultCriteria = new Criteria(Column.getColumn("ADSNotificationTemplates","IS_DEFAULT"),true,QueryConstants.EQUAL);
				templateCriteria  = DBUtil.andCriteria(templateCriteria,DBUtil.orCriteria(userCriteria,defaultCriteria,new Criteria(Column.getColumn("ADSNotificationTemplates","SHARE_TYPE"),NotificationTemplatesConstants.ShareType.ALL.getValue(),QueryConstants.EQUAL)));
				Criteria sharedUserCriteria = new Criteria(Column.getColumn("ADSNotificationTemplatesShare","NOTIFICATION_TEMPLATE_ID"),templateIds,QueryConstants.IN);
				sharedUserCriteria = sharedUserCriteria.and(Column.getColumn("ADSNotificationTemplatesShare","SHARED_USER_ID"),userId,QueryConstants.EQUAL);
				SelectQuery validCountQuery = new SelectQueryImpl(Table.getTable("ADSNotificationTemplates"));
				validCountQuery.addJoin(new Join("ADSNotificationTemplates", "ADSNotificationTemplatesShare",
						new String[]{"NOTIFICATION_TEMPLATE_ID"}, new String[]{"NOTIFICATION_TEMPLATE_ID"}, Join.LEFT_JOIN));
				validCountQuery.addSelectColumn(Column.getColumn("ADSNotificationTemplates","NOTIFICATION_TEMPLATE_ID"));
				validCountQuery.setCriteria(templateCriteria.or(sharedUserCriteria));
				DataObject obj = CommonUtil.getPersistenceLite().get(validCountQuery);
				return !obj.isEmpty();
			}else{
				Long validCount = DBUtil.getCount("ADSNotificationTemplates",DBUtil.andCriteria(templateCriteria,userCriteria));
				return templateIds.length == validCount.intValue();
			}
		}catch (Exception e){
			logger.log(Level.FINE, "isPermissionAllowed:: NotificationTemplate", e);
		}
		return false;
	}

	/**
	 * Drops the cached client table structure under the NOTIFICATION_TEMPLATES identifier, so it
	 * is no longer served from the cache. Errors are logged at INFO only.
	 */
	public static void reinitCache(){
		try{
			TableUniqueIdentifier uniqueIdentifier = new TableUniqueIdentifier("NOTIFICATION_TEMPLATES");
			ClientTableStructureHandler.removeTableStructureFromCache(uniqueIdentifier);
		} catch (Exception e) {
			logger.log(Level.INFO, "Notification Templates : Exception while cache reinit.", e);
		}
	}

	/**
	 * Names match the MODULE_NAME values and the renamed licence keys. REPORTS, MANAGEMENT and
	 * AUDIT have no mapping table, so every method here skips mapping work for them. ALERT and
	 * SEARCH share one table and column, so their links are told apart only by the profile id
	 * stored in REPORT_PROFILE_ID.
	 */
	public enum Module{
		REPORTS,
		MANAGEMENT,
		AUDIT,
		ALERT("O365ProfileVsNotificationTemplates","REPORT_PROFILE_ID"),
		MONITORING("O365MonitorVsNotificationTemplates","MONITOR_REPORT_PROFILE_ID"),
		SEARCH("O365ProfileVsNotificationTemplates","REPORT_PROFILE_ID"),
		SCHEDULE("O365ScheduleReportVsNotificationTemplates","SCHEDULE_REPORT_ID"),
		AUTOMATION("O365AutomationVsNotificationTemplates","AUTOMATION_ID");

		private String refTableName;
		private String refColumnName;

		/**
		 * Filled once from values(). getModule returns null for an unknown name where valueOf
		 * would throw, so callers must handle null themselves.
		 */
		private static final Map<String,Module> LOOKUP = new HashMap<String,Module>();

		static {
			for(Module m : values()) {
				LOOKUP.put(m.name(), m);
			}
		}

		Module(){
			this.refTableName = null;
			this.refColumnName = null;
		}

		Module(String refTableName,String refColumnName){
			this.refTableName = refTableName;
			this.refColumnName = refColumnName;
		}

		public String getRefTableName(){
			return this.refTableName;
		}
		public String getRefColumnName(){
			return this.refColumnName;
		}

		public static Module getModule(String moduleName){
			return LOOKUP.get(moduleName);
		}
	}
}

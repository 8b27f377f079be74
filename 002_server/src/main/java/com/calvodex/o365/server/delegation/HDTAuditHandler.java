/*
 * Records help-desk technician audit and activity entries and reads them back as paged, localized
 * tables. updateHDDAudit is the write path: it stamps the caller's credential and the current time
 * onto a JSON object and copies its matching keys into a row of the audit or the activity table.
 * For audits it also adds parameter rows through updateHDDParams in the same persistence call, and
 * activity entries are first handed to an optional external static method. getHDDAudit is the read
 * path: it builds a sorted, paged select from the user's column layout, a time-zone-shifted date
 * range from getDateTimeCriteria and filters from getCriteria, then renders each row as display
 * strings, adding getParameterDetails output for audits. getExportDataProvider pages through
 * getHDDAudit for an exporter; the remaining methods fetch or refresh activity rows by correlation
 * id and check table permissions.
 */
package com.calvodex.o365.server.delegation;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.util.DelegationUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HDTAuditHandler {
    /**
     * Four groups of codes follow, each restarting at small numbers, so a value only means
     * something together with the group and column it is read against.
     */
    public static final Long ACCOUNT_VS_ROLE=1L;
    public static final Long ACCOUNT_VS_DOMAINS=2L;
    public static final Long IMPERSONATE_ADMIN=3L;
    public static final Long O365_LICENSE=4L;
    public static final Long AUTHENTICATION_TYPE=5L;
    public static final Long CREATED_BY=6L;
    public static final Long GROUP_ID=7L;
    public static final Long DELETED_BY=8L;

    public static final Long TECHNICIAN=1L;
    public static final Long ROLE=2L;
    public static final Long DOMAIN=3L;
    public static final Long VTENANT=4L;

    public static final Long MODIFIED=1L;
    public static final Long CREATED=2L;
    public static final Long DELETED=3L;
    public static final Long ACTIVE=4L;
    public static final Long DISABLED=5L;
    public static final Long MODIFY_LICENSE_RESTRICTIONS=6L;
    public static final Long RESET_LICENSE_USAGE_COUNT=7L;
    public static final Long RESET_PASSWORD=8L;
    public static final Long AUTO_DELETE=9L;

    /**
     * Category codes; getHDDAudit compares ACTIVITY_REPORT, ACTIVITY_TASK and ACTIVITY_AUTOMATION
     * with a row's CATEGORY_ID to decide how EXTENDED_PROPERTIES is shown.
     */
    public static final Long ACTIVITY_REPORT=1L;
    public static final Long ACTIVITY_TASK=2L;
    public static final Long ACTIVITY_AUDIT=3L;
    public static final Long ACTIVITY_ALERT=4L;
    public static final Long ACTIVITY_TENANT=5L;
    public static final Long ACTIVITY_AD_DOMAIN=28L;
    public static final Long ACTIVITY_LOGIN=6L;
    public static final Long ACTIVITY_SCHEDULED=7L;
    public static final Long ACTIVITY_SCHEDULE_MANAGE_LICENSE=8L;
    public static final Long ACTIVITY_MONITORING=9L;
    public static final Long ACTIVITY_ARCHIVE=10L;
    public static final Long AUDIT_ACTIVITY_SCHEDULED=11L;
    public static final Long ALERT_ACTIVITY_SCHEDULED=12L;
    public static final Long MONITOR_ACTIVITY_SCHEDULED=13L;
    public static final Long ACTIVITY_VIRTUAL_TENANT=14L;
    public static final Long MAIL_CONTENT=15L;
    public static final Long ACTIVITY_MAIL_TEMPLATES=16L;
    public static final Long ACTIVITY_AUTOMATION=17L;
    public static final Long ACTIVITY_AUTOMATION_POLICY=18L;
    public static final Long ACTIVITY_MANAGEMENT_TEMPLATES=19L;
    public static final Long ACTIVITY_TFA=22L;
    public static final Long ACTIVITY_TROUBLESHOOTING=23L;
    public static final Long PASSWORD_EXPIRY_NOTIFICATION=28L;
    public static final Long LICENSE_QUOTA_NOTIFICATION=29L;
    public static final Long MANAGE_LICENSE=24L;

    /**
     * Activity type codes; getHDDAudit compares EXPORT, SEND_MAIL, ADDED and EDITED with a row's
     * ACTIVITY_TYPE_ID.
     */
    public static final Long EXPORT=1L;
    public static final Long SEND_MAIL=2L;
    public static final Long GENERATE=3L;
    public static final Long ACCESS=4L;
    public static final Long EXCECUTE=5L;
    public static final Long ADDED=6L;
    public static final Long EDITED=7L;
    public static final Long DELETE_ACTIVITY=8L;
    public static final Long ENABLE=9L;
    public static final Long DISABLE=10L;
    public static final Long SCHEDULE=11L;
    public static final Long LOGIN=12L;
    public static final Long ARCHIVE=13L;
    public static final Long RESTORE=14L;
    public static final Long COPIED=15L;
    public static final Long SHARED=16L;
    public static final Long INSTANT_SEARCH=17L;
    public static final Long LOGON_FAILURE=18L;
    public static final Long AUTO_DISABLE = 19L;
    public static final Long REVIEW_AND_RESTORE=20L;
    /**
     * Table names used both for writing rows and as the base table of the read queries; the
     * activity table is keyed by UNIQUE_ID and the audit table by AUDIT_ID.
     */
    public static final String TECHNICIAN_ACTIVITY = "O365HDTActivityDetails";
    public static final String TECHNICIAN_AUDIT = "ADSHDDAuditDetails";
    /**
     * Held while updateHDDAudit builds and persists a row, so concurrent callers add their data
     * objects one at a time.
     */
    private static final Object HDT_AUDIT_LOCK = new Object();
    /**
     * Stays null unless the static block finds the configured class and method; every caller
     * checks it before invoking.
     */
    public static Method extHDTAuditHandlerMethod = null;
    private static Logger logger = Logger.getLogger("O365Logger");
    // Optional external handler, configured as an integration parameter, that is notified of each activity entry
    static {
        try
        {
            String extHDTAuditHandlerClassname = ProductHandler.getIntegrationParam("HDT_AUDIT_HANDLER", null);
            if (StringUtils.isNotBlank(extHDTAuditHandlerClassname))
            {
                // The target must be a public method named updateHDDAudit taking one JSONObject,
                // and since it is later invoked with a null target it must also be static. Any
                // failure here, including a missing class, is logged and leaves the method null,
                // so writes go on without it.
                Class<?> extHDTAuditHandlerClass = Class.forName(extHDTAuditHandlerClassname);
                Class<?>[] argTypes = new Class[] {JSONObject.class};
                extHDTAuditHandlerMethod = extHDTAuditHandlerClass.getMethod("updateHDDAudit", argTypes);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    /**
     * Fills in who and when, then writes one row: isAudit picks the audit table, otherwise the
     * activity table. isAudit must not be null because it is unboxed. Every exception is logged at
     * INFO and swallowed, so callers get no sign of a failed write.
     */
    public static void updateHDDAudit(JSONObject object,Boolean isAudit){
        try {
            Credential credential = AuthUtil.getUserCredential();
            if(credential != null){
                // Without a credential neither CLIENT_IP nor TECHNICIAN_NAME is added, and a
                // caller-supplied TECHNICIAN_NAME is kept. For the product's own authentication
                // type the bare login name is used, otherwise login@domain.
                object.put("CLIENT_IP", credential.getHostName());
                if(!object.has("TECHNICIAN_NAME"))
                    object.put("TECHNICIAN_NAME", AuthConstants.O365_AUTHENTICATION.equalsIgnoreCase(credential.getDomainName()) ? credential.getLoginName() : credential.getLoginName()+"@"+credential.getDomainName());
            }
            String tableName = null;
            String pkColumn = null;
            if(isAudit){
                object.put("AUDIT_TIME",new Timestamp(System.currentTimeMillis()));
                tableName = TECHNICIAN_AUDIT;
                pkColumn = "AUDIT_ID";
            }else{
                tableName = TECHNICIAN_ACTIVITY;
                pkColumn = "UNIQUE_ID";
                object.put("ACTIVITY_TIME", new Timestamp(System.currentTimeMillis()));
                // The external handler gets this same object after ACTIVITY_TIME is set, so any
                // keys it changes are picked up by the column copy below. Its failures are logged
                // and do not stop the write.
                try
                {
                    if (extHDTAuditHandlerMethod != null) {
                        extHDTAuditHandlerMethod.invoke(null, object);
                    }
                }
                catch (Exception e)
                {
                    logger.log(Level.INFO,e.getMessage(),e);
                }
            }
            synchronized (HDT_AUDIT_LOCK)
            {
                WritableDataObject dataObject = new WritableDataObject();
                Row newRow = new Row(tableName);
                // Only keys that match a column of the target table are copied; other keys,
                // including AUDIT_PARAMS, are ignored by this copy.
                List<String> columns = newRow.getColumns();
                for(String column : columns){
                    if(object.has(column)){
                        newRow.set(column, object.get(column));
                    }
                }
                dataObject.addRow(newRow);
                // Parameter rows are written only for audit entries. The value the new row holds
                // in its key column is copied into the object so each parameter row can point to
                // it, and the main row and its parameter rows are added in one call. In every
                // other case the main row is added alone.
                if(object.has("AUDIT_PARAMS") && isAudit){
                    object.put(pkColumn,newRow.get(pkColumn));
                    updateHDDParams(dataObject,object);
                }else{
                    CommonUtil.getPersistenceLite().add(dataObject);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO,  e.getMessage(), e);
        }
    }

    /**
     * Adds one ADSHDDAuditParameters row per element of AUDIT_PARAMS to the given data object,
     * then persists everything in a single add. Element keys are copied by column name and
     * AUDIT_ID is then overwritten from the parent, so an element's own AUDIT_ID has no effect. An
     * empty array persists only the rows already present; on any exception the error is logged and
     * nothing is added.
     */
    public static void updateHDDParams(DataObject writableDo,JSONObject audit) {
        try{
            JSONArray auditParams = audit.getJSONArray("AUDIT_PARAMS");
            for(int i=0;i< auditParams.length();i++){
                JSONObject auditObject = auditParams.getJSONObject(i);
                Row row = new Row("ADSHDDAuditParameters");
                List<String> columns = row.getColumns();
                for(String col: columns){
                    if(auditObject.has(col)){
                        row.set(col, auditObject.get(col));
                    }
                }
                row.set("AUDIT_ID", audit.get("AUDIT_ID"));
                writableDo.addRow(row);
            }
            CommonUtil.getPersistenceLite().add(writableDo);
        }
        catch(Exception e){
            logger.log(Level.INFO,  e.getMessage(), e);
        }
    }

    /**
     * Builds a criteria comparing dateColumn, shifted into the user's time zone, with START_DATE
     * and an optional END_DATE given in epoch milliseconds. START_DATE is required because it is
     * read with getLong.
     */
    public static Criteria getDateTimeCriteria(Long userId, JSONObject date,Column dateColumn, int constant) throws Exception{
        // Offset between the user's time zone and the server's, in minutes
        TimeZone tz = TimeZoneHandler.getSimpleDateFormat(userId).getTimeZone();
        TimeZone tt = TimeZone.getDefault();
        int rawOffset = tz.getRawOffset();
        int srawOffset = tt.getRawOffset();
        // Raw offsets leave out daylight saving. Example: a user at +05:30 and a server at UTC
        // give 19,800,000 ms, so hour is 5 and minute is 30 + 300 = 330. A difference of -03:30
        // gives hour -3 and minute -30 + -180 = -210, because Java's remainder keeps the sign.
        rawOffset = rawOffset - srawOffset;
        int hour = rawOffset / (60 * 60 * 1000);
        int minute = (rawOffset / (60 * 1000)) % 60 + hour * 60;
        Criteria dateTimeCriteria = null;
        // DATEADD adds the minute count to the stored value inside the query, so rows are compared
        // in the user's zone while the bounds come from TimeZoneHandler.getDBTime.
        Function dateInTZ = Column.createFunction("DATEADD",new Object[] { dateColumn,new Function.ReservedParameter(minute + ""),new Function.ReservedParameter("minute") });
        dateInTZ.setDataType("TIMESTAMP");
        Date startDate = TimeZoneHandler.getDBTime(date.getLong("START_DATE"));
        if(date.has("END_DATE")){
            Date endDate = TimeZoneHandler.getDBTime(date.getLong("END_DATE"));
            // With both bounds, the caller's constant is applied unchanged to the two-element date
            // array.
            dateTimeCriteria = new Criteria(dateInTZ, new Date[] { startDate, endDate },constant);
        }else{
            // A single date is compared by day
            if(constant == 14 || constant == 15 || constant == 8 || constant == 9){
                // With one date, constants 14, 15, 8 and 9 are replaced by 0; any other constant
                // is applied as given to the day value.
                constant = 0;
            }
            // CAST to DATE drops the time of day after the zone shift, so the match is against the
            // user's calendar day.
            Function castAsDate = Column.createFunction("CAST",new Object[] { dateInTZ, new Function.ReservedParameter("DATE") });
            castAsDate.setDataType("DATE");
            dateTimeCriteria = new Criteria(castAsDate,startDate,constant);
        }
        return dateTimeCriteria;
    }

    /**
     * Folds a JSON array of filter entries into one criteria. Each entry names TABLE_NAME and
     * COLUMN_NAME and may carry COLUMN_TYPE, QUERY_CONSTANT, FILTER_VALUE, DATE_TIME and
     * FILTER_CONDITION. An empty array returns null.
     */
    public static Criteria getCriteria(Long userId,JSONArray filter) throws Exception{
        Criteria c=null;
        for(int i=0;i<filter.length();i++)
        {
            JSONObject obj=filter.getJSONObject(i);
            // COLUMN_TYPE, when present, must parse as an integer or parseInt throws; it decides
            // below whether the column counts as one of the enum-like types from
            // HDT_ACTIVITY_TYPES to HDT_ADMIN_CATEGORIES.
            Integer columnDataType = obj.has("COLUMN_TYPE") ? Integer.parseInt(obj.optString("COLUMN_TYPE", null)) : null;
            Criteria localCrit=null;
            // A filter entry with no QUERY_CONSTANT defaults to CONTAINS.
            int filterType = obj.optInt("QUERY_CONSTANT", QueryConstants.CONTAINS);
            // The CONTAINS default only steers which branch is taken: the branches that call
            // getInt("QUERY_CONSTANT") throw when the key is absent.
            if(filterType == 16){
                // Empty-value filter: matched as IN against the blank values
                Object filterValue = new String[] {"", null, "-"};
                // For the enum-like column types the blank set shrinks to null alone. The constant
                // is then rewritten to 8 before the criteria is built.
                if(columnDataType != null && columnDataType >= ColumnDataType.HDT_ACTIVITY_TYPES.getColumnDataType() && columnDataType <= ColumnDataType.HDT_ADMIN_CATEGORIES.getColumnDataType()) {
                    filterValue = new Object[] {null};
                }
                filterType = 8;
                localCrit=new Criteria(Column.getColumn(obj.optString("TABLE_NAME", null),obj.optString("COLUMN_NAME", null)), filterValue, filterType);
            }
            else if(filterType == 17){
                // Non-empty-value filter: matched as NOT IN against the blank values
                Object filterValue = new String[] {"", null, "-"};
                if(columnDataType != null && columnDataType >= ColumnDataType.HDT_ACTIVITY_TYPES.getColumnDataType() && columnDataType <= ColumnDataType.HDT_ADMIN_CATEGORIES.getColumnDataType()) {
                    filterValue = new Object[] {null};
                }
                // Same blank sets as the empty-value case, with the constant rewritten to 9.
                filterType = 9;
                localCrit=new Criteria(Column.getColumn(obj.optString("TABLE_NAME", null),obj.optString("COLUMN_NAME", null)), filterValue, filterType);
            }
            else if(obj.has("DATE_TIME") ){
                JSONObject dateObj=obj.getJSONObject("DATE_TIME");
                Column dateColumn=Column.getColumn(obj.optString("TABLE_NAME", null),obj.optString("COLUMN_NAME", null));
                if(obj.optBoolean("singleDatePicker")){
                    // Removing END_DATE changes the caller's JSON and makes getDateTimeCriteria
                    // compare a single day.
                    dateObj.remove("END_DATE");
                }
                localCrit=getDateTimeCriteria(userId, dateObj,dateColumn,obj.optInt("QUERY_CONSTANT", QueryConstants.BETWEEN));
            }
            else if(filterType == 2 || filterType == 3){
                // For constants 2 and 3 the value is wrapped in asterisks, so FILTER_VALUE abc
                // becomes *abc* and a missing value becomes **.
                localCrit=new Criteria(Column.getColumn(obj.optString("TABLE_NAME", null),obj.optString("COLUMN_NAME", null)), "*"+obj.optString("FILTER_VALUE")+"*",obj.getInt("QUERY_CONSTANT"),false);
            }
            else if(filterType == QueryConstants.IN || filterType == QueryConstants.NOT_IN){
                String value = obj.optString("FILTER_VALUE");
                Object [] filterValue;
                if(columnDataType != null && columnDataType >= ColumnDataType.HDT_ACTIVITY_TYPES.getColumnDataType() && columnDataType <= ColumnDataType.HDT_ADMIN_CATEGORIES.getColumnDataType()) {
                    // For enum-like columns, quotes are stripped and brackets are added when
                    // missing, so "3","5" becomes [3,5] and is read as a JSON array. FILTER_VALUE
                    // must not be empty here or charAt(0) throws.
                    value = value.replace("\"","");
                    value = value.charAt(0) == '[' ? value : "[" + value + "]";
                    filterValue = CollectionUtil.jsonArrayToList(new JSONArray(value)).toArray();
                } else {
                    // Other columns are split on commas without trimming, so "a, b" gives "a" and
                    // " b".
                    filterValue = value.split(",");
                }
                localCrit=new Criteria(Column.getColumn(obj.optString("TABLE_NAME", null),obj.optString("COLUMN_NAME", null)),filterValue,obj.getInt("QUERY_CONSTANT"), false);
            }
            else{
                localCrit=new Criteria(Column.getColumn(obj.optString("TABLE_NAME", null),obj.optString("COLUMN_NAME", null)), obj.optString("FILTER_VALUE"),obj.getInt("QUERY_CONSTANT"),false);
            }
            // Entries are folded left to right into the running result: FILTER_CONDITION 0 or
            // absent uses and, any other value uses or. For entries A, B with condition 1 and C
            // with condition 0, the calls are A.or(B) followed by .and(C).
            if(c==null)
            {
                c=localCrit;
            }
            else
            {
                if(obj.optInt("FILTER_CONDITION", 0) == 0)
                {
                    c=c.and(localCrit);
                }
                else
                {
                    c=c.or(localCrit);
                }

            }
        }
        return c;
    }

    /**
     * Uses the default resource bundle for USER_ID, which must be present in the request.
     */
    public static JSONObject getHDDAudit(JSONObject requestDetails) throws Exception
    {
        return getHDDAudit(requestDetails, HDTAuthHandler.getDefaultADSResourceBundle(requestDetails.getLong("USER_ID")));
    }

    /**
     * Returns one page of audit or activity rows rendered for display, plus navigation counts and
     * column, export and sort details. Any exception is logged and the result built so far is
     * returned, which is an empty object when the failure comes before the final puts. The
     * connection and data set are closed in every case.
     */
    public static JSONObject getHDDAudit(JSONObject requestDetails, ADSResourceBundle rb)
    {
        JSONObject dataModel = new JSONObject();
        RelationalAPI relationalAPI   = null;
        DataSet dataset = null;
        Connection connection = null;

        try
        {
            String tableName = requestDetails.optString("TABLE_NAME",null);
            SelectQuery query = null;
            Column dateColumn = null;

            JSONObject sortColumn = null;

            if(requestDetails.has("SORT_FILTER"))
            {
                sortColumn = requestDetails.getJSONObject("SORT_FILTER");
            }

            Long tableId = TableSetterHandler.getTableIDFromName(tableName);
            Long userId = requestDetails.getLong("USER_ID");
            JSONArray columnDetails =null;

            // A layout sent in the request is used for this call and is saved as the user's layout
            // only when IS_CUSTOM_COLUMN is true; otherwise the stored layout for the table and
            // user is loaded.
            if(requestDetails.has("COLUMN_DETAILS")){

                if(requestDetails.optBoolean("IS_CUSTOM_COLUMN")){
                    TableSetterHandler.saveColumnConfigurationForUser(userId,tableId,requestDetails.getJSONArray("COLUMN_DETAILS"));
                }

                columnDetails = requestDetails.getJSONArray("COLUMN_DETAILS");
            }else{
                columnDetails = TableSetterHandler.getUserColumnDetailsForTableId(tableId, userId,false,true);
            }
            if(sortColumn==null)
            {
                // Without an explicit SORT_FILTER the sort comes from the layout; the loop does
                // not stop early, so the last column carrying SORT_TYPE wins.
                for(int i = 0; i < columnDetails.length(); i++)
                {

                    JSONObject column = columnDetails.getJSONObject(i) ;
                    if(column.has("SORT_TYPE"))
                    {
                        sortColumn = new JSONObject();
                        sortColumn.put("COLUMN_NAME",column.get("COLUMN_NAME"));
                        sortColumn.put("TABLE_NAME", column.get("TABLE_NAME"));
                        sortColumn.put("SORT_TYPE", column.get("SORT_TYPE"));
                        sortColumn.put("COLUMN_ID", column.get("COLUMN_ID"));
                    }
                }
            }

            JSONArray auditArray = new JSONArray();
            Boolean isAudit = requestDetails.optBoolean("IS_AUDIT", true);

            // IS_AUDIT defaults to true. It selects the base table, the date column used for the
            // range, and the default sort on that date with SORT_TYPE false.
            if(isAudit){
                query = new SelectQueryImpl(Table.getTable(TECHNICIAN_AUDIT));
                // Both joins are LEFT_JOIN, while getParameterDetails uses INNER_JOIN for its join. The action
                // and category names are read from the joined tables.
                query.addJoin(new Join(TECHNICIAN_AUDIT, "ADSHDDAuditActions",new String[] {"AUDIT_ACTION_ID"}, new String[] {"AUDIT_ACTION_ID"}, Join.LEFT_JOIN));
                query.addJoin(new Join(TECHNICIAN_AUDIT, "ADSHDDCategory",new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, Join.LEFT_JOIN));
                dateColumn = Column.getColumn(TECHNICIAN_AUDIT, "AUDIT_TIME");
                query.addSelectColumn(Column.getColumn(TECHNICIAN_AUDIT, "*"));
                query.addSelectColumn(Column.getColumn("ADSHDDAuditActions", "AUDIT_ACTION_NAME"));
                query.addSelectColumn(Column.getColumn("ADSHDDCategory", "CATEGORY_NAME"));
                if(sortColumn == null){
                    sortColumn = new JSONObject();
                    sortColumn.put("COLUMN_NAME","AUDIT_TIME");
                    sortColumn.put("TABLE_NAME", TECHNICIAN_AUDIT);
                    sortColumn.put("SORT_TYPE", false);
                }
            }else{
                query = new SelectQueryImpl(Table.getTable(TECHNICIAN_ACTIVITY));
                dateColumn = Column.getColumn(TECHNICIAN_ACTIVITY, "ACTIVITY_TIME");
                query.addSelectColumn(Column.getColumn(TECHNICIAN_ACTIVITY, "*"));
                if(sortColumn == null){
                    sortColumn = new JSONObject();
                    sortColumn.put("COLUMN_NAME","ACTIVITY_TIME");
                    sortColumn.put("TABLE_NAME", TECHNICIAN_ACTIVITY);
                    sortColumn.put("SORT_TYPE", false);
                }
            }

            if( sortColumn != null)
            {
                // SORT_TYPE is required in the sort object and is passed as the SortColumn flag.
                query.addSortColumn(new SortColumn(Column.getColumn(sortColumn.optString("TABLE_NAME", null),sortColumn.optString("COLUMN_NAME", null)), sortColumn.getBoolean("SORT_TYPE")));
            }
            else
            {
                query.addSortColumn(new SortColumn(dateColumn,false));
            }
            // START_DATE and END_DATE are required. The date range is always applied, and the
            // search, filter and technician criteria are ANDed onto it.
            JSONObject dateObj=new JSONObject();
            dateObj.put("START_DATE",requestDetails.getLong("START_DATE"));
            dateObj.put("END_DATE", requestDetails.getLong("END_DATE"));
            Criteria criteria=getDateTimeCriteria(userId, dateObj,dateColumn,QueryConstants.BETWEEN);
            if(requestDetails.has("SEARCH_ARRAY"))
            {
                criteria= criteria.and(getCriteria(userId,requestDetails.getJSONArray("SEARCH_ARRAY")));
            }
            if(requestDetails.has("FILTER_ARRAY"))
            {
                criteria = criteria.and(getCriteria(userId,requestDetails.getJSONArray("FILTER_ARRAY")));
            }
            if(requestDetails.has("SELECTED_TECHNICIANS") && requestDetails.optString("SELECTED_TECHNICIANS", null) != null){
                // SELECTED_TECHNICIANS is a string holding a JSON array of names; an empty array
                // adds no criteria.
                JSONArray selectedTechnicians = new JSONArray(requestDetails.optString("SELECTED_TECHNICIANS", null));
                Criteria technicianCriteria = null;
                 // The selected technicians are ORed together with CONTAINS on TECHNICIAN_NAME
                 // of whichever table is queried.
                 for(int i = 0;i < selectedTechnicians.length(); i++){
                     String technician = selectedTechnicians.optString(i, null);
                     Column criteriaColumn = Column.getColumn(isAudit ? TECHNICIAN_AUDIT : TECHNICIAN_ACTIVITY, "TECHNICIAN_NAME");
                     if(technicianCriteria == null){
                         technicianCriteria = new Criteria(criteriaColumn, technician, QueryConstants.CONTAINS);
                     } else{
                         technicianCriteria = technicianCriteria.or(criteriaColumn, technician, QueryConstants.CONTAINS);
                     }
                 }
                 if(technicianCriteria != null){
                     criteria = criteria.and(technicianCriteria);
                 }
            }
            query.setCriteria(criteria);

            int startCount = 0;
            int endCount = 0;
            // RECORDS_PER_PAGE defaults to 25 and must not be zero because it divides the total.
            // PAGE_NAVIGATION defaults to 1, and -1 asks for the last page. The total is counted
            // with the full criteria before any range is set.
            int recPerPage = requestDetails.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestDetails.optString("RECORDS_PER_PAGE", null)) : 25;
            int pageNav = requestDetails.has("PAGE_NAVIGATION") ? Integer.parseInt(requestDetails.optString("PAGE_NAVIGATION", null)) : 1;
            int totalCount = DBUtil.getQueryResultCount(query);
            int maxPageNav = totalCount / recPerPage;
            // Example: 53 rows at 25 per page give maxPageNav 2 and remainder 3, so the last page
            // is 3 and startCount is 75 - 25 + 1 = 51; 50 rows give page 2 and startCount 26. With
            // no rows pageNav becomes 0 and startCount -24, but START_COUNT is reported as 0
            // below.
            if(pageNav == -1)
            {
                if(totalCount % recPerPage == 0)
                    pageNav = maxPageNav;
                else
                    pageNav = maxPageNav + 1;
            }
            startCount = ((recPerPage * pageNav) - recPerPage) + 1;
            // Export requests override the start row and replace recPerPage with EXPORT_END_COUNT,
            // which then becomes the second Range argument and is reported as RECORDS_PER_PAGE.
            if(requestDetails.has("EXPORT_START_COUNT"))
            {
                startCount = requestDetails.getInt("EXPORT_START_COUNT");
                recPerPage = requestDetails.getInt("EXPORT_END_COUNT");
            }

            query.setRange(new Range(startCount, recPerPage));
            relationalAPI = RelationalAPI.getInstance();
            connection    = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query, connection);


            // Values with a data type at or above DATETIME are read as text in yyyy-MM-dd kk:mm:ss
            // and re-rendered with the user's date format.
            SimpleDateFormat userSDF = TimeZoneHandler.getSimpleDateFormat(userId);
            while(dataset.next())
            {
                JSONObject rowObject = new JSONObject();
                for( int i = 0; i < columnDetails.length(); i++ )
                {
                    JSONObject column = columnDetails.getJSONObject( i );

                    // Only visible columns are filled, except ACTIVITY_OBJECT and
                    // O365_ACCOUNT_NAME, which are always included; a null value shows as -.
                    if( column.getBoolean( "IS_VISIBLE" ) || "ACTIVITY_OBJECT".equals( column.optString( "COLUMN_NAME", null ) ) || "O365_ACCOUNT_NAME".equals(column.optString("COLUMN_NAME", null)))
                    {
                        String columnName = column.optString("COLUMN_NAME", null);
                        if(dataset.getValue(columnName) != null)
                        {

                            Long columnDataType = column.getLong("COLUMN_DATA_TYPE");
                            // Every type code at or above DATETIME takes this path, so the enum
                            // check further down only sees lower codes.
                            if(columnDataType >= Long.valueOf(ColumnDataType.DATETIME.getColumnDataType()))
                            {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
                                Date date = sdf.parse(dataset.getValue(columnName).toString());
                                rowObject.put(columnName, userSDF.format(date));
                            }
                            else if(columnName.equals("EXTENDED_PROPERTIES")){

                                // The row's CATEGORY_ID and ACTIVITY_TYPE_ID decide the rendering.
                                // Task and automation categories, exports, and send-mail entries
                                // whose text starts with [ are localized pair by pair. Report
                                // additions, and report edits with a TARGET, show -. Anything else
                                // is shown raw, and an empty string also shows -.
                                if(!dataset.getAsString("EXTENDED_PROPERTIES").isEmpty()){
                                    if(ACTIVITY_TASK.equals(dataset.getAsLong("CATEGORY_ID")) || ACTIVITY_AUTOMATION.equals(dataset.getAsLong("CATEGORY_ID")) || EXPORT.equals(dataset.getAsLong("ACTIVITY_TYPE_ID")) || (SEND_MAIL.equals(dataset.getAsLong("ACTIVITY_TYPE_ID")) && dataset.getAsString("EXTENDED_PROPERTIES").charAt(0) == '['))
                                    {
                                        // Extended properties stored as a JSON array of KEY/VALUE pairs, localized here
                                        String extendedProps = dataset.getAsString("EXTENDED_PROPERTIES");
                                        JSONArray extendedPropsArray = new JSONArray(extendedProps);
                                        for (int q = 0; q < extendedPropsArray.length(); q++) {
                                            JSONObject extPropObj = extendedPropsArray.getJSONObject(q);
                                            // A PermissionSelection pair whose VALUE mentions
                                            // OBJECT_DISPLAY_NAME holds a JSON object: its
                                            // localized PERMISSION_DISPLAY_NAME becomes the key
                                            // and PERMISSION_DISPLAY_NAMES becomes the value.
                                            if (extPropObj.optString("KEY").equalsIgnoreCase("PermissionSelection") && extPropObj.optString("VALUE").contains("OBJECT_DISPLAY_NAME")) {
                                                JSONObject valueJSON = new JSONObject(extPropObj.getString("VALUE"));
                                                extPropObj.put("KEY", rb.getString(valueJSON.optString("PERMISSION_DISPLAY_NAME")));
                                                extPropObj.put("VALUE", valueJSON.optString("PERMISSION_DISPLAY_NAMES", null));
                                            } else {
                                                // Other keys go from camel case to a bundle key: an
                                                // underscore is put before each capital or digit
                                                // that follows a character that is neither a capital
                                                // nor an underscore, then the result is lowercased.
                                                // TargetUser gives o365.audit.param_name.target_user
                                                // and Item2 gives item_2, while ABC stays abc. If
                                                // the bundle lacks the built key, the raw KEY is
                                                // looked up instead.
                                                String text = extPropObj.optString("KEY", null).replaceAll("([^_A-Z])([A-Z0-9])", "$1_$2").toLowerCase();
                                                String key = "o365.audit.param_name." + text;
                                                if (!rb.containsKey(key)) {
                                                    key = extPropObj.optString("KEY", null);
                                                }
                                                extPropObj.put("KEY", rb.getString(key));
                                                // VALUE is passed through the bundle as well.
                                                extPropObj.put("VALUE", rb.getString(extPropObj.optString("VALUE", null)));
                                            }
                                        }
                                        rowObject.put(columnName, extendedPropsArray.toString());
                                    }
                                    else if(ACTIVITY_REPORT.equals(dataset.getAsLong("CATEGORY_ID")) && (ADDED.equals(dataset.getAsLong("ACTIVITY_TYPE_ID")) || (EDITED.equals(dataset.getAsLong("ACTIVITY_TYPE_ID")) && dataset.getAsString("TARGET") != null)))
                                    {
                                        rowObject.put(columnName,"-");
                                    }
                                    else
                                    {
                                        rowObject.put(columnName,dataset.getValue("EXTENDED_PROPERTIES"));
                                    }
                                }
                                else{
                                    rowObject.put(columnName,"-");
                                }
                            }
                            else if(columnName.equals("TARGET") && dataset.getAsString("TARGET").equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
                                // A TARGET equal to the product's own authentication name,
                                // ignoring case, is shown as the localized product-authentication
                                // label.
                                rowObject.put(columnName, rb.getString("o365.product.name.product_authentication"));
                            }
                            else
                            {
                                // Enum-type codes are first mapped to their display key through
                                // DataHandler and then localized; other values go straight to the
                                // bundle.
                                if( ColumnDataType.isValidEnum( columnDataType ) )
                                {
                                    rowObject.put( columnName,rb.getString(DataHandler.getEnumDisplayValue(ColumnDataType.getColumnDataType( columnDataType ),dataset.getValue( columnName ).toString(),rb)));
                                }
                                else
                                {
                                    rowObject.put( columnName, rb.getString(dataset.getValue( columnName ).toString()));
                                }

                            }
                        }
                        else
                        {
                            rowObject.put(columnName, "-");
                        }
                    }
                }

                // Audit rows also get PARAMS. This uses the overload without a bundle, so those
                // labels come from the default bundle rather than rb, and it runs one extra query
                // per row.
                if(isAudit)
                    rowObject.put("PARAMS", getParameterDetails((Long) dataset.getValue("AUDIT_ID")));
                auditArray.put(rowObject);
                endCount++;
            }
            JSONObject navigation = new JSONObject();
            // END_COUNT is the number of rows before this page plus the rows actually read; page 3
            // at 25 per page with 3 rows gives 50 + 3 = 53. Both counts are 0 when the total is 0.
            navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
            navigation.put("END_COUNT", ((totalCount < 1) ? 0 : ((recPerPage * pageNav) - recPerPage) + endCount));
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);

            dataModel.put("NAVIGATION", navigation);
            dataModel.put("AUDIT_ARRAY", auditArray);
            dataModel.put("COLUMN_DETAILS", columnDetails);
            // VISIBLE_COLUMN_DETAILS always comes from the stored layout, even when the request
            // sent its own COLUMN_DETAILS.
            dataModel.put("VISIBLE_COLUMN_DETAILS", TableSetterHandler.getUserColumnDetailsForTableId(tableId, userId,true,false));
            dataModel.put("EXPORT_DETAILS", TableSetterHandler.getExportDetails(tableName));
            dataModel.put("SORT_FILTER",sortColumn);

        }
        catch (Exception e)
        {
            logger.log(Level.INFO,  e.getMessage(), e);
        }
        finally
        {
            DBUtil.safeClose(connection, dataset);
        }

        return dataModel;
    }

    /**
     * Uses the default resource bundle.
     */
    public static JSONArray getParameterDetails(Long auditId) throws Exception
    {
        return getParameterDetails(auditId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Lists the parameters of one audit entry as KEY, VALUE and SETTINGS objects. The inner join
     * leaves out parameters whose SUB_CATEGORY_ID has no ADSHDDSubCategory row, and the query asks
     * for SUB_CATEGORY_ID order. No match gives an empty array.
     */
    public static JSONArray getParameterDetails(Long auditId, ADSResourceBundle rb) throws Exception
    {
        JSONArray params =  new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSHDDAuditParameters"));
        query.addJoin(new Join("ADSHDDAuditParameters", "ADSHDDSubCategory",new String[] {"SUB_CATEGORY_ID"}, new String[] {"SUB_CATEGORY_ID"}, Join.INNER_JOIN));
        query.setCriteria( new Criteria(Column.getColumn("ADSHDDAuditParameters", "AUDIT_ID"),auditId,QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("ADSHDDAuditParameters", "SUB_CATEGORY_ID"),true));
        DataObject dO = CommonUtil.getPersistenceLite().get(query);
        if(!dO.isEmpty())
        {
            Iterator itr = dO.getRows("ADSHDDAuditParameters");

            while (itr.hasNext())
            {

                Row row = (Row) itr.next();
                Long subCategory = (Long)row.get("SUB_CATEGORY_ID");
                JSONObject param = new JSONObject();
                // KEY and SETTINGS are localized, and VALUE is returned as stored. The subcategory
                // row is taken from the already loaded data object, so no further query runs per
                // parameter.
                param.put("KEY",  rb.getString((String)row.get("PARAMETER_NAME")));
                param.put("VALUE", row.get("PARAMETER_VALUE"));
                Row paramRow = dO.getRow("ADSHDDSubCategory", new Criteria(Column.getColumn("ADSHDDSubCategory","SUB_CATEGORY_ID"),subCategory,QueryConstants.EQUAL));
                param.put("SETTINGS", rb.getString((String)paramRow.get("DISPLAY_NAME")));
                params.put(param);

            }
        }

        return params;
    }

    /**
     * Returns a provider that streams every page of getHDDAudit for config into the exporter.
     * config must hold USER_ID and the other request keys getHDDAudit reads, and its
     * PAGE_NAVIGATION is overwritten and advanced. The exportConfig argument here is not used;
     * onStart works with the one it receives.
     */
    public static ExportInterface.DataProvider getExportDataProvider(JSONObject config, ReportExporter.ExportConfig exportConfig)
    {
        return new ExportInterface.DataProvider()
        {
            @Override
            public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception
            {
                ReportExporter reportExporter = exportConfig.getReportExporter();

                config.put("PAGE_NAVIGATION", 1);
                JSONObject details = null;
                JSONArray roles = null;
                // Each non-empty page moves PAGE_NAVIGATION on by one. The loop stops after the
                // first empty page, or when getHDDAudit returns no AUDIT_ARRAY because it logged
                // an exception, and onComplete is called either way. With 53 rows at 25 per page,
                // pages 1 to 3 are written and page 4 ends the loop.
                do {
                    details = HDTAuditHandler.getHDDAudit(config);
                    if (details.has("AUDIT_ARRAY")) {
                        roles = details.getJSONArray("AUDIT_ARRAY");
                        for (int i = 0; i < roles.length(); i++) {
                            JSONObject role = roles.getJSONObject(i);
                            Object[] vals = new Object[exportConfig.exportColumns.size()];
                            // Each export column is placed at its columnIndex. JSONObject.get
                            // throws when the row lacks that column, which is the case for columns
                            // getHDDAudit did not fill, such as hidden ones.
                            for (ReportExporter.ExportColumn exportColumn : exportConfig.exportColumns) {
                                vals[exportColumn.columnIndex] = role.get(exportColumn.columnName);
                            }
                            reportExporter.onNext(vals);
                        }
                        config.put("PAGE_NAVIGATION", config.getInt("PAGE_NAVIGATION") + 1);
                    }
                    else {
                        details = null;
                    }
                }
                while (roles!=null && roles.length()!=0 && details!=null);

                reportExporter.onComplete();
            }

            @Override
            public void onException(Exception e)
            {
                logger.log(Level.INFO, e.getMessage(), e);
            }

        };
    }

    /**
     * Returns the first activity row with this CORRELATION_ID, or null when the id is null or
     * nothing matches.
     */
    public static Row getHDTActivityDetailRow(String correlationId) throws Exception {
        Row r = null;
        if(correlationId != null){
            DataObject dO = CommonUtil.getPersistenceLite().get(TECHNICIAN_ACTIVITY, new Criteria(Column.getColumn(TECHNICIAN_ACTIVITY,"CORRELATION_ID"),correlationId,QueryConstants.EQUAL));
            if(!dO.isEmpty()){
                r = dO.getFirstRow(TECHNICIAN_ACTIVITY);
            }
        }
        return r;
    }

    /**
     * Refreshes the activity row found by correlation id with new EXTENDED_PROPERTIES, STATUS and
     * the current time. A matching row must exist and STATUS must be present; a missing
     * EXTENDED_PROPERTIES clears the column. Unlike updateHDDAudit, exceptions from the external
     * handler and from the update reach the caller.
     */
    public static void updateExistingHDTActivity(JSONObject object,String correlationId) throws Exception{
        DataObject dO = CommonUtil.getPersistenceLite().get(TECHNICIAN_ACTIVITY, new Criteria(Column.getColumn(TECHNICIAN_ACTIVITY,"CORRELATION_ID"),correlationId,QueryConstants.EQUAL));
        Row r = dO.getFirstRow(TECHNICIAN_ACTIVITY);
        if(extHDTAuditHandlerMethod != null){
            extHDTAuditHandlerMethod.invoke(null, object);
        }
        r.set("EXTENDED_PROPERTIES", object.opt("EXTENDED_PROPERTIES"));
        r.set("STATUS", object.get("STATUS"));
        r.set("ACTIVITY_TIME",new Timestamp(System.currentTimeMillis()));
        dO.updateRow(r);
        CommonUtil.getPersistence().update(dO);
    }

    /**
     * Super admins may see every table. For other users each table name maps to a menu permission,
     * with the four license-usage tables sharing LICENSE_USAGE. Unknown names return false, and
     * tableName must not be null because of the switch.
     */
    public static boolean isTableAuthorizedForUser(String tableName, Long userId){
        HDTAuthObject authObject = HDTAuthObject.getHDTAuthObject(userId);
        if(authObject.isSuperAdmin){
            return true;
        }
        switch(tableName)
        {
            case "HDT_CONFIG":
                return DelegationUtil.isMenuAllowedForUser( userId , "HELP_DESK_TECHNICIAN" );
            case "HDT_ROLES":
                return DelegationUtil.isMenuAllowedForUser( userId , "HELP_DESK_ROLES" );
            case "HDT_DETAILS":
                return DelegationUtil.isMenuAllowedForUser( userId , "HDT_DETAILED_VIEW" );
            case "HDT_ACTIVITY":
                return DelegationUtil.isMenuAllowedForUser( userId , "AUDIT_REPORTS" );
            case "ADMIN_ACTIVITY":
                return DelegationUtil.isMenuAllowedForUser( userId , "ADMIN_ACTIVITY" );
            case "TECHNICIAN_LICENSE_USAGE":
            case "DOMAIN_LICENSE_USAGE":
            case "VTENANT_LICENSE_USAGE":
            case "LICENSE_USAGE":
                return DelegationUtil.isMenuAllowedForUser( userId , "LICENSE_USAGE" );
            case "MY_LICENSE_USAGE":
                return DelegationUtil.isMenuAllowedForUser( userId , "MY_LICENSE_USAGE" );
        }
        return false;
    }
}

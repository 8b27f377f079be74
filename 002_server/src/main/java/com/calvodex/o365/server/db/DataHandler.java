/*
 * Converts values between stored and displayed forms. getDBCustomizedValues turns one raw JSON
 * attribute of a fetched record into the typed value stored for its ColumnDataType, drawing on the
 * account id, lazily loaded license details and lookup maps in cacheMap; getReverseCustomData maps
 * filter text typed by a user back to stored values. The nested DataCustomizer formats stored
 * values for one user's locale and time zone, ReportDataCustomizer wraps them and builds popup
 * tables, and ExportDataCustomizer yields export text. Static caches shared by all instances hold
 * SKU display keys, SKU and plan ids to plan names, and enum display keys, the last loaded at
 * class initialization.
 */
package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.base.Optional;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.CustomOptionsHandler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.cache.objects.User;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.ip.IPInfoProvider;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.util.StringUtil;
import com.calvodex.o365.server.util.UserAgentUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.bidimap.DualTreeBidiMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances carry per-account state: the account id used to scope lookups, the date-object choice
 * for search-index mode, and the lazily built license details that the SERVICE_NAMES conversion
 * reads. The static members are shared across all accounts and threads.
 */
public class DataHandler implements DataHandlerInterface {
    /**
     * Built on first use by getLicenseDetails. Maps each license row's key (the column named by
     * getLicenseDetailKey) to its details, plus one "SERVICE_PLAN_DETAILS" entry. It stays null
     * when the account has no license rows, so each later call queries the table again.
     */
    protected JSONObject licenseDetails = null;
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Same Logger object as logger; both names are used in the code below.
     */
    private static Logger LOGGER = logger;
    /**
     * When true, date conversions in getDBCustomizedValues produce java.util.Date; when false they
     * produce java.sql.Timestamp. It does not affect NEXT_LIFECYCLE_DATETIME, which always yields
     * a Timestamp.
     */
    protected boolean isElasticSearch;
    /**
     * Stays 0 when the one-argument constructor is used. Scopes the user, group, application,
     * role, named location and license lookups below.
     */
    private long accountId;
    /**
     * SKU name in upper case to either a resource key or display text; callers always pass the
     * value through rb.getString. Null until loadLicenseSKUsToDisplayValues succeeds at least
     * once.
     */
    private static JSONObject licenseSKUsToDispValues = null;
    /**
     * License SKU ids and service plan ids to plan names, read from the license table across every
     * account (no criteria). getLicenseModificationDetailsFormat uses it to name plans found in
     * audit values.
     */
    private static JSONObject skuIdVsPlan = null;

    /**
     * Lazy accessor. The null check itself is not synchronized; the load is. Because loadSkuVsPlan
     * assigns an empty object before reading rows, a failure partway leaves the entries read so
     * far and later calls do not retry until resetSkuIdVsPlan is called.
     */
    public static JSONObject getSkuIdVsPlan() {
        if (skuIdVsPlan == null) {
            loadSkuVsPlan();
        }
        return skuIdVsPlan;
    }

    /**
     * Drops the cached mapping so the next getSkuIdVsPlan call reads the table again.
     */
    public static synchronized void resetSkuIdVsPlan() {
        skuIdVsPlan = null;
    }

    /**
     * Builds skuIdVsPlan from every license row in two ways: the row's SKU_ID maps to the SKU name
     * taken from OBJECT_ID, and each entry of the row's SERVICES JSON object is copied as it is.
     * When two rows carry the same key, the later row's value replaces the earlier one.
     */
    private static synchronized void loadSkuVsPlan() {
        try {
            skuIdVsPlan = new JSONObject();
            String O365_SERVICE_LICENSE = "O365ServiceLicenseDetails";
            DataObject dobj = CommonUtil.getPersistenceLite().get(O365_SERVICE_LICENSE, (Criteria) null);
            Iterator itr = dobj.getRows(O365_SERVICE_LICENSE);
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                String services = (String) row.get("SERVICES");
                String licenseSkuId = (String) row.get("SKU_ID");
                String licenseSKU = (String) row.get("OBJECT_ID");
                if (licenseSkuId != null && licenseSKU != null) {
                    // Keeps only the text after the last colon, upper-cased: an OBJECT_ID of
                    // "tenant:plan_x" stores "PLAN_X"; an OBJECT_ID with no colon is used whole,
                    // since lastIndexOf gives -1 and the substring starts at 0.
                    licenseSKU = licenseSKU.substring(licenseSKU.lastIndexOf(":") + 1).toUpperCase();
                    skuIdVsPlan.put(licenseSkuId, licenseSKU);
                }
                // SERVICES holds plan id to plan name pairs (initializeLicenseDetails reads it the
                // same way), so plan ids resolve here alongside SKU ids.
                if (services != null) {
                    JSONObject serviceObj = new JSONObject(services);
                    Iterator<String> keys = serviceObj.keys();
                    while (keys.hasNext()) {
                        String skuId = keys.next();
                        skuIdVsPlan.put(skuId, serviceObj.get(skuId));
                    }
                }
            }
        } catch (Exception ex) {
            logger.info("Unable to load skuId mapping for plans");
        }
    }

    /**
     * Builds licenseSKUsToDispValues in three layers: the default file, then the synced file, then
     * the customizable file, each later one merged into the map built so far. The default layer is
     * required; without it nothing is loaded and the map stays null.
     */
    public static void loadLicenseSKUsToDisplayValues() {
        try {
            String filePath = CustomOptionsHandler.CustomOptionFiles.LICENSE_SKU_DISPLAY_VALUES.getDefaultFilePath();
            String syncedFilePath = CustomOptionsHandler.CustomOptionFiles.LICENSE_SKU_DISPLAY_VALUES.getSyncedFilePath();
            String customFilePath = CustomOptionsHandler.CustomOptionFiles.LICENSE_SKU_DISPLAY_VALUES.getCustomizableFilePath();


            // Only the default file is passed through updateValuesWithSkuIDKeys; synced and custom
            // values are merged as they are written in their files.
            if (new File(filePath).exists()) {
                JSONObject licenseSKUDetails = JSONUtil.loadJSONObjectFromFile(filePath);
                if (licenseSKUDetails != null && licenseSKUDetails.length() > 0) {
                    licenseSKUsToDispValues = licenseSKUDetails;
                    updateValuesWithSkuIDKeys(licenseSKUsToDispValues);
                }
            }

            // Null here means the default file was missing, empty or unreadable and no earlier
            // call loaded it. Throwing skips the overrides, and getLicenseSKUsToDispValues will
            // try again on its next call. If an earlier call succeeded, the map is not null and
            // the overrides are merged over the old content.
            if (licenseSKUsToDispValues == null) {
                throw new Exception("Default LicenceSKU File was Edited, LicenceSKU Display Values cannot be Processed.");
            }
            if (new File(syncedFilePath).exists()) {
                JSONObject syncLicObject = JSONUtil.loadJSONObjectFromFile(syncedFilePath);
                if (syncLicObject != null && syncLicObject.length() > 0) {
                    com.calvodex.ads.fw.common.util.JSONUtil.mergeJSON(syncLicObject, licenseSKUsToDispValues, false);
                }
            }
            if (new File(customFilePath).exists()) {
                JSONObject customLicObject = JSONUtil.loadJSONObjectFromFile(customFilePath);
                if (customLicObject != null && customLicObject.length() > 0) {
                    com.calvodex.ads.fw.common.util.JSONUtil.mergeJSON(customLicObject, licenseSKUsToDispValues, false);
                }
            }

        } catch (Exception ex) {
            // Errors are logged only; whatever was already assigned to licenseSKUsToDispValues is
            // kept.
            logger.log(Level.INFO, "Exception while loading licenseSKUsToDispValues", ex);
        }

    }

    /**
     * Replaces each value with a resource key where the default bundle has one, changing the
     * object in place and returning it. The key is the prefix plus the SKU name with all
     * whitespace removed, lower-cased: a key "Plan A 1" becomes
     * "o365.report.license_details.plana1". Keys with no bundle entry keep their file value. Only
     * values change, so the key iteration is not disturbed.
     */
    public static JSONObject updateValuesWithSkuIDKeys(JSONObject licenseSKUDetails) throws Exception {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        Iterator<String> keys = licenseSKUDetails.keys();
        String keyPrifix = "o365.report.license_details.";
        while (keys.hasNext()) {
            String key = keys.next();
            String resourceKey = keyPrifix + key.replaceAll("\\s", "").toLowerCase();
            if (rb.containsKey(resourceKey)) {
                licenseSKUDetails.put(key, resourceKey);
            }

        }
        return licenseSKUDetails;
    }

    /**
     * Loads on first use and returns null if loading failed; callers such as
     * getDispNameForAccountSKU call methods on the result directly.
     */
    public static JSONObject getLicenseSKUsToDispValues() {
        if (licenseSKUsToDispValues == null) {
            loadLicenseSKUsToDisplayValues();
        }
        return licenseSKUsToDispValues;
    }

    /**
     * Returns the id boxed; it is 0 for instances built without one.
     */
    public Long getAccountId() {
        return this.accountId;
    }

    /**
     * Leaves accountId at 0, so account-scoped lookups in getDBCustomizedValues match only rows
     * stored with account id 0.
     */
    public DataHandler(Boolean isElasticSearch) {
        this.isElasticSearch = isElasticSearch;
    }

    public DataHandler(Long accountId, Boolean isElasticSearch) {
        this.isElasticSearch = isElasticSearch;
        this.accountId = accountId;
    }

    /**
     * Converts one attribute of a fetched record to the value to store for columnDataType. A null
     * or JSONObject.NULL value returns null at once, except for O365_ACCOUNT_ID, which ignores the
     * value. Some cases read other fields of dataObject or cacheMap entries (O365_ACCOUNT_ID,
     * O365_DOMAINS, INITIAL_DOMAIN_NAME, DECODE_IMMUTABLE_ID) instead. Any exception, including a
     * failed cast or parse, is logged and whatever data held at that point, usually null, is
     * returned.
     */
    public Object getDBCustomizedValues(String attrib, ColumnDataType columnDataType, JSONObject dataObject, JSONObject cacheMap) {

        Object dataValue = dataObject.opt(attrib);
        Object data = null;
        StringBuilder value = null;
        try {
            if (dataValue == null || dataValue.equals(JSONObject.NULL)) {
                if (ColumnDataType.O365_ACCOUNT_ID != columnDataType) {
                    return data;
                }
            }

            // Each case sets data; only MULTIPLE_ISO2_COUNTRY_CODE sets value instead, which the
            // final return prefers.
            switch (columnDataType) {
                case PASSWORD:
                case ACCOUNT_SKU_2:
                case ITEM_TYPE:
                case EVENT_SOURCE:
                case MODIFIED_GROUP_TYPE:
                case USER_PRINCIPAL_NAME:
                case MAIL_ID:
                case CLIENT_INFO_STRING:
                case DOMAIN:
                case MANAGED_DOMAINS:
                case COLUMN_SIZE_UNLIMITED:
                case JSONArray:
                case JSONObject:
                case LICENSE_DETAILS:
                case LICENSE_DETAILS_1:
                case LICENSE_DETAILS_2:
                case LICENSE_SERVICE_DETAILS:
                case CMDLET_PARAMETERS:
                case DOMAIN_IN_QUERY:
                case FORWARD_BASED_ON_INBOX_RULES:
                case HASH_ID:
                case IDENTITY:
                case GUID:
                case HTML_STRING:
                case SERVICE_DETAILS:
                case NCHAR_NULLABLE:
                case NCHAR:
                case AAD_AUDITLOG_RESULT:
                case KEY_VALUE_COLLECTION:
                case JSONArrayOfValues:
                case ISO2_COUNTRY_CODE:
                case MODIFIED_PROPERTIES:
                case AAD_MODIFIED_PROPERTIES:
                case TARGET_RESOURCES:
                case LICENSE_MODIFIED_PROPERTIES: {
                    // The literal texts "null" and "<null>", in any case, are treated as missing.
                    // Everything else becomes its string form, so JSONArray and JSONObject values
                    // are stored as their JSON text.
                    if (dataValue == null || String.valueOf(dataValue).equalsIgnoreCase("null") || String.valueOf(dataValue).equalsIgnoreCase("<null>")) {
                        data = null;
                        break;
                    }
                    data = String.valueOf(dataValue);
                    break;
                }
                case SIZE:
                    // Text sizes go through getSizeInBytes, which gives -1 for "unlimited" or
                    // unparseable text; numeric values are kept as the same object.
                    data = dataValue instanceof String ? getSizeInBytes((String) dataValue) : dataValue;
                    break;
                case BOOLEAN:
                case IS_LICENSED:
                case SIGNIN_RESULT:
                case AUTHENTICATION_CAPABLE:
                case AUTHENTICATION_REGISTERED:
                case AUTHENTICATION_ENABLED: {
                    // A Boolean is kept as is. Any other value is cast to String and parsed, so
                    // only "true" in any case gives true; a number here fails the cast and the
                    // catch returns null.
                    if (dataValue == null || dataValue == JSONObject.NULL) {
                        data = null;
                        break;
                    }
                    if (dataValue instanceof Boolean) {
                        data = dataValue;
                        break;
                    }
                    data = Boolean.parseBoolean((String) dataValue);
                    break;
                }
                case INVERTED_BOOLEAN:
                    // The value's text is parsed and negated: "true" in any case gives false, and
                    // any other text, such as "yes" or "1", gives true.
                    data = !Boolean.parseBoolean(String.valueOf(dataValue));
                    break;
                case GROUP_TYPE: {
                    // Graph's groupTypes, mailEnabled and securityEnabled give the type names the group filters use
                    boolean mailEnabled = dataObject.optBoolean("mailEnabled");
                    // Checked in order: a groupTypes text containing "Unified" wins; otherwise a
                    // group that is not mail-enabled is "Security"; a mail-enabled and
                    // security-enabled group is "MailEnabledSecurity"; a mail-enabled group that
                    // is not security-enabled is "DistributionList". getModifiedGroupType maps
                    // these names again.
                    data = String.valueOf(dataValue).contains("\"Unified\"") ? "Microsoft 365 Group" : !mailEnabled ? "Security"
                            : dataObject.optBoolean("securityEnabled") ? "MailEnabledSecurity" : "DistributionList";
                    break;
                }
                case OBJECT_TYPE: {
                    // Graph's "@odata.type" ("#microsoft.graph.user") as the object type names the member counts use; a guest by its userType
                    String type = StringUtils.substringAfterLast(String.valueOf(dataValue), ".");
                    // The last dot-separated part is the type, e.g. "#microsoft.graph.group" gives
                    // "Group" after capitalizing. A "user" whose record has userType "Guest"
                    // becomes "Guest", "orgContact" becomes "Contact", and a value with no dot is
                    // capitalized whole.
                    data = "user".equals(type) && "Guest".equals(dataObject.optString("userType")) ? "Guest" : "orgContact".equals(type) ? "Contact" : StringUtils.capitalize(type);
                    break;
                }
                // Only the text "false", in any case, gives false; any other value, including "no"
                // or "0", gives true.
                case DEFAULT_TRUE: {
                    if (String.valueOf(dataValue).equalsIgnoreCase("false")) {
                        data = false;
                        break;
                    }
                    data = true;
                    break;
                }
                case DATETIME_UTC_STRING:
                case GMT_DATETIME_UTC_STRING: {
                    // Parsed as an ISO-8601 timestamp, so offsets in the text are honored. An
                    // empty string leaves data null; a non-String value fails the cast and returns
                    // null through the catch.
                    String dateString = (String) dataValue;
                    if (dateString != null && !dateString.isEmpty()) {
                        DateTime d = DateTime.parse(dateString);
                        data = this.isElasticSearch ? d.toDate() : new Timestamp(d.toDate().getTime());
                    }
                    break;
                }
                case ALL_DATE:
                case GMT_DATE:
                case FUTURE_DATE:
                case GMT_DATE_FUTURE:
                case PWD_EXPIRY_DATE:
                case DATETIME: {
                    // Continues only for a Long or a non-empty String; null, JSONObject.NULL and
                    // "" give null.
                    if (dataValue == null || dataValue == JSONObject.NULL || !(dataValue instanceof Long || !((String) dataValue).isEmpty())) {
                        data = null;
                        break;
                    }
                    String dateString = dataValue instanceof Long ? dataValue.toString() : (String) dataValue;
                    // Numeric text is taken as epoch milliseconds. Zero or negative values give
                    // null. Text such as "1.5" passes isNumber but fails Long.parseLong, and the
                    // catch returns null.
                    if (NumberUtils.isNumber(dateString)) {
                        Long timeLong = Long.parseLong(dateString);
                        if (timeLong > 0) {
                            data = this.isElasticSearch ? new Date(timeLong) : new Timestamp(timeLong);
                        } else {
                            data = null;
                        }
                        break;
                    }
                    DateFormat format = null;
                    Date date = null;

                    // Tries a date-time pattern first and falls back to a date-only pattern, both
                    // read in UTC. SimpleDateFormat.parse reads a matching prefix, so a value with
                    // fractional seconds or a zone suffix after the seconds is still read, with
                    // the extra text ignored. A yyyy-MM-dd value fails the first pattern and
                    // becomes midnight UTC.
                    try {
                        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                        date = format.parse(dateString);
                    } catch (Exception ex) {
                        format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                        date = format.parse(dateString);
                    }

                    Long timeLong = date.getTime();
                    // Dates at or before the epoch give null, matching the numeric branch above.
                    if (timeLong > 0) {
                        data = this.isElasticSearch ? new Date(timeLong) : new Timestamp(timeLong);
                    } else {
                        data = null;
                    }
                    break;
                }
                // Unlike the other date cases, this one stores display text, not a date object.
                // Numeric text is epoch milliseconds; other text must match
                // yyyy-MM-dd'T'HH:mm:ss'Z' in UTC. The output pattern is "MMM dd, yyyy, hh:mm a"
                // in the server's default time zone, and DataCustomizer shows such strings
                // unchanged.
                case INFINITE_DATE_RANGE: {
                    if (dataValue == null || dataValue == JSONObject.NULL || !(dataValue instanceof Long || !((String) dataValue).isEmpty())) {
                        data = null;
                        break;
                    }
                    String dateString = dataValue instanceof Long ? dataValue.toString() : (String) dataValue;
                    if (dateString.isEmpty()) {
                        data = null;
                        break;
                    }

                    // The server default zone is used, so the same instant stores different text
                    // on servers in different zones.
                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MMM dd, yyyy, hh:mm a", Locale.ENGLISH);
                    dateTimeFormat.setTimeZone(TimeZone.getDefault());
                    if (NumberUtils.isNumber(dateString)) {
                        data = dateTimeFormat.format(new Date(Long.parseLong(dateString)));
                        break;
                    }

                    SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                    inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    Date parsedDate = inputFormat.parse(dateString);
                    data = dateTimeFormat.format(parsedDate);
                    break;
                }
                // The value must be a String; a Long here fails the cast and the catch returns
                // null.
                case DATETIME_MFA_REMEMBER_DEVICE: {
                    if (dataValue == null || dataValue == JSONObject.NULL || ((String) dataValue).isEmpty()) {
                        data = null;
                        break;
                    }
                    String dateString = (String) dataValue;
                    Long timeLong;
                    // Numeric text is kept only when it is greater than 0 and below
                    // threshHoldMillis; values outside that range give null.
                    if (NumberUtils.isNumber(dateString)) {
                        timeLong = Long.parseLong(dateString);
                        long threshHoldMillis = 253401958860998L;
                        if (timeLong > 0 && timeLong < threshHoldMillis) {
                            data = this.isElasticSearch ? new Date(timeLong) : new Timestamp(timeLong);
                        } else {
                            data = null;
                        }
                        break;
                    }
                    // Non-numeric text is read as a date-only value at midnight UTC; text not
                    // starting with that pattern throws and the catch returns null.
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = format.parse(dateString);
                    timeLong = date.getTime();
                    if (timeLong > 0) {
                        data = this.isElasticSearch ? new Date(timeLong) : new Timestamp(timeLong);
                    } else {
                        data = null;
                    }
                    break;
                }
                case WHOLE_NUMBER:
                    // Numeric text is parsed to a Long; other values are kept, so the cast below
                    // needs a Number. Text like "3.5" throws and returns null.
                    dataValue = (dataValue instanceof String) ? Long.parseLong(String.valueOf(dataValue)) : dataValue;
                    // Negative counts are clamped to 0. Long and Integer inputs are both accepted.
                    data = ((Number) dataValue).longValue() > 0 ? dataValue : 0;
                    break;
                case DURATION:
                case PERCENT:
                case SEVERITY_MONITORING:
                case LOGON_TYPE:
                case USER_TYPE:
                case OBJECT_TYPE_BIGINT:
                case OPERATION_RESULT_BIGINT:
                case ENDPOINT_BIGINT:
                case DEVICE_TYPE_BIGINT:
                case ADD_ON_TYPE:
                case SEVERITY_ALERTS:
                case RECORD_TYPE:
                case DAYS_TO_EXPIRE_FROM_MILLIS:
                case BIGINT:
                    // String.valueOf never returns null here, so only an empty text gives null.
                    // Text with a dot or an exponent goes through Double and is truncated: "12.7"
                    // gives 12 and "1.5E3" gives 1500; other text must be a plain long.
                    String longString = String.valueOf(dataValue);
                    if (longString != null && !longString.isEmpty()) {
                        data = (longString.contains(".") || longString.contains("E")) ? Double.valueOf(longString).longValue() : Long.parseLong(longString);
                        break;
                    }
                    data = null;
                    break;
                case INTEGER:
                case DECIMAL: {
                    // Stored as received, with no type check.
                    data = dataValue;
                    break;
                }
                case DAYS_SINCE:
                case DAYS_SINCE_LAST_LOGON:
                    // The value is epoch milliseconds as text. The elapsed time is divided by the
                    // milliseconds in a day with long division before Math.round runs, so 2 days
                    // and 20 hours ago gives 2. A timestamp in the future gives a negative count.
                    String dateString_ = (String) dataValue;
                    if (dateString_ == null || dateString_.isEmpty()) {
                        data = null;
                        break;
                    } else {
                        Long diff = System.currentTimeMillis() - Long.parseLong(dateString_);
                        data = (long) Math.round(diff / (86400000));
                        break;
                    }
                // "unlimited", in any case, is stored as -1; DataCustomizer turns -1 back into the
                // localized unlimited text for LIMIT_COUNT. Other text must parse as a long or the
                // catch returns null.
                case LIMIT_COUNT:
                    String limit = (String) dataValue;
                    if (limit == null || limit.isEmpty()) {
                        data = null;
                    } else {
                        if (!limit.equalsIgnoreCase("unlimited")) {
                            data = Long.parseLong(limit);
                        } else {
                            data = (long) -1;
                        }
                    }
                    break;

                case USER_CN:
                    String userCn = (String) dataValue;
                    // Cuts the text before "ExchangeActiveSyncDevices" and the one separator
                    // character in front of it, e.g. "owner\ExchangeActiveSyncDevices\phone" gives
                    // "owner". If what remains is an object id, it is replaced with that user's
                    // display name from the account's user cache when one is found.
                    data = userCn.contains("ExchangeActiveSyncDevices") ? userCn.substring(0, userCn.indexOf("ExchangeActiveSyncDevices") - 1) : userCn;
                    if (StringUtil.isValidObjectID(((String) data).trim())) {
                        User user = User.getUserObjectFor(((String) data).trim(), this.accountId);
                        data = user != null ? user.getDisplayName() : data;
                    }
                    break;

                case IMMUTABLE_ID:
                    // Decoded only when the cacheMap flag DECODE_IMMUTABLE_ID is true; otherwise
                    // the raw value is stored.
                    data = cacheMap.optBoolean("DECODE_IMMUTABLE_ID", false) ? decodeImmutableId((String) dataValue) : dataValue;
                    break;
                case O365_ACCOUNT_ID:
                    // Taken from cacheMap whatever the attribute holds, which is why the early
                    // null return skips this type. A missing entry throws and the catch returns
                    // null.
                    data = cacheMap.getLong("O365_ACCOUNT_ID");
                    break;
                case OBJECT_ID_NULLABLE:
                    // Lower-cased so ids from different sources are stored in one case.
                    data = ((String) dataValue).toLowerCase();
                    break;
                case OBJECT_ID:
                    data = ((String) dataValue).toLowerCase();
                    break;
                case O365_DOMAIN_ID_DOMAIN:
                case O365_DOMAIN_ID: {
                    String domain = ((String) dataValue).substring(((String) dataValue).indexOf("@") + 1);
                    domain = domain.toLowerCase();
                    data = cacheMap.getJSONObject("O365_DOMAINS").has(domain) ? cacheMap.getJSONObject("O365_DOMAINS").getLong(domain) : null;
                    break;
                }
                case IP:
                    // Literal "null" text is stored as null; any other value, including empty
                    // text, is kept.
                    if (dataValue != null && (String.valueOf(dataValue).equalsIgnoreCase("null") || String.valueOf(dataValue).equalsIgnoreCase("<null?"))) {
                        data = null;
                    } else {
                        data = dataValue;
                    }
                    break;
                case IP_TO_COUNTRY:
                    if (dataValue != null) {
                        String ip = String.valueOf(dataValue);
                        // The country lookup is skipped, giving null, when the build architecture
                        // text contains "32"; otherwise the country code comes from
                        // IPInfoProvider.
                        if (ip.equalsIgnoreCase("null") || ip.equalsIgnoreCase("<null?") || ProductHandler.BUILD_ARCHITECTURE.contains("32")) {
                            data = null;
                        } else {
                            data = IPInfoProvider.getCountryCode(ip);
                        }
                    }
                    break;

                case ACCOUNT_SKU:
                case ACCOUNT_SKU_1:
                    // A value whose first colon-separated part is "reseller-account" is rewritten
                    // to use the tenant's initial domain name minus ".onmicrosoft.com":
                    // INITIAL_DOMAIN_NAME "tenant.onmicrosoft.com" and "reseller-account:PLAN_X"
                    // give "tenant:plan_x". A missing INITIAL_DOMAIN_NAME throws and the catch
                    // returns null. Other values are only lower-cased.
                    if ("reseller-account".equalsIgnoreCase(((String) dataValue).split(":")[0])) {
                        String initialDomainName = cacheMap.optString("INITIAL_DOMAIN_NAME", null).replace(".onmicrosoft.com", "");
                        data = (initialDomainName + ":" + ((String) dataValue).split(":")[1]).toLowerCase();
                    } else {
                        data = String.valueOf(dataValue).toLowerCase();
                    }
                    break;
                case CALENDAR_LOCATION:
                    // Reads the record's own location array, not dataValue: "Locations" with
                    // DisplayName fields first, else "locations" with displayName. Names are
                    // joined with commas; an empty array gives null, and a record with neither
                    // array leaves data null.
                    if (dataObject.has("Locations") && dataObject.get("Locations") instanceof JSONArray) {
                        String location = "";
                        for (int i = 0; i < dataObject.getJSONArray("Locations").length(); i++) {
                            location += dataObject.getJSONArray("Locations").getJSONObject(i).optString("DisplayName", null);
                            if (i < (dataObject.getJSONArray("Locations").length() - 1)) {
                                location += ",";
                            }
                        }
                        data = location.equalsIgnoreCase("") ? null : location;
                    } else if (dataObject.has("locations") && dataObject.get("locations") instanceof JSONArray) {
                        String location = "";
                        for (int i = 0; i < dataObject.getJSONArray("locations").length(); i++) {
                            location += dataObject.getJSONArray("locations").getJSONObject(i).optString("displayName", null);
                            if (i < (dataObject.getJSONArray("locations").length() - 1)) {
                                location += ",";
                            }
                        }
                        data = location.equalsIgnoreCase("") ? null : location;
                    }
                    break;
                case CALENDAR_FOLDER_IDENTITY:
                    String calendarIdentity = (String) dataValue;
                    // An identity like "ownerId:\Calendar" has its owner part replaced by the
                    // user's display name when it is an object id, then the ":\" and folder path
                    // are appended again, giving "Display Name:\Calendar". Text without ":\" is
                    // stored unchanged.
                    if (calendarIdentity.contains(":\\")) {
                        data = calendarIdentity.substring(0, calendarIdentity.indexOf(":\\")).trim();
                        if (StringUtil.isValidObjectID((String) data)) {
                            User user = User.getUserObjectFor((String) data, this.accountId);
                            data = user != null ? user.getDisplayName() : data;
                        }
                        data += calendarIdentity.substring(calendarIdentity.indexOf(":\\"));
                    } else {
                        data = calendarIdentity;
                    }
                    break;
                case MULTIPLE_ISO2_COUNTRY_CODE:
                    if (dataValue != null) {
                        value = new StringBuilder();
                        // Each comma-separated item is looked up in reverse with getKey, which
                        // returns the map key whose value equals the item; the keys are joined
                        // with commas in input order. The result is returned through value as a
                        // StringBuilder.
                        String[] dataArr = dataValue.toString().split(",");
                        DualTreeBidiMap<String, String> countriesMap = com.calvodex.o365.server.util.CommonUtil.getIsoCodeToCountriesMap();
                        for (String dataVal : dataArr) {
                            if (value.length() > 0) {
                                value.append(",");
                            }
                            value.append(countriesMap.getKey(dataVal));
                        }
                    }
                    break;

                case METHODS_REGISTERED:
                case SYSTEM_PREFERRED_AUTH_METHODS:
                    // Only a JSONArray value is handled; other types leave null. An empty array
                    // stores "-", and a non-empty one is joined with commas and stripped of
                    // quotes: ["a","b"] gives a,b.
                    if (dataValue instanceof JSONArray){
                        JSONArray methods = new JSONArray(dataValue.toString());
                        if (methods.isEmpty()){
                            data = "-";
                        } else{
                            data = methods.join(",").replace("\"", "");
                        }
                    }
                    break;
                case USER_PREFERRED_METHOD:
                case DEFAULT_MFA_METHOD:
                    if (dataValue != null && !dataValue.toString().isEmpty()){
                        // Quotes are removed so a JSON string value like "\"x\"" is stored as x.
                        data = dataValue.toString().replace("\"","");
                    }
                    break;
                case MFA_METHODS:
                    if (dataValue != null && dataValue != JSONObject.NULL){
                        // Renames one method token in the text so it matches the name used
                        // elsewhere for that method; the rest of the value is kept.
                        data =dataValue.toString().replace("TwoWayVoiceAlternateMobile","TwoWayVoiceOtherMobile");
                    }
                    break;
                case SECURITY_GROUP_ID:
                    if (dataValue != null && dataValue != JSONObject.NULL && !dataValue.toString().isEmpty()) {
                        // Looks up the group by id with no account criterion and stores the
                        // DISPLAY_NAME of the row returned.
                        Row r = CommonUtil.getPersistenceLite().get("O365Groups", new Criteria(Column.getColumn("O365Groups", "GROUP_ID"), dataValue, QueryConstants.EQUAL)).getRow("O365Groups");
                        data = r.get("DISPLAY_NAME");
                    }
                    break;
                case SERVICE_NAMES: {
                    // dataValue is the list of disabled plan ids. The record's "Licenses" value,
                    // lower-cased, selects the license entry, and the stored result is the plan
                    // keys of that license's SUBSCRIPTIONS minus the disabled ones. For
                    // SUBSCRIPTIONS {p1, p2, p3} and disabled ["p2"], the result is p1 and p3
                    // joined by a comma in the object's key order.
                    JSONArray disabledPlans = JSONUtil.parseToJSONArray(dataValue.toString());
                    StringBuilder sb = new StringBuilder();
                    JSONObject licenseDetails = getLicenseDetails();
                    // Without license rows for the account the result stays null.
                    if (licenseDetails == null) {
                        LOGGER.log(Level.INFO, "License details report needed to be run atleaset once in this build version inorder to get license information for directory objects.");
                        break;
                    }

                    String skuId = dataObject.optString("Licenses").toLowerCase();
                    if (!licenseDetails.has(skuId)) {
                        LOGGER.log(Level.INFO, "Data type : SERVICE_NAMES.The respective object " + dataObject.opt("id") + " is unlicensed in portal, but license details are returned in api by microsoft. These skuIds can't be resolved, hence marked as unlicensed");
                        break;
                    }
                    JSONObject licenseDetail = licenseDetails.getJSONObject(skuId);
                    // Copied through its JSON text so removing disabled plans does not change the
                    // cached licenseDetails.
                    JSONObject availablePlans = new JSONObject(licenseDetail.getJSONObject("SUBSCRIPTIONS").toString());

                    for (int j = 0; j < disabledPlans.length(); j++) {
                        availablePlans.remove(disabledPlans.getString(j));
                    }

                    Iterator<String> keys = availablePlans.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        sb.append(key).append(",");
                    }

                    // Removes the trailing comma. If every plan was disabled, sb is empty and
                    // replace(-1, 0) throws, so the catch returns null.
                    int l = sb.length();
                    sb.replace(l - 1, l, "");
                    data = sb.length() > 0 ? sb.toString() : null;
                    break;
                }

                case LICENSE_ASSIGNMENT_PATH_ID:
                    // Empty text is stored as null; anything else is kept as received.
                    if (dataValue != null && !dataValue.toString().isEmpty()) {
                        data = dataValue;
                    }
                    break;


                case NEXT_LIFECYCLE_DATETIME:
                    // The value must be a String; empty text gives null.
                    if (!((String) dataValue).isEmpty()) {
                        String dateString = (String) dataValue;
                        long threshHoldMillis = 253401958860998L;
                        long timeLong;

                        // StringUtils.isNumeric rejects a leading minus, so the two listed
                        // negative values are sent to Long.parseLong explicitly; being negative,
                        // they then give null below. Other non-digit text is parsed with the
                        // date-time pattern in UTC.
                        if (!StringUtils.isNumeric(dateString) && !dateString.equalsIgnoreCase("-62135596800000") && !dateString.equalsIgnoreCase("-62135568000000")) {
                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                            format.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date date = format.parse(dateString);
                            timeLong = date.getTime();
                        } else {
                            timeLong = Long.parseLong(dateString);
                        }
                        // Kept only when greater than 0 and below threshHoldMillis, and always as
                        // a Timestamp, whatever isElasticSearch says.
                        data = timeLong > 0 && timeLong < threshHoldMillis ? new Timestamp(timeLong) : null;

                    }
                    break;

                case EXCLUDED_ROLES:
                case INCLUDED_ROLES:
                    if (dataValue != null && !dataValue.toString().isEmpty()) {
                        // Each comma-separated role id is resolved to a display name through
                        // MSRestAPIHandler for this account, and the names are joined with commas
                        // in input order. The StringBuilder itself is returned as the value.
                        String[] roles = dataValue.toString().split(",");
                        StringBuilder roleNames = new StringBuilder();
                        for (String role : roles) {
                            String displayName = MSRestAPIHandler.getDirectoryRoleDisplayName(role, this.getAccountId());
                            if (roleNames.length() > 0) {
                                roleNames.append(",");
                            }
                            roleNames.append(displayName);
                        }
                        data = roleNames;
                    }
                    break;


                case EXCLUDED_USERS:
                case INCLUDED_USERS:
                    if (dataValue != null && !dataValue.toString().isEmpty()) {
                        // Each user object id is replaced by its user principal name from the
                        // account's rows; ids with no row are kept as they are.
                        data = resolveObjectFromDB(dataValue.toString(), "O365Users", new String[]{"OBJECT_ID", "USER_PRINCIPAL_NAME"}, "OBJECT_ID", "USER_PRINCIPAL_NAME", new Criteria(Column.getColumn("O365Users", "O365_ACCOUNT_ID"), this.accountId, QueryConstants.EQUAL));
                    }
                    break;

                case INCLUDED_LOCATIONS:
                case EXCLUDED_LOCATIONS:
                    if (dataValue != null && !dataValue.toString().isEmpty()) {
                        // Each named location id is resolved through MSRestAPIHandler for this
                        // account and the names are joined with commas. As with roles, the
                        // StringBuilder itself is returned.
                        String[] locations = dataValue.toString().split(",");
                        StringBuilder locationNames = new StringBuilder();
                        for (String locationId : locations) {
                            String locationName = MSRestAPIHandler.getNamedLocationDisplayName(locationId, this.getAccountId());
                            if (locationNames.length() > 0) {
                                locationNames.append(",");
                            }
                            locationNames.append(locationName);
                        }
                        data = locationNames;
                    }
                    break;

                case INCLUDED_GROUP:
                case EXCLUDED_GROUP:
                    if (dataValue != null && !dataValue.toString().isEmpty()) {
                        // Group ids become display names from the account's groups; unmatched ids
                        // are kept.
                        data = resolveObjectFromDB(dataValue.toString(), "O365Groups", new String[]{"GROUP_ID", "DISPLAY_NAME"}, "GROUP_ID", "DISPLAY_NAME", new Criteria(Column.getColumn("O365Groups", "O365_ACCOUNT_ID"), this.accountId, QueryConstants.EQUAL));
                    }
                    break;

                case INCLUDED_APPLICATIONS:
                case EXCLUDED_APPLICATIONS:
                    if (dataValue != null && !dataValue.toString().isEmpty()) {
                        // Matched on APP_ID, not OBJECT_ID, so the ids in the value must be
                        // application ids.
                        data = resolveObjectFromDB(dataValue.toString(), "O365Applications", new String[]{"OBJECT_ID", "APP_ID", "DISPLAY_NAME"}, "APP_ID", "DISPLAY_NAME", new Criteria(Column.getColumn("O365Applications", "O365_ACCOUNT_ID"), this.accountId, QueryConstants.EQUAL));
                    }
                    break;

                default:
                    // Types with no case are stored as received.
                    data = dataValue;
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "DataHandler : Exception while customizing data for " + attrib, e);
            // Returns what data held when the failure happened, so a case that assigned before
            // failing keeps that partial value; value from the country case is not returned here.
            return data;
        }

        // value is set only by MULTIPLE_ISO2_COUNTRY_CODE, and that case never sets data.
        return value != null ? value : data;
    }

    /**
     * Replaces each comma-separated id in dataValue with a display column. One query fetches every
     * matching row (serverColumn IN the ids, plus crit); then each id is looked up in the result
     * in input order and replaced by clientColumn, or kept when no row matches. For "id1,id2" with
     * only id1 found, the result is "Name1,id2". Ids are not trimmed, so "a, b" looks up " b". On
     * any failure the input comes back unchanged.
     */
    public static String resolveObjectFromDB(String dataValue, String table, String[] columns, String serverColumn, String clientColumn, Criteria crit) {
        StringBuilder value = new StringBuilder();
        try {
            String[] roles = dataValue.split(",");
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(table));
            for (String column : columns) {
                selectQuery.addSelectColumn(Column.getColumn(table, column));
            }
            Criteria criteria = new Criteria(Column.getColumn(table, serverColumn), roles, QueryConstants.IN);
            criteria = criteria.and(crit);
            selectQuery.setCriteria(criteria);

            DataObject dataSrc = CommonUtil.getPersistenceLite().get(selectQuery);
            Row propertiesRow;
            for (String role : roles) {
                propertiesRow = dataSrc.getRow(table, new Criteria(Column.getColumn(table, serverColumn), role, QueryConstants.EQUAL));
                role = (propertiesRow != null) ? propertiesRow.get(clientColumn).toString() : role;
                if (value.length() > 0) {
                    value.append(",");
                }
                value.append(role);

            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return dataValue;

        }
        return value.toString();
    }

    /**
     * Gives -1 for unlimited or unreadable sizes and 0 for null, blank or "0". Branches run in
     * order: digits only; decimal or exponent text without "bytes" (through Float); then any other
     * text except "unlimited", "0" and "-", which must carry a byte count before "bytes". "-" and
     * "unlimited" reach no branch and keep -1.
     */
    public static Long getSizeInBytes(String size) {

        Long sizeInBytes = (long) -1;
        try {
            if (size != null && !size.isEmpty() && size.trim().matches("[0-9]+")) { // checking for just bytes value like "345"
                sizeInBytes = Long.parseLong(size);
            } else if (size != null && !size.isEmpty() && !size.contains("bytes") && (size.contains(".") || size.contains("E"))) {
                sizeInBytes = Float.valueOf(size).longValue();
            } else if (size != null && !size.isEmpty() && !size.equalsIgnoreCase("unlimited") && !size.equalsIgnoreCase("0") && !size.equalsIgnoreCase("-")) { // byte count written between "(" and "bytes", e.g. "(23,456 bytes)"

                // The count is read from just after "(" to the character before "bytes", commas
                // removed: "1.5 GB (1,610,612,736 bytes)" gives 1610612736. Text without "("
                // starts at index 0, so "23 bytes" gives 23. Text without "bytes" throws and the
                // result stays -1.
                size = size.substring(size.indexOf("(") + 1, size.indexOf("bytes") - 1).replaceAll(",", "");
                sizeInBytes = Long.parseLong(size);
            } else if (size == null || size.trim().isEmpty() || size.equalsIgnoreCase("0")) {
                sizeInBytes = 0L;
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in datahandler:: getSizeInBytes:: input string: " + size, e);
        }
        return sizeInBytes;
    }

    /**
     * Uses the default resource bundle for the word for bytes.
     */
    public static String getUICustomizedSize(long bytes) {
        return getUICustomizedSize(bytes, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    /**
     * Returns a resource key for -1 so callers can pass every result to rb.getString. Zero gives
     * "0"; below 1024 gives the count and the bundle's word for bytes. From 1024 up, the largest
     * unit whose power of 1024 fits is shown with three decimals, then the exact count in
     * brackets: 1536 gives "1.500 KB(1,536 " plus that word and ")". Other negative values take
     * the below-1024 branch.
     */
    public static String getUICustomizedSize(long bytes, ADSResourceBundle rb) {


        String formatSize = "0";
        try {

            if (bytes == -1) {
                formatSize = "o365.report.value_size.unlimited";
            } else if (bytes == 0) {
                formatSize = "0";
            } else if (bytes >= 1024) {
                String[] units = {"", "KB", "MB", "GB", "TB", "PB", "EB"};
                // Counts down from EB so the first unit that fits is the largest one; i never
                // reaches 0 because bytes is at least 1024 here.
                for (int i = 6; i > 0; i--) {
                    double step = Math.pow(1024, i);
                    if (bytes >= step) {
                        formatSize = String.format(Locale.ENGLISH, "%3.3f %s", bytes / step, units[i]);
                        break;
                    }
                }
                formatSize += "(" + String.format(Locale.ENGLISH, "%,d", bytes) + " " + rb.getString("ads.diskspace.size_unit.bytes") + ")";
            } else {
                formatSize = bytes + " " + rb.getString("ads.diskspace.size_unit.bytes");
            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return formatSize;
    }

    /**
     * Builds text such as "1 Day 2 Hours" from milliseconds, leaving out zero parts. A lower part
     * is joined after a space when any part above it is non-zero; otherwise it replaces the "0".
     */
    public static String getUICustomizedDuration(long millisec) {

        String formatDuration = "0";
        try {

            // -1 returns the same unlimited key that getUICustomizedSize uses.
            if (millisec == -1) {
                formatDuration = "o365.report.value_size.unlimited";
            } else if (millisec == 0) {
                formatDuration = "0";
            } else {
                // Each unit is taken from the next smaller total before the remainders are
                // applied. For 90061000 ms: 90061 s, 1501 min, 25 h, 1 day; the remainders are 1
                // s, 1 min and 1 h, giving "1 Day 1 Hour 1 Minute 1 Second". Values under 1000 ms,
                // and negatives other than -1, leave every part 0 and return "0".
                long seconds = millisec / 1000;
                long minutes = seconds / 60;
                long hours = minutes / 60;
                long days = hours / 24;
                seconds = seconds % 60;
                minutes = minutes % 60;
                hours = hours % 24;
                if (days > 0) {
                    formatDuration = "" + days;
                    if (days == 1) {
                        formatDuration += " Day";
                    } else {
                        formatDuration += " Days";
                    }

                }
                if (hours > 0) {

                    if (days > 0) {
                        formatDuration += " " + hours;
                    } else {
                        formatDuration = "" + hours;
                    }

                    if (hours == 1) {
                        formatDuration += " Hour";
                    } else {
                        formatDuration += " Hours";
                    }

                }
                if (minutes > 0) {

                    if (hours > 0 || days > 0) {
                        formatDuration += " " + minutes;
                    } else {
                        formatDuration = "" + minutes;
                    }

                    if (minutes == 1) {
                        formatDuration += " Minute";
                    } else {
                        formatDuration += " Minutes";
                    }

                }
                if (seconds > 0) {
                    if (minutes > 0 || hours > 0 || days > 0) {
                        formatDuration += " " + seconds;
                    } else {
                        formatDuration = "" + seconds;
                    }

                    if (seconds == 1) {
                        formatDuration += " Second";
                    } else {
                        formatDuration += " Seconds";
                    }

                }

            }

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return formatDuration;
    }

    /**
     * Removes Unicode format characters (category Cf, such as zero-width characters) that would
     * break the lookup, keeps the text after the last colon, upper-cases it and returns its mapped
     * key or text; an unmapped SKU returns the SKU name itself. Callers pass the result through
     * rb.getString.
     */
    public static String getDispNameForAccountSKU(String accountSKU) {
        accountSKU = accountSKU.replaceAll("\\p{Cf}", "");

        String accountSKUType = (accountSKU.contains(":") ? (accountSKU.substring(accountSKU.lastIndexOf(":") + 1).toUpperCase()) : accountSKU.toUpperCase());
        return getLicenseSKUsToDispValues().optString(accountSKUType, accountSKUType);
    }

    /**
     * Finds SKU names whose localized display text matches keyValue, ignoring case: conditions 0
     * and 1 need equal text, 10 a prefix, 11 a suffix, and every other condition a substring. For
     * 0, 1, 12 and 13, an empty match list gets keyValue itself, so the filter still has a value
     * to compare against.
     */
    public static ArrayList getAccountSKUfromKeyValue(ADSResourceBundle rb, String keyValue, int queryCondition) {
        ArrayList licenses = new ArrayList();
        JSONObject licenseSKUNamesToDispValues = getLicenseSKUsToDispValues();
        for (String skuName : licenseSKUNamesToDispValues.keySet()) {
            String dispValue = licenseSKUNamesToDispValues.optString(skuName, skuName);
            switch (queryCondition) {
                case 0:
                case 1:
                    if (rb.getString(dispValue).toLowerCase().equals(keyValue.toLowerCase())) {
                        licenses.add(skuName);
                    }
                    break;
                case 10:
                    if (rb.getString(dispValue).toLowerCase().startsWith(keyValue.toLowerCase())) {
                        licenses.add(skuName);
                    }
                    break;
                case 11:
                    if (rb.getString(dispValue).toLowerCase().endsWith(keyValue.toLowerCase())) {
                        licenses.add(skuName);
                    }
                    break;
                default:
                    if (rb.getString(dispValue).toLowerCase().contains(keyValue.toLowerCase())) {
                        licenses.add(skuName);
                    }
                    break;
            }
        }

        if (queryCondition == 12 || queryCondition == 13 || queryCondition == 0 || queryCondition == 1) {
            if (licenses.size() == 0) {
                licenses.add(keyValue);
            }
        }
        return licenses;

    }

    /**
     * Turns a filter value typed by a user into the stored values that should match, returned as
     * an array. At most one branch of the chain runs, chosen by data type code, custom empty-data
     * message and the filter text; when a branch adds nothing, the fallback at the end supplies
     * the typed text itself.
     */
    public static Object[] getReverseCustomData(Long dataType, Object filVal1, JSONObject extendedProperties, int queryCondition, ADSResourceBundle rb, boolean isESCriteria) {
        String emptyDataCustomMessage = null;
        if (extendedProperties != null) {
            emptyDataCustomMessage = extendedProperties.optString("EMPTY_DATA_CUSTOM_MESSAGE", null);
        }
        ArrayList values = new ArrayList();
        // Every license and account SKU type shares the display-name reverse lookup below.
        boolean isSKUType = (dataType.equals((long) ColumnDataType.ACCOUNT_SKU_2.getColumnDataType()) || dataType.equals((long) ColumnDataType.ACCOUNT_SKU_1.getColumnDataType()) || dataType.equals((long) ColumnDataType.ACCOUNT_SKU.getColumnDataType()) || dataType.equals((long) ColumnDataType.LICENSE_DETAILS.getColumnDataType()) || dataType.equals((long) ColumnDataType.LICENSE_DETAILS_1.getColumnDataType()) || dataType.equals((long) ColumnDataType.LICENSE_DETAILS_2.getColumnDataType()) || dataType.equals((long) ColumnDataType.LICENSE_SERVICE_DETAILS.getColumnDataType()));
        if (dataType.equals(1003L)) {
            // Yields -1 when the typed text is part of the localized unlimited text, so typing
            // "unl" matches values stored as -1; otherwise this branch adds nothing.
            if ((rb.getString("o365.reports.delivery_settings.recipient_limit.unlimited").toLowerCase()).contains(filVal1.toString().toLowerCase())) {
                values.add((long) -1);
            }
        } else if (dataType.equals(1000L) || dataType.equals(1001L)) {
            // Digits-only text becomes a Long; anything else becomes Long.MIN_VALUE.
            values.add(((filVal1 != null && filVal1.toString().trim().matches("[0-9]+")) ? Long.parseLong(filVal1.toString()) : Long.MIN_VALUE));
        } else if (dataType.equals(1005L)) {
            // Digits-only text is scaled by 100 to an int, e.g. "12" gives 1200; anything else
            // gives null.
            values.add(((filVal1 != null && filVal1.toString().trim().matches("[0-9]+")) ? (int) (Long.parseLong(filVal1.toString()) * 100L) : null));
        } else if ((dataType.longValue() == ColumnDataType.DAYS_SINCE_LAST_LOGON.getColumnDataType()) && queryCondition != 0 && queryCondition != 7 && queryCondition != 6) {
            values.add(filVal1);
            values.add(null);
        } else if ((emptyDataCustomMessage != null) && !(StringUtils.isBlank(emptyDataCustomMessage.toString()))) {
            // When the typed text is part of the localized empty-data message, the filter matches
            // null; otherwise nothing is added and the fallback uses the typed text.
            if (filVal1 != null && (rb.getString(emptyDataCustomMessage).toLowerCase()).contains(filVal1.toString().toLowerCase())) {
                values.add(null);
            }
        } else if ((filVal1 != null) && ((filVal1.toString().trim().equalsIgnoreCase("-")) || (filVal1.toString().trim().equalsIgnoreCase("[]")))) {
            // Typed "-" or "[]" means empty. Types 1000 to 1999 match only null; other types also
            // match "-", and JSONArray columns also match "[]".
            if (!(dataType < 1000 || dataType >= 2000)) {    // data types in the 1000-1999 range
                values.add(null);
            } else {
                values.add(null);
                values.add("-");
                if (ColumnDataType.JSONArray.equals(ColumnDataType.getColumnDataType(dataType))) {
                    values.add("[]");
                }

            }
        } else if (isSKUType) {
            values = getAccountSKUfromKeyValue(rb, (filVal1 != null ? filVal1.toString().toLowerCase() : ""), queryCondition);
        } else if (dataType.equals(3005L)) {
            // For this type, typing "false" also matches null, so missing values count as false.
            if (filVal1.equals("false")) {
                values.add(filVal1);
                values.add(null);
            }
        }
        // Fallback when no branch added a value. SKU types get "", so a failed display-name search
        // matches only an empty stored SKU.
        if (values.isEmpty()) {
            if (isSKUType) {
                values.add("");
            } else if (filVal1 != null) {
                String v = filVal1.toString();
                // Text with a backslash yields two variants: one with every double backslash
                // doubled and one with every single backslash doubled. "a\b" gives "a\b" and
                // "a\\b"; "a\\b" gives four backslashes in both.
                if (v.contains("\\")) {
                    values.add(v.replace("\\\\", "\\\\\\\\"));
                    values.add(v.replace("\\", "\\\\"));
                } else {
                    values.add(v);
                }

                // Outside search-index criteria, "*" and "?" are escaped with a backslash so they
                // match literally. The loop expects every value to be a String, which holds here
                // since only text was added above.
                if (!isESCriteria) {
                    for (Object val : values) {
                        String value = (String) val;

                        if (value.contains("*")) {
                            value = value.replace("*", "\\*");
                        }
                        if (value.contains("?")) {
                            value = value.replace("?", "\\?");
                        }
                        int index = values.indexOf(val);
                        values.set(index, value);

                    }

                }
            } else values.add(filVal1);
        }

        return values.toArray();
    }


    /**
     * Decodes a Base64 immutable id into a braced GUID string. The first three GUID fields are
     * stored little-endian in these bytes, so bytes 0 to 3, 4 to 5 and 6 to 7 are reversed before
     * the 16 bytes are read as two big-endian longs for UUID. Input shorter than 16 bytes, or any
     * other failure, returns the input unchanged; bytes beyond 16 are ignored.
     */
    public static String decodeImmutableId(String immutableId) {


        String decodedImmutableId = null;
        try {

            byte[] decodedImmutableIdArr = Base64.decodeBase64(immutableId.getBytes());
            reverseBytes(decodedImmutableIdArr, 0, 3);
            reverseBytes(decodedImmutableIdArr, 4, 5);
            reverseBytes(decodedImmutableIdArr, 6, 7);

            ByteBuffer bb = ByteBuffer.wrap(decodedImmutableIdArr);
            long firstLong = bb.getLong();
            long secondLong = bb.getLong();

            UUID uuid = new UUID(firstLong, secondLong);

            decodedImmutableId = "{" + uuid.toString() + "}";

        } catch (Exception ex) {
            decodedImmutableId = immutableId;
        }
        return decodedImmutableId;
    }

    /**
     * Reverses arr from index from to index to, both inclusive, in place by swapping the outer
     * pair and recursing inward: (0, 3) swaps 0 with 3, then 1 with 2. It stops when the indexes
     * meet or cross.
     */
    private static void reverseBytes(byte[] arr, int from, int to) {

        if (from >= to) {
            return;
        }
        byte tmp = arr[from];

        arr[from] = arr[to];
        arr[to] = tmp;


        reverseBytes(arr, from + 1, to - 1);

    }

    /**
     * Loaded once when the class initializes. If loading fails it stays null, and the enum lookups
     * below then throw inside their own catch blocks and fall back to their defaults.
     */
    private static JSONObject enumDetailsObj = null;

    static {
        try {
            enumDetailsObj = getEnumDetailsObj();
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * Groups O365EnumDetail rows by COLUMN_DATA_TYPE text into maps of enum value to display key.
     * The maps are TreeMaps with case-insensitive ordering, so lookups ignore case and iteration
     * is sorted. Rows with the same value in one type keep the later display key.
     */
    private static JSONObject getEnumDetailsObj() throws Exception {


        DataObject enumDetailsDO = CommonUtil.getPersistence().get("O365EnumDetail", (Criteria) null);
        Iterator it = enumDetailsDO.getRows("O365EnumDetail", (Criteria) null);
        JSONObject enumDetailsObject = new JSONObject();
        while (it.hasNext()) {
            Map<String, String> enumObj;
            Row enumRow = (Row) it.next();

            String customDataType = ((Long) enumRow.get("COLUMN_DATA_TYPE")).toString();
            if (enumDetailsObject.has(customDataType)) {
                enumObj = (Map<String, String>) enumDetailsObject.get(customDataType);
            } else {
                enumObj = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            }
            enumObj.put((String) enumRow.get("ENUM_VALUE"), (String) enumRow.get("ENUM_DISPLAY_KEY"));
            // stored as a plain Map so it can be read back with a Map cast
            enumDetailsObject.put(customDataType, (Object) enumObj);
        }

        return enumDetailsObject;
    }

    /**
     * Builds the list of selectable filter values for a column, each with SERVER_VALUE and
     * CLIENT_VALUE. Country columns use the country codes with their localized region names; other
     * columns use the enum map for their type, in its sorted order. A type with no enum rows
     * throws inside and returns an empty array.
     */
    public static JSONArray getFilterValuesForColumn(ColumnDataType columnDataType, ADSResourceBundle rb) {
        JSONArray filterValues = new JSONArray();
        try {
            Integer customDataType = columnDataType.getColumnDataType();
            Map<String, String> enumObj;
            if (columnDataType.equals(ColumnDataType.IP_TO_COUNTRY) || columnDataType.equals(ColumnDataType.ISO2_COUNTRY_CODE)) {
                for (String iso : com.calvodex.o365.server.util.CommonUtil.getCountryCodes()) {
                    JSONObject filterVal = new JSONObject();
                    filterVal.put("SERVER_VALUE", iso);
                    filterVal.put("CLIENT_VALUE", rb.getString(new StringBuilder("o365.common.country_region.").append(iso.toLowerCase()).toString()));
                    filterValues.put(filterVal);
                }
            } else {
                enumObj = (Map<String, String>) enumDetailsObj.get(customDataType.toString());
                for (Map.Entry<String, String> entry : enumObj.entrySet()) {
                    JSONObject filterVal = new JSONObject();
                    filterVal.put("SERVER_VALUE", entry.getKey());
                    filterVal.put("CLIENT_VALUE", rb.getString(entry.getValue()));
                    filterValues.put(filterVal);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return filterValues;
    }

    /**
     * Returns the localized display text for one enum value, matched ignoring case, or the value
     * unchanged when the type or value is not known.
     */
    public static String getEnumDisplayValue(ColumnDataType columnDataType, String enumValue, ADSResourceBundle rb) {
        String enumDisplayValue = enumValue;
        try {
            Long customDataType = (long) columnDataType.getColumnDataType();

            if (enumDetailsObj.has(customDataType.toString()) && (((Map<String, String>) enumDetailsObj.get(customDataType.toString())).containsKey(enumValue))) {
                enumDisplayValue = rb.getString(((Map<String, String>) enumDetailsObj.get(customDataType.toString())).get(enumValue));
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return enumDisplayValue;
    }

    /**
     * Maps each comma-separated value to its localized text, joined by commas, e.g. "a,b" with
     * both known gives their two texts. Values with no mapping are left out, and when none is
     * known the input is returned unchanged.
     */
    public static String getEnumDisplayValues(ColumnDataType columnDataType, String enumValue, ADSResourceBundle rb) {
        StringBuilder enumDisplayValue = new StringBuilder();
        try {
            Long customDataType = (long) columnDataType.getColumnDataType();

            String vals[] = enumValue.split(",");
            for (int i = 0; i < vals.length; i++) {
                String value = vals[i];
                if (enumDetailsObj.has(customDataType.toString()) && (((Map<String, String>) enumDetailsObj.get(customDataType.toString())).containsKey(value))) {
                    enumDisplayValue.append(rb.getString(((Map<String, String>) enumDetailsObj.get(customDataType.toString())).get(value)));
                    if (i < vals.length - 1)
                        enumDisplayValue.append(",");
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return enumDisplayValue.length() == 0 ? enumValue : enumDisplayValue.toString();
    }


    /**
     * Formats stored values for display to one user: the resource bundle and date formats come
     * from that user's settings. Subclasses first handle their own types and call
     * getCustomizedData here for the rest.
     */
    public static class DataCustomizer {
        ADSResourceBundle rb = null;
        /**
         * Full date-time format in the user's time zone, from TimeZoneHandler.
         */
        SimpleDateFormat userDateFormat = null;
        SimpleDateFormat gmtDateFormat = null;
        SimpleDateFormat onlyDateFormat = null;
        SimpleDateFormat gmtDateTimeFormat = null;
        Boolean isElasticSearchSource = false;

        public DataCustomizer() {
            this(null, null);
        }

        public DataCustomizer(Long reportId, Long userId) {
            // The date-only formats are cut from the user's pattern just before the first h or H,
            // dropping one separator character: "dd/MM/yyyy HH:mm" gives "dd/MM/yyyy".
            // gmtDateFormat is set to GMT, while onlyDateFormat keeps the JVM default zone.
            rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            userDateFormat = TimeZoneHandler.getSimpleDateFormat(userId);
            String dateFormatSummary = userDateFormat.toPattern();
            gmtDateFormat = new SimpleDateFormat(dateFormatSummary.substring(0, dateFormatSummary.toLowerCase().indexOf('h') - 1));
            gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            onlyDateFormat = new SimpleDateFormat(dateFormatSummary.substring(0, dateFormatSummary.toLowerCase().indexOf('h') - 1));
        }

        /**
         * isESDataSource changes only how Timestamps of the GMT date types are formatted.
         */
        public DataCustomizer(Long reportId, Long userId, boolean isESDataSource) {
            this(reportId, userId);
            this.isElasticSearchSource = isESDataSource;
        }

        public SimpleDateFormat getSimpleDateFormat() {
            return this.userDateFormat;
        }

        /**
         * Returns display text or a popup object for a stored value. Null and blank strings give
         * the custom empty-data message from extendedProperties, localized, or "-". Types with no
         * case, and cases that break, return the value unchanged.
         */
        public Object getCustomizedData(Object dataValue, ColumnDataType columnType, JSONObject extendedProperties) throws JSONException, SQLException {
            String emptyDataCustomMessage = null;
            if (extendedProperties != null) {
                emptyDataCustomMessage = extendedProperties.optString("EMPTY_DATA_CUSTOM_MESSAGE", null);
            }
            // Non-String values are always customized; only String values are checked for
            // blankness.
            if (dataValue != null && (!(dataValue instanceof String) || !StringUtils.isBlank(dataValue.toString()))) {
                switch (columnType) {
                    case SIZE: {
                        // Accepts a Long, numeric text or an Integer. The formatted text is passed
                        // to rb.getString so the unlimited key returned for -1 becomes localized
                        // text.
                        long sizeInBytes = (dataValue instanceof Long) ? (Long) dataValue : ((dataValue instanceof String) ? Long.parseLong(dataValue.toString()) : ((Integer) dataValue).longValue());
                        String formatSize = getUICustomizedSize(sizeInBytes, this.rb);
                        return this.rb.getString(formatSize);
                    }
                    case LIMIT_COUNT: {
                        // Expects the Long stored by getDBCustomizedValues, where -1 stands for
                        // unlimited.
                        Long limit = (Long) dataValue;
                        if (limit == -1) {
                            return this.rb.getString("o365.reports.delivery_settings.recipient_limit.unlimited");
                        } else {
                            return dataValue;
                        }
                    }
                    case DURATION: {
                        long sizeInMillisec = (Long) dataValue;
                        String formatDur = getUICustomizedDuration(sizeInMillisec);
                        return this.rb.getString(formatDur);
                    }
                    case PERCENT: {
                        // Stored in hundredths of a percent: 1234 gives "12.34 %".
                        Long percent = (Long) dataValue;
                        return String.format(Locale.ENGLISH, "%.2f %%", percent / 100.0);
                    }
                    case ACCOUNT_SKU:
                    case ACCOUNT_SKU_1:
                    case ACCOUNT_SKU_2: {
                        String accounSkuId = dataValue.toString();
                        return this.rb.getString(getDispNameForAccountSKU(accounSkuId));
                    }
                    case MODIFIED_PROPERTIES:
                    case AAD_MODIFIED_PROPERTIES: {
                        // Builds a popup of Name, OldValue and NewValue rows, each cell with
                        // ROWSPAN 1. An empty array gives "-", text that does not parse as an
                        // array is returned as is, and an element without one of those fields
                        // throws to the caller.
                        JSONArray objects = JSONUtil.parseToJSONArray(dataValue.toString());
                        if (objects == null) {
                            return dataValue;
                        }
                        JSONArray data = new JSONArray();
                        for (int index = 0; index < objects.length(); index++) {
                            JSONObject obj = objects.getJSONObject(index);
                            JSONArray row = new JSONArray();
                            row.put(new JSONObject().put("DATA", obj.get("Name")).put("ROWSPAN", 1));
                            row.put(new JSONObject().put("DATA", obj.get("OldValue")).put("ROWSPAN", 1));
                            row.put(new JSONObject().put("DATA", obj.get("NewValue")).put("ROWSPAN", 1));
                            data.put(row);
                        }
                        return objects.length() == 0 ? "-" : new JSONObject().put("HEADERS", new JSONArray().put(this.rb.getString("o365.audit.param_name.name")).put(this.rb.getString("o365.audit.col_name.old_value")).put(this.rb.getString("o365.audit.col_name.new_value")))
                                .put("DATA", data).put("SHOW_AS_POPUP", true)
                                .put("TITLE", this.rb.getString("o365.audit.col_name.modified_properties"));
                    }
                    case DAYS_TO_EXPIRE_FROM_MILLIS: {
                        // The value must be a Long. TimeUnit.toDays truncates toward zero: an
                        // expiry 36 hours ahead gives 1, and a past expiry gives a negative count.
                        long expiryDateInMillis = (long)dataValue;
                        long daysToExpire = TimeUnit.MILLISECONDS.toDays( expiryDateInMillis- System.currentTimeMillis());
                        return daysToExpire;
                    }

                    case BUILT_IN_CONTROLS:
                    case CLIENT_APP_TYPES:
                    case RISK_LEVEL_SIGN_IN:
                    case RISK_EVENT_TYPE:
                    case RISK_DETAIL:
                    case RISK_STATE:
                    case DETECTION_TIMING_TYPE:
                    case PLATFORMS:
                        // These types can hold several comma-separated values, each mapped to its
                        // localized text.
                        return getEnumDisplayValues(columnType, dataValue.toString(), this.rb);
                    case LOGON_TYPE:
                    case USER_TYPE:
                    case OBJECT_TYPE_BIGINT:
                    case OPERATION_RESULT_BIGINT:
                    case ENDPOINT_BIGINT:
                    case DEVICE_TYPE_BIGINT:
                    case ADD_ON_TYPE:
                    case RECORD_TYPE:
                    case ITEM_TYPE:
                    case EVENT_SOURCE:
                    case MODIFIED_GROUP_TYPE:
                    case AAD_AUDITLOG_RESULT:
                    case SIGNIN_RESULT:
                    case STATE:
                    case INCLUDED_USER_ACTIONS:
                    case GRANT_CONTROL_OPERATOR:
                    case SITE_MEMBER_TYPE:
                    case CONDITIONAL_ACCESS_STATUS:
                        // Single enum values; unknown values are shown as stored.
                        return getEnumDisplayValue(columnType, dataValue.toString(), this.rb);
                    case MFA_METHODS:
                    case METHODS_REGISTERED:
                    case AUTHENTICATION_CAPABLE:
                    case AUTHENTICATION_REGISTERED:
                    case AUTHENTICATION_ENABLED:
                    case USER_PREFERRED_METHOD:
                    case DEFAULT_MFA_METHOD:
                        return getEnumDisplayValues(columnType, dataValue.toString(), this.rb);
                    case DATETIME_UTC_STRING:
                    case DATETIME:
                    case ALL_DATE:
                    case FUTURE_DATE:
                    case PWD_EXPIRY_DATE:
                    case NEXT_LIFECYCLE_DATETIME:
                    case DATETIME_MFA_REMEMBER_DEVICE: 
			            // java.sql.Date is tested first because it is also a java.util.Date: it
			            // shows the date alone in the default zone. A Timestamp shows date and
			            // time in the user's zone, and anything else is parsed as ISO-8601 text
			            // and shown as a date in GMT.
			            if(dataValue instanceof java.sql.Date){
                            return onlyDateFormat.format(new Date(((java.sql.Date)dataValue).getTime()));
                        }else if(dataValue instanceof Timestamp){
                             return this.userDateFormat.format((java.sql.Timestamp) dataValue);
                        }
                        return this.gmtDateFormat.format(new java.sql.Timestamp((DateTime.parse(dataValue.toString())).getMillis()));
                    case GMT_DATETIME_UTC_STRING:
                    case GMT_DATE:
                    case GMT_DATE_FUTURE:
                        // These dates are shown date-only in GMT, except Timestamps from a
                        // search-index source, which use the date-only format in the default zone.
                        // Text is read as yyyy-MM-dd in UTC; text that does not parse is logged
                        // and returned unchanged.
                        if(dataValue instanceof java.sql.Date){
                            return gmtDateFormat.format(new Date(((java.sql.Date)dataValue).getTime()));
                        }else if(dataValue instanceof Timestamp){
                            if(this.isElasticSearchSource){
				                return onlyDateFormat.format(dataValue);
                            }
                            return this.gmtDateFormat.format((java.sql.Timestamp) dataValue);
                        }else{
                            try{
                                DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                return gmtDateFormat.format(new java.sql.Timestamp(format.parse(dataValue.toString()).getTime()));
                            }catch(Exception e){
                               DataHandler.logger.log(Level.INFO,"Exception while parsing date in data customizer",e);
                            }
                        }
                        return dataValue;
                    case INFINITE_DATE_RANGE:
                        // Strings here already hold the text written by getDBCustomizedValues, so
                        // only a Timestamp is reformatted.
                        return dataValue instanceof Timestamp ? onlyDateFormat.format((java.sql.Timestamp) dataValue) : dataValue;
                    case SECURITY_GROUP_ID: {
                        String inherited = this.rb.getString("o365.reports.license.inherited");
                        // Appends the localized inherited text directly to the group name stored
                        // for this column.
                        return dataValue + inherited;
                    }
                    case ENTITY_DETAILS: {                                                                                          // NO I18N
                        // Each element's ID and Type fields become a two-cell row. Unparseable
                        // text is returned as is and an empty array gives "-".
                        JSONArray arr = JSONUtil.parseToJSONArray(dataValue.toString());
                        JSONArray data = new JSONArray();
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject obj = arr.getJSONObject(i);
                                JSONArray row = new JSONArray();
                                row.put(new JSONObject().put("DATA", obj.get("ID")).put("ROWSPAN", 1));
                                row.put(new JSONObject().put("DATA", obj.get("Type")).put("ROWSPAN", 1));
                                data.put(row);
                            }
                        } else {
                            return dataValue;
                        }
                        return data.length() == 0 ? "-" : new JSONObject().put("HEADERS", new JSONArray().put(this.rb.getString("o365.audit.col_name.id")).put(this.rb.getString("o365.audit.param_name.type")))
                                .put("DATA", data).put("SHOW_AS_POPUP", true)
                                .put("TITLE", this.rb.getString("o365.audit.col_name.entity_details")); // NO I18N
                    }
                    case IP_TO_COUNTRY:
                    case ISO2_COUNTRY_CODE:
                        if (dataValue != null) {
                            // The resource key is built from the lower-cased country code; a code
                            // with no entry is shown as stored.
                            String c = new StringBuilder("o365.common.country_region.").append(dataValue.toString().toLowerCase()).toString();
                            return this.rb.containsKey(c) ? this.rb.getString(c) : dataValue;
                        }
                        return "-";
                    case CMDLET_PARAMETERS:
                    case EXTENDED_PROPERTIES: {
                        // Name and Value pairs become popup rows through
                        // getJSONArrayForPropertyPopUp; an empty array gives "-".
                        JSONArray clientObjects = JSONUtil.parseToJSONArray(dataValue.toString());
                        if (clientObjects == null) {
                            return dataValue;
                        }
                        JSONArray data = getJSONArrayForPropertyPopUp(clientObjects);
                        return clientObjects.length() == 0 ? "-" : new JSONObject().put("HEADERS", new JSONArray().put(this.rb.getString("o365.audit.param_name.name")).put(this.rb.getString("o365.audit.col_name.value")))
                                .put("DATA", data).put("SHOW_AS_POPUP", true)
                                .put("TITLE", this.rb.getString("o365.audit.col_name.extended_properties"));  // NO I18N
                    }
                    case JSONArrayOfValues:
                        try {
                            // Shown as the stored JSON text unless the array is empty, which gives
                            // "-". A JSONException is logged and the value returned as is.
                            JSONArray dataAsArray = JSONUtil.parseToJSONArray((String) dataValue);
                            if (dataAsArray.length() <= 0) {
                                return "-";
                            }
                            return dataValue.toString();
                        } catch (JSONException e) {
                            DataHandler.logger.log(Level.SEVERE, "", e);
                            return dataValue;
                        }
                    case LICENSE_MODIFIED_PROPERTIES: {
                        // Text that is not a JSON array breaks out of the switch, so the stored
                        // value is returned unchanged. Otherwise rows come from
                        // getLicenseModificationDetailsFormat, and an empty result gives "-".
                        JSONArray objects = JSONUtil.parseToJSONArray(dataValue.toString());
                        if (objects == null) {
                            break;
                        }
                        JSONArray data = getLicenseModificationDetailsFormat(dataValue.toString(), this.rb);
                        return data.isEmpty() ? "-" : new JSONObject().put("HEADERS", new JSONArray().put(this.rb.getString("o365.audit.param_name.name")).put(this.rb.getString("o365.audit.col_name.old_value")).put(this.rb.getString("o365.audit.col_name.new_value")))     //No I18N
                                .put("DATA", data).put("SHOW_AS_POPUP", true)
                                .put("TITLE", this.rb.getString("o365.audit.col_name.modified_properties"));    //No I18N
                    }

                    case SENSITIVITY_LABEL_EVENT_DATA: {                                                                          // NO I18N
                        // The top-level keys of the JSON object and their values' text become
                        // two-column popup rows; an empty object gives "-".
                        JSONObject sensitivityLabelEventData = JSONUtil.parseToJSONObject(dataValue.toString());
                        if (sensitivityLabelEventData == null) {
                            return dataValue;
                        }
                        JSONArray data = getJSONArrayForPropertyPopUp(sensitivityLabelEventData);
                        return sensitivityLabelEventData.isEmpty() ? "-" : new JSONObject().put("HEADERS", new JSONArray().put(this.rb.getString("o365.audit.param_name.name")).put(this.rb.getString("o365.audit.col_name.value"))).put("DATA", data).put("SHOW_AS_POPUP", true).put("TITLE", this.rb.getString("o365.audit.col_name.sensitivity_label_event_data"));  // NO I18N
                    }

                    case POLICY_DETAILS: {                                                                                          // NO I18N
                        // Every field of every object in the array becomes its own name/value row
                        // in one flat list.
                        JSONArray objectArray = JSONUtil.parseToJSONArray(dataValue.toString());
                        if (objectArray == null) {
                            return dataValue;
                        }
                        JSONArray data = getJSONArrayForPolicyDetailsPopUp(objectArray);
                        return objectArray.length() == 0 ? "-" : new JSONObject().put("HEADERS", new JSONArray().put(this.rb.getString("o365.audit.param_name.name")).put(this.rb.getString("o365.audit.col_name.value"))).put("DATA", data).put("SHOW_AS_POPUP", true).put("TITLE", this.rb.getString("o365.audit.col_name.policy_details"));  // NO I18N
                    }

                    case EXCHANGE_METADATA: {                                                                          // NO I18N
                        // Same two-column layout as the sensitivity label case, under its own
                        // title.
                        JSONObject metadata = JSONUtil.parseToJSONObject(dataValue.toString());
                        if (metadata == null) {
                            return dataValue;
                        }
                        JSONArray data = getJSONArrayForPropertyPopUp(metadata);
                        return metadata.isEmpty() ? "-" : new JSONObject().put("HEADERS", new JSONArray().put(this.rb.getString("o365.audit.param_name.name")).put(this.rb.getString("o365.audit.col_name.value"))).put("DATA", data).put("SHOW_AS_POPUP", true).put("TITLE", this.rb.getString("o365.audit.col_name.exchange_metadata"));  // NO I18N
                    }

                    case CLIENT: {
                        // With fewer than 5 parsed attributes, the summary text alone is shown;
                        // with more, the popup keeps the summary as HEADING and lists the details.
                        // A value the parser cannot read gives "-".
                        JSONArray clientObjects = JSONUtil.parseToJSONArray(dataValue.toString());
                        Map<UserAgentUtil.UA_ATTR, String> parsedData = UserAgentUtil.parseUserAgentAndGetMap(clientObjects, dataValue.toString());
                        if (parsedData == null) {
                            return "-";
                        }
                        String parsedString = UserAgentUtil.getParsedUserAgentMapString(parsedData);
                        if (parsedData.size() < 5) {
                            return parsedString;
                        } else {
                            clientObjects = UserAgentUtil.getUserAgentDataInPopUpFormat(parsedData, this.rb);
                            return clientObjects.length() == 0 ? "-" : new JSONObject().put("HEADING", parsedString).
                                    put("TITLE", rb.getString("o365.audit.param_name.more_info.title")).
                                    put("HEADERS", new JSONArray().put(this.rb.getString("o365.audit.param_name.name")).put(this.rb.getString("o365.audit.col_name.value"))).
                                    put("DATA", clientObjects).
                                    put("SHOW_AS_POPUP", true);
                        }
                    }
                    case ACTIVITY_PARAMETERS:
                    case ADDITIONAL_INFO: {
                        // Each key of the JSON object becomes a name/value row. The popup title
                        // depends on which of the two types this is.
                        JSONObject params = JSONUtil.parseToJSONObject(dataValue.toString());
                        if (params == null) {
                            return dataValue;
                        }
                        Iterator itr = params.keys();
                        JSONArray data = new JSONArray();
                        while (itr.hasNext()) {
                            String key = itr.next().toString();
                            JSONArray row = new JSONArray();
                            row.put(new JSONObject().put("DATA", key).put("ROWSPAN", 1));
                            row.put(new JSONObject().put("DATA", params.get(key)).put("ROWSPAN", 1));
                            data.put(row);
                        }
                        return params.length() == 0 ? "-" : new JSONObject().put("HEADERS", new JSONArray().put(this.rb.getString("o365.audit.param_name.name")).put(this.rb.getString("o365.audit.col_name.value")))
                                .put("DATA", data).put("SHOW_AS_POPUP", true)
                                .put("TITLE", columnType.equals(ColumnDataType.ADDITIONAL_INFO) ? this.rb.getString("o365.audit.col_name.additional_info") : this.rb.getString("o365.audit.col_name.activity_params"));
                    }

                    case DAYS_TO_EXPIRE: {
                        // The value must be a Timestamp; whole days to expiry, truncated toward
                        // zero and negative once expired.
                        long expiryDateInMillis = ((Timestamp)dataValue).getTime();
                        long daysToExpire = TimeUnit.MILLISECONDS.toDays( expiryDateInMillis- System.currentTimeMillis());
                        return daysToExpire;
                    }
                    case DAYS_SINCE_FROM_DATE: {
                        // Whole days since the stored time, truncated toward zero.
                        long lastActivityDateInMillis= ((Timestamp)dataValue).getTime();
                        long daysSince = TimeUnit.MILLISECONDS.toDays( System.currentTimeMillis()- lastActivityDateInMillis);
                        return daysSince;
                    }
                }
            } else {
                // Reached for null values and blank strings only; a non-blank message is treated
                // as a resource key.
                if (emptyDataCustomMessage != null && !(StringUtils.isBlank(emptyDataCustomMessage.toString()))) {
                    return this.rb.getString(emptyDataCustomMessage);
                }
                return "-";
            }
            /*  No Requirement to Customize data so return as in DB*/
            return dataValue;
        }

        /**
         * Expects each element to have Name and Value; a missing field throws JSONException to the
         * caller.
         */
        public static JSONArray getJSONArrayForPropertyPopUp(JSONArray clientObjects) {
            JSONArray data = new JSONArray();
            for (int index = 0; index < clientObjects.length(); index++) {
                JSONObject obj = clientObjects.getJSONObject(index);
                JSONArray row = new JSONArray();
                row.put(new JSONObject().put("DATA", obj.get("Name")).put("ROWSPAN", 1));
                row.put(new JSONObject().put("DATA", obj.get("Value")).put("ROWSPAN", 1));
                data.put(row);
            }
            return data;
        }

        /**
         * Each value is shown through toString, so nested objects and arrays appear as their JSON
         * text.
         */
        public static JSONArray getJSONArrayForPropertyPopUp(JSONObject clientObjects) {
            JSONArray data = new JSONArray();
            for (Iterator<String> keys = clientObjects.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object obj = clientObjects.get(key);
                JSONArray row = new JSONArray();
                row.put(new JSONObject().put("DATA", key).put("ROWSPAN", 1));
                row.put(new JSONObject().put("DATA", obj.toString()).put("ROWSPAN", 1));
                data.put(row);
            }

            return data;
        }

        /**
         * Every field of every element becomes one row, so several objects yield one flat list
         * with no separator between them.
         */
        public static JSONArray getJSONArrayForPolicyDetailsPopUp(JSONArray clientObjects) {
            JSONArray data = new JSONArray();
            for (int index = 0; index < clientObjects.length(); index++) {

                JSONObject obj = clientObjects.getJSONObject(index);

                for (String key : obj.keySet()) {
                    JSONArray row = new JSONArray();
                    row.put(new JSONObject().put("DATA", key).put("ROWSPAN", 1));
                    row.put(new JSONObject().put("DATA", obj.get(key).toString()).put("ROWSPAN", 1));
                    data.put(row);
                }

            }
            return data;
        }
    }

    /**
     * Wraps every result in a JSON object whose COLUMN_DATA holds the display value, adding
     * SHOW_AS_POPUP and SAMPLE_DATA for tables. Handles license lists, several JSON table types
     * chosen by numeric type codes, and user agents, then defers to DataCustomizer.
     */
    public static class ReportDataCustomizer extends DataCustomizer {
        public ReportDataCustomizer(Long reportId, Long userId) {
            super(reportId, userId);
        }

        public ReportDataCustomizer(Long reportId, Long userId, Boolean isESReport) {
            super(reportId, userId, isESReport);
        }

        /**
         * Any exception in the report-specific handling is logged and the value customized so far,
         * or the original value, is returned wrapped in COLUMN_DATA.
         */
        public Object getCustomizedData(Object dataValue, ColumnDataType columnType, JSONObject extendedProperties) throws JSONException, SQLException {
            Long columnDataType = (long) columnType.getColumnDataType();
            JSONObject rowData = new JSONObject();
            Object resultValue = dataValue;
            try {
                // Null and blank values go to the parent for the "-" or custom empty message, then
                // are wrapped below.
                if (dataValue == null || (dataValue instanceof String && StringUtils.isBlank(dataValue.toString()))) {
                    resultValue = super.getCustomizedData(dataValue, columnType, extendedProperties);
                } else {
                    ColumnDataType type = ColumnDataType.getColumnDataType(columnDataType);
                    if (ColumnDataType.SERVICE_NAMES == type || ColumnDataType.ACCOUNT_SKU_2 == type) {
                        // Each comma-separated SKU or plan name is upper-cased, mapped to its
                        // localized display name and joined back with commas.
                        String dataStr = (String) dataValue;
                        StringBuilder licensesSB = new StringBuilder();
                        String dataArr[] = dataStr.split(",");
                        for (String data : dataArr) {
                            if (licensesSB.length() > 0) {
                                licensesSB.append(",");
                            }
                            licensesSB.append(this.rb.getString(getDispNameForAccountSKU(data.toUpperCase())));
                        }
                        rowData.put("COLUMN_DATA", licensesSB.toString());
                        return rowData;
                    } else if (columnDataType.longValue() == 2301 || columnDataType.longValue() == 2336 || columnDataType.longValue() == 2306 || columnDataType.longValue() == 2307 || columnDataType.longValue() == 2321 || columnDataType.longValue() == 2311 || columnDataType.longValue() == 2322) {            // NO I18N
                        JSONArray dataAsArray = JSONUtil.parseToJSONArray((String) dataValue);
                        if (dataAsArray == null || dataAsArray.length() <= 0) {
                            rowData.put("COLUMN_DATA", "-");
                            return rowData;
                        }
                        rowData.put("SHOW_AS_POPUP", true);
                        JSONObject sampleObject = dataAsArray.getJSONObject(0);
                        // Only the first element's field names are used, so fields that appear
                        // only in later elements are not shown.
                        JSONArray headers = sampleObject.names();
                        JSONArray uiHeaders = null;
                        String clientVsServerHeaders = null;
                        if (columnDataType.longValue() == 2307) {
                            clientVsServerHeaders = "[{\"o365.reports.col_name.name\":\"Name\"}, {\"o365.audit.col_name.value\":\"Value\"} ]"; // NO I18N
                        }
                        if (columnDataType.longValue() == 2321) {
                            clientVsServerHeaders = "[{\"o365.reports.col_name.key\":\"key\"}, {\"o365.audit.col_name.value\":\"value\"} ]"; // NO I18N
                        }
                        if (columnDataType.longValue() == 2311) {
                            clientVsServerHeaders = "[{\"o365.reports.col_name.display_name\":\"displayName\"}, {\"o365.audit.col_name.old_value\":\"oldValue\"}, {\"o365.audit.col_name.new_value\":\"newValue\"} ]"; // NO I18N
                        }
                        if (columnDataType.longValue() == 2336) {
                            clientVsServerHeaders = "[{\"o365.reports.col_name.display_name\":\"Name\"}, {\"o365.audit.col_name.old_value\":\"OldValue\"}, {\"o365.audit.col_name.new_value\":\"NewValue\"} ]"; // NO I18N
                        }
                        if (columnDataType.longValue() == 2322) {
                            clientVsServerHeaders = "[{\"o365.reports.col_name.display_name\":\"displayName\"}, {\"o365.reports.col_name.user_principal_name\":\"userPrincipalName\"}, {\"o365.audit.param_name.type\":\"type\"}, {\"o365.reports.col_name.group_type\":\"groupType\"}, {\"o365.audit.col_name.id\":\"id\"}, {\"o365.reports.col_name.modified_properties\":\"modifiedProperties\"} ]"; // NO I18N
                        }

                        if (headers == null) {
                            headers = new JSONArray();
                        } else {

                            // For each field, "@" is removed and the first letter lower-cased; its
                            // camel-case words, joined with underscores by splitAndJoinCamelCase
                            // and lower-cased, form a column-name resource key. When the bundle
                            // has no such key, the raw field name takes its place.
                            if (clientVsServerHeaders == null) {
                                JSONArray array = new JSONArray();
                                for (int i = 0; i < headers.length(); i++) {
                                    String header = headers.optString(i, null);
                                    String h = header.replace("@", "");
                                    h = h.substring(0, 1).toLowerCase() + h.substring(1);
                                    String key = "o365.reports.col_name." + StringUtil.splitAndJoinCamelCase(h, false, "_").toLowerCase();
                                    array.put(new JSONObject().put(this.rb.containsKey(key) ? key : header, header));
                                }

                                clientVsServerHeaders = array.toString();
                            }
                            headers = new JSONArray();
                            uiHeaders = new JSONArray();
                            JSONArray clientServerValuesMap = new JSONArray(clientVsServerHeaders);


                            // Each mapping object has exactly one key: the resource key, whose
                            // value is the field name. headers collects the field names for
                            // reading cells, and uiHeaders their localized titles, in the same
                            // order.
                            for (int i = 0; i < clientServerValuesMap.length(); i++) {

                                String uiHeader = clientServerValuesMap.getJSONObject(i).keys().next();
                                String header = clientServerValuesMap.getJSONObject(i).optString(uiHeader, null);
                                headers.put(header);
                                uiHeaders.put(rb.getString(uiHeader));
                            }


                        }

                        JSONObject popupData = new JSONObject();
                        JSONArray displayHeaders = new JSONArray();
                        // uiHeaders is null only when the first element has no fields, and then
                        // headers is empty too, so displayHeaders is empty as well.
                        for (int it = 0; it < headers.length(); it++) {
                            String header = headers.optString(it, null);
                            displayHeaders.put(StringUtil.splitAndJoinCamelCase(header.substring(0, 1).toLowerCase() + header.substring(1), true, " "));
                        }
                        popupData.put("HEADERS", uiHeaders != null ? uiHeaders : displayHeaders);
                        JSONArray tableData = new JSONArray();

                        for (int i = 0; i < dataAsArray.length(); i++) {
                            JSONArray singleRow = new JSONArray();
                            for (int j = 0; j < headers.length(); j++) {
                                String value = dataAsArray.getJSONObject(i).optString(headers.optString(j, null), null);
                                // Missing values, the text "null" and blank text show as "-".
                                // License and service plan names become display names,
                                // "@odata.type" becomes the OBJECT_TYPE enum text, and fields
                                // listed in extendedProperties as dates are reformatted for the
                                // user.
                                if (value == null || "null".equalsIgnoreCase(value) || value.trim().isEmpty()) {
                                    singleRow.put("-");
                                } else {
                                    if (headers.optString(j, null).equalsIgnoreCase("LicenseName")) {
                                        singleRow.put(this.rb.getString(DataHandler.getDispNameForAccountSKU(value)));
                                    } else if (headers.optString(j, null).equalsIgnoreCase("ServicePlanName")) {
                                        singleRow.put(this.rb.getString(DataHandler.getDispNameForAccountSKU(value)));
                                    } else if (headers.optString(j, null).equalsIgnoreCase("@odata.type")) {
                                        singleRow.put(getEnumDisplayValue(ColumnDataType.OBJECT_TYPE, value, this.rb));
                                    } else if (includesDateinData(extendedProperties, headers.optString(j, null))) {
                                        singleRow.put(getParsedAndCustomizedDate(extendedProperties, value));
                                    } else {
                                        singleRow.put(value);
                                    }
                                }
                            }
                            tableData.put(singleRow);
                        }
                        popupData.put("DATA", tableData);
                        rowData.put("COLUMN_DATA", popupData);
                        return rowData;
                    } else if (columnDataType.longValue() == 2302) {
                        JSONArray dataAsArray = new JSONArray();
                        String dataStr = (String) dataValue;
                        // The JSON object becomes a two-column table whose titles come from
                        // extendedProperties HEADERS; each key goes under the first title and its
                        // value under the second. Without HEADERS the raw value is returned.
                        JSONObject dataAsObj = new JSONObject(dataStr);
                        Iterator<String> dataAsObjkeys = dataAsObj.keys();

                        JSONArray headers = extendedProperties.optJSONArray("HEADERS");
                        if (headers == null) {
                            rowData.put("COLUMN_DATA", dataValue);
                            return rowData;
                        }
                        for (int i = 0; i < headers.length(); i++) {
                            headers.put(i, this.rb.getString(headers.optString(i, null)));
                        }

                        while (dataAsObjkeys.hasNext()) {
                            String key = dataAsObjkeys.next();
                            JSONObject obj = new JSONObject();
                            obj.put(headers.optString(0, null), key);
                            obj.put(headers.optString(1, null), dataAsObj.get(key));
                            dataAsArray.put(obj);
                        }
                        // An empty object returns the raw text instead of an empty popup.
                        if (dataAsArray.length() > 0) {
                            rowData.put("SHOW_AS_POPUP", true);
                            JSONObject popupData = new JSONObject();
                            popupData.put("HEADERS", headers);
                            JSONArray tableData = new JSONArray();

                            for (int i = 0; i < dataAsArray.length(); i++) {
                                JSONArray singleRow = new JSONArray();
                                for (int j = 0; j < headers.length(); j++) {
                                    String val = dataAsArray.getJSONObject(i).optString(headers.optString(j, null), null);
                                    // Missing values and the texts "null" and "<null>" show as
                                    // "-".
                                    if (val == null || val.equalsIgnoreCase("null") || val.equalsIgnoreCase("<null>")) {
                                        singleRow.put("-");
                                    } else {
                                        singleRow.put(val);
                                    }
                                }
                                tableData.put(singleRow);
                            }
                            popupData.put("DATA", tableData);
                            rowData.put("COLUMN_DATA", popupData);
                            return rowData;
                        }
                        rowData.put("COLUMN_DATA", dataValue);
                        return rowData;
                    } else if ((columnDataType >= 2303 && columnDataType <= 2305) || columnDataType.longValue() == 2310) {
                        String dataStr = (String) dataValue;
                        JSONObject dataAsObj = new JSONObject(dataStr);
                        JSONArray tableData = new JSONArray();
                        boolean needPopup = true;
                        String colData = null;
                        if (columnDataType.longValue() == 2303) {
                            StringBuilder licensesSB = new StringBuilder();
                            Iterator<String> dataAsObjkeys = dataAsObj.keys();
                            while (dataAsObjkeys.hasNext()) {
                                String dataAsObjkey = dataAsObjkeys.next();
                                if (licensesSB.length() > 0) {
                                    licensesSB.append(",");
                                }
                                licensesSB.append(this.rb.getString(DataHandler.getDispNameForAccountSKU(dataAsObjkey)));
                            }
                            // One name or none: the name or "-" is shown as plain text and no
                            // popup is built.
                            if (licensesSB.indexOf(",") == -1) {
                                if (licensesSB.length() > 0) {
                                    colData = licensesSB.toString();
                                } else {
                                    colData = "-";
                                }
                                needPopup = false;
                            } else {
                                // Several names: the summary is cut after the first name with an
                                // ellipsis. abbreviate keeps maxWidth - 3 characters plus "...",
                                // so "Alpha,Beta" with maxWidth 8 gives "Alpha...", while "A,B"
                                // fits maxWidth 4 and stays unchanged.
                                colData = StringUtils.abbreviate(licensesSB.toString(), licensesSB.indexOf(",") + 3);
                            }
                        } else if (columnDataType.longValue() == 2304) {
                            StringBuilder servicesSB = new StringBuilder();
                            Iterator<String> dataAsObjkeys = dataAsObj.keys();
                            while (dataAsObjkeys.hasNext()) {
                                String dataAsObjkey = dataAsObjkeys.next();
                                Object dataAsObjVal = dataAsObj.get(dataAsObjkey);
                                if (dataAsObjVal instanceof JSONObject) {
                                    JSONObject statusObj = (JSONObject) dataAsObjVal;
                                    Iterator<String> statusObjkeys = statusObj.keys();
                                    while (statusObjkeys.hasNext()) {
                                        String statusObjkey = statusObjkeys.next();
                                        if (servicesSB.length() > 0) {
                                            servicesSB.append(",");
                                        }
                                        servicesSB.append(this.rb.getString(DataHandler.getDispNameForAccountSKU(statusObjkey)));
                                    }
                                }
                            }
                            if (servicesSB.indexOf(",") == -1) {
                                if (servicesSB.length() > 0) {
                                    colData = servicesSB.toString();
                                } else {
                                    colData = "-";
                                }
                                needPopup = false;
                            } else {
                                // Same cut as for licenses: the first service name followed by an
                                // ellipsis.
                                colData = StringUtils.abbreviate(servicesSB.toString(), servicesSB.indexOf(",") + 3);
                            }
                        }

                        boolean showAsPopup = false;
                        if (needPopup) {
                            // Lower-cased provisioning statuses to localized text; a status not
                            // listed is shown as stored.
                            JSONObject statusKeys = new JSONObject().put("success", this.rb.getString("o365.common.text.success")).put("disabled", this.rb.getString("o365.common.text.disabled")).put("error", this.rb.getString("o365.report.license_details.status.error")).put("pendinginput", this.rb.getString("o365.report.license_details.status.pendinginput")).put("pendingprovisioning", this.rb.getString("o365.report.license_details.status.pendingprovisioning")).put("pendingactivation", this.rb.getString("o365.report.license_details.status.pendingactivation"));
                            // Builds rows where the license cell spans all its service rows. For
                            // {"L": {"S1": "Success", "S2": ["a", "b"]}} the rows are [L (span 3),
                            // S1, Success], [S2 (span 2), a] and [b]. Only the first row of a
                            // group carries the spanning cells, which is why each row is added as
                            // soon as its last cell is placed.
                            Iterator<String> dataAsObjkeys = dataAsObj.keys();
                            while (dataAsObjkeys.hasNext()) {
                                showAsPopup = true;
                                String key = dataAsObjkeys.next();
                                JSONArray cols = new JSONArray();
                                JSONObject kobj = new JSONObject();
                                kobj.put("DATA", this.rb.getString(DataHandler.getDispNameForAccountSKU(key)));
                                cols.put(kobj);
                                Object val = dataAsObj.get(key);
                                // A plain status under the license itself gives a single two-cell
                                // row.
                                if (val instanceof String || val instanceof Long || val instanceof Integer) {
                                    JSONObject vobj = new JSONObject();
                                    if (val instanceof String) {
                                        val = statusKeys.optString(((String) val).toLowerCase(), (String) val);
                                    }
                                    vobj.put("DATA", val);
                                    vobj.put("ROWSPAN", 1);
                                    kobj.put("ROWSPAN", 1);
                                    cols.put(vobj);
                                } else if (val instanceof JSONObject) {
                                    JSONObject jo = (JSONObject) val;
                                    Iterator<String> joKeys = jo.keys();
                                    int jors = 0;
                                    while (joKeys.hasNext()) {
                                        jors++;
                                        String jkey = joKeys.next();
                                        Object jval = jo.get(jkey);
                                        JSONObject jko = new JSONObject();
                                        jko.put("DATA", this.rb.getString(DataHandler.getDispNameForAccountSKU(jkey)));
                                        cols.put(jko);
                                        if (jval instanceof String || jval instanceof Long || jval instanceof Integer) {
                                            jko.put("ROWSPAN", 1);
                                            JSONObject vobj = new JSONObject();
                                            if (jval instanceof String) {
                                                jval = statusKeys.optString(((String) jval).toLowerCase(), (String) jval);
                                            }
                                            vobj.put("DATA", jval);
                                            vobj.put("ROWSPAN", 1);
                                            cols.put(vobj);
                                        } else if (jval instanceof JSONArray) {
                                            JSONArray ja = (JSONArray) jval;
                                            // An array adds one row per element, so the license's
                                            // span grows by the array length minus the one row
                                            // already counted for this service.
                                            jors = jors + ja.length() - 1;
                                            jko.put("ROWSPAN", ja.length());
                                            for (int i = 0; i < ja.length(); i++) {
                                                Object jam = ja.get(i);
                                                // Array elements are shown as stored, without status
                                                // translation.
                                                if (jam instanceof String || jam instanceof Long || jam instanceof Integer) {
                                                    JSONObject jamo = new JSONObject();
                                                    jamo.put("DATA", jam);
                                                    jamo.put("ROWSPAN", 1);
                                                    cols.put(jamo);
                                                    if (cols.length() > 0) {
                                                        tableData.put(cols);
                                                        cols = new JSONArray();
                                                    }
                                                }
                                            }
                                        }
                                        if (cols.length() > 0) {
                                            tableData.put(cols);
                                            cols = new JSONArray();
                                        }
                                    }
                                    // jors now counts every row this license produced, so its cell
                                    // spans them all.
                                    kobj.put("ROWSPAN", jors);
                                }
                                if (cols.length() > 0) {
                                    tableData.put(cols);
                                }
                            }
                        }
                        // The licenses column is left out for 2310, whose rows start with the
                        // component. SAMPLE_DATA carries the abbreviated summary when one was
                        // built.
                        if (showAsPopup) {
                            JSONArray headers = new JSONArray();
                            if (columnDataType.longValue() != 2310) {
                                headers.put(this.rb.getString("o365.reports.col_name.licenses"));
                            }
                            headers.put(this.rb.getString("o365.reports.col_name.component"));
                            headers.put(this.rb.getString("o365.reports.col_name.provisioning_status"));
                            rowData.put("SHOW_AS_POPUP", true);
                            JSONObject popupData = new JSONObject();
                            popupData.put("HEADERS", headers);
                            popupData.put("DATA", tableData);
                            rowData.put("COLUMN_DATA", popupData);
                            if (colData != null) {
                                rowData.put("SAMPLE_DATA", colData);
                            }
                            return rowData;
                        } else if (colData != null) {
                            rowData.put("COLUMN_DATA", colData);
                            return rowData;
                        }

                        // Reached only when the object has no keys and no summary was built.
                        rowData.put("COLUMN_DATA", "-");
                        return rowData;
                    } else if (columnDataType.longValue() == 2308) {
                        // One popup table for all forwarding rules. A rule's name and description
                        // span as many rows as its longer list. The shorter list's last cell spans
                        // the remaining rows: ForwardTo [a, b, c] with ForwardAsAttachmentTo [x]
                        // gives rows [name, desc, a, x (span 3)], [b] and [c]. An empty list gets
                        // one blank cell spanning all rows, and a rule with both lists empty adds
                        // no rows.
                        String dataStr = (String) dataValue;
                        JSONArray dataAsObj = JSONUtil.parseToJSONArray(dataStr);
                        JSONArray tableData = new JSONArray();

                        JSONArray headers = new JSONArray();
                        headers.put(this.rb.getString("o365.reports.col_name.rule_name"));  // NO I18N
                        headers.put(this.rb.getString("o365.reports.col_name.description"));  // NO I18N
                        headers.put(this.rb.getString("o365.reports.col_name.forward_to"));  // NO I18N
                        headers.put(this.rb.getString("o365.reports.col_name.forward_to_as_attachment"));  // NO I18N
                        for (int dataIndex = 0; dataIndex < dataAsObj.length(); dataIndex++) {
                            JSONObject data = dataAsObj.getJSONObject(dataIndex);

                            String desc = data.optString("Description", null);  // NO I18N
                            String name = data.optString("Name", null);  // NO I18N
                            JSONArray forwardTo = data.has("ForwardTo") ? data.getJSONArray("ForwardTo") : new JSONArray();  // NO I18N
                            JSONArray forwardToAsAttachment = data.has("ForwardAsAttachmentTo") ? data.getJSONArray("ForwardAsAttachmentTo") : new JSONArray();// NO I18N
                            int maxRowSpan = Math.max(forwardTo.length(), forwardToAsAttachment.length());
                            for (int index = 0; index < forwardTo.length() || index < forwardToAsAttachment.length(); index++) {
                                JSONArray row = new JSONArray();
                                if (index == 0) {
                                    row.put(new JSONObject().put("DATA", name).put("ROWSPAN", maxRowSpan));
                                    row.put(new JSONObject().put("DATA", desc).put("ROWSPAN", maxRowSpan));
                                }
                                if (index < forwardTo.length()) {
                                    row.put(new JSONObject().put("DATA", forwardTo.get(index)).put("ROWSPAN", (forwardTo.length() < forwardToAsAttachment.length() && (index + 1) >= forwardTo.length() ? (forwardToAsAttachment.length() - forwardTo.length() + 1) : 1)));
                                } else if (forwardTo.length() == 0 && index == 0) {
                                    row.put(new JSONObject().put("DATA", " ").put("ROWSPAN", maxRowSpan));
                                }
                                if (index < forwardToAsAttachment.length()) {
                                    row.put(new JSONObject().put("DATA", forwardToAsAttachment.get(index)).put("ROWSPAN", (forwardToAsAttachment.length() < forwardTo.length() && (index + 1) >= forwardToAsAttachment.length() ? (forwardTo.length() - forwardToAsAttachment.length() + 1) : 1)));
                                } else if (forwardToAsAttachment.length() == 0 && index == 0) {
                                    row.put(new JSONObject().put("DATA", " ").put("ROWSPAN", maxRowSpan));
                                }
                                tableData.put(row);
                            }

                        }
                        rowData.put("SHOW_AS_POPUP", true);
                        JSONObject popupData = new JSONObject();
                        popupData.put("HEADERS", headers);
                        popupData.put("DATA", tableData);
                        rowData.put("COLUMN_DATA", popupData);
                        return rowData;

                    } else if (columnType.equals(ColumnDataType.CLIENT)) {
                        JSONArray clientObjects = JSONUtil.parseToJSONArray(dataValue.toString());

                        Map<UserAgentUtil.UA_ATTR, String> parsedData = UserAgentUtil.parseUserAgentAndGetMap(clientObjects, dataValue.toString());
                        if (parsedData == null) {
                            return new JSONObject().put("COLUMN_DATA", "-");
                        }
                        String parsedString = UserAgentUtil.getParsedUserAgentMapString(parsedData);
                        if (parsedData.size() < 5) {
                            return new JSONObject().put("COLUMN_DATA", parsedString);
                        } else {

                            clientObjects = new JSONArray();
                            clientObjects.put(new JSONArray().put(this.rb.getString("o365.audit.param_name.more_info.browser_name")).put((parsedData.get(UserAgentUtil.UA_ATTR.CLIENT_NAME))));
                            clientObjects.put(new JSONArray().put(this.rb.getString("o365.audit.param_name.more_info.browser_version")).put((parsedData.get(UserAgentUtil.UA_ATTR.CLIENT_VERSION))));
                            clientObjects.put(new JSONArray().put(this.rb.getString("o365.audit.param_name.more_info.device")).put((parsedData.get(UserAgentUtil.UA_ATTR.DEVICE_NAME))));
                            clientObjects.put(new JSONArray().put(this.rb.getString("o365.audit.param_name.more_info.os_name")).put((parsedData.get(UserAgentUtil.UA_ATTR.OS_NAME))));
                            clientObjects.put(new JSONArray().put(this.rb.getString("o365.audit.param_name.more_info.os_version")).put((parsedData.get(UserAgentUtil.UA_ATTR.OS_VERSION))));
                            clientObjects.put(new JSONArray().put(this.rb.getString("o365.audit.param_name.more_info.raw_data")).put((parsedData.get(UserAgentUtil.UA_ATTR.RAW_DATA))));

                            return clientObjects.length() == 0 ? new JSONObject() : new JSONObject().put("HEADING", parsedString).
                                    put("TITLE", rb.getString("o365.audit.param_name.more_info.title")).
                                    put("SHOW_AS_POPUP", true).put("COLUMN_DATA", new JSONObject().put("HEADERS", new JSONArray().put(this.rb.getString("o365.audit.param_name.name")).put(this.rb.getString("o365.audit.col_name.value"))).put("DATA", clientObjects));
                        }
                    } else {
                        // All other types use the parent's formatting, then are wrapped below.
                        resultValue = super.getCustomizedData(dataValue, columnType, extendedProperties);
                    }
                }
            } catch (Exception e) {
                DataHandler.logger.log(Level.INFO, "Exception in ReportCustomizer getCustomizedData:: ColumnType:: " + columnDataType, e);
            }

            rowData.put("COLUMN_DATA", resultValue);
            return rowData;
        }

        /**
         * True only when extendedProperties sets CONTAINS_DATE and lists this field name in KEYS.
         */
        private static boolean includesDateinData(JSONObject extendedProps, String header) {
            return extendedProps != null && extendedProps.optBoolean("CONTAINS_DATE") && com.calvodex.ads.fw.util.JSONUtil.hasObject(extendedProps.getJSONArray("KEYS"), header);
        }

        /**
         * Tries each pattern in FORMATS in order, in UTC, and formats the first successful parse
         * in the user's date format; if none parses, the text is returned unchanged. parse accepts
         * a matching prefix, so a shorter pattern listed first wins over a longer one and drops
         * the rest of the value.
         */
        public String getParsedAndCustomizedDate(JSONObject extendedProps, String value) {
            JSONArray formats = extendedProps.getJSONArray("FORMATS");
            for (int i = 0; i < formats.length(); i++) {
                try {
                    DateFormat format = new SimpleDateFormat(formats.getString(i), Locale.ENGLISH);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = format.parse(value);
                    return this.getSimpleDateFormat().format(date);
                } catch (Exception e) {
                    DataHandler.logger.log(Level.FINE, "Exception while formatting date - " + value + " , format - " + formats.getString(i));
                }
            }
            return value;
        }
    }



    /**
     * Produces plain text or flat JSON for exports. exportConfig, set by the caller after
     * construction, decides whether sizes are exported as raw byte counts.
     */
    public static class ExportDataCustomizer extends DataCustomizer {
        public ReportExporter.ExportConfig exportConfig = null;

        public ExportDataCustomizer() {
            super();
        }

        public ExportDataCustomizer(Long reportId, Long userId) {
            super(reportId, userId);
        }

        public ExportDataCustomizer(Long reportId, Long userId, Boolean isESReport) {
            super(reportId, userId, isESReport);
        }

        public Object getCustomizedData(Object dataValue, ColumnDataType columnType, JSONObject extendedProperties) throws JSONException, SQLException {
            // Null and blank values get the parent's "-" or custom empty message.
            if (dataValue == null || (dataValue instanceof String && StringUtils.isBlank(dataValue.toString()))) {
                return super.getCustomizedData(dataValue, columnType, extendedProperties);
            } else {
                Object value = dataValue;
                switch (columnType) {
                    case ENTITY_DETAILS:
                    case POLICY_DETAILS:
                        // Exported as the stored JSON text, not as a popup.
                        return value.toString();


                    case SIZE:
                        Number sizeInBytes = (dataValue instanceof String) ? getSizeInBytes((String) dataValue).longValue() : ((dataValue instanceof Long) ? (Long) dataValue : ((Integer) dataValue).longValue());
                        String formatSize = Optional.fromNullable(sizeInBytes).or(0L).toString();

                        // Spreadsheet and CSV exports keep the plain byte count, e.g. "2048",
                        // unless it is -1. Every other export type, or a missing exportConfig,
                        // gets the readable size text, and -1 always becomes the unlimited key.
                        if (sizeInBytes.equals((long) -1) || (this.exportConfig == null || (this.exportConfig.exportType != ReportExporter.ExportConstants.ExportType.XLS && this.exportConfig.exportType != ReportExporter.ExportConstants.ExportType.XLSX && this.exportConfig.exportType != ReportExporter.ExportConstants.ExportType.CSV && this.exportConfig.exportType != ReportExporter.ExportConstants.ExportType.CSVDE))) {
                            // Uses the byte count worked out above, whether the input was a number or text.
                            formatSize = getUICustomizedSize(sizeInBytes.longValue(), rb);
                        }

                        return rb.getString(formatSize);

                    case MODIFIED_PROPERTIES:
                    case AAD_MODIFIED_PROPERTIES:
                    case CMDLET_PARAMETERS:
                    case JSONArray:
                    case LICENSE_SERVICE_DETAILS:
                    case KEY_VALUE_COLLECTION:
                    case JSONArrayOfValues:
                        try {
                            // An empty or unparseable array exports "-". Otherwise the JSON text
                            // is written with escaped newline and carriage return sequences
                            // replaced by spaces, keeping each value on one line. A JSONException
                            // breaks out to the parent's formatting.
                            JSONArray dataAsArray = JSONUtil.parseToJSONArray((String) value);
                            if (dataAsArray == null || dataAsArray.isEmpty()) {
                                return "-";
                            }
                            String s = dataAsArray.toString();
                            s = s.replaceAll("\\\\n", " ").replaceAll("\\\\r", " ");
                            return s;
                        } catch (JSONException e) {
                            DataHandler.logger.log(Level.FINEST, "Exception in MODIFIED_PROPERTIES for Export customization ",e); //NO I18N
                            break;
                        }
                    case LICENSE_MODIFIED_PROPERTIES:

                        // Turns each table row into an object keyed by the localized header texts.
                        // A property with two new licenses and one old gives two objects: the
                        // first with name, old and new, the second with old "-" and the second new
                        // license.
                        JSONArray array = getLicenseModificationDetailsFormat(value.toString(), rb);
                        if (array == null || array.isEmpty()) {
                            return "-";
                        } else {
                            JSONArray result = new JSONArray();
                            JSONArray headers = new JSONArray().put(this.rb.getString("o365.audit.param_name.name")).put(this.rb.getString("o365.audit.col_name.old_value")).put(this.rb.getString("o365.audit.col_name.new_value"));
                            int headersLength = headers.length();
                            for (int i = 0; i < array.length(); i++) {
                                JSONArray row = array.getJSONArray(i);
                                JSONObject record = new JSONObject();
                                // Rows after the first for a property have no name cell, only 2
                                // cells. Starting j at headersLength - row.length() maps them onto
                                // the old and new value headers. Each cell is read at j minus that
                                // starting offset.
                                for (int j = (headersLength - row.length()); j < headersLength; j++) {                   // rows without the name cell start at the old value column
                                    record.put(headers.getString(j), row.getJSONObject(j - (headersLength - row.length())).optString("DATA", "-"));
                                }
                                result.put(record);
                            }
                            return result;
                        }
                    case LICENSE_DETAILS:
                        // Exports the license keys of the JSON object as display names joined by
                        // commas; text that is not a JSON object is exported unchanged.
                        String dataStr = (String) dataValue;
                        StringBuilder licensesSB = new StringBuilder();
                        try {
                            JSONObject dataAsObj = new JSONObject(dataStr);
                            Iterator<String> dataAsObjkeys = dataAsObj.keys();
                            while (dataAsObjkeys.hasNext()) {
                                String dataAsObjkey = dataAsObjkeys.next();
                                if (licensesSB.length() > 0) {
                                    licensesSB.append(",");
                                }
                                licensesSB.append(this.rb.getString(DataHandler.getDispNameForAccountSKU(dataAsObjkey.toUpperCase())));
                            }
                        } catch (JSONException je) {
                            return dataStr;
                        }
                        return licensesSB.toString();
                    case LICENSE_DETAILS_1:
                        // Exports the service keys nested under each license as display names
                        // joined by commas; licenses whose value is not an object add nothing.
                        dataStr = (String) dataValue;
                        StringBuilder servicesSB = new StringBuilder();
                        try {
                            JSONObject dataAsObj = new JSONObject(dataStr);
                            Iterator<String> dataAsObjkeys = dataAsObj.keys();
                            while (dataAsObjkeys.hasNext()) {
                                String dataAsObjkey = dataAsObjkeys.next();
                                Object dataAsObjVal = dataAsObj.get(dataAsObjkey);
                                if (dataAsObjVal instanceof JSONObject) {
                                    JSONObject statusObj = (JSONObject) dataAsObjVal;
                                    Iterator<String> statusObjkeys = statusObj.keys();
                                    while (statusObjkeys.hasNext()) {
                                        String statusObjkey = statusObjkeys.next();
                                        if (servicesSB.length() > 0) {
                                            servicesSB.append(",");
                                        }
                                        servicesSB.append(this.rb.getString(DataHandler.getDispNameForAccountSKU(statusObjkey.toUpperCase())));
                                    }
                                }
                            }
                        } catch (JSONException je) {
                            return dataStr;
                        }
                        return servicesSB.toString();
                    case LICENSE_DETAILS_2:
                        return value.toString();
                    case SERVICE_NAMES:
                        // Same comma-separated mapping as the report customizer: each name is
                        // upper-cased and shown by its display name.
                        dataStr = (String) value;
                        StringBuilder licensesSBServiceDetails = new StringBuilder();
                        String[] dataArr = dataStr.split(",");
                        for (String data : dataArr) {
                            if (licensesSBServiceDetails.length() > 0) {
                                licensesSBServiceDetails.append(",");
                            }
                            licensesSBServiceDetails.append(this.rb.getString(DataHandler.getDispNameForAccountSKU(data.toUpperCase())));
                        }
                        return licensesSBServiceDetails.toString();
                    case SERVICE_DETAILS:
                        // Exports the object with each key renamed to its display name and values
                        // unchanged. Two keys with the same display name end as one entry holding
                        // the later value.
                        dataStr = (String) value;
                        JSONObject serviceDetails = new JSONObject();
                        try {
                            JSONObject dataAsObj = new JSONObject(dataStr);
                            Iterator<String> dataAsObjkeys = dataAsObj.keys();
                            while (dataAsObjkeys.hasNext()) {
                                String dataAsObjkey = dataAsObjkeys.next();
                                serviceDetails.put(this.rb.getString(DataHandler.getDispNameForAccountSKU(dataAsObjkey.toUpperCase())), dataAsObj.get(dataAsObjkey));
                            }
                        } catch (Exception e) {
                            return dataStr;
                        }

                        return (serviceDetails.toString());

                    case EXTENDED_PROPERTIES:
                                    // Name and Value pairs become one JSON object; a repeated Name
                                    // keeps the later Value. Text that does not parse as an array
                                    // is exported as is.
                                    JSONArray extPropObject=JSONUtil.parseToJSONArray(dataValue.toString());
                                    if (extPropObject==null){
                                        return dataValue;
                                    }else {
                                        JSONObject exportData=new JSONObject();
                                        for (int i = 0; i <extPropObject.length() ; i++) {
                                        JSONObject dataObject=extPropObject.getJSONObject(i);
                                        exportData.put(dataObject.getString("Name"),dataObject.getString("Value"));
                                    }
                                    return exportData;

                                    }
                    case CLIENT:
                        // The parsed summary, followed by the detailed attribute JSON when more
                        // than one attribute was found; unreadable values give "-".
                        Map<UserAgentUtil.UA_ATTR, String> parsedData = UserAgentUtil.parseUserAgentAndGetMap(dataValue.toString());
                        return parsedData != null
                                ? UserAgentUtil.getParsedUserAgentMapString(parsedData)
                                + ((parsedData.size() > 1) ? (" " + UserAgentUtil.getUserAgentResourceJsonObject(parsedData, rb)) : "")
                                : "-";
                    default:

                        return super.getCustomizedData(dataValue, columnType, extendedProperties);
                }
                // Reached only when a case breaks, as the JSON array case does after a
                // JSONException.
                return super.getCustomizedData(dataValue, columnType, extendedProperties);
            }
        }

    }

    /**
     * Maps the group type names from different sources onto one set. Empty or null becomes
     * "Security"; the Exchange-style names and the names produced by the GROUP_TYPE case map to
     * the same targets, and "8" becomes "SharePoint Group". Any other value is returned unchanged.
     */
    public static String getModifiedGroupType(String groupType) {
        if (StringUtils.isEmpty(groupType) || groupType.equalsIgnoreCase("Security")) {
            groupType = "Security";
        } else if (groupType.equalsIgnoreCase("MailUniversalSecurityGroup") || groupType.equalsIgnoreCase("MailEnabledSecurity")) {
            groupType = "MailEnabledSecurityGroup";
        } else if (groupType.equalsIgnoreCase("MailUniversalDistributionGroup") || groupType.equalsIgnoreCase("DistributionList")) {
            groupType = "DistributionGroup";
        } else if (groupType.equalsIgnoreCase("GroupMailbox") || groupType.equalsIgnoreCase("Microsoft 365 Group")) {
            groupType = "Microsoft365Group";
        } else if (groupType.equalsIgnoreCase("8")) {
            groupType = "SharePoint Group";
        }
        return groupType;
    }

    /**
     * Reads this account's license rows that have a SKU_ID and fills licenseDetails: each row's
     * key maps to its SKU, next lifecycle date in milliseconds, status, services and
     * subscriptions. SERVICE_PLAN_DETAILS maps each service plan id to its SKU, plan name and SKU
     * id; a plan present in several SKUs keeps the last row read. A failure partway is logged and
     * keeps the entries added so far.
     */
    private void initializeLicenseDetails() {
        final String O365_SERVICE_LICENSE = "O365ServiceLicenseDetails";
        Criteria criteria = new Criteria(Column.getColumn(O365_SERVICE_LICENSE, ("O365_ACCOUNT_ID")), this.accountId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn(O365_SERVICE_LICENSE, "SKU_ID"), null, QueryConstants.NOT_EQUAL));
        try {
            DataObject licenseDO = CommonUtil.getPersistenceLite().get(O365_SERVICE_LICENSE, criteria);
            if (!licenseDO.isEmpty()) {
                Iterator<Row> licenseRows = licenseDO.getRows(O365_SERVICE_LICENSE);
                Row licenseRow;
                JSONObject servicePlanIdVsDets = null;
                while (licenseRows.hasNext()) {
                    licenseRow = licenseRows.next();
                    // Created on the first row, so an account without rows leaves licenseDetails
                    // null.
                    if (this.licenseDetails == null) {
                        this.licenseDetails = new JSONObject();
                        servicePlanIdVsDets = new JSONObject();
                    }

                    // SERVICES must hold JSON object text; plan ids are its keys and plan names
                    // its values.
                    JSONObject services = new JSONObject((String) licenseRow.get("SERVICES"));
                    for (String key : services.keySet()) {
                        JSONObject servicePlanObj = new JSONObject();
                        servicePlanObj.put("ACCOUNT_SKU", licenseRow.get("OBJECT_ID"));
                        servicePlanObj.put("SERVICE_PLAN_NAME", services.getString(key));
                        servicePlanObj.put("SKU_ID", licenseRow.get("SKU_ID"));
                        servicePlanIdVsDets.put(key, servicePlanObj);
                    }

                    JSONObject licenseObj = new JSONObject();
                    licenseObj.put("ACCOUNT_SKU", licenseRow.get("OBJECT_ID"));
                    if (licenseRow.get("NEXT_LIFECYCLE_DATE") != null) {
                        Date date = (Date) licenseRow.get("NEXT_LIFECYCLE_DATE");
                        licenseObj.put("NEXT_LIFECYCLE_DATE", date.getTime());
                    }
                    licenseObj.put("STATUS", licenseRow.get("STATUS"));
                    licenseObj.put("SERVICES", new JSONObject( (String) licenseRow.get("SERVICES")));
                    licenseObj.put("SUBSCRIPTIONS", new JSONObject( (String) licenseRow.get("SUBSCRIPTIONS")));
                    // Keyed by the column named by getLicenseDetailKey; the SERVICE_NAMES case
                    // looks entries up by the record's lower-cased Licenses value.
                    this.licenseDetails.put((String) licenseRow.get(getLicenseDetailKey()), licenseObj);
                }
                this.licenseDetails.put("SERVICE_PLAN_DETAILS", servicePlanIdVsDets);
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while initializing licenseDetails in RestAPIDataHandler", e);
        }
    }

    /**
     * Loads on first call; returns null while the account has no license rows.
     */
    public JSONObject getLicenseDetails() {
        if (this.licenseDetails == null) {
            initializeLicenseDetails();
        }
        return this.licenseDetails;
    }

    /**
     * Names the license table column whose value keys licenseDetails; package-private so that
     * choice can be changed in one place.
     */
    String getLicenseDetailKey() {
        return "OBJECT_ID";
    }

    /**
     * Turns license audit values into three-cell table rows of name, old value and new value. Only
     * four property names are handled and others are skipped. OldValue and NewValue must be JSON
     * array text, since a parse failure here is not caught. Rows per property equal the longer
     * array, and the name cell spans them. For old [] and new [A, B] the rows are [name (span 2),
     * "-", A] and ["-", B].
     */
    public static JSONArray getLicenseModificationDetailsFormat(String dataValue, ADSResourceBundle rb) {
        if (dataValue == null) {
            return null;
        }
        JSONArray objects = JSONUtil.parseToJSONArray(dataValue);
        JSONObject licenseSkuToDisp = getLicenseSKUsToDispValues();
        JSONObject skuIdVsPlan = getSkuIdVsPlan();
        if (objects == null) {
            return null;
        }
        JSONArray data = new JSONArray();
        for (int index = 0; index < objects.length(); index++) {
            JSONObject obj = objects.getJSONObject(index);
            String name = obj.optString("Name");
            String oldValues = obj.optString("OldValue");
            String newValues = obj.optString("NewValue");
            Set<String> supportedProperties = new HashSet<>(Arrays.asList("AssignedLicense", "AssignedPlan", "MethodExecutionResult.", "LicenseAssignmentDetail"));
            // Properties outside the supported set add no rows.
            if (!supportedProperties.contains(name)) {
                continue;

            }
            if (name.equals("MethodExecutionResult.")) {
                // This property is shown as one row with its values unchanged.
                JSONArray row = new JSONArray();
                row.put(new JSONObject().put("DATA", name).put("ROWSPAN", 1));
                row.put(new JSONObject().put("DATA", oldValues).put("ROWSPAN", 1));
                row.put(new JSONObject().put("DATA", newValues).put("ROWSPAN", 1));
                data.put(row);
                continue;
            }
            JSONArray rawOldValues = new JSONArray(oldValues);
            JSONArray rawNewValues = new JSONArray(newValues);
            int maxLen = Math.max(rawOldValues.length(), rawNewValues.length());
            for (int i = 0; i < maxLen; i++) {
                JSONArray row = new JSONArray();
                String oldValue = null;
                String newValue = null;
                if (i == 0) {
                    row.put(new JSONObject().put("DATA", name).put("ROWSPAN", maxLen));
                }
                if (name.equalsIgnoreCase("AssignedLicense")) {
                    if (i < rawOldValues.length()) {
                        // The SKU name is the part findSubStringBetween returns between "SkuName="
                        // and ",", upper-cased and mapped to its display key or text; an unmapped
                        // name is used as its own key.
                        String licenseSku = StringUtil.findSubStringBetween(rawOldValues.get(i).toString(), "SkuName=", ",").toUpperCase();
                        oldValue = rb.getString(licenseSkuToDisp.optString(licenseSku, licenseSku));
                    } else {
                        oldValue = "-";
                    }

                    if (i < rawNewValues.length()) {
                        String licenseSku = StringUtil.findSubStringBetween(rawNewValues.get(i).toString(), "SkuName=", ",").toUpperCase();
                        newValue = rb.getString(licenseSkuToDisp.optString(licenseSku, licenseSku));
                    } else {
                        newValue = "-";
                    }

                } else if (name.equalsIgnoreCase("AssignedPlan") || name.equalsIgnoreCase("LicenseAssignmentDetail")) {
                    // Each element is a JSON object. Plans are read from ServicePlanId and license
                    // assignments from SkuId; the id is mapped to a plan name through skuIdVsPlan
                    // and then to a display name, and an unmapped id is used as it is.
                    String key = name.equalsIgnoreCase("AssignedPlan") ? "ServicePlanId" : "SkuId";

                    if (i < rawOldValues.length()) {
                        String servicePlanId = new JSONObject(rawOldValues.get(i).toString()).getString(key);
                        String planSku = skuIdVsPlan.optString(servicePlanId, servicePlanId);
                        oldValue = rb.getString(licenseSkuToDisp.optString(planSku, planSku));
                    } else {
                        oldValue = "-";
                    }

                    if (i < rawNewValues.length()) {
                        String servicePlanId = new JSONObject(rawNewValues.get(i).toString()).getString(key);
                        String planSku = skuIdVsPlan.optString(servicePlanId, servicePlanId);
                        newValue = rb.getString(licenseSkuToDisp.optString(planSku, planSku));
                    } else {
                        newValue = "-";
                    }
                }
                // The old and new cells always follow, with "-" for the side whose array is
                // shorter.
                row.put(new JSONObject().put("DATA", oldValue).put("ROWSPAN", 1));
                row.put(new JSONObject().put("DATA", newValue).put("ROWSPAN", 1));
                data.put(row);

            }
        }

        return data;
    }

}

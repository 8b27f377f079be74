/*
 * Reads and writes per-user display preferences such as locale, time zone, date and time formats,
 * export password and report logo, kept as one row per user in O365PersonalizeSettings over a
 * single system-wide row in O365SystemDefaults. Reads start from the system row, overlay the
 * user's non-null columns, then add derived fields like offset and time standard. Writes go to the
 * user's row and, when the caller is the default admin, are also copied into the system row and
 * the privacy configuration. Locale resolution shares the in-memory userVsLocale map and two
 * lazily cached locale ids across all callers. Smaller helpers store uploaded files and handle
 * byte order marks in text input.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so the caches below are shared by every caller in the process.
 */
public class PersonalizeHandler {

    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Filled on the first getDefaultLocaleId call; stays null, and is looked up again on the next
     * call, while no id can be resolved.
     */
    private static Long productDefaultLocaleId = null;
    /**
     * Filled on the first getBrowserDefaultLocaleId call; stays null, and is retried later, if the
     * lookup fails or finds no row.
     */
    private static Long browserDefaultLocaleId = null;
    /**
     * Maps user id to locale id; the value may be null. Every access in this class synchronizes on
     * the map, and updateSettings, restoreDefaults and getLocaleForUser all write to it.
     */
    public static HashMap<Long, Long> userVsLocale = new HashMap<>();

    public static JSONObject getPersonalizeSettings(Long userId) {
        return getPersonalizeSettings(userId, HDTAuthHandler.getDefaultADSResourceBundle(userId));
    }

    /**
     * Extends the merged user settings with the option lists a settings form needs. The locale
     * comes from the given bundle, falling back to the product default when the bundle reports
     * none.
     */
    public static JSONObject getPersonalizeSettings(Long userId, ADSResourceBundle rb) {
        JSONObject personalizeSettings = null;
        try {
            personalizeSettings = getUserPersonalizedSettings(userId);
            Locale locale = rb.getLocale() != null ? rb.getLocale() : I18NUtil.getDefaultLocale();
            personalizeSettings.put("AVAILABLE_TIME_ZONES", TimeZoneHandler.getAvailableTimeZones(locale));
            personalizeSettings.put("AVAILABLE_DATE_FORMATS", TimeZoneHandler.getDateFormats(rb));
            personalizeSettings.put("AVAILABLE_TIME_FORMATS", TimeZoneHandler.getTimeFormats(rb));
            final JSONArray localedetails = new JSONArray();

            try {
                // A failure while reading the locale table is caught here, so AVAILABLE_LOCALE is
                // still added, as an empty array, and the other lists are kept.
                DataObject dO = CommonUtil.getPersistence().get("ADSLocaleDetails", (Criteria) null);
                if (!dO.isEmpty()) {
                    Iterator it = dO.getRows("ADSLocaleDetails");
                    while (it.hasNext()) {
                        JSONObject localeObj = new JSONObject();
                        Row row = (Row) it.next();
                        // SERVER_VALUE is the numeric LOCALE_ID that updateSettings later receives
                        // back as USER_LOCALE; CLIENT_VALUE is the translated display name.
                        localeObj.put("SERVER_VALUE", Long.parseLong(row.get("LOCALE_ID").toString()));
                        localeObj.put("CLIENT_VALUE", rb.getString(row.get("DISPLAY_NAME").toString()));
                        localedetails.put(localeObj);
                    }
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
            personalizeSettings.put("AVAILABLE_LOCALE", localedetails);

        } catch (Exception ex) {
            // On any earlier failure the result is whatever was built so far, or null if
            // getUserPersonalizedSettings itself threw.
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return personalizeSettings;
    }

    public static JSONObject getUserPersonalizedSettings(Long userId) throws DataAccessException, JSONException {
        return getUserPersonalizedSettings(userId, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public static JSONObject getUserPersonalizedSettings(Long userId, ADSResourceBundle rb) throws DataAccessException, JSONException {
        // Starts from a copy of the system defaults, so any value the user never set falls back to
        // the system row.
        JSONObject personalizeSettings = getDefaultSettings();

        Criteria c = new Criteria(Column.getColumn("O365PersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL);

        DataObject dO = CommonUtil.getPersistence().get("O365PersonalizeSettings", c);

        if (!dO.isEmpty()) {
            Row row = dO.getFirstRow("O365PersonalizeSettings");
            List<String> columns = row.getColumns();
            for (String col : columns) {
                // Branding and login-page columns are never taken from the user's row, so those
                // keys keep their system-wide values even when the user row holds something.
                if (row.get(col) != null && !col.equals("BROWSER_TITLE") && !col.equals("LOGO_WIDTH") && !col.equals("LOGO_HEIGHT")
                        && !col.equals("FAVICON_PATH") && !col.equals("THEME_COLOR") && !col.equals("ENABLE_REMEMBER_ME") && !col.equals("ENABLE_FORGOT_PWD")) {
                    personalizeSettings.put(col, row.get(col));
                }
            }
        }

        Locale locale = null;
        // USER_LOCALE is derived only when neither the system row nor the user row supplied it:
        // first the user's stored locale, then the product default. IS_BROWSER_LOCALE is set only
        // on this path.
        if (!personalizeSettings.has("USER_LOCALE")) {
            Long localeId = I18NUtil.getLocaleId(userId);
            if (localeId == null) {
                localeId = getDefaultLocaleId();
            }
            personalizeSettings.put("USER_LOCALE", localeId);
            personalizeSettings.put("IS_BROWSER_LOCALE", localeId.equals(getBrowserDefaultLocaleId()));

        }
        // Falls back to the JVM's default zone id when neither row has a time zone.
        if (!personalizeSettings.has("TIME_ZONE")) {
            personalizeSettings.put("TIME_ZONE", TimeZone.getDefault().getID());
        }
        try {
            // Both derived fields are computed from whatever TIME_ZONE ended up in the object,
            // whether stored or taken from the JVM default.
            personalizeSettings.put("OFFSET_IN_MINUTE", TimeZoneHandler.getOffsetInMintes(personalizeSettings.optString("TIME_ZONE", null)));
            personalizeSettings.put("TIME_STANDARD", TimeZoneHandler.getShortTimeZoneId(personalizeSettings.optString("TIME_ZONE", null)));

            // When no export password was found, the one from the privacy configuration is shown.
            // A failure in this block leaves the fields added before it in place.
            if (!personalizeSettings.has("EXPORT_PASSWORD")) {
                dO = CommonUtil.getPersistence().get("ADSPrivacyConfiguration", (Criteria) null);
                if (!dO.isEmpty()) {
                    Row row = dO.getFirstRow("ADSPrivacyConfiguration");
                    personalizeSettings.put("EXPORT_PASSWORD", row.get("EXPORT_FILE_PASSWORD"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return personalizeSettings;
    }

    /**
     * Copies every non-null column of the first O365SystemDefaults row into a new JSON object. It
     * returns null when the table is empty or the read fails, and callers that put into the result
     * rely on the row existing.
     */
    public static JSONObject getDefaultSettings() {
        JSONObject personalizeSettings = null;
        try {
            DataObject dO = CommonUtil.getPersistence().get("O365SystemDefaults", (Criteria) null);
            if (!dO.isEmpty()) {
                personalizeSettings = new JSONObject();
                Row row = dO.getFirstRow("O365SystemDefaults");
                List<String> columns = row.getColumns();
                for (String col : columns) {
                    if (row.get(col) != null) {
                        personalizeSettings.put(col, row.get(col));
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
        return personalizeSettings;
    }

    public static void updateSettings(Long userId, JSONObject personalizeSettings) {
        try {
            // The cache is updated before the database write, so a later failure in this method
            // still leaves the new locale in the cache.
            if (personalizeSettings.has("USER_LOCALE")) {
                synchronized (userVsLocale) {
                    userVsLocale.put(userId, personalizeSettings.getLong("USER_LOCALE"));
                }
            }
            Criteria c = new Criteria(Column.getColumn("O365PersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL);

            DataObject dO = CommonUtil.getPersistence().get("O365PersonalizeSettings", c);
            Row row = null;
            if (!dO.isEmpty()) {
                row = dO.getRow("O365PersonalizeSettings");

                String reportsLogoPath = (String) row.get("REPORTS_LOGO_PATH");

                // The stored reports logo file is deleted only when a logo was stored, the request
                // carries a logoChanged key, and REPORTS_LOGO_PATH is missing or empty in the
                // request.
                if (StringUtils.isNotBlank(reportsLogoPath) && personalizeSettings.has("logoChanged") && personalizeSettings.optString("REPORTS_LOGO_PATH", "").length() == 0) {
                    String webappDirectory = ProductHandler.INSTALL_LOCATION + ProductHandler.getRelativeWebappDirectory();
                    String filePath = webappDirectory + reportsLogoPath;
                    File logoFile = new File(filePath);
                    // The stored relative path is resolved against the webapp directory and
                    // deleted only if its canonical form lies under that directory; otherwise the
                    // file is kept and only logged.
                    if (isInsideDirectory(new File(webappDirectory), logoFile)) {
                        FileUtils.forceDelete(logoFile);
                    } else {
                        logger.log(Level.INFO, "Reports logo path is outside the webapp directory: " + reportsLogoPath);
                    }
                }

                updateRows(personalizeSettings, row);
                dO.updateRow(row);

            } else {
                // When the user has no row yet, USER_ID is set before updateRows copies the other
                // columns, and the new row is inserted by the update call below.
                row = new Row("O365PersonalizeSettings");
                row.set("USER_ID", userId);
                updateRows(personalizeSettings, row);
                dO.addRow(row);
            }

            CommonUtil.getPersistence().update(dO);
            // The default admin's choices are also written into the system defaults row, so they
            // become the fallback values every other user reads through getDefaultSettings.
            if (RoleHandler.isDefaultAdmin(userId)) {
                dO = CommonUtil.getPersistence().get("O365SystemDefaults", (Criteria) null);
                row = dO.getFirstRow("O365SystemDefaults");

                updateRows(personalizeSettings, row);
                dO.updateRow(row);

                CommonUtil.getPersistence().update(dO);

                if (personalizeSettings.has("EXPORT_PASSWORD")) {
                    dO = CommonUtil.getPersistence().get("ADSPrivacyConfiguration", (Criteria) null);
                    if (!dO.isEmpty()) {

                        row = dO.getFirstRow("ADSPrivacyConfiguration");
                        row.set("EXPORT_FILE_PASSWORD", personalizeSettings.optString("EXPORT_PASSWORD", null));
                        dO.updateRow(row);
                    } else {
                        row = new Row("ADSPrivacyConfiguration");
                        // A new privacy row reuses the admin's user id as its CONFIG_ID.
                        row.set("CONFIG_ID", userId);
                        row.set("EXPORT_FILE_PASSWORD", personalizeSettings.optString("EXPORT_PASSWORD", null));
                        dO.addRow(row);
                    }
                    CommonUtil.getPersistence().update(dO);

                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the check. The
     * trailing separator is needed because a plain prefix test would accept a sibling folder: with
     * base /opt/web, the path /opt/webapp/x would otherwise count as inside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Copies only keys that match a column of the row; other keys, such as logoChanged, are
     * ignored. Each value is passed as a string and converted to the column's SQL type. Example:
     * {"TIME_ZONE":"Asia/Tokyo","x":1} sets only TIME_ZONE. A conversion failure stops the loop,
     * keeping the columns already set.
     */
    private static void updateRows(JSONObject personalizeSettings, Row row) {
        try {

            List<String> columns = row.getColumns();
            for (String col : columns) {
                if (personalizeSettings.has(col)) {
                    row.set(col, MetaDataUtil.convert(personalizeSettings.optString(col, null), row.getColumnType(col)));
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Clears the user's row back to nulls, resets the system row when the caller is the default
     * admin, and drops the user's stored locale so later lookups fall back to the product default.
     */
    public static void restoreDefaults(Long userId) {
        try {
            Criteria c = new Criteria(Column.getColumn("O365PersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL);
            DataObject dOO = CommonUtil.getPersistence().get("O365PersonalizeSettings", c);
            if (!dOO.isEmpty()) {
                Row roww = dOO.getFirstRow("O365PersonalizeSettings");

                List<String> columns = roww.getColumns();
                for (String col : columns) {
                    // These five columns survive a reset; every other column is set to a null of
                    // its own type, which makes reads fall back to the system defaults.
                    if (!col.equals("USER_ID") && !col.equals("EXPORT_PASSWORD") && !col.equals("REPORTS_LOGO_PATH") && !col.equals("ALL_HEADER")  && !col.equals("EXCLUDE_GRAPH")) {
                        roww.set(col, MetaDataUtil.convert(null, roww.getColumnType(col)));
                    }
                }

                dOO.updateRow(roww);

                CommonUtil.getPersistence().update(dOO);
            }
            if (RoleHandler.isDefaultAdmin(userId)) {
                DataObject dO = CommonUtil.getPersistence().get("O365SystemDefaults", (Criteria) null);
                Row row = dO.getFirstRow("O365SystemDefaults");

                // The format and time zone defaults are reloaded from the product settings XML
                // under the install directory; if that file is absent they keep their current
                // values, while the logo is cleared either way.
                File productSettingsFilePath = new File(ProductHandler.INSTALL_LOCATION
                        + File.separator + "conf" + File.separator + "o365" + File.separator + "O365ProductSetting.xml");
                if (productSettingsFilePath.exists()) {
                    DataObject xmlDo = Xml2DoConverter.transform(productSettingsFilePath.toURL());
                    Row systemDefaultsRow = xmlDo.getRow("O365SystemDefaults");
                    row.set("TIME_FORMAT", systemDefaultsRow.get("TIME_FORMAT"));
                    row.set("DATE_FORMAT", systemDefaultsRow.get("DATE_FORMAT"));
                    row.set("TIME_ZONE", systemDefaultsRow.get("TIME_ZONE"));
                }

                row.set("LOGO_PATH", null);
                dO.updateRow(row);

                CommonUtil.getPersistence().update(dO);

                deleteCustomLogo();
            }

            // Deletes the user's rows in ADSUserVsLocale and then caches the product default id,
            // so getLocaleForUser does not read the deleted value back.
            c = new Criteria(Column.getColumn("ADSUserVsLocale", "USER_ID"), userId, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(c);
            Long defaultLocaleId = getDefaultLocaleId();
            synchronized (userVsLocale) {
                userVsLocale.put(userId, defaultLocaleId);
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Passes straight through to ChangePasswordHandler; its exceptions reach the caller unchanged.
     */
    public static void changePassword(String oldPass, String newPass) throws Exception {

        ChangePasswordHandler.changePassword(oldPass, newPass);
    }

    /**
     * Removes the fixed uploaded product logo under the webapp's images/uploaded folder. The
     * result of delete is ignored, so a file that cannot be removed is not reported.
     */
    public static void deleteCustomLogo() {
        String serverHome = com.calvodex.o365.server.admin.ProductHandler.INSTALL_LOCATION;

        String directory = new String(serverHome + com.calvodex.o365.server.admin.ProductHandler.getRelativeWebappDirectory() + "images" + File.separator + "uploaded");
        File logo = new File(directory + File.separator + "PRODUCT_LOGO.png");
        if (logo.exists()) {
            logo.delete();
        }
    }

    /**
     * Reads the whole source file into memory, creates the target folder if needed, and writes the
     * bytes to directory/fileName, replacing any existing file, then returns the absolute path
     * written.
     */
    public static String storeFile(File file, String directory, String fileName) throws Exception {

        FileOutputStream fOut = null;
        try {
            final byte[] bytes = Files.readAllBytes(file.toPath());

            File saveDir = new File(directory);
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            File saveFile = new File(directory + File.separator + fileName);
            fOut = new FileOutputStream(saveFile);
            fOut.write(bytes);
            return saveFile.getAbsolutePath();
        } catch (FileNotFoundException ex) {
            throw new Exception("o365.personalize.logo.file_not_found");
        } catch (IOException ex) {
            throw new Exception("o365.personalize.logo.io_excep");
        } finally {
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
    }

    /**
     * Tests the five mark patterns in array order and strips the first one that matches the start
     * of the input; with no match the same array is returned unchanged. The length check lets
     * inputs shorter than a pattern simply fail that pattern.
     */
    public static byte[] removeBOM(byte[] array) {
        byte[] UTF8_BOM = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        byte[] UTF16BE_BOM = new byte[]{(byte) 0xFE, (byte) 0xFF};
        byte[] UTF16LE_BOM = new byte[]{(byte) 0xFF, (byte) 0xFE};
        byte[] UTF32BE_BOM = new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0xFE, (byte) 0xFF};
        byte[] UTF32LE_BOM = new byte[]{(byte) 0xFF, (byte) 0xFE, (byte) 0xFE, (byte) 0xFF};

        byte[][] BOMS = new byte[][]{UTF8_BOM, UTF16BE_BOM, UTF16LE_BOM, UTF32BE_BOM, UTF32LE_BOM};
        for (byte[] BOM : BOMS) {
            boolean hasBOM = true;
            for (int i = 0; i < BOM.length; i++) {
                if (array.length <= i || array[i] != BOM[i]) {
                    hasBOM = false;
                    break;
                }
            }
            if (hasBOM) {
                return ArrayUtils.subarray(array, BOM.length, array.length);
            }
        }
        return array;
    }

    public static InputStreamReader getInputStreamReader(InputStream inputStream) throws IOException {
        return getInputStreamReader(inputStream, null);
    }

    /**
     * With no encoding given, the stream is wrapped so a leading byte order mark is detected and
     * excluded from the returned text, and its charset is used, defaulting to UTF-8 when none is
     * found. With an explicit encoding the stream is used as is and any mark stays in the text.
     */
    public static InputStreamReader getInputStreamReader(InputStream inputStream, String encoding) throws IOException {
        if (encoding == null) {
            BOMInputStream bOMInputStream = new BOMInputStream(inputStream, false, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE);
            ByteOrderMark bom = bOMInputStream.getBOM();
            String charsetName = bom == null ? "UTF-8" : bom.getCharsetName();
            return new InputStreamReader(bOMInputStream, charsetName);
        }
        return new InputStreamReader(inputStream, encoding);
    }

    /**
     * Expects a name such as "fr_FR", split into language "fr" and country "FR" for the lookup. A
     * name without an underscore makes the split throw, which is caught and yields null, as does a
     * missing row.
     */
    private static Long getLocaleId(String localeName) {
        try {
            DataObject dO = CommonUtil.getPersistenceLite().get("ADSLocaleDetails", new Criteria(Column.getColumn("ADSLocaleDetails", "LANGUAGE"), localeName.split("_")[0], QueryConstants.EQUAL)
                    .and(Column.getColumn("ADSLocaleDetails", "COUNTRY"), localeName.split("_")[1], QueryConstants.EQUAL));
            if (dO.isEmpty()) {
                return null;
            }
            return (Long) dO.getFirstRow("ADSLocaleDetails").get("LOCALE_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Counts the inbuilt technician logins still present.
     *
     * @return true when fewer than four of them remain
     */
    public static boolean isAnyTechnicianDeletedByUser() {
        int count = 0;
        boolean status = false;

        Connection connection = null;
        DataSet dataSet = null;

        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sq.addSelectColumn(Column.getColumn("AaaLogin", "NAME").count());
        // Counts only login names in the inbuilt technician list that use the product's own
        // authentication domain.
        Criteria selCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), ProductHandler.getProductDefaults().getInbuiltTechnicians().toArray(), QueryConstants.IN);
        selCrit = selCrit.and(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, QueryConstants.EQUAL);

        sq.setCriteria(selCrit);

        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(sq, connection);

            if (dataSet.next()) {
                count = (Integer) dataSet.getValue(1);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        // If the query fails, count stays 0 and the method returns true. Example: three matching
        // logins give 3 < 4, so true; four or more give false.
        if (count < 4) {
            status = true;
        }

        return status;
    }

    public static Long getBrowserDefaultLocaleId() {
        if (browserDefaultLocaleId == null) {
            try {
                // The locale row whose language is "--" is the marker id; callers here treat it as
                // meaning the locale comes from the request rather than from a fixed language.
                DataObject dO = CommonUtil.getPersistenceLite().get("ADSLocaleDetails", new Criteria(Column.getColumn("ADSLocaleDetails", "LANGUAGE"), "--", QueryConstants.EQUAL));
                if (!dO.isEmpty()) {
                    browserDefaultLocaleId = (Long) dO.getFirstRow("ADSLocaleDetails").get("LOCALE_ID");
                }
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        return browserDefaultLocaleId;
    }

    public static Long getDefaultLocaleId() {
        if (productDefaultLocaleId == null) {
            String productLocale = ProductHandler.getProductDefaultLocale();
            // A missing or "en_US" product locale maps to the browser-marker id; any other name is
            // looked up by language and country through getLocaleId.
            if (productLocale == null || productLocale.equals("en_US")) {
                productDefaultLocaleId = getBrowserDefaultLocaleId();
            } else {
                productDefaultLocaleId = getLocaleId(productLocale);
            }
        }
        return productDefaultLocaleId;
    }

    /**
     * Resolves the default admin's locale like other users, but returns the placeholder
     * Locale("--","--") instead of a real locale when the id is the browser marker. Returns null
     * on failure or when no id resolves.
     */
    public static Locale getAdminLocale() {
        try {
            Long userId = RoleHandler.getDefaultAdminUserId();
            Long localeId = I18NUtil.getLocaleId(userId);
            if (localeId == null) {
                localeId = getDefaultLocaleId();
            }
            if (localeId != null && localeId.equals(getBrowserDefaultLocaleId())) {
                return new Locale("--", "--");
            } else {
                return localeId != null ? I18NUtil.getLocale(localeId) : null;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    public static Boolean isResourceBundleExist(Locale locale) {
        try {
            // Matches on language only, so any stored locale row with that language counts,
            // whatever its country.
            DataObject dObj = CommonUtil.getPersistence().get("ADSLocaleDetails", new Criteria(Column.getColumn("ADSLocaleDetails", "LANGUAGE"), locale.getLanguage(), QueryConstants.EQUAL));
            if (!dObj.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Resolution order: a locale string in the session wins; otherwise the user's cached or stored
     * id, then the product default id. An id equal to the browser marker yields a locale derived
     * from the request.
     */
    public static Locale getLocaleForUser(Long userId, HttpServletRequest request) {
        Long localeId;
        synchronized (userVsLocale) {
            // A missing key is filled from storage even when storage returns null, and that null
            // is replaced by the default id below.
            if (!userVsLocale.containsKey(userId)) {
                userVsLocale.put(userId, I18NUtil.getLocaleId(userId));
            }
            localeId = userVsLocale.get(userId);
        }
        Locale productLocale = I18NUtil.getProductLocale();
        if (localeId == null) {
            localeId = getDefaultLocaleId();
            synchronized (userVsLocale) {
                userVsLocale.put(userId, localeId);
            }
        }
        Locale requestLocale = productLocale;
        if (request != null) {
            HttpSession httpSession = request.getSession();
            String sessLocale = (String) httpSession.getAttribute("M365_USER_LOCALE");
            if (sessLocale != null) {
                return I18NUtil.getLocale(sessLocale);
            }
            try {
                Locale bundleLocale = I18N.getInstance().getBundle(request.getLocale()).getLocale();
                // The request locale is used only when the bundle chosen for it has the same
                // language as the request. Example: a request for "de" that resolves to an "en"
                // bundle falls back to the product locale.
                requestLocale = bundleLocale.getLanguage().equals(request.getLocale().getLanguage()) ? bundleLocale : productLocale;
            } catch (Exception e) {
                logger.log(Level.INFO, e.getMessage(), e);
            }
        }
        if (localeId != null) {
            return localeId.equals(getBrowserDefaultLocaleId()) ? requestLocale : I18NUtil.getLocale(localeId);
        } else {
            // With no id at all, a product locale whose language is "--" defers to the request
            // locale.
            return "--".equalsIgnoreCase(productLocale.getLanguage()) ? requestLocale : productLocale;
        }
    }
    
      public static Boolean isExportPasswordProtected(Long userId)
    {
        // Builds the full settings, option lists included, just to read one key; optString yields
        // an empty string when the key is absent, so the result is false.
        return StringUtils.isNotBlank(getPersonalizeSettings(userId).optString("EXPORT_PASSWORD"));
    }
      public static void updateForgetPasswordLink(Boolean isEnableForgetPwd) throws Exception {
        updateO365SystemDefaults("ENABLE_FORGOT_PWD", isEnableForgetPwd);
    }

    public static void updateO365SystemDefaults(String colName, Object value) {

        try {
            // The query has no criteria, so the column is set on every row of O365SystemDefaults.
            // Failures are only logged, so callers such as updateForgetPasswordLink never see
            // them.
            UpdateQuery updateQuery = new UpdateQueryImpl("O365SystemDefaults");
            updateQuery.setUpdateColumn(colName, value);
            CommonUtil.getPersistenceLite().update(updateQuery);
        } catch (Exception ex) {
            logger.log(Level.INFO, "Caught exception while changing Parameter:"+colName+" in DB." + ex);
        }
    }
        /**
         * Returns an empty string instead of null when the request has no nonce attribute, so
         * callers can insert it into output without a null check.
         */
        public static String getNonce(HttpServletRequest request) {
        String nonce = (String) request.getAttribute("nonce");
        return nonce != null ? nonce : "";
    }

}

package com.calvodex.o365.server.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.TaskUtils;

import java.security.SecureRandom;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides details for Naming formats for attributes which consists of various formatting which could be
 * acting as Template for an attribute value.
 */
public class NamingFormats {
    private static Logger logger = Logger.getLogger("O365Logger");

    public static final String NAMING_FORMAT_TABLE = "ADSTemplateNamingFormats";
    public static final String DEFAULT_FORMATS_TABLE = "ADSFormatDefaultSettings";
    public static final String UMLAUT_CONFIG_TABLE = "ADSUmlautConfigurations";

    public static JSONArray getAllFormats() {
        JSONArray formats = new JSONArray();
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            JSONObject sampleObject = new JSONObject();
            sampleObject.put("FirstName", "Bruce"); //NO I18N
            sampleObject.put("LastName", "Wayne"); //NO I18N

            HashMap<String, String> uiInputs = new HashMap<>();
            DataObject dObj = CommonUtil.getPersistenceLite().get(NAMING_FORMAT_TABLE, (Criteria) null);
            if (!dObj.isEmpty()) {
                Iterator<Row> rows = dObj.getRows(NAMING_FORMAT_TABLE);
                while (rows.hasNext()) {
                    Row row = rows.next();
                    JSONObject obj = new JSONObject();
                    obj.put("SERVER_VALUE", row.get("FORMAT_ID")); //NO I18N
                    obj.put("CLIENT_VALUE", rb.getString((String) row.get("FORMAT_DISPLAY_NAME"))); //NO I18N
                    obj.put("EXAMPLE_VALUE", getFormattedString(row, sampleObject, uiInputs)); //NO I18N
                    formats.put(obj);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return formats;
    }

    /**
     * Method to get formats. If parameters are provided, it filters and returns specific in the set of results.
     *
     * @param requestDetails provides details about searching and filtering the set.
     * @return JSON response details.
     */
    public static JSONObject getFormats(JSONObject requestDetails) {
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        Connection connection = null;
        DataSet dataSet = null;
        JSONObject formatsObject = new JSONObject();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(NAMING_FORMAT_TABLE));
            selectQuery.addSelectColumn(Column.getColumn(NAMING_FORMAT_TABLE, "*"));
            selectQuery.addSortColumn(new SortColumn(NAMING_FORMAT_TABLE, "FORMAT_ID", true)); //NO I18N

            //Search for criteria
            if (requestDetails.has("SEARCH_OBJECT")) {
                JSONObject searchObj = requestDetails.getJSONObject("SEARCH_OBJECT");
                if (searchObj.has("FORMAT_NAME")) { //NO I18N
                    selectQuery.setCriteria(
                            new Criteria(Column.getColumn(NAMING_FORMAT_TABLE, "FORMAT_DISPLAY_NAME"), //NO I18N
                                    searchObj.optString("FORMAT_NAME", null), QueryConstants.CONTAINS, false)); //NO I18N
                }
            }

            int startCount = 0;
            int endCount = 0;
            // Both paging values arrive as strings and are parsed here. A non-numeric value
            // throws, and the method then returns an empty object. A RECORDS_PER_PAGE of zero
            // makes the division below throw.
            int recPerPage = requestDetails.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestDetails.optString("RECORDS_PER_PAGE", null)) : 25; //NO I18N
            int pageNav = requestDetails.has("PAGE_NAVIGATION") ? Integer.parseInt(requestDetails.optString("PAGE_NAVIGATION", null)) : 1; //NO I18N

            //Navigating
            int totalCount = DBUtil.getQueryResultCount(selectQuery);
            int maxPageNav = totalCount / recPerPage;
            // Page -1 selects the last page. With 50 rows at 25 per page, that is page 2. With 51
            // rows, it is page 3.
            if (pageNav == -1) { //To navigate to last page
                if ((totalCount % recPerPage) == 0) {
                    pageNav = maxPageNav;
                } else {
                    pageNav = maxPageNav + 1;
                }
            }
            // Range start is 1-based. For example, page 3 at 25 per page starts at row 51.
            startCount = ((recPerPage * pageNav) - recPerPage) + 1;
            selectQuery.setRange(new Range(startCount, recPerPage));

            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);

            JSONArray formats = new JSONArray();
            while (dataSet.next()) {
                JSONObject format = new JSONObject();
                format.put("FORMAT_ID", dataSet.getValue("FORMAT_ID")); //NO I18N
                format.put("FORMAT_DISPLAY_NAME", rb.getString(dataSet.getAsString("FORMAT_DISPLAY_NAME"))); //NO I18N
                format.put("FORMAT_VALUE", dataSet.getValue("FORMAT_VALUE")); //NO I18N

                // -1 in RESTRICTED_LENGTH marks an unrestricted format. In that case only the flag
                // is sent, and the length itself is left out.
                if ((Integer.parseInt(dataSet.getAsString("RESTRICTED_LENGTH")) == (-1))) { //NO I18N
                    format.put("IS_RESTRICTED_LENGTH", false);
                } else {
                    format.put("RESTRICTED_LENGTH", dataSet.getValue("RESTRICTED_LENGTH")); //NO I18N
                    format.put("IS_RESTRICTED_LENGTH", true);
                }
                format.put("FORMAT_CASE", dataSet.getValue("FORMAT_CASE")); //NO I18N
                format.put("REMOVE_SPACE", dataSet.getValue("REMOVE_SPACE")); //NO I18N
                format.put("REMOVE_UMLAUTS", dataSet.getValue("REMOVE_UMLAUTS")); //NO I18N
                format.put("TRIM_SPACES_DOTS", dataSet.getValue("TRIM_SPACES_DOTS")); //NO I18N
                if (dataSet.getValue("REMOVE_CHARACTERS") != null) {
                    format.put("IS_REMOVE_CHARACTERS", true);
                }
                format.put("REMOVE_CHARACTERS", dataSet.getValue("REMOVE_CHARACTERS")); //NO I18N

                formats.put(format);
            }

            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount); //NO I18N
            // END_COUNT counts the rows actually returned, so a short last page reports its real
            // end. For example, 51 rows at page 3 gives 50 + 1 = 51.
            navigation.put("END_COUNT", totalCount < 1 ? 0 : (((recPerPage * pageNav) - recPerPage) + formats.length())); //NO I18N
            navigation.put("TOTAL_COUNT", totalCount); //NO I18N
            navigation.put("RECORDS_PER_PAGE", recPerPage); //NO I18N
            navigation.put("PAGE_NAVIGATION", pageNav); //NO I18N

            formatsObject.put("NAVIGATION", navigation); //NO I18N
            formatsObject.put("NAMING_FORMATS", formats); //NO I18N

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return formatsObject;
    }

    /**
     * Method to add or update the naming format
     *
     * @param format format details to be added or updated
     * @param rb     Resource bundle to be used for messages
     * @return JSON response details.
     */
    public static JSONObject updateFormat(JSONObject format, ADSResourceBundle rb) throws Exception {
        JSONObject status = new JSONObject();
        Row row = null;
        Boolean isEdit = false;
        // An add looks for any row with the same display name. An edit adds FORMAT_ID != id to
        // that search, so a format can keep its own name while still blocking a name used by
        // another format.
        Criteria formatNameCrit = new Criteria(Column.getColumn(NAMING_FORMAT_TABLE, "FORMAT_DISPLAY_NAME"),
                format.optString("FORMAT_DISPLAY_NAME", null), QueryConstants.EQUAL); //NO I18N

        if (format.has("FORMAT_ID")) {
            formatNameCrit = formatNameCrit.and(new Criteria(Column.getColumn(NAMING_FORMAT_TABLE,
                    "FORMAT_ID"), format.getLong("FORMAT_ID"), QueryConstants.NOT_EQUAL)); //NO I18N
        }
        DataObject dataObject = CommonUtil.getPersistenceLite().get(NAMING_FORMAT_TABLE, formatNameCrit);

        if (!dataObject.isEmpty()) {
            status.put("eSTATUS", rb.getString("o365.naming_formats.msg.duplicate_name"));
            return status;
        }

        if (format.has("FORMAT_ID")) {
            dataObject = CommonUtil.getPersistenceLite().get(NAMING_FORMAT_TABLE,
                    new Criteria(Column.getColumn(NAMING_FORMAT_TABLE, "FORMAT_ID"),
                            format.getLong("FORMAT_ID"), QueryConstants.EQUAL)); //NO I18N
            isEdit = true;
            row = dataObject.getFirstRow(NAMING_FORMAT_TABLE);
        } else {
            dataObject = new WritableDataObject();
            row = new Row(NAMING_FORMAT_TABLE);
        }

        // Only keys in the request that match table columns are copied onto the row. Other keys
        // are ignored.
        for (String column : row.getColumns()) {
            if (format.has(column)) {
                row.set(column, format.get(column));
            }
        }

        // REMOVE_CHARACTERS is cleared unless the IS_REMOVE_CHARACTERS flag is set, matching the
        // way getFormats sets that flag only for a non-null value.
        if (!format.optBoolean("IS_REMOVE_CHARACTERS")) {
            row.set("REMOVE_CHARACTERS", null); //NO I18N
        }

        if (isEdit) {
            dataObject.updateRow(row);
            CommonUtil.getPersistenceLite().update(dataObject);
            status.put("sSTATUS", rb.getString("o365.naming_formats.msg.update_success"));
        } else {
            dataObject.addRow(row);
            CommonUtil.getPersistenceLite().add(dataObject);
            status.put("sSTATUS", rb.getString("o365.naming_formats.msg.add_success"));
        }
        return status;
    }

    /**
     * Method to delete the naming format
     *
     * @param formatId delete the naming formats based on ids
     */
    public static void deleteFormat(Long formatId) throws Exception {
        // A format listed in any NAMING_FORMAT_LIST configuration cannot be deleted. The exception
        // message is a resource key, not display text.
        if (isFormatUsedInTemplate(formatId)) {
            throw new Exception("o365.naming_formats.msg.delete_failed_task_usage");
        }
        CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn(NAMING_FORMAT_TABLE, "FORMAT_ID"), formatId, QueryConstants.EQUAL)); //NO I18N
    }

    /**
     * To check whether the naming format is used in existing templates or not
     *
     * @param formatId check the naming format ids
     * @return true if it is used, else false
     */
    public static boolean isFormatUsedInTemplate(long formatId) throws DataAccessException {
        JSONArray propValues = TaskUtils.getDuplicateConfigurationPropValues("NAMING_FORMAT_LIST"); //NO I18N
        for (int i = 0; i < propValues.length(); i++) {
            // Each configuration value is a JSON array string of format ids. An entry that is not
            // a number makes getLong throw.
            JSONArray formatList = new JSONArray((String) propValues.get(i));
            for (int j = 0; j < formatList.length(); j++) {
                if (formatList.getLong(j) == formatId) {
                    return true;
                }
            }
        }
        return false;
    }

    public static JSONObject getDefaultSettings() {
        JSONObject defaultFormats = new JSONObject();
        try {
            DataObject dObj = CommonUtil.getPersistenceLite().get(DEFAULT_FORMATS_TABLE, (Criteria) null);
            if (!dObj.isEmpty()) {
                // Rows are split by PARAM_TYPE into USER_FORMATS and CONTACT_FORMATS, each mapping
                // PARAM_NAME to FORMAT_ID. A group with no rows is left out of the result
                // entirely.
                Iterator<Row> rows = dObj.getRows(DEFAULT_FORMATS_TABLE,
                        new Criteria(Column.getColumn(DEFAULT_FORMATS_TABLE, "PARAM_TYPE"), "USER", QueryConstants.EQUAL)); //NO I18N
                if (rows.hasNext()) {
                    JSONObject userFormats = new JSONObject();
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        userFormats.put(row.get("PARAM_NAME").toString(), row.get("FORMAT_ID")); //NO I18N
                    }
                    defaultFormats.put("USER_FORMATS", userFormats);
                }

                rows = dObj.getRows(DEFAULT_FORMATS_TABLE,
                        new Criteria(Column.getColumn(DEFAULT_FORMATS_TABLE, "PARAM_TYPE"), "CONTACT", QueryConstants.EQUAL)); //NO I18N
                if (rows.hasNext()) {
                    JSONObject contactFormats = new JSONObject();
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        contactFormats.put(row.get("PARAM_NAME").toString(), row.get("FORMAT_ID")); //NO I18N
                    }
                    defaultFormats.put("CONTACT_FORMATS", contactFormats);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return defaultFormats;
    }

    public static void updateDefaultSettings(JSONObject defaultSettings) throws Exception {
        DataObject dObj = CommonUtil.getPersistenceLite().get(DEFAULT_FORMATS_TABLE, (Criteria) null);
        if (defaultSettings.has("USER_FORMATS")) {
            JSONObject userFormats = defaultSettings.getJSONObject("USER_FORMATS");
            Iterator<String> params = userFormats.keys();
            while (params.hasNext()) {
                String param = params.next();
                // The parameter's new default replaces its old one.
                Row row = new Row(DEFAULT_FORMATS_TABLE);
                row.set("PARAM_TYPE", "USER"); //NO I18N
                row.set("PARAM_NAME", param); //NO I18N
                row.set("FORMAT_ID", userFormats.get(param)); //NO I18N
                dObj.deleteRows(DEFAULT_FORMATS_TABLE, new Criteria(Column.getColumn(DEFAULT_FORMATS_TABLE, "PARAM_TYPE"), "USER", QueryConstants.EQUAL).and(Column.getColumn(DEFAULT_FORMATS_TABLE, "PARAM_NAME"), param, QueryConstants.EQUAL)); //NO I18N
                dObj.addRow(row);
            }
        }
        if (defaultSettings.has("CONTACT_FORMATS")) {
            JSONObject userFormats = defaultSettings.getJSONObject("CONTACT_FORMATS");
            Iterator<String> params = userFormats.keys();
            while (params.hasNext()) {
                String param = params.next();
                Row row = new Row(DEFAULT_FORMATS_TABLE);
                row.set("PARAM_TYPE", "CONTACT"); //NO I18N
                row.set("PARAM_NAME", param); //NO I18N
                row.set("FORMAT_ID", userFormats.get(param)); //NO I18N
                dObj.deleteRows(DEFAULT_FORMATS_TABLE, new Criteria(Column.getColumn(DEFAULT_FORMATS_TABLE, "PARAM_TYPE"), "CONTACT", QueryConstants.EQUAL).and(Column.getColumn(DEFAULT_FORMATS_TABLE, "PARAM_NAME"), param, QueryConstants.EQUAL)); //NO I18N
                dObj.addRow(row);
            }
        }
        CommonUtil.getPersistenceLite().update(dObj);
    }

    /**
     * Gives the formatted value for a given input value and format id
     *
     * @param formatId     Refers the FORMAT_ID of the format as per ADSTemplateNamingFormats
     * @param inputObjects Objects needs to be substituted into the format.
     * @param uiInputs     Values which has user defined wrote in UI
     * @return Formatted value
     */
    public static String getFormattedString(Long formatId, JSONObject inputObjects, HashMap<String, String> uiInputs) {
        // Returns null when the id cannot be loaded or formatting throws.
        try {
            Row row = getFormatRow(formatId);
            return getFormattedString(row, inputObjects, uiInputs);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Gives the formatted value for a given input value and format row
     *
     * @param row          Refers the row as per ADSTemplateNamingFormats
     * @param inputObjects Objects needs to be substituted into the format.
     * @param uiInputs     Values which has user defined wrote in UI
     * @return Formatted value
     */
    public static String getFormattedString(Row row, JSONObject inputObjects, HashMap<String, String> uiInputs) {
        String value = null;
        try {
            String format = (String) row.get("FORMAT_VALUE"); //NO I18N
            Integer formatCase = (Integer) row.get("FORMAT_CASE"); //NO I18N
            Integer restrictedLength = (Integer) row.get("RESTRICTED_LENGTH"); //NO I18N
            Boolean removeSpace = (Boolean) row.get("REMOVE_SPACE"); //NO I18N
            Boolean removeUmlauts = (Boolean) row.get("REMOVE_UMLAUTS"); //NO I18N
            Boolean trimSpaceDots = (Boolean) row.get("TRIM_SPACES_DOTS"); //NO I18N
            String removeChars = (String) row.get("REMOVE_CHARACTERS"); //NO I18N
            value = format;
            // Placeholder grammar is %Name%, then an optional length with an optional trailing
            // '#', then an optional [U] or [L]. For example, %FirstName%1[L] applied to "Bruce"
            // gives "b", and %LastName%3# applied to "Wayne" gives "yne". The class [U|L] also
            // accepts '|' as the case letter, and anything other than [L] uppercases. %rand%N is
            // read by the same pattern and gives N random digits (five when N is empty), so
            // digits next to it are never read as part of another token.
            String regex = "((%[a-zA-Z]+%)(\\d*#?)?(\\[[U|L]\\])?)"; //NO I18N
            Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(format);
            // Matching runs on the pattern text while edits go to value, and replaceFirst always
            // takes the leftmost match in value. This stays aligned only because every matched
            // placeholder is replaced in order. A placeholder whose value is null is left in
            // place, which shifts the pairing for every placeholder after it.
            while (matcher.find()) {
                String param = (matcher.group(2)).replaceAll("%", ""); //NO I18N
                String paramValue = null;
                // Values from inputObjects take priority over uiInputs. A name missing from both
                // becomes an empty string, so the placeholder is removed rather than left in the
                // output. A non-string value in inputObjects throws ClassCastException, and the
                // outer catch then returns the partly built value.
                if (param.equals("rand")) { //NO I18N
                    paramValue = getRandomNumber(matcher.group(3).replace("#", "")); //NO I18N
                } else if (inputObjects.has(param)) {
                    paramValue = (String) inputObjects.get(param);
                } else {
                    paramValue = uiInputs.getOrDefault(param, "");
                }
                if (paramValue != null) {
                    //substring
                    if (matcher.group(3) != null && StringUtils.isNotBlank(matcher.group(3))) {
                        if (matcher.group(3).endsWith("#")) { //NO I18N
                            String subStringIndexStr = matcher.group(3).replace("#", ""); //NO I18N
                            if (StringUtils.isNumeric(subStringIndexStr)) {
                                // With the '#' suffix, the last N characters are kept. If N is
                                // larger than the value's length, the index is negative and the
                                // value is left whole.
                                int subStringIndex = paramValue.length() - Integer.parseInt(subStringIndexStr);
                                if (subStringIndex >= 0) {
                                    //substring value from the index value until the end.
                                    paramValue = paramValue.substring(subStringIndex);
                                }
                            }
                        } else {
                            // Without '#', the first N characters are kept. A zero, or an N at or
                            // above the length, leaves the value unchanged.
                            int subStringIndex = Integer.parseInt(matcher.group(3));
                            if (subStringIndex < paramValue.length() && subStringIndex > 0) {
                                //substring value from 0 to index value or string value.
                                paramValue = paramValue.substring(0, subStringIndex);
                            }
                        }

                    }
                    //case
                    if (matcher.group(4) != null && StringUtils.isNotBlank(matcher.group(4))) {
                        if (matcher.group(4).equalsIgnoreCase("[L]")) { //NO I18N
                            paramValue = paramValue.toLowerCase();
                        } else {
                            paramValue = paramValue.toUpperCase();
                        }
                    }

                    // quoteReplacement stops '$' or '\' in user data from being read as group
                    // references by replaceFirst.
                    value = value.replaceFirst(regex, Matcher.quoteReplacement(paramValue));
                }
            }

            // Case conversion runs after substitution, so it overrides any per-placeholder [U] or
            // [L]. The unboxing here, and the Boolean flags below, throw NullPointerException when
            // the column is null. That exception is logged, and the value built so far is
            // returned.
            if (formatCase == 1) {
                //Lower case
                value = value.toLowerCase();
            } else if (formatCase == 2) {
                //Upper case
                value = value.toUpperCase();
            }

            // Later steps depend on this order. Umlauts are replaced before space removal and
            // trimming, and character removal and truncation come last, so restrictedLength always
            // caps the final output.
            if (removeUmlauts) {
                //Remove umlauts
                value = removeUmlautAccent(value);
            }

            if (removeSpace) {
                //Remove space
                value = value.replaceAll("\\s+", "");
            }

            if (trimSpaceDots) {
                //Trim space and dots
                value = value.trim();
                value = removeTrailingDots(value);
            }

            if (removeChars != null) {
                // Remove every occurrence of each configured character
                char[] charTobeRemoved = removeChars.toCharArray();
                for (int i = 0; i < charTobeRemoved.length; i++) {
                    int indexOf = value.indexOf(charTobeRemoved[i]);
                    while (indexOf != (-1)) {
                        value = value.substring(0, indexOf) + value.substring(indexOf + 1);
                        indexOf = value.indexOf(charTobeRemoved[i]);
                    }
                }
            }

            // A RESTRICTED_LENGTH of -1, which getFormats reports as unrestricted, or 0 means no
            // cap.
            if (restrictedLength > 0 && value.length() > restrictedLength) {
                //Restricted length
                value = value.substring(0, restrictedLength);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return value;
    }

    /**
     * Gives detailed info of FORMAT_ID
     *
     * @param formatId Refers the FORMAT_ID of the format as per ADSTemplateNamingFormats
     * @return Row of the naming format
     * @throws Exception DATA_ACCESS_EXCEPTION
     */
    public static Row getFormatRow(Long formatId) throws Exception {
        DataObject dataObject = CommonUtil.getPersistenceLite().get(NAMING_FORMAT_TABLE,
                new Criteria(Column.getColumn(NAMING_FORMAT_TABLE, "FORMAT_ID"), formatId, QueryConstants.EQUAL)); //NO I18N
        // Returns the single row for the id, or whatever getRow gives when there is no match.
        return dataObject.getRow(NAMING_FORMAT_TABLE);
    }

    /**
     * Gives string value of Random numbers
     *
     * @param noOfLetters Refers number of letters to be generated
     * @return String of Random numbers
     */
    public static String getRandomNumber(String noOfLetters) {
        int digits = 0;
        String randomNumber = "";
        try {
            // Input that is empty or not numeric falls back to 5 digits, and values above 255 are
            // capped. A negative count makes substring throw.
            digits = Integer.parseInt(noOfLetters);
        } catch (NumberFormatException nfe) {
            digits = 5;
        }
        if (digits > 255) {
            digits = 255;
        }

        // Digits are built in blocks of five. Each block is 10000 plus a value below 89999, so it
        // always has exactly five digits and never starts with zero. The blocks are joined and cut
        // to the requested count. For example, 7 digits needs 2 blocks, and the 10 resulting
        // digits are cut to 7.
        for (int i = 0; i < (digits + 4) / 5; i++) {
            SecureRandom rand = new SecureRandom();
            Double rando = rand.nextDouble() * 89999;
            Long random = 10000 + rando.longValue();
            randomNumber = randomNumber + random.toString();
        }
        return randomNumber.substring(0, digits);
    }

    /**
     * This method is used to remove a dot at the end and at the start of the attribute value
     *
     * @param attribValue attribute value
     * @return This returns the valid attribute value
     */
    public static String removeTrailingDots(String attribValue) {
        String[] strEndInValidArray = {"."}; //No i18n
        for (int i = 0; i < strEndInValidArray.length; i++) {
            // Only one dot is removed from each end. For example, "..a.." becomes ".a.".
            if (attribValue.endsWith(strEndInValidArray[i])) {
                attribValue = attribValue.substring(0, attribValue.lastIndexOf(strEndInValidArray[i]));
            }
            if (attribValue.startsWith(strEndInValidArray[i])) {
                //Starts with invalid characters
                attribValue = attribValue.substring(1, attribValue.length());
            }
        }
        return attribValue;
    }

    /**
     * This method removes accents and Umlauts
     *
     * @param formatValue refers format value which has the umlauts
     * @return returns String
     */
    public static String removeUmlautAccent(String formatValue) {
        try {
            DataObject dataObject = CommonUtil.getPersistenceLite().get(UMLAUT_CONFIG_TABLE, (Criteria) null);
            Iterator iterator = dataObject.getRows(UMLAUT_CONFIG_TABLE);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // Each UMLAUT value is used as a regular expression and each REPLACE_CHAR as a
                // replacement string, so regex metacharacters, '$' and '\' keep their special
                // meaning. Rows are applied in the order the table returns them.
                formatValue = formatValue.replaceAll((String) row.get("UMLAUT"), (String) row.get("REPLACE_CHAR")); //NO I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatValue;
    }

    /**
     * Remove special chars
     * @param formatValue refers format value
     * @return String
     */
    public static String deleteSpecialChar(String formatValue) {
        try {
            // Removes every character except ASCII letters, digits and the listed punctuation. The
            // '-' is placed last so it is read literally instead of as a range.
            formatValue = formatValue.replaceAll("[^a-zA-Z0-9.!*%&'+_{}?-]", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatValue;
    }
}

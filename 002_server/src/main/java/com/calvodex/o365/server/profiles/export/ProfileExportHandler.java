/*
 * Reads the export columns a user saved for one profile and writes them back into the same profile
 * JSON. A query over O365ReportProfileCustomColumns for the profile and user is sorted by
 * COLUMN_INDEX. Its visible rows become CUSTOM_EXPORT_COLUMNS, and IS_CUSTOMIZED records whether
 * any rows were saved.
 */
package com.calvodex.o365.server.profiles.export;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Export settings of an audit or alert profile.
 */
public class ProfileExportHandler {

    /**
     * Adds the columns the user chose for the profile's exports (O365ReportProfileCustomColumns,
     * visible ones in their order) as CUSTOM_EXPORT_COLUMNS, and IS_CUSTOMIZED.
     */
    public static void getCustomExportSettings(JSONObject profileDetails) throws Exception {
        // The user is the request's USER_ID, else the logged-in user; with neither, userId is null
        // and the criteria compares USER_ID to null.
        Long userId = profileDetails.has("USER_ID") ? Long.valueOf(profileDetails.getLong("USER_ID")) : AuthUtil.getUserCredential() == null ? null : AuthUtil.getUserCredential().getUserId();
        Criteria c = new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "REPORT_PROFILE_ID"), profileDetails.getLong("REPORT_PROFILE_ID"), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("O365ReportProfileCustomColumns", "USER_ID"), userId, QueryConstants.EQUAL));
        DataObject columns = DataAccess.get("O365ReportProfileCustomColumns", c);
        // Sorting ascending on COLUMN_INDEX sets the export order, so the column saved at index 0
        // comes first.
        columns.sortRows("O365ReportProfileCustomColumns", new SortColumn[]{new SortColumn(Column.getColumn("O365ReportProfileCustomColumns", "COLUMN_INDEX"), true)});
        JSONArray exportColumns = new JSONArray();
        for (Iterator it = columns.getRows("O365ReportProfileCustomColumns"); it.hasNext(); ) {
            Row row = (Row) it.next();
            // Only an explicit FALSE hides a column; a null IS_VISIBLE still exports it.
            if (!Boolean.FALSE.equals(row.get("IS_VISIBLE"))) {
                exportColumns.put(new JSONObject().put("COLUMN_ID", row.get("COLUMN_ID")).put("SORT_ASC", row.get("SORT_ASC")));
            }
        }
        // IS_CUSTOMIZED is true as soon as any row exists, even when every row is hidden and
        // CUSTOM_EXPORT_COLUMNS ends up empty.
        profileDetails.put("IS_CUSTOMIZED", !columns.isEmpty());
        profileDetails.put("CUSTOM_EXPORT_COLUMNS", exportColumns);
    }
}

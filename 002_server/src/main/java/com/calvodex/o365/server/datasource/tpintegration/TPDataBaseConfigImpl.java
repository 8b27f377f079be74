/*
 * Collects third-party application data for an automation and wraps it in a reader. getDataReader
 * takes the first task id from the request and finds that task's name. It then finds the enabled
 * application data source linked to the automation and sets a time window. The window starts at
 * the source's last collected time, or at the automation's creation time if there is none, and
 * ends five minutes before now. ApplicationUtil collects data for that window, the resulting
 * buckets are handed to a TPDataBaseReader, and only after that succeeds is the window end stored
 * as the new last collected time.
 */
package com.calvodex.o365.server.datasource.tpintegration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.applications.util.ApplicationUtil;
import com.calvodex.o365.server.datasource.DataSourceConfigImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class TPDataBaseConfigImpl extends DataSourceConfigImpl
{
    /**
     * Holds the most recent reader built by getDataReader; each call replaces it.
     */
    TPDataBaseReader reader;

    public TPDataBaseConfigImpl(){
    }

    public TPDataBaseConfigImpl(final ADSResourceBundle _rb)
    {
        super(_rb);
    }

    TPDataBaseConfigImpl(final Long _configId)
    {
        super(_configId);
    }

    @Override
    public TPDataBaseReader getDataReader(JSONObject jObj) throws Exception
    {
        // Only the first task id is used; "TASKS" must hold an ArrayList of Long, and an empty
        // list throws before any lookup happens.
        ArrayList<Long> taskIds = (ArrayList<Long>) jObj.get("TASKS");
        Long taskId = taskIds.get(0);
        Row taskRow = CommonUtil.getPersistenceLite().get("O365MgmtTasks", new Criteria(Column.getColumn("O365MgmtTasks", "TASK_ID"), taskId, QueryConstants.EQUAL)).getFirstRow("O365MgmtTasks");
        String taskName = (String)taskRow.get("TASK_NAME");
        Long automationId = jObj.getLong("AUTOMATION_ID");
        Long appConfigId = null;
        String value = null;
        Row row = null;
        Long startTime;
        // Returns rows only for a data source linked to this automation whose application config
        // is enabled; anything else leaves the DataObject empty and leads to the
        // "application_not_available" exception.
        DataObject dataObject = getApplicationDataConfig(automationId);
        if(!dataObject.isEmpty()) {
            row = dataObject.getFirstRow("O365AppDataSource");
            // LAST_COLLECTED_TIME holds epoch milliseconds, which are turned into a string here
            // and parsed back to a long below.
            value = row.get("LAST_COLLECTED_TIME") != null ? String.valueOf(row.get("LAST_COLLECTED_TIME")) : null;
            appConfigId = (Long)row.get("APP_CONFIG_ID");
            if(value == null){
                Row automationRow = CommonUtil.getPersistenceLite().get("O365Automations", new Criteria(Column.getColumn("O365Automations", "AUTOMATION_ID"), automationId, QueryConstants.EQUAL)).getFirstRow("O365Automations");
                // With no earlier collection, the window starts at the automation's creation time.
                startTime = ((Timestamp) automationRow.get("CREATED_ON")).getTime();
            }
            else {
                startTime = Long.parseLong(value);
            }
            Long endTime =  System.currentTimeMillis();
            // Collect only when at least five minutes have passed, and stop five minutes short of now
            if(endTime - startTime > 300000L){
                // Example: startTime 1,000,000 and now 1,400,000 give a gap of 400,000, which is
                // over 300,000, so endTime becomes 1,100,000. With now at 1,250,000 the gap is too
                // small and the exception below is thrown instead.
                endTime = endTime - 300000L;
                logger.log(Level.INFO, "START TIME : " + startTime);
                logger.log(Level.INFO, "END_TIME : " + endTime);
                JSONArray buckets = ApplicationUtil.getInstance(appConfigId).collectData(appConfigId, taskName, startTime, endTime);
                reader = new TPDataBaseReader(buckets, taskName, appConfigId);
                // The reader's constructor processes every bucket, so a failure there throws
                // before this line. The stored time then does not advance, and the next run asks
                // for the same window again.
                updateLastCollectedTime(endTime, dataObject, row);
                return reader;
            }
            else{
                // The message is a resource key, not display text; the same holds for the
                // exception at the end of the method.
                throw new Exception("o365.automation.status.less_than_minimum_interval_time");
            }
        }
        else
            throw new Exception("o365.automation.status.application_not_available");
    }

    /**
     * Selects all O365AppDataSource columns plus the config's IS_ENABLED flag. The criteria keep
     * only rows whose mapping names this automation and whose application config is enabled.
     */
    public static DataObject getApplicationDataConfig(Long automationId) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("O365AppDataSource"));
        sq.addJoin(new Join("O365AppDataSource", "O365AutomationVsDatasource", new String[]{"DATA_SOURCE_CONFIG_ID"}, new String[]{"DATA_SOURCE_CONFIG_ID"}, Join.LEFT_JOIN));
        sq.addJoin(new Join("O365AppDataSource", "APFAppConfig", new String[]{"APP_CONFIG_ID"}, new String[]{"APP_CONFIG_ID"}, Join.INNER_JOIN));
        sq.addSelectColumn(Column.getColumn("O365AppDataSource", "*"));
        sq.addSelectColumn(Column.getColumn("APFAppConfig", "IS_ENABLED"));
        sq.setCriteria(new Criteria(Column.getColumn("O365AutomationVsDatasource", "AUTOMATION_ID"),
                automationId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("APFAppConfig", "IS_ENABLED"), Boolean.valueOf(true), QueryConstants.EQUAL)));
        return CommonUtil.getPersistenceLite().get(sq);
    }

    /**
     * Sets the new time on the in-memory row, marks the row as updated in the DataObject, and then
     * saves the whole DataObject; a null row leaves everything untouched.
     */
    private void updateLastCollectedTime(Long endTime, DataObject dataObject, Row row) throws DataAccessException {

        if(row == null){
            return;
        }

        row.set("LAST_COLLECTED_TIME", endTime);
        dataObject.updateRow(row);
        CommonUtil.getPersistenceLite().update(dataObject);

    }
}

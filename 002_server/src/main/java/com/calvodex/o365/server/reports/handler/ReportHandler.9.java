package com.calvodex.o365.server.reports.handler;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.db.DBUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class ReportHandler extends Thread{

    public static volatile Map<Long,List<String>> baseTableList = new ConcurrentHashMap<Long,List<String>>();

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Cleanup runs only when at least one of the three hotfix flags is "true". The flags are reset
     * only after every account has been processed. An exception anywhere is logged and skips the
     * resets, so the whole pass runs again on the next call.
     */
    public static void handlingToRemoveDuplicates()
    {
        try
        {
            Criteria paramCriteria = new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"),
                new String[]{"4328_HOTFIX","4330_HOTFIX","4514_HOTFIX","TABLES_SELECTED_FOR_DUPLICATES_PROCESSING","DUPLICATES_PROCESSED_TABLES"}, 8);
            // All five parameters are read once, up front. Every later query excludes processed
            // tables based on this snapshot, not on progress made during this run.
            DataObject paramObj = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get("O365ProductParams", paramCriteria);

            String hotfix4328Value = null;
            String hotfix4330Value = null;
            String hotfix4514Value = null;
            if(!paramObj.isEmpty())
            {
                Row row = paramObj.getRow("O365ProductParams", new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "4328_HOTFIX", 0));
                if (row != null)
                {
                    hotfix4328Value = (String) row.get("PARAM_VALUE");
                }

                row = paramObj.getRow("O365ProductParams", new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "4330_HOTFIX", 0));
                if (row != null)
                {
                    hotfix4330Value = (String) row.get("PARAM_VALUE");
                }

                row = paramObj.getRow("O365ProductParams", new Criteria(Column.getColumn("O365ProductParams", "PARAM_NAME"), "4514_HOTFIX", 0));
                if (row != null)
                {
                    hotfix4514Value = (String) row.get("PARAM_VALUE");
                }
            }

            // With no flag set to "true", including when no rows exist at all, nothing is touched.
            if(!"true".equals(hotfix4328Value) && !"true".equals(hotfix4330Value) && !"true".equals(hotfix4514Value))
            {
                return;
            }

            Map<Long, JSONObject> accounts = Office365Handler.getAccountsCache();
            DataObject generationDetails = getEAAGenerationDetails();
            // This first pass fills baseTableList for every account before any removal starts.
            // Other readers can then see all pending tables for all accounts from the outset.
            for (Long accountId : accounts.keySet())
            {
                SelectQuery selectQuery = getDuplicateTablesQuery(accountId,paramObj);
                DataObject dataObject = com.calvodex.ads.fw.util.CommonUtil.getPersistenceLite().get(selectQuery);
                List<String> baseTables = new ArrayList<>();
                Iterator<Row> reports = dataObject.getRows("O365Reports");
                while (reports.hasNext())
                {
                    // Names are lowercased so that two reports whose base table differs only in
                    // case count as one table.
                    String baseTable = ((String)reports.next().get("BASE_TABLE_NAME")).toLowerCase();
                    if(!baseTables.contains(baseTable))
                    {
                        baseTables.add(baseTable);
                        setOrRemoveBaseTableList(accountId,baseTable,true);
                    }
                }
                if (baseTables.size() > 0)
                {
                    // The selection is saved before processing begins. It is saved only when the
                    // list is non-empty.
                    ProductHandler.setParam("TABLES_SELECTED_FOR_DUPLICATES_PROCESSING", accountId, null, baseTables.toString());
                }

                Row row = generationDetails.getRow("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, 0));
                if(row != null)
                {
                    // The exchange admin activity table goes into the in-memory list only. It is
                    // not part of the saved selection.
                    baseTables.add("o365exchangeadminactivity");
                }

                baseTableList.put(accountId,baseTables);
            }

            for (Long accountId : accounts.keySet())
            {
                logger.log(Level.INFO, "DB :: Duplicate handling for account -> " + accountId + " started.");
                // The query is rebuilt rather than reused. It yields the same tables as the first
                // pass because paramObj has not been re-read.
                handlingToRemoveDuplicatesForAccount(accountId, getDuplicateTablesQuery(accountId,paramObj));

                Row row = generationDetails.getRow("O365ReportGenerationDetails", new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, 0));
                if(row != null)
                {
                    removeExchangeAdminActivityDuplicates(accountId);
                }

                // An account leaves baseTableList only after both its removal steps have finished.
                baseTableList.remove(accountId);
                logger.log(Level.INFO, "DB :: Duplicate handling for account -> " + accountId + " completed.");
            }

            // Flags that were not "true" at the start are left unchanged.
            if("true".equals(hotfix4328Value))
            {
                ProductHandler.setParam("4328_HOTFIX", null, null, "false");
            }

            if("true".equals(hotfix4330Value))
            {
                ProductHandler.setParam("4330_HOTFIX", null, null, "false");
            }

            if("true".equals(hotfix4514Value))
            {
                ProductHandler.setParam("4514_HOTFIX", null, null, "false");
            }
        }
        catch (Exception e){
            logger.log(Level.SEVERE,"Exception while handling duplicates removal ->",e);
        }
    }

    /**
     * Selects visible reports keyed by HASH_ID that have a unique-id column of one of the listed
     * data types. They must have been generated for this account after the fixed cutoff and not be
     * among the tables already processed.
     */
    private static SelectQuery getDuplicateTablesQuery(Long accountId,DataObject paramObj) throws Exception
    {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365Reports"));
        // The join matches on REPORT_ID together with base table to result table, so only column
        // details belonging to the report's own base table qualify.
        selectQuery.addJoin(new Join("O365Reports", "O365ReportColumnDetails", new String[]{"REPORT_ID", "BASE_TABLE_NAME"}, new String[]{"REPORT_ID", "RESULT_TABLE_NAME"}, 2));
        selectQuery.addJoin(new Join("O365ReportColumnDetails", "O365ReportGenerationDetails", new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("O365Reports", "*"));

        Criteria criteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "IS_UNIQUE_ID_ATTRIB"), true, 0); // unique_id:true
        criteria = criteria.and(new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_DATA_TYPE"), new Object[]{4000, 4001, 4002, 2404}, 8));
        criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "IS_HIDDEN"), false, 0)); // hidden_field:false
        criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "OBJECT_IDENTIFIER_COLUMN_NAME"), "HASH_ID", 0)); // identifier:hash_id

        Criteria genCrit = new Criteria(Column.getColumn("O365ReportGenerationDetails", "GENERATION_TIME"), 1583778600000L, 4);
        genCrit = genCrit.and(new Criteria(Column.getColumn("O365ReportGenerationDetails", "O365_ACCOUNT_ID"), accountId, 0));
        criteria = criteria.and(genCrit); // gen_time & account_id

        // Ascending order by base table keeps same-table reports adjacent. This makes the ordered
        // de-duplication in the caller predictable.
        selectQuery.addSortColumn(new SortColumn("O365Reports", "BASE_TABLE_NAME", true));

        //criteria to remove the reports which are already processed
        criteria = DBUtil.andCriteria(criteria, getCriteriaExcludingProcessedTables(paramObj,accountId));
        // When ES is enabled, only reports without a result index name are taken, so indexed
        // reports are left alone.
        if (ProductHandler.isESEnabled){
            criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "RESULT_TABLE_INDEX_NAME"), null, 0));
        }

        // This subquery collects reports whose table details join O365ObjectReportResult with a
        // join type other than -1.
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365ReportTableDetails"));
        Criteria subCrit = new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TABLE_NAME"), "O365ObjectReportResult", 0);
        subCrit = subCrit.and(new Criteria(Column.getColumn("O365ReportTableDetails", "JOIN_TYPE"), -1, 1));
        subQuery.setCriteria(subCrit);
        subQuery.addSelectColumn(Column.getColumn("O365ReportTableDetails", "REPORT_ID"));
        DerivedColumn dc = new DerivedColumn("REPORT_ID", subQuery);
        // Comparator 9 is a NOT IN test, so reports returned by the subquery are excluded from
        // cleanup.
        criteria = criteria.and(new Criteria(Column.getColumn("O365Reports", "REPORT_ID"), dc, 9));
        selectQuery.setCriteria(criteria);

        return selectQuery;
    }
}

package com.calvodex.o365.server.reports;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.query.ReportQuery;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsActionHandler extends Thread {

    private static Criteria getUPNFilter(JSONArray domains, JSONArray columns, DataObject reportColumnDetailsDO,Boolean isDomain) throws DataAccessException, JSONException {
        return getUPNFilter(domains, columns, reportColumnDetailsDO,isDomain, null, null);
    }
    private static Criteria getUPNFilter(JSONArray domains, JSONArray columns, DataObject reportColumnDetailsDO,Boolean isDomain,JSONArray allDomains, ReportQuery query) throws DataAccessException, JSONException {
        return getUPNFilter(domains,columns,reportColumnDetailsDO,isDomain,allDomains,query,null);
    }
    private static Criteria getUPNFilter(JSONArray domains, JSONArray columns, DataObject reportColumnDetailsDO,Boolean isDomain,JSONArray allDomains, ReportQuery query,Object excludeValue) throws DataAccessException, JSONException {
        Criteria hiddenCrit = null;
        // Each report column adds its own domain criteria, ORed with the rest. Column ids with no
        // details row are skipped.
        for (int i = 0;i < columns.length();i++) {
            Long columnId = columns.getLong(i);
            Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"),columnId,0);
            Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails",cf);
            if(filR != null) {
                String filterTable = (String) filR.get("RESULT_TABLE_NAME");
                String filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                JSONObject executionPolicy = ProductHandler.getExecutionPolicy();
                boolean applyReverseFilter = true;
                // An integrated product may redirect the domain filter to a table/column of its own
                if(ProductHandler.isIntegratedProduct && executionPolicy != null && executionPolicy.has("DOMAIN_FILTER_PROPS")) {
                    JSONObject domainFilterProps = executionPolicy.getJSONObject("DOMAIN_FILTER_PROPS");
                    JSONArray customFilterColumns = domainFilterProps.getJSONArray("FILTER_COLUMNS");
                    // Only the first configured filter column whose table is present wins. With a
                    // query, presence is checked against the query's table aliases; without one,
                    // against the column's own result table. A missing or non-"REVERSE"
                    // FILTER_TYPE switches to the plain match branch.
                    for(int j=0;j<customFilterColumns.length();j++){
                        boolean hasTable = false;
                        String customTableName = customFilterColumns.getJSONObject(j).getString("TABLE_NAME");
                        if(query!=null) {
                            List<Table> tableList = query.getTableList();
                            for(Table table : tableList) {
                                if(customTableName.equalsIgnoreCase(table.getTableAlias())) {
                                    hasTable = true;
                                    break;
                                }
                            }
                        } else if(customTableName.equalsIgnoreCase(filterTable)){
                            hasTable = true;
                        }
                        if(hasTable){
                            filterTable = customTableName;
                            filterCol = customFilterColumns.getJSONObject(j).getString("COLUMN_NAME");
                            applyReverseFilter = "REVERSE".equalsIgnoreCase(customFilterColumns.getJSONObject(j).optString("FILTER_TYPE"));
                            break;
                        }
                    }
                }
                Column filCol = Column.getColumn(filterTable, filterCol);
                if(applyReverseFilter) {
                    Criteria tempCrit = null;
                    JSONArray reverseDomains = domains;
                    int queryConstant1 = 0;
                    int queryConstant2 = 12;
                    String critStr = " OR ";
                    // With a known domain list, exclude every other domain instead of matching the selected ones
                    if(domains.length()>0 && allDomains!=null) {
                        reverseDomains = JSONUtil.removeAll(allDomains,domains);
                        queryConstant1 = 1;
                        queryConstant2 = 13;
                        critStr = " AND ";
                    }
                    for(int iter=0;reverseDomains!=null && iter<reverseDomains.length();iter++) {
                        String domainName = reverseDomains.optString(iter,null);
                        int constant = queryConstant1;
                        // For a UPN column, the domain gets an "@" prefix and the comparator
                        // changes from 0/1 to 12/13, so the match applies to the part after the
                        // '@' rather than to the whole value.
                        if (!isDomain) {
                            domainName = "@" + domainName;
                            constant = queryConstant2;
                        }
                        Criteria criteria = new Criteria(filCol,domainName,constant,false);
                        tempCrit = DBUtil.combineCriteria(critStr,tempCrit,criteria);
                    }
                    if(tempCrit != null) {
                        hiddenCrit = DBUtil.orCriteria(hiddenCrit, tempCrit);
                        hiddenCrit = DBUtil.orCriteria(hiddenCrit, new Criteria(filCol, null, 0));
                        // excludeValue is ANDed onto the whole accumulated criteria, including the
                        // parts built for earlier columns, not just this column's part.
                        if (excludeValue!=null) {
                            hiddenCrit = DBUtil.andCriteria(hiddenCrit, new Criteria(filCol,excludeValue,1));
                        }
                    }
                } else {
                    Criteria tempCrit = null;
                    for(int iter=0;domains!=null && iter<domains.length();iter++) {
                        String domainName = domains.getString(iter);
                        int constant = 0;
                        if (!isDomain) {
                            domainName = "@" + domainName;
                            constant = 12;
                        }
                        Criteria criteria = new Criteria(filCol,domainName,constant,false);
                        tempCrit = DBUtil.orCriteria(tempCrit, criteria);
                    }
                    hiddenCrit = DBUtil.orCriteria(hiddenCrit,tempCrit);
                }
            }
        }
        return hiddenCrit;
    }

    /**
     * Builds the criteria that keeps only rows belonging to the given groups, across every listed
     * report column. The non-member target adds outer joins to reportQuery and keeps the rows that
     * found no match. Every other target matches the column against a member subquery. Nested
     * members are added unless excludeNestedGroups is true.
     */
    private static Criteria getGroupCriteria(JSONArray groups, JSONArray columns, DataObject reportColumnDetailsDO, String targetType, Boolean excludeNestedGroups, ReportQuery reportQuery,Long accID) throws DataAccessException, JSONException {
        Criteria hiddenCrit = null;
        Object[] groupIds = CollectionUtil.toArray(groups);
        HashSet<Long> columnSet = CollectionUtil.jsonArrayToLongHashSet(columns);
        if(targetType.equalsIgnoreCase("ALL_GROUP_MEMBERS_FILTER")){
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365NestedGroupMembers"));
            subQuery.addSelectColumn(Column.getColumn("O365NestedGroupMembers", "GROUP_ID"));
            subQuery.setDistinct(true);
            Criteria grpCriteria = new Criteria(Column.getColumn("O365NestedGroupMembers", "PARENT_GROUP_ID"), groupIds, 8);
            subQuery.setCriteria(grpCriteria);
            DerivedColumn groupIdColumn = new DerivedColumn("GROUP_IDS",subQuery);
            for (Long columnId : columnSet) {
                Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, 0));
                // A column may hold the group id itself, or the id of any group nested under a
                // selected group.
                hiddenCrit = DBUtil.orCriteria(hiddenCrit, new Criteria(Column.getColumn((String) filR.get("RESULT_TABLE_NAME"), (String) filR.get("RESULT_COLUMN_NAME")), groupIds, 8,false));
                if(!excludeNestedGroups) {
                    hiddenCrit = DBUtil.orCriteria(hiddenCrit, new Criteria(Column.getColumn((String) filR.get("RESULT_TABLE_NAME"), (String) filR.get("RESULT_COLUMN_NAME")), groupIdColumn, 8));
                }
            }
        } else {
            Criteria groupMembersCriteria = new Criteria(Column.getColumn("O365GroupMembers","GROUP_ID"),groupIds,8);
            groupMembersCriteria = groupMembersCriteria.and(new Criteria(Column.getColumn("O365GroupMembers","IS_DELETED"),false,0));
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("O365GroupMembers"));
            subQuery.addSelectColumn(Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS"));
            subQuery.setCriteria(groupMembersCriteria);
            // For Exchange targets the subquery returns the mailbox email found through the
            // member's UPN instead of the member's raw address.
            if(targetType.equalsIgnoreCase("EXCHANGE_GROUPS_EMAIL_FILTER")){
                Join directMembersJoin = new Join("O365GroupMembers","O365Mailboxes",new String[]{"EMAIL_ADDRESS"},new String[]{"MAILBOX_UPN"},1);
                subQuery.removeSelectColumn(Column.getColumn("O365GroupMembers", "EMAIL_ADDRESS"));
                subQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
                subQuery.addJoin(directMembersJoin);
            }
            DerivedColumn directMembers = new DerivedColumn("GROUP_MEMBERS_EMAIL_ADDRESS",subQuery);
            for(Long columnId : columnSet) {
                Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, 0));
                // The non-member path needs a reportQuery to join into. Without one, it falls back
                // to the plain membership match.
                if(targetType.equalsIgnoreCase("NON_GROUP_MEMBER_UPN_FILTER") && reportQuery != null) {
                    // Join users to group members and keep only the rows without a match
                    Criteria joinCriteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), Column.getColumn("O365GroupMembers", "OBJECT_ID"), 0);
                    joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("O365GroupMembers", "O365_ACCOUNT_ID"),accID , 0));
                    joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("O365Users","IS_DELETED"),false,0));
                    // Outer join (type 1), so users with no matching membership still appear, with
                    // a null OBJECT_ID. The null check below keeps exactly those users.
                    Join directMembersJoin = new Join("O365Users", "O365GroupMembers", groupMembersCriteria.and(joinCriteria), 1);
                    reportQuery.addJoin(directMembersJoin);
                    hiddenCrit = DBUtil.orCriteria(hiddenCrit, new Criteria(new Column("O365GroupMembers", "OBJECT_ID"), null, 0));
                } else {
                    hiddenCrit = DBUtil.orCriteria(hiddenCrit,new Criteria(new Column((String) filR.get("RESULT_TABLE_NAME"), (String) filR.get("RESULT_COLUMN_NAME")), directMembers, 8, false));
                }
            }
            if(!excludeNestedGroups) {
                if(!targetType.equalsIgnoreCase("NON_GROUP_MEMBER_UPN_FILTER")) {
                    Criteria nestedGroupMembersCriteria = new Criteria(Column.getColumn("O365NestedGroupMembers","PARENT_GROUP_ID"),groupIds,8);
                    SelectQuery nestedSubQuery = new SelectQueryImpl(Table.getTable("O365NestedGroupMembers"));
                    nestedSubQuery.addSelectColumn(Column.getColumn("O365NestedGroupMembers", "EMAIL_ADDRESS"));
                    nestedSubQuery.setCriteria(nestedGroupMembersCriteria);
                    if (targetType.equalsIgnoreCase("EXCHANGE_GROUPS_EMAIL_FILTER")) {
                        Join directMembersJoin = new Join("O365NestedGroupMembers", "O365Mailboxes", new String[]{"EMAIL_ADDRESS"}, new String[]{"MAILBOX_UPN"}, 1);
                        nestedSubQuery.removeSelectColumn(Column.getColumn("O365NestedGroupMembers", "EMAIL_ADDRESS"));
                        nestedSubQuery.addSelectColumn(Column.getColumn("O365Mailboxes", "MAILBOX_EMAIL"));
                        nestedSubQuery.addJoin(directMembersJoin);
                    }
                    DerivedColumn indirectMembers = new DerivedColumn("EMAIL_ADDRESSES", nestedSubQuery);
                    for (Long columnId : columnSet) {
                        Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails", new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"), columnId, 0));
                        hiddenCrit = DBUtil.orCriteria(hiddenCrit, new Criteria(new Column((String) filR.get("RESULT_TABLE_NAME"), (String) filR.get("RESULT_COLUMN_NAME")), indirectMembers, 8, false));
                    }
                } else {
                    Criteria nestedGroupMembersCriteria = new Criteria(Column.getColumn("O365NestedGroupMembers","PARENT_GROUP_ID"),groupIds,8);
                    Criteria joinCriteria = new Criteria(Column.getColumn("O365Users", "OBJECT_ID"), Column.getColumn("O365NestedGroupMembers", "OBJECT_ID"), 0);
                    joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("O365NestedGroupMembers", "O365_ACCOUNT_ID"),accID , 0));
                    joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("O365Users","IS_DELETED"),false,0));
                    Join inDirectMembersJoin = new Join("O365Users", "O365NestedGroupMembers", joinCriteria.and(nestedGroupMembersCriteria), 1);
                    reportQuery.addJoin(inDirectMembersJoin);
                    // Nested non-membership is ANDed: a user must be missing from both the direct
                    // and the nested membership joins. This path uses reportQuery without a null
                    // check.
                    hiddenCrit = DBUtil.andCriteria(hiddenCrit, new Criteria(new Column("O365NestedGroupMembers", "OBJECT_ID"), null, 0));
                }
            }
        }
        return hiddenCrit;
    }

    /**
     * Builds the hidden filter stored for a report in O365ReportHiddenFilters. Returns null when
     * the report has no rows. Every stored COLUMN_ID must have a details row in
     * reportColumnDetailsDO.
     */
    public static Criteria getHiddenCriteria(Long reportId, DataObject reportColumnDetailsDO, Long userId,boolean isESCriteria,Long accountId) throws DataAccessException, JSONException {
        JSONArray components = null;
        Criteria hiddenCrit = null;
        Criteria hiddenCritOr = null;
        Criteria tempCrit = null;
        Criteria hiddenFilterCriteria = new Criteria(Column.getColumn("O365ReportHiddenFilters", "REPORT_ID"), reportId, 0);
        SelectQuery query = new SelectQueryImpl(Table.getTable("O365ReportHiddenFilters"));
        query.setCriteria(hiddenFilterCriteria);
        query.addSelectColumn(Column.getColumn("O365ReportHiddenFilters", "*"));
        query.addSortColumn(new SortColumn("O365ReportHiddenFilters","ORDER_ID",true));
        DataObject dObj = CommonUtil.getPersistence(new boolean[0]).get(query);
        if (!dObj.isEmpty()) {
            components = new JSONArray();
            Iterator iterator = dObj.getRows("O365ReportHiddenFilters");
            while (iterator.hasNext()) {
                JSONObject componentDataModel = new JSONObject();
                Row comRow = (Row) iterator.next();
                List<String> columns = comRow.getColumns();
                for (String column : columns) {
                    componentDataModel.put(column, comRow.get(column));
                    // The COMPONENT_TYPE value is also stored as a key set to true, so it can
                    // later be checked as a flag.
                    if(column.equals("COMPONENT_TYPE")) {
                        componentDataModel.put((String) comRow.get(column), true);
                    }
                }
                components.put(componentDataModel);
            }
        }
        if(components!=null) {
            for (int i = 0;i < components.length();i++) {
                JSONObject filter = components.getJSONObject(i);
                Long colId = (Long) filter.get("COLUMN_ID");
                Criteria cf = new Criteria(Column.getColumn("O365ReportColumnDetails", "COLUMN_ID"),colId,0);
                Row filR = reportColumnDetailsDO.getRow("O365ReportColumnDetails",cf);
                String filterTable = (String) filR.get("RESULT_TABLE_NAME");
                String filterCol = (String) filR.get("RESULT_COLUMN_NAME");
                Long filterColType = (Long) filR.get("COLUMN_DATA_TYPE");
                int filCriteria = filter.optInt("COMPARATOR",0);
                Object filVal = filter.opt("VALUE");
                filVal  = checkAndGetValueFromProvider(filVal, accountId);
                // Comparators 16 and 17 become equality checks against the column type's empty marker
                if (filCriteria == 16) {
                    filCriteria = 0;
                    if(filterColType > 2000L && filterColType < 3000L && filterColType!=ColumnDataType.COMMA_SEPERATED_VALUES.getColumnDataType()) {
                        if(ColumnDataType.JSONArray.getColumnDataType() == filterColType) {
                            filVal = "[]";
                        } else {
                            filVal = "-";
                        }
                    } else {
                        filVal = null;
                    }
                } else if (filCriteria == 17) {
                    filCriteria = 1;
                    if(filterColType > 2000L && filterColType < 3000L && filterColType!=ColumnDataType.COMMA_SEPERATED_VALUES.getColumnDataType()) {
                        if(ColumnDataType.JSONArray.getColumnDataType() == filterColType) {
                            filVal = "[]";
                        } else {
                            filVal = "-";
                        }
                    } else {
                        filVal = null;
                    }
                } else if(filCriteria == 8 || filCriteria == 9){
                    filVal = filVal.toString().split(",");
                } else { 
                    // For Elasticsearch criteria with comparator 2, quotes are stripped and the
                    // first and last characters dropped. For example, "\"*abc*\"" becomes "abc".
                    // The value must have at least two characters once the quotes are removed.
                    if (filVal != null && isESCriteria && filCriteria==2)
                    {
                        String val = filVal.toString().replace("\"","");
                        filVal = val.substring(1,val.length()-1);
                    }
                }
                Column filCol = Column.getColumn(filterTable, filterCol);
                // Columns of types 2300 to 2399 are compared through MAX_NVARCHAR, marked as
                // NCHAR.
                if(filterColType >= 2300L && filterColType < 2400L) {
                    Function column = Column.createFunction("MAX_NVARCHAR",new Object[]{filCol});
                    column.setDataType("NCHAR");
                    filCol = column;
                }
                Criteria criteria = null;
                ColumnDataType columnDataType = ColumnDataType.getColumnDataType(filterColType);
                // Day-based pseudo columns build their own criteria from the table, column and
                // userId instead of a direct column comparison.
                if(columnDataType.isDaysPseudoColumn()){
                    criteria = getDaysPseudoColumnCrit(filterTable,filterCol,filCriteria,filVal,columnDataType,userId);
                } else {
                    criteria = new Criteria(filCol, filVal, filCriteria,false);
                }
                // Rows are read in ORDER_ID order. A HIDDEN_FILTER_OR row goes into a separate OR
                // chain. Other rows are ORed into tempCrit until a HIDDEN_FILTER_AND row closes
                // the group: tempCrit is ANDed into hiddenCrit and the new row starts the next
                // group. For example, rows A, B, C(AND), D give (A OR B) AND (C OR D).
                if (filter.optBoolean("HIDDEN_FILTER_OR", false)) {
                    hiddenCritOr =  hiddenCritOr == null ? criteria : hiddenCritOr.or(criteria);
                } else if (tempCrit == null) {
                    tempCrit = criteria;
                } else if (filter.optBoolean("HIDDEN_FILTER_AND", false)) {
                    if(hiddenCrit != null) {
                        // The clone keeps tempCrit apart from hiddenCrit, so later changes to
                        // tempCrit do not reach the stored group.
                        hiddenCrit = hiddenCrit.and((Criteria) tempCrit.clone());
                    } else {
                        hiddenCrit = (Criteria) tempCrit.clone();
                    }
                    tempCrit = criteria;
                } else {
                    tempCrit = tempCrit.or(criteria);
                }
            }
            if(hiddenCrit != null && tempCrit != null) {
                hiddenCrit = hiddenCrit.and(tempCrit);
            } else if(tempCrit != null) {
                hiddenCrit = tempCrit;
            }
            if(hiddenCrit != null && hiddenCritOr != null) {
                // If the OR chain holds a single leaf criteria, it widens the result with OR. If
                // it was built from two or more criteria, it narrows the result with AND.
                if((hiddenCritOr.getLeftCriteria() == null) && (hiddenCritOr.getRightCriteria() == null)){
                    hiddenCrit = hiddenCrit.or(hiddenCritOr);
                } else {
                    hiddenCrit = hiddenCrit.and(hiddenCritOr);
                }
            } else if(hiddenCritOr != null) {
                hiddenCrit = hiddenCritOr;
            }
        }
        return hiddenCrit;
    }
}

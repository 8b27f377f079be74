package com.calvodex.o365.server.admin;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.TableSetterHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.license.LicenseManager;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianUserHandler {

    private static Logger logger = Logger.getLogger("O365Logger");

    public static Criteria getCriteria(JSONArray filter,boolean isUser) throws Exception
    {
        Criteria crit,c=null;

        String delegatedVTenantTable =null;
        String ID=null;

        if(isUser){
            delegatedVTenantTable="O365DelegatedVTenants";
            ID="USER_ID";
        }else{
            delegatedVTenantTable="O365GroupTechnicianDelegatedVTenants";
            ID="GROUP_ID";
        }
        RelationalAPI relationalAPI;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            SelectQuery q1 = null;
            for (int i = 0; i < filter.length(); i++) {

                JSONObject obj = filter.getJSONObject(i);

                if(obj.has("FILTER_ACTIONS")){

                    q1 = new SelectQueryImpl(Table.getTable(delegatedVTenantTable));
                    q1.addJoin(new Join(delegatedVTenantTable, "AdsRoleVsActions", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));

                    ArrayList<Long> actions=new ArrayList<>();
                    JSONArray actionArray = obj.getJSONArray("FILTER_ACTIONS");

                    for(int j=0;j<actionArray.length();j++){
                        actions.add(actionArray.getLong(j));
                    }
                    crit = new Criteria(Column.getColumn("AdsRoleVsActions", "ACTION_ID"),actions.toArray(), obj.getInt("CRITERIA"));

                    q1.addSelectColumn(Column.getColumn(delegatedVTenantTable,ID));
                    q1.setCriteria(crit);
                    dataSet = relationalAPI.executeQuery(q1, connection);
                    List<Object> list = new ArrayList<>();
                    while (dataSet.next()) {
                        list.add(dataSet.getValue(ID));
                    }
                    if(isUser){
                        crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), list.toArray(), QueryConstants.IN);
                        crit=crit.or(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), RoleHandler.getDefaultAdminUserId(), QueryConstants.EQUAL));
                    }else{
                        crit = new Criteria(Column.getColumn("O365GroupTechnicians","GROUP_ID"), list.toArray(), QueryConstants.IN);
                    }

                }else{
                    String tableName=obj.optString("TABLE_NAME", null);
                    if(tableName.equalsIgnoreCase("O365DelegatedVTenants")){
                        tableName=isUser?tableName:"O365GroupTechnicianDelegatedVTenants";
                    }else if(tableName.equalsIgnoreCase("ADSTechnicianDelegatedObjects")){
                        tableName=isUser?tableName:"O365GroupTechnicianDelegatedObjects";
                    }else if(tableName.equalsIgnoreCase("AAAUser") || tableName.equalsIgnoreCase("AAALogin")){
                        tableName=isUser?tableName:"O365GroupTechnicians";
                    }
                    if (obj.optString("COLUMN_NAME", null).equalsIgnoreCase("OBJECT_VALUE")) {

                        q1=new SelectQueryImpl(Table.getTable(tableName));
                        q1.setCriteria(new Criteria(Column.getColumn(tableName, obj.optString("COLUMN_NAME", null)), obj.get("VALUE"), obj.getInt("CRITERIA"), false));
                        q1.addSelectColumn(Column.getColumn(tableName,ID));

                    }else {
                        q1 = new SelectQueryImpl(Table.getTable(delegatedVTenantTable));

                        q1.addJoin(new Join(delegatedVTenantTable, "ADSRoles", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
                        Criteria crit1 = null;
                        if (obj.optString("COLUMN_NAME", null).equalsIgnoreCase("DELEGATED_TENANT")) {
                            crit1 = new Criteria(Column.getColumn(tableName, obj.optString("COLUMN_NAME", null)), obj.get("VALUE"), obj.getInt("CRITERIA"), false);
                            crit1 = crit1.or(new Criteria(Column.getColumn(tableName, obj.optString("COLUMN_NAME", null)), "o365.admin.technicians.", obj.getInt("CRITERIA"), false));
                        } else {
                            crit1 = new Criteria(Column.getColumn(tableName, obj.optString("COLUMN_NAME", null)), obj.get("VALUE"), obj.getInt("CRITERIA"), false);
                        }
                        q1.addSelectColumn(Column.getColumn(delegatedVTenantTable,ID));
                        q1.setCriteria(crit1);
                    }
                    List<Object> list = new ArrayList<>();
                    dataSet = relationalAPI.executeQuery(q1, connection);
                    while (dataSet.next()) {
                        list.add(dataSet.getValue(ID));
                    }
                    if(isUser){
                        crit = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), list.toArray(), QueryConstants.IN);
                    }else{
                        crit = new Criteria(Column.getColumn("O365GroupTechnicians","GROUP_ID"), list.toArray(), QueryConstants.IN);
                    }
                }

                if (c == null) {
                    c = crit;
                } else {
                    if (obj.optInt("AND_OR", 0) == 0) {
                        c = c.and(crit);
                    } else {
                        c = c.or(crit);
                    }
                }
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception " + e);
        } finally {
            DBUtil.safeClose(connection, dataSet);

        }
        return c;
    }

    public static JSONObject getDetailedTechnician(JSONObject requestObject, Long userId) {
        return getDetailedTechnician(requestObject, HDTAuthHandler.getDefaultADSResourceBundle(userId), userId);
    }

    public static JSONObject getDetailedTechnician(JSONObject requestObject, ADSResourceBundle rb, Long user) {
        JSONArray technicians = new JSONArray();
        JSONObject dataModel = new JSONObject();
        RelationalAPI relationalAPI = null;
        Connection connection = null;
        DataSet dataSet = null;

        try {
            final Long tableId = TableSetterHandler.getTableIDFromName("HDT_DETAILS");
            SelectQuery userSelectQuery = new SelectQueryImpl(Table.getTable("AaaLogin"));
            userSelectQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.LEFT_JOIN));
            userSelectQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
            userSelectQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));

            SelectQuery groupSelectQuery = new SelectQueryImpl(new Table("O365GroupTechnicians"));

            setTechnicianColumnsForUnionQuery(userSelectQuery, groupSelectQuery ,"DetailedTechnician");

            SortColumn userSortCol = new SortColumn(Column.getColumn("AaaLogin", "USER_ID"), true);
            userSelectQuery.addSortColumn(userSortCol);

            Criteria userCriteria = null;

            if (requestObject.has("FILTER")) {
                Criteria filterCriteria = getCriteria(requestObject.getJSONArray("FILTER"), true);
                userCriteria = DBUtil.andCriteria(userCriteria, filterCriteria);
            }

            if (requestObject.has("SEARCH")) {
                JSONObject searchObj = requestObject.getJSONObject("SEARCH");
                Criteria searchCrit = new Criteria(Column.getColumn("AaaLogin", "NAME"), searchObj.optString("USER_NAME", null), QueryConstants.CONTAINS, false);
                userCriteria = DBUtil.andCriteria(userCriteria, searchCrit);
            }

            boolean userHidden = false;
            if (requestObject.has("HIDDEN_FILTER") && requestObject.getJSONObject("HIDDEN_FILTER").optString("USER_ID", null) != null) {
                userHidden = true;
                JSONObject object = requestObject.getJSONObject("HIDDEN_FILTER");
                Criteria filterCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), object.optString("USER_ID", null), QueryConstants.EQUAL, false);
                userCriteria = DBUtil.andCriteria(userCriteria, filterCriteria);
            }

            Criteria productCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", QueryConstants.EQUAL).and(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, QueryConstants.EQUAL);
            productCriteria = productCriteria.or((Column.getColumn("AaaRole", "NAME")), "PRODUCT_USER", QueryConstants.NOT_EQUAL);

            userCriteria = DBUtil.andCriteria(userCriteria, productCriteria);
            userSelectQuery.setCriteria(userCriteria);

            SortColumn groupSortCol = new SortColumn(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), true);
            groupSelectQuery.addSortColumn(groupSortCol);

            Criteria groupCriteria = null;

            if (requestObject.has("FILTER")) {
                Criteria filterCriteria = getCriteria(requestObject.getJSONArray("FILTER"), false);
                groupCriteria = DBUtil.andCriteria(groupCriteria, filterCriteria);
            }
            if (requestObject.has("SEARCH")) {
                JSONObject searchObj = requestObject.getJSONObject("SEARCH");
                Criteria searchCrit = new Criteria(Column.getColumn("O365GroupTechnicians", "DISPLAY_NAME"), searchObj.optString("USER_NAME", null), QueryConstants.CONTAINS, false);
                groupCriteria = DBUtil.andCriteria(groupCriteria, searchCrit);
            }

            boolean groupHidden = false;
            if (requestObject.has("HIDDEN_FILTER") && requestObject.getJSONObject("HIDDEN_FILTER").optString("GROUP_ID", null) != null) {
                groupHidden = true;
                JSONObject object = requestObject.getJSONObject("HIDDEN_FILTER");
                Criteria filterCriteria = new Criteria(Column.getColumn("O365GroupTechnicians", "GROUP_ID"), object.optString("GROUP_ID", null), QueryConstants.EQUAL, false);
                groupCriteria = DBUtil.andCriteria(groupCriteria, filterCriteria);
            }
            groupSelectQuery.setCriteria(groupCriteria);

            SelectQuery selectQueryWithHiddenFilter = null;
            UnionQuery unionQuery = null;

            if (userHidden || groupHidden) {
                selectQueryWithHiddenFilter = userHidden ? userSelectQuery : groupSelectQuery;
            }

            else {
                unionQuery = new UnionQueryImpl(userSelectQuery, groupSelectQuery, false);

                SortColumn sortCol = new SortColumn(Column.getColumn("AaaLogin", "NAME"), true);
                unionQuery.addSortColumn(sortCol);
            }

            if (requestObject.has("COLUMN_DETAILS")) {
                TableSetterHandler.saveColumnConfigurationForUser(user, tableId, requestObject.getJSONArray("COLUMN_DETAILS"));
            }

            Criteria columnsCriteria = null;

            if (LicenseManager.uiRestricted) {
                columnsCriteria = new Criteria(Column.getColumn("O365TableSetterColumns", "TABLE_NAME"), "ADSActions", QueryConstants.EQUAL);

                columnsCriteria = columnsCriteria.and((new Criteria(Column.getColumn("O365TableSetterColumns", "COLUMN_NAME"), LicenseManager.moduleVsMenu.keySet().toArray(), QueryConstants.IN).or(new Criteria(Column.getColumn("O365TableSetterColumns", "COLUMN_NAME"), LicenseManager.promotionalModuleVsMenu.keySet().toArray(), QueryConstants.IN))));

                columnsCriteria = columnsCriteria.or(new Criteria(Column.getColumn("O365TableSetterColumns", "TABLE_NAME"), "ADSActions", QueryConstants.NOT_EQUAL));
            }

            JSONArray columnsArray = TableSetterHandler.getUserColumnDetailsForTableId(tableId, user, false, false, columnsCriteria);
            JSONArray visibleColumnsArray = TableSetterHandler.getUserColumnDetailsForTableId(tableId, user, true, false, columnsCriteria);

            // code for pagination
            int recPerPage = 0;
            int pageNav = 0;
            int startCount = 0;
            int endCount = 0;

            recPerPage = requestObject.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestObject.optString("RECORDS_PER_PAGE", null)) : 10;
            pageNav = requestObject.has("PAGE_NAVIGATION") ? Integer.parseInt(requestObject.optString("PAGE_NAVIGATION", null)) : 1;

            int totalCount = selectQueryWithHiddenFilter != null ? DBUtil.getQueryResultCount(selectQueryWithHiddenFilter) : (DBUtil.getQueryResultCount(userSelectQuery) + DBUtil.getQueryResultCount(groupSelectQuery));

            int maxPageNav = (totalCount / recPerPage);

            if (pageNav == -1) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                }
                else {
                    pageNav = maxPageNav + 1;
                }
            }
            startCount = 1 + (recPerPage * pageNav) - recPerPage;

            if (requestObject.has("EXPORT_START_COUNT")) {
                startCount = requestObject.getInt("EXPORT_START_COUNT");
                recPerPage = requestObject.getInt("EXPORT_END_COUNT");
            }

            if (selectQueryWithHiddenFilter != null) {
                selectQueryWithHiddenFilter.setRange(new Range(startCount, recPerPage));
            }
            else {
                unionQuery.setRange(new Range(startCount, recPerPage));
            }

            logger.log(Level.FINE, RelationalAPI.getInstance().getSelectSQL(selectQueryWithHiddenFilter != null ? selectQueryWithHiddenFilter : unionQuery));

            relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQueryWithHiddenFilter != null ? selectQueryWithHiddenFilter : unionQuery, connection);

            DataObject userDomainObj = CommonUtil.getPersistence().get("ADSTechnicianDelegatedObjects", (Criteria) null);
            DataObject groupDomainObj = CommonUtil.getPersistence().get("O365GroupTechnicianDelegatedObjects", (Criteria)null);

            technicians = new JSONArray();
            while (dataSet.next()) {

                List<String> tables = new ArrayList<> ();
                JSONObject technicianDetails = new JSONObject();

                String type = dataSet.getAsString("TYPE");

                Object userId = dataSet.getValue("USER_ID");
                technicianDetails.put("USER_ID", userId);
                technicianDetails.put("LOGIN_ID", dataSet.getValue("LOGIN_ID"));

                String delegatedObjects = null;
                String delegatedVTenantTable =null;
                String ID = null;
                DataObject domainObj = null;

                if(type.equalsIgnoreCase("USER")){
                    delegatedVTenantTable="O365DelegatedVTenants";
                    delegatedObjects="ADSTechnicianDelegatedObjects";
                    ID="USER_ID";
                    domainObj=userDomainObj;
                    tables.add("O365DelegatedVTenants");
                    tables.add("O365VirtualTenantDetails");
                    tables.add("ADSRoles");
                }else{
                    delegatedObjects="O365GroupTechnicianDelegatedObjects";
                    delegatedVTenantTable="O365GroupTechnicianDelegatedVTenants";
                    ID="GROUP_ID";
                    domainObj=groupDomainObj;
                    tables.add("O365GroupTechnicianDelegatedVTenants");
                    tables.add("O365VirtualTenantDetails");
                    tables.add("ADSRoles");
                }
                setGroupOrUserSpecificDetailsForDetailedTechnician(type, technicianDetails, dataSet,rb);
                DataObject dO = CommonUtil.getPersistence().get(tables, (Criteria)null);

                JSONArray delegatedRoles = new JSONArray();

                Criteria crit = new Criteria(Column.getColumn(delegatedVTenantTable, ID), userId, QueryConstants.EQUAL);
                Iterator techDelegateRows = dO.getRows(delegatedVTenantTable,crit);

                while(techDelegateRows.hasNext()) {
                    JSONObject object = new JSONObject();
                    Row delegateRow = ((Row)techDelegateRows.next());
                    Long role = (Long) delegateRow.get("ROLE_ID");

                    crit = new Criteria(Column.getColumn("ADSRoles", "ROLE_ID"), role, QueryConstants.EQUAL);

                    HashSet deleatedAcc = new HashSet();
                    HashSet deleatedVtenants = new HashSet();
                    Iterator roleRows = dO.getRows("ADSRoles",crit);
                    while(roleRows.hasNext()) {
                        Row roleRow = ((Row)roleRows.next());
                        object.put("ROLE_NAME", roleRow.get("ROLE_NAME"));

                        crit = new Criteria(Column.getColumn(delegatedVTenantTable, "ROLE_ID"), role, QueryConstants.EQUAL);
                        crit = crit.and(new Criteria(Column.getColumn(delegatedVTenantTable, ID), userId, QueryConstants.EQUAL));
                        Iterator delegateRows = dO.getRows(delegatedVTenantTable, crit);

                        while(delegateRows.hasNext()) {
                            Row row =((Row) delegateRows.next());
                            deleatedAcc.add(rb.getString((String)row.get("DELEGATED_TENANT")));

                            Long vTenantId = (Long)row.get("VIRTUAL_TENANT_ID");
                            Row vtRow =  dO.getRow("O365VirtualTenantDetails", new Criteria(Column.getColumn("O365VirtualTenantDetails", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                            deleatedVtenants.add(rb.getString((String)vtRow.get("VIRTUAL_TENANT_NAME")));
                        }

                        object.put("DELEGATED_ACCOUNTS", new JSONArray(deleatedAcc));
                        object.put("VIRTUAL_TENANT_NAME", new JSONArray(deleatedVtenants));

                        Criteria domainCrit = new Criteria(Column.getColumn(delegatedObjects, ID), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn(delegatedObjects, "DOMAIN_NAME"), deleatedAcc.toArray(), QueryConstants.IN, false).and(new Criteria(Column.getColumn(delegatedObjects, "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL, false)));

                        JSONArray domainsArray = new JSONArray();
                        Iterator<Row> domainRow = domainObj.getRows(delegatedObjects, domainCrit);
                        while (domainRow.hasNext()) {
                            domainsArray.put(domainRow.next().get("OBJECT_VALUE"));
                        }
                        object.put("DELEGATED_DOMAINS", domainsArray);

                    }
                    boolean isPresent = false;
                    for(int i=0;i<delegatedRoles.length();i++){
                        if(delegatedRoles.getJSONObject(i).optString("ROLE_NAME", null).equalsIgnoreCase(object.optString("ROLE_NAME", null))){
                            isPresent = true;
                        }
                    }
                    if(!isPresent) {
                        JSONArray actions = RoleHandler.getDelegatedActionIds(role);
                        JSONArray actionsArray = new JSONArray();
                        JSONArray temp = new JSONArray();
                        JSONArray action=null;
                        if(actions!=null){

                            for (int i = 0; i < actions.length(); i++) {
                                JSONObject obj = actions.getJSONObject(i);

                                object.put(obj.optString("ACTION_NAME", null), obj.getJSONArray("SUB_MENU"));
                            }

                            for(int j=0;j<visibleColumnsArray.length();j++){
                                JSONObject column = visibleColumnsArray.getJSONObject(j);
                                action=null;
                                if(!column.optBoolean("IS_HIDDEN", false)){
                                    for (int i = 0; i < actions.length(); i++) {
                                        JSONObject obj = actions.getJSONObject(i);
                                        if (obj.optString("ACTION_NAME", null).equalsIgnoreCase(column.optString("COLUMN_NAME", null)))
                                            action = obj.getJSONArray("SUB_MENU");
                                    }
                                    temp.put(column);

                                }
                                actionsArray.put(action);
                            }
                            visibleColumnsArray = temp;
                        }else{
                            for(int j=0;j<visibleColumnsArray.length();j++){
                                actionsArray.put((Object)null);
                            }

                        }
                        object.put("ACTIONS_ARRAY", actionsArray);
                        delegatedRoles.put(object);
                    }
                }
                technicianDetails.put("ROLES", delegatedRoles);
                technicians.put(technicianDetails);
                endCount++;
            }
            JSONObject navigation = new JSONObject();
            navigation.put("START_COUNT", totalCount < 1 ? 0 : startCount);
            navigation.put("END_COUNT", totalCount < 1 ? 0 : (recPerPage * pageNav - recPerPage + endCount));
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            dataModel.put("NAVIGATION", navigation);
            dataModel.put("DETAILED_VIEW", technicians);
            dataModel.put("COLUMN_DETAILS", columnsArray);
            dataModel.put("EXPORT_DETAILS", TableSetterHandler.getExportDetails("HDT_DETAILS"));
            dataModel.put("VISIBLE_COLUMN_DETAILS", visibleColumnsArray);

        }catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return dataModel;
    }

}

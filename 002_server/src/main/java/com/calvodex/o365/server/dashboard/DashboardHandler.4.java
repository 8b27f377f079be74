package com.calvodex.o365.server.dashboard;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardHandler {

    public static Logger logger = Logger.getLogger("O365Logger");

    public static JSONArray getRHS(long layoutId, HttpServletRequest request) {
        return getRHS(layoutId, request, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public static JSONArray getRHS(long layoutId, HttpServletRequest request, ADSResourceBundle rb) {
        final JSONArray RHS = new JSONArray();
        Connection connection = null;
        DataSet dataset = null;
        try {
            final Table table = Table.getTable("ADSLayoutRHS");
            final SelectQuery query = (SelectQuery) new SelectQueryImpl(table);
            Join join = new Join(Table.getTable("ADSLayoutRHS"), Table.getTable("ADSLayoutContainers"), new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, 2);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSLayoutContainers"), Table.getTable("ADSContainerVsComponent"), new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, 2);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSContainerVsComponent"), Table.getTable("ADSLayoutModules"), new String[]{"MODULE_ID"}, new String[]{"MODULE_ID"}, 2);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSContainerVsComponent"), Table.getTable("ADSModuleVsComponent"), new String[]{"COMPONENT_ID"}, new String[]{"COMPONENT_ID"}, 2);
            query.addJoin(join);
            join = new Join(Table.getTable("ADSLayoutRHS"), Table.getTable("ADSContainerVsType"), new String[]{"CONTAINER_ID"}, new String[]{"CONTAINER_ID"}, 2);
            query.addJoin(join);
            final Criteria c = new Criteria(Column.getColumn("ADSLayoutRHS", "LAYOUT_ID"), (Object) layoutId, 0);
            query.setCriteria(c);
            query.addSelectColumn(Column.getColumn("ADSLayoutRHS", "PRIORITY_ID"));
            query.addSelectColumn(Column.getColumn("ADSLayoutRHS", "CONTAINER_ID"));
            query.addSelectColumn(Column.getColumn("ADSContainerVsComponent", "MODULE_ID"));
            query.addSelectColumn(Column.getColumn("ADSLayoutModules", "DATA_PROVIDER_CLASS"));
            query.addSelectColumn(Column.getColumn("ADSModuleVsComponent", "COMPONENT_DISPLAY_NAME"));
            query.addSelectColumn(Column.getColumn("ADSContainerVsType", "ICON_STYLE"));
            final RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataset = relationalAPI.executeQuery(query, connection);
            while (dataset.next()) {
                final JSONObject container = new JSONObject();
                long piid = 0L;
                long modId = 0L;
                String dispName = null;
                String callClass = null;
                String icon = null;
                long cId = -1L;
                JSONObject q = new JSONObject();
                piid = (long) dataset.getValue("PRIORITY_ID");
                modId = (long) dataset.getValue("MODULE_ID");
                dispName = (String) dataset.getValue("COMPONENT_DISPLAY_NAME");
                callClass = (String) dataset.getValue("DATA_PROVIDER_CLASS");
                icon = (String) dataset.getValue("ICON_STYLE");
                cId = (long) dataset.getValue("CONTAINER_ID");
                q = new JSONObject();
                q.put("containerId", cId);
                q.put("REQUEST", (Object) request);
                JSONObject dataModel = getDataModel(callClass, request, q);
                container.put("cId", cId);
                container.put("dataModel", (Object) dataModel);
                container.put("pId", piid);
                container.put("mId", modId);
                container.put("dispName", (Object) rb.getString(dispName));
                container.put("callClass", (Object) callClass);
                container.put("icon", (Object) icon);
                RHS.put((Object) container);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return RHS;
        } finally {
            DBUtil.safeClose(connection, dataset);
        }
        return RHS;
    }

    public static synchronized long addGraph(final Long gId, final Integer pd, final String name, final Long width, Long modelType, Long accId) throws Exception {
        JSONObject params = new JSONObject();
        params.put("MODEL_TYPE", (Object) modelType);
        params.put("O365_ACCOUNT_ID", (Object) accId);
        final JSONArray addableGraphModels = getGraphWidgetDisplayList(AuthUtil.getUserCredential().getUserId(), params);
        boolean addable = false;
        for (int i = 0; i < addableGraphModels.length(); ++i) {
            if (gId == addableGraphModels.getJSONObject(i).getLong("SERVER_VALUE")) {
                addable = true;
            }
        }
        if (!addable) {
            return -1L;
        }
        final Long userId = AuthUtil.getUserCredential().getUserId();
        Long layoutId = -1L;
        Criteria crit = new Criteria(Column.getColumn("ADSLayout", "USER_ID"), (Object) userId, 0);
        crit = crit.and(Column.getColumn("ADSLayout", "LAYOUT_NAME"), (Object) getlayoutName(((Long) modelType).intValue()), 10);
        DataObject ini = CommonUtil.getPersistence(new boolean[0]).get("ADSLayout", crit);
        if (!ini.isEmpty()) {
            final Row row = ini.getFirstRow("ADSLayout");
            layoutId = (Long) row.get("LAYOUT_ID");
        } else {
            ini = CommonUtil.getPersistence(new boolean[0]).get("ADSLayout", (Criteria) null);
            if (!ini.isEmpty()) {
                final Iterator iterator = ini.getRows("ADSLayout");
                while (iterator.hasNext()) {
                    final Row tmp = (Row) iterator.next();
                    if (layoutId < Long.parseLong(tmp.get("LAYOUT_ID").toString())) {
                        layoutId = Long.parseLong(tmp.get("LAYOUT_ID").toString());
                    }
                }
            }
            final Long l = layoutId;
            layoutId = l + 1L;
            final Row oldRow = ini.getRow("ADSLayout", new Criteria(Column.getColumn("ADSLayout", "LAYOUT_NAME"), (Object) getlayoutName(((Long) modelType).intValue()), 0));
            final Row row = new Row("ADSLayout");
            row.set("LAYOUT_ID", (Object) layoutId);
            row.set("USER_ID", (Object) userId);
            row.set("PRIORITY_ID", oldRow.get("PRIORITY_ID"));
            row.set("LAYOUT_GROUP_ID", oldRow.get("LAYOUT_GROUP_ID"));
            row.set("LAYOUT_NAME", (Object) (getlayoutName(((Long) modelType).intValue()) + layoutId));
            ini.addRow(row);
            CommonUtil.getPersistenceLite().update(ini);
        }
        Row graphModelRow = CommonUtil.getPersistence(new boolean[0]).get("O365GraphModels", new Criteria(Column.getColumn("O365GraphModels", "GRAPH_MODEL_ID"), (Object) gId, 0)).getRow("O365GraphModels");
        Long graphModelType = Long.parseLong(graphModelRow.get("MODEL_TYPE").toString());
        Object tabId = -1L;
        ini = CommonUtil.getPersistence(new boolean[0]).get("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), (Object) layoutId, 0).and(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), (Object) getTabName(graphModelType.intValue()), 0));
        if (!ini.isEmpty()) {
            final Row row = ini.getFirstRow("ADSLayoutTabs");
            tabId = (Long) row.get("TAB_ID");
        } else {
            DataObject newDO = new WritableDataObject();
            Row row = new Row("ADSLayoutTabs");
            row.set("LAYOUT_ID", (Object) layoutId);
            row.set("TAB_NAME", (Object) getTabName(graphModelType.intValue()));
            newDO.addRow(row);
            tabId = row.get("TAB_ID");
            List<String> tables = new ArrayList<String>();
            tables.add("ADSLayout");
            tables.add("ADSLayoutTabs");
            tables.add("ADSLayoutTabsVsParams");
            Criteria c = new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), (Object) getTabName(graphModelType.intValue()), 0);
            c = c.and(new Criteria(Column.getColumn("ADSLayout", "USER_ID"),  RoleHandler.getDefaultAdminUserId(), 0));
            final DataObject obj = CommonUtil.getPersistence(new boolean[0]).get((List) tables, c);
            final Iterator<Row> paramRows = obj.getRows("ADSLayoutTabsVsParams");
            while (paramRows.hasNext()) {
                final Row paramRow = paramRows.next();
                final Row newParamRow = new Row("ADSLayoutTabsVsParams");
                newParamRow.set("TAB_ID", tabId);
                newParamRow.set("PARAM_NAME", paramRow.get("PARAM_NAME"));
                newParamRow.set("PARAM_VALUE", paramRow.get("PARAM_VALUE"));
                newDO.addRow(newParamRow);
            }
            row = new Row("ADSLayoutLHS");
            row.set("LAYOUT_ID", (Object) layoutId);
            row.set("TAB_ID", tabId);
            row.set("PRIORITY_ID", (Object) 1L);
            newDO.addRow(row);
            CommonUtil.getPersistenceLite().add(newDO);
        }
        DataObject obj = CommonUtil.getPersistence(new boolean[0]).get("ADSLayoutContainers", (Criteria) null);
        Long cId = -1L;
        if (!obj.isEmpty()) {
            final Iterator iterator = obj.getRows("ADSLayoutContainers");
            while (iterator.hasNext()) {
                final Row tmp = (Row) iterator.next();
                if (cId < Long.parseLong(tmp.get("CONTAINER_ID").toString())) {
                    cId = Long.parseLong(tmp.get("CONTAINER_ID").toString());
                }
            }
        }
        final Long l = cId;
        cId = l + 1L;
        Row r = new Row("ADSLayoutContainers");
        r.set("LAYOUT_ID", (Object) layoutId);
        r.set("CONTAINER_ID", (Object) cId);
        r.set("CONTAINER_NAME", (Object) "report");
        r.set("WIDTH", (Object) width);
        obj.addRow(r);
        CommonUtil.getPersistenceLite().update(obj);
        obj = CommonUtil.getPersistence(new boolean[0]).get("ADSTabVsContainer", (Criteria) null);
        Long pId = -1L;
        if (!obj.isEmpty()) {
            final Iterator iterator = obj.getRows("ADSTabVsContainer");
            while (iterator.hasNext()) {
                final Row tmp = (Row) iterator.next();
                if (pId < Long.parseLong(tmp.get("PRIORITY_ID").toString())) {
                    pId = Long.parseLong(tmp.get("PRIORITY_ID").toString());
                }
            }
        }
        final Long l2 = pId;
        pId = l2 + 1L;
        r = new Row("ADSTabVsContainer");
        r.set("TAB_ID", tabId);
        r.set("CONTAINER_ID", (Object) cId);
        r.set("PRIORITY_ID", (Object) pId);
        obj.addRow(r);
        CommonUtil.getPersistenceLite().update(obj);
        obj = CommonUtil.getPersistence(new boolean[0]).get("O365DashboardGraphs", (Criteria) null);
        Long grId = -1L;
        if (!obj.isEmpty()) {
            final Iterator iterator = obj.getRows("O365DashboardGraphs");
            while (iterator.hasNext()) {
                final Row tmp = (Row) iterator.next();
                if (grId < Long.parseLong(tmp.get("DASHBOARD_GRAPH_ID").toString())) {
                    grId = Long.parseLong(tmp.get("DASHBOARD_GRAPH_ID").toString());
                }
            }
        }
        final Long l4 = grId;
        grId = l4 + 1L;
        r = new Row("O365DashboardGraphs");
        r.set("DASHBOARD_GRAPH_ID", (Object) grId);
        r.set("GRAPH_MODEL_ID", (Object) gId);
        r.set("GRAPH_NAME", (Object) grId.toString());
        r.set("GRAPH_DISPLAY_NAME", (Object) name);
        r.set("PERIOD", (Object) pd);
        r.set("USER_ID", (Object) userId);
        obj.addRow(r);
        CommonUtil.getPersistenceLite().update(obj);
        obj = CommonUtil.getPersistence(new boolean[0]).get("ADSModuleVsComponent", (Criteria) null);
        Long coId = -1L;
        if (!obj.isEmpty()) {
            final Iterator iterator = obj.getRows("ADSModuleVsComponent");
            while (iterator.hasNext()) {
                final Row tmp = (Row) iterator.next();
                if (coId < Long.parseLong(tmp.get("COMPONENT_ID").toString())) {
                    coId = Long.parseLong(tmp.get("COMPONENT_ID").toString());
                }
            }
        }
        final Long l6 = coId;
        coId = l6 + 1L;
        r = new Row("ADSModuleVsComponent");
        r.set("COMPONENT_ID", (Object) coId);
        r.set("COMPONENT_NAME", (Object) grId.toString());
        r.set("COMPONENT_DISPLAY_NAME", (Object) name);
        r.set("MODULE_ID", (Object) 1L);
        r.set("MODULE_TABLE_NAME", (Object) "O365DashboardGraphs");
        r.set("CRITERIA_COLUMN", (Object) "GRAPH_NAME");
        r.set("REQUIRED_COLUMN", (Object) "DASHBOARD_GRAPH_ID");
        r.set("MODULE_PLACEHOLDER", (Object) 1L);
        obj.addRow(r);
        CommonUtil.getPersistenceLite().update(obj);
        r = new Row("ADSContainerVsComponent");
        r.set("CONTAINER_ID", (Object) cId);
        r.set("COMPONENT_ID", (Object) coId);
        r.set("MODULE_ID", (Object) 1L);
        obj.addRow(r);
        CommonUtil.getPersistenceLite().update(obj);
        if (hasTimePeriodInput(gId) || graphDataNeverGenerated(gId)) {
            final long fgrId = grId;
            final long fUserId = userId;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String callClass = "com.calvodex.o365.client.graphs.GraphDataProvider";
                        JSONObject params = new JSONObject();
                        params.put("gId", fgrId);
                        params.put("userId", fUserId);
                        params.put("isRealtime", true);
                        getDataModel(callClass, null, params);
                    } catch (Exception e) {
                        logger.log(Level.INFO, e.getMessage(), (Throwable) e);
                    }
                }
            }).start();
        }
        return grId;
    }

    public static void removeGraph(final Long cId) throws Exception {
        DataObject obj = null;
        obj = CommonUtil.getPersistence(new boolean[0]).get("ADSContainerVsComponent", new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), (Object) cId, 0));
        if (!obj.isEmpty()) {
            Row row = obj.getFirstRow("ADSContainerVsComponent");
            final Long coId = (Long) row.get("COMPONENT_ID");
            obj = CommonUtil.getPersistence(new boolean[0]).get("ADSModuleVsComponent", new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), (Object) coId, 0));
            if (!obj.isEmpty()) {
                row = obj.getFirstRow("ADSModuleVsComponent");
                final String cName = row.get("COMPONENT_NAME").toString();
                obj = CommonUtil.getPersistence(new boolean[0]).get("O365DashboardGraphs", (Criteria) null);
                Criteria c = new Criteria(Column.getColumn("O365DashboardGraphs", "GRAPH_NAME"), (Object) cName, 0);
                Row delRow = obj.getRow("O365DashboardGraphs", c);
                deleteCachesForGraph((Long) delRow.get("DASHBOARD_GRAPH_ID"));
                obj.deleteRow(delRow);
                CommonUtil.getPersistenceLite().update(obj);
            }
            Row delRow = new Row("ADSModuleVsComponent");
            delRow.set("COMPONENT_ID", (Object) coId);
            obj = CommonUtil.getPersistence(new boolean[0]).get("ADSModuleVsComponent", (Criteria) null);
            obj.deleteRow(delRow);
            CommonUtil.getPersistenceLite().update(obj);
        }
        // Delete the container
        Row r = new Row("ADSLayoutContainers");
        r.set("CONTAINER_ID", (Object) cId);
        obj = CommonUtil.getPersistence(new boolean[0]).get("ADSLayoutContainers", (Criteria) null);
        obj.deleteRow(r);
        CommonUtil.getPersistenceLite().update(obj);
    }

}

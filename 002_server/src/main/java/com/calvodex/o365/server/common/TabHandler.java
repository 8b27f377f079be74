package com.calvodex.o365.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The left-hand menus of the tabs (REPORTS, AUDIT, MONITORING; any other tab uses
 * O365LHSPanelMenus) and the dashboards a user may open.
 */
public class TabHandler {

	private static final String[] DASHBOARDS = {"MANAGEMENT", "AUDITING", "SECURITY"};

	static String getMenuTable(String tabName) {
		// The tab name is upper-cased, so "reports" matches too. A null or unknown tab falls to
		// the general menu table.
		switch (tabName == null ? "" : tabName.toUpperCase()) {
		case "REPORTS":
			return "O365ReportLHSPanelMenus";
		case "AUDIT":
			return "O365ProfileLHSPanelMenus";
		case "MONITORING":
			return "O365MonitorLHSPanelMenus";
		default:
			return "O365LHSPanelMenus";
		}
	}

	/**
	 * The menus of the tab that meet the criteria, with the joined tables: only the menus named in
	 * allowedMenus when it is given (folders, which have no REPORT_ID, stay), and unless
	 * includeOtherUsersMenus only the shared menus and the user's own.
	 */
	public static DataObject getLHSMenuDO(Long userId, String tabName, Criteria criteria, ArrayList allowedMenus, Join[] joins, boolean includeOtherUsersMenus) throws Exception {
		String table = getMenuTable(tabName);
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		for (int i = 0; joins != null && i < joins.length; i++) {
			if (joins[i] != null) {
				query.addJoin(joins[i]);
			}
		}
		// "*" also selects the columns of the joined tables, which callers read from the same
		// DataObject.
		query.addSelectColumn(Column.getColumn(null, "*"));
		Criteria c = criteria;
		if (allowedMenus != null) {
			// Folders have a null REPORT_ID. The OR keeps them so that the allowed reports still
			// have their parents in the tree.
			Criteria allowed = new Criteria(Column.getColumn(table, "MENU_NAME"), allowedMenus.toArray(), QueryConstants.IN)
					.or(new Criteria(Column.getColumn(table, "REPORT_ID"), null, QueryConstants.EQUAL));
			c = c == null ? allowed : c.and(allowed);
		}
		if (!includeOtherUsersMenus) {
			// A null USER_ID marks a shared menu. Menus of other users are left out.
			Criteria own = new Criteria(Column.getColumn(table, "USER_ID"), null, QueryConstants.EQUAL).or(new Criteria(Column.getColumn(table, "USER_ID"), userId, QueryConstants.EQUAL));
			c = c == null ? own : c.and(own);
		}
		query.setCriteria(c);
		// getChildren keeps the row order, so this ascending PRIORITY sort is what orders each
		// level of the tree.
		query.addSortColumn(new SortColumn(Column.getColumn(table, "PRIORITY"), true));
		return CommonUtil.getPersistenceLite().get(query);
	}

	/** The menus under the parent menu (-1: the top level) as a tree; children are in SUB_MENU, in PRIORITY order. */
	public static JSONArray getLHSMenu(DataObject dataObject, int parentMenuId) throws Exception {
		String table = null;
		// If the DataObject holds more than one menu table, the first one in this order is used.
		for (String t : new String[]{"O365ReportLHSPanelMenus", "O365ProfileLHSPanelMenus", "O365MonitorLHSPanelMenus", "O365LHSPanelMenus"}) {
			if (table == null && dataObject.containsTable(t)) {
				table = t;
			}
		}
		List<Row> rows = new ArrayList<>();
		// With no menu table present the result is an empty array.
		for (Iterator<Row> it = table == null ? new ArrayList<Row>().iterator() : dataObject.getRows(table); it.hasNext();) {
			rows.add(it.next());
		}
		return getChildren(rows, parentMenuId == -1 ? null : String.valueOf(parentMenuId));
	}

	private static JSONArray getChildren(List<Row> rows, String parentId) {
		JSONArray menus = new JSONArray();
		for (Row row : rows) {
			Object parent = row.get("PARENT_MENU_ID");
			// Parents are compared as text, so Long and Integer ids match. At the top level both a
			// null parent and -1 count.
			boolean isChild = parentId == null ? parent == null || "-1".equals(String.valueOf(parent)) : parentId.equals(String.valueOf(parent));
			if (isChild) {
				JSONObject menu = new JSONObject();
				for (String column : new String[]{"MENU_ID", "MENU_NAME", "MENU_DISPLAY_NAME", "LINK_TO", "REPORT_ID", "TAB_ID", "PRIORITY"}) {
					menu.put(column, row.get(column) == null ? JSONObject.NULL : row.get(column));
				}
				// Each level scans all rows again. PARENT_MENU_ID must form a tree: a cycle would
				// recurse without end.
				JSONArray children = getChildren(rows, String.valueOf(row.get("MENU_ID")));
				if (children.length() > 0) {
					menu.put("SUB_MENU", children);
				}
				menus.put(menu);
			}
		}
		return menus;
	}

	/** The id of the report menu of that name (a folder a new report goes into), or null. */
	public static Long getReportLHSMenuId(String menuName) {
		try {
			DataObject dataObject = CommonUtil.getPersistenceLite().get("O365ReportLHSPanelMenus", new Criteria(Column.getColumn("O365ReportLHSPanelMenus", "MENU_NAME"), menuName, QueryConstants.EQUAL));
			// When several menus share the name, the first row's id is returned.
			return dataObject.isEmpty() ? null : (Long) dataObject.getFirstRow("O365ReportLHSPanelMenus").get("MENU_ID");
		} catch (Exception e) {
			// Any read failure is logged and reads as no menu.
			CommonConstants.logger.log(Level.INFO, "Report menu " + menuName + " not read", e);
			return null;
		}
	}

	/** The dashboard categories (MANAGEMENT, AUDITING, SECURITY) the user may open: all for the default admin, else those of the tabs granted. */
	public static List<String> getAllowedDashboards(Long userId) {
		List<String> allowed = new ArrayList<>();
		boolean admin = RoleHandler.isDefaultAdmin(userId);
		HDTAuthObject authObject = admin ? null : HDTAuthObject.getHDTAuthObject(userId);
		for (String category : DASHBOARDS) {
			// The category is mapped to its tab key. The dashboard is allowed when the user was
			// granted that tab for any account.
			if (admin || authObject.accountVsTabs.containsKey(DashboardHandler.getDashboardCategory(category))) {
				allowed.add(category);
			}
		}
		return allowed;
	}
}

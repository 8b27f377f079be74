/*
 * Hooks into schema migration so that adding a HASH_ID column to any of eleven named tables
 * returns false from the alter-table pre-check, instead of the default listener's answer. Every
 * other alter, and every drop-table check, defers to DefaultDDChangeListener. The post-alter and
 * post-create hooks are overridden with empty bodies, so nothing runs after those operations.
 */
package com.calvodex.o365.ppm;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.migration.DefaultDDChangeListener;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Logger;

public class O365DDChangeListener extends DefaultDDChangeListener {
	private static Logger out = Logger.getLogger("O365PPMLogger");

	@Override
	public boolean preInvokeForAlterTable(AlterTableQuery atq) throws Exception {

		String tableName = atq.getTableName();
		// Only the first alter operation is inspected, so a query with several operations is
		// judged by operation 0 alone.
		AlterOperation alterOperation = (AlterOperation) atq.getAlterOperations().get(0);
		Object alterObject = alterOperation.getAlterObject();
		int opType = alterOperation.getOperationType();
                // A build number that is not numeric throws NumberFormatException out of this
                // method before any table is checked.
                int buildNumber = Integer.parseInt(CommonUtil.getBuildNumber());
		if (isHashColumn(opType, alterObject)) {
			// Table names are matched case-insensitively, so "o365publicfolders" matches as well.
			if (tableName.equalsIgnoreCase("O365AdminRoles")
				|| tableName.equalsIgnoreCase("O365ExchangeAdminRoles")
				|| tableName.equalsIgnoreCase("O365DomainTrafficSummary")
				|| tableName.equalsIgnoreCase("O365MailTrafficOverview")
				|| tableName.equalsIgnoreCase("O365UserEmailActivity")
				|| tableName.equalsIgnoreCase("O365MailboxPermissions")
				|| tableName.equalsIgnoreCase("O365MailTraceDetails")
				|| tableName.equalsIgnoreCase("O365OWALogOnDetails")
				|| tableName.equalsIgnoreCase("O365PublicFolders")
				|| tableName.equalsIgnoreCase("O365SkypeUserActivities")
				|| tableName.equalsIgnoreCase("O365UserToUserEmailActivity")) 
			{
				return false;
			}
		}

		return super.preInvokeForAlterTable(atq);
	}

	@Override
	public void postInvokeForAlterTable(AlterTableQuery atq) throws Exception {
	}

	@Override
	public void postInvokeForCreateTable(TableDefinition tabDef) {
		
	}
	
	@Override
	public boolean preInvokeForDropTable(TableDefinition tabDef) throws Exception {
		return super.preInvokeForDropTable(tabDef);
	}

	// Operation type 1 adds a column
	private boolean isHashColumn(int opType, Object alterObject) {
		// The instanceof test guards the cast, and the column name is compared case-insensitively,
		// so "hash_id" also counts.
		if (opType == AlterOperation.ADD_COLUMN && alterObject instanceof ColumnDefinition
			&& (((ColumnDefinition) alterObject).getColumnName()).equalsIgnoreCase("HASH_ID")) {
			return true;
		}
		return false;
	}

}

package com.calvodex.o365.server.es;

import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESDocument;
import com.calvodex.ads.fw.onpremise.elasticsearch.data.ESIndexer;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBTableUpdater;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Writes the rows of a table as documents of its index. Columns holding {@link DBTable#EMPTY}
 * are left out of the document. The default indexer is used unless a listener hands in its own;
 * skipUpdate means that owner flushes the indexer itself.
 */
public class ESDataUpdater implements DBTableUpdater {

	public ESIndexer esIndexer;
	public boolean skipUpdate;

	@Override
	public void addRow(DBTable table, DBTable.DBTableRow row, Object pk) {
		indexRow(table, row);
	}

	@Override
	public void update(DBTable table) throws Exception {
		Hashtable<Object, DBTable.DBTableRow> rows;
		synchronized (table.getRows()) {
			rows = new Hashtable<>(table.getRows());
			table.getRows().clear();
		}
		for (DBTable.DBTableRow row : rows.values()) {
			indexRow(table, row);
		}
		if (!skipUpdate) {
			getIndexer().flush();
		}
	}

	private ESIndexer getIndexer() {
		return esIndexer != null ? esIndexer : ESStartupHandler.esIndexer;
	}

	private void indexRow(DBTable table, DBTable.DBTableRow row) {
		ESDocument document = new ESDocument(table.getTableIndexName().toLowerCase(), "_doc", String.valueOf(row.getPk()));
		Map<String, Object> source = new HashMap<>();
		Object[] values = row.getValues();
		for (Map.Entry<String, Integer> column : table.getSchema().entrySet()) {
			if (values[column.getValue()] != DBTable.EMPTY) {
				source.put(column.getKey(), values[column.getValue()]);
			}
		}
		document.setDocSource(source);
		getIndexer().indexRecord(document);
	}
}

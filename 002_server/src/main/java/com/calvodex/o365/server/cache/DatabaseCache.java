/*
 * Keeps cache entries as rows of one database table through the persistence layer, each value
 * stored as its String.valueOf text. put adds a row and returns the key the stored row carries.
 * set and get then find that row by CACHE_ID, and get also needs IS_VALID to be true.
 */
package com.calvodex.o365.server.cache;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Cache entries kept in the O365DatabaseCache table (CACHE_ID, VALUE, IS_VALID). An entry that is
 * invalidated stays in the table until it is set again.
 */
public class DatabaseCache implements Cache {

	private static final String TABLE = "O365DatabaseCache";

	public static Criteria getValidCriteria() {
		return new Criteria(Column.getColumn(TABLE, "IS_VALID"), true, QueryConstants.EQUAL);
	}

	private static Criteria idCriteria(Object key) {
		return new Criteria(Column.getColumn(TABLE, "CACHE_ID"), key, QueryConstants.EQUAL);
	}

	@Override
	public Object put(Object value) throws Exception {
		DataObject dataObject = new WritableDataObject();
		Row row = new Row(TABLE);
		// A null value is stored as the text "null", and get returns the stored text rather than
		// the original object.
		row.set("VALUE", String.valueOf(value));
		row.set("IS_VALID", true);
		dataObject.addRow(row);
		dataObject = CommonUtil.getPersistenceLite().add(dataObject);
		// CACHE_ID is never set on the new row, so the key is read from the data object that add
		// returns.
		return dataObject.getFirstRow(TABLE).get("CACHE_ID");
	}

	@Override
	public void set(Object key, Object value) throws Exception {
		DataObject dataObject = CommonUtil.getPersistenceLite().get(TABLE, idCriteria(key));
		if (dataObject.isEmpty()) {
			throw new IllegalArgumentException("No cache entry " + key);
		}
		Row row = dataObject.getFirstRow(TABLE);
		row.set("VALUE", String.valueOf(value));
		// Setting IS_VALID back to true makes an entry that was marked invalid readable by get
		// again.
		row.set("IS_VALID", true);
		dataObject.updateRow(row);
		CommonUtil.getPersistenceLite().update(dataObject);
	}

	/** The value of a valid entry, else null. */
	@Override
	public Object get(Object key) throws Exception {
		DataObject dataObject = CommonUtil.getPersistenceLite().get(TABLE, idCriteria(key).and(getValidCriteria()));
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(TABLE).get("VALUE");
	}

	@Override
	public void remove(Object key) throws Exception {
		CommonUtil.getPersistenceLite().delete(idCriteria(key));
	}
}

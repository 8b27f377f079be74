// Stand-in for the maker's persistence framework: a data object that records its rows' inserts, updates and deletes
// until DataAccess writes them.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class WritableDataObject implements DataObject, Serializable {
    /** Rows per table, keyed by the lower-case table name, in the order the tables came. */
    final LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
    /** Stored rows removed from this data object: deleted when it is written. */
    final List<Row> deleted = new ArrayList<>();
    private final Map<String, LinkedHashMap<String, ArrayList<ActionInfo>>> actions = new HashMap<>();
    /** The sort of the query that read the rows, which sortRows(table) applies again. */
    List<SortColumn> querySort = new ArrayList<>();

    private List<Row> rows(String tableName) {
        return tables.get(tableName.toLowerCase());
    }

    private void record(String operation, Row row) {
        actions.computeIfAbsent(operation, o -> new LinkedHashMap<>())
                .computeIfAbsent(row.getTableName(), t -> new ArrayList<>()).add(new ActionInfo(operation, row));
    }

    /** Adds a row read from the database (no action recorded). */
    void addStoredRow(Row row) {
        tables.computeIfAbsent(row.getTableName().toLowerCase(), t -> new ArrayList<>()).add(row);
    }

    public void addRow(Row row) throws DataAccessException {
        List<Row> list = tables.computeIfAbsent(row.getTableName().toLowerCase(), t -> new ArrayList<>());
        if (list.stream().noneMatch(r -> r == row)) {
            list.add(row);
            record("insert", row);
        }
    }

    public void updateRow(Row row) throws DataAccessException {
        List<Row> list = tables.computeIfAbsent(row.getTableName().toLowerCase(), t -> new ArrayList<>());
        Row same = find(list, row);
        if (same == null) {
            // a row of the database this data object did not read: it is updated by its key
            row.stored = true;
            list.add(row);
        } else if (same != row) {
            list.set(list.indexOf(same), row);
            row.stored = same.stored;
        }
        record("update", row);
    }

    /** The row of the list that is the given one, or has its primary key. */
    private static Row find(List<Row> list, Row row) {
        for (Row r : list) {
            if (r == row) {
                return r;
            }
        }
        if (row.getPKColumns().isEmpty()) {
            return null;
        }
        for (Row r : list) {
            if (DataAccess.key(r).equals(DataAccess.key(row))) {
                return r;
            }
        }
        return null;
    }

    public void deleteRow(Row row) throws DataAccessException {
        List<Row> list = rows(row.getTableName());
        Row same = list == null ? null : find(list, row);
        if (same != null) {
            list.remove(same);
            row = same;
        }
        if (row.stored) {
            deleted.add(row);
        }
        record("delete", row);
    }

    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        for (Iterator<Row> it = getRows(tableName, criteria); it.hasNext(); ) {
            deleteRow(it.next());
        }
    }

    public Iterator<Row> getRows(String tableName) throws DataAccessException {
        return getRows(tableName, null);
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> result = new ArrayList<>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (tableName == null || e.getKey().equalsIgnoreCase(tableName)) {
                for (Row r : e.getValue()) {
                    if (criteria == null || criteria.matches(r)) {
                        result.add(r);
                    }
                }
            }
        }
        return new Iterator<Row>() {
            private int next;
            private Row last;

            public boolean hasNext() {
                return next < result.size();
            }

            public Row next() {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                last = result.get(next++);
                return last;
            }

            /** Removes the row from the data object: writing it then deletes the row. */
            public void remove() {
                if (last == null) {
                    throw new IllegalStateException();
                }
                try {
                    deleteRow(last);
                } catch (DataAccessException e) {
                    throw new IllegalStateException(e);
                }
                last = null;
            }
        };
    }

    public Row getRow(String tableName) throws DataAccessException {
        return getRow(tableName, (Criteria) null);
    }

    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        Iterator<Row> it = getRows(tableName, criteria);
        return it.hasNext() ? it.next() : null;
    }

    public Row getRow(String tableName, Row condition) throws DataAccessException {
        List<Row> list = rows(tableName);
        if (list != null) {
            for (Row r : list) {
                if (DataAccess.sameValues(condition, r)) {
                    return r;
                }
            }
        }
        return null;
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        return getRow(tableName);
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    public Object getFirstValue(String tableName, int columnIndex) throws DataAccessException {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnIndex);
    }

    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        Row r = getRow(tableName);
        if (r == null) {
            throw new DataAccessException("No row of " + tableName + " in the data object");
        }
        r.set(columnName, value);
        updateRow(r);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    public void merge(DataObject dataObject) throws DataAccessException {
        WritableDataObject other = (WritableDataObject) dataObject;
        for (List<Row> list : other.tables.values()) {
            for (Row row : list) {
                List<Row> mine = tables.computeIfAbsent(row.getTableName().toLowerCase(), t -> new ArrayList<>());
                if (find(mine, row) == null) {
                    mine.add(row);
                }
            }
        }
        deleted.addAll(other.deleted);
        other.actions.forEach((op, map) -> map.forEach((table, list) -> list.forEach(a -> record(op, a.getValue()))));
    }

    public void append(DataObject dataObject) throws DataAccessException {
        merge(dataObject);
    }

    public boolean containsTable(String tableName) {
        List<Row> list = rows(tableName);
        return list != null && !list.isEmpty();
    }

    public boolean isEmpty() {
        for (List<Row> list : tables.values()) {
            if (!list.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public int size(String tableName) {
        List<Row> list = rows(tableName);
        return list == null || list.isEmpty() ? -1 : list.size();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sortRows(String tableName, SortColumn... sortColumns) throws DataAccessException {
        List<Row> list = rows(tableName);
        if (list == null) {
            return;
        }
        if (sortColumns.length == 0) {
            sortColumns = querySort.stream().filter(s -> s.getColumn().getTableAlias() == null
                    || s.getColumn().getTableAlias().equalsIgnoreCase(tableName)).toArray(SortColumn[]::new);
        }
        Comparator<Row> order = (a, b) -> 0;
        for (SortColumn s : sortColumns) {
            Comparator<Row> c = Comparator.comparing(r -> (Comparable) r.get(s.getColumnName()), Comparator.nullsFirst(Comparator.naturalOrder()));
            order = order.thenComparing(s.isAscending() ? c : c.reversed());
        }
        list.sort(order);
    }

    public DataObject getDataObject(List<String> tableNames, Row row) throws DataAccessException {
        WritableDataObject result = new WritableDataObject();
        result.addStoredRow(row);
        boolean added = true;
        while (added) {
            added = false;
            for (String table : tableNames) {
                TableDefinition td = MetaDataUtil.getDefinition(table);
                List<Row> candidates = rows(table);
                if (td == null || candidates == null) {
                    continue;
                }
                for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                    List<Row> masters = result.rows(fk.getMasterTableName());
                    for (Row candidate : candidates) {
                        if (masters == null || result.rows(table) != null && result.rows(table).contains(candidate)) {
                            continue;
                        }
                        for (Row master : masters) {
                            if (refersTo(candidate, fk, master)) {
                                result.addStoredRow(candidate);
                                added = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private static boolean refersTo(Row slave, ForeignKeyDefinition fk, Row master) {
        for (int i = 0; i < fk.getFkColumns().size(); i++) {
            Object v = slave.get(fk.getFkColumns().get(i));
            if (v == null || !DataAccess.equalValues(v, master.get(fk.getFkRefColumns().get(i)))) {
                return false;
            }
        }
        return true;
    }

    public DataObject diff(DataObject newDataObject) throws DataAccessException {
        WritableDataObject other = (WritableDataObject) newDataObject;
        WritableDataObject result = new WritableDataObject();
        List<String> names = new ArrayList<>(tables.keySet());
        other.tables.keySet().stream().filter(t -> !names.contains(t)).forEach(names::add);
        for (String table : names) {
            List<Row> oldRows = tables.getOrDefault(table, new ArrayList<>());
            List<Row> newRows = other.tables.getOrDefault(table, new ArrayList<>());
            List<Row> matched = new ArrayList<>();
            for (Row n : newRows) {
                Row o = null;
                // a row whose key is generated is told by its other values
                boolean generated = DataAccess.keyPending(n);
                for (Row candidate : oldRows) {
                    if (!matched.contains(candidate) && (candidate.getPKColumns().isEmpty() || generated ? DataAccess.sameValues(n, candidate)
                            : DataAccess.key(candidate).equals(DataAccess.key(n)))) {
                        o = candidate;
                        break;
                    }
                }
                if (o == null) {
                    result.addRow(n);
                    continue;
                }
                matched.add(o);
                Row changed = (Row) o.clone();
                if (!o.stored) {
                    changed.markStored(); // a row of a data file: only the columns the new version changes are written
                }
                for (String column : n.getColumns()) {
                    Object v = n.get(column);
                    if (!(v instanceof UniqueValueHolder) && !Objects.equals(v, o.get(column))) {
                        changed.set(column, v);
                    }
                }
                if (changed.isChanged()) {
                    result.updateRow(changed);
                }
            }
            for (Row o : oldRows) {
                if (!matched.contains(o)) {
                    o.stored = true;
                    result.deleteRow(o);
                }
            }
        }
        return result;
    }

    /** The recorded changes of one kind ("insert", "update", "delete") per table, or null. */
    public HashMap<String, ArrayList<ActionInfo>> getActionsFor(String operation) {
        LinkedHashMap<String, ArrayList<ActionInfo>> map = actions.get(operation);
        return map == null || map.isEmpty() ? null : new HashMap<>(map);
    }

    /** Drops the recorded changes of one kind, so that writing this data object leaves them out. */
    public void removeActionsFor(String operation) {
        LinkedHashMap<String, ArrayList<ActionInfo>> map = actions.remove(operation);
        if (map == null) {
            return;
        }
        for (List<ActionInfo> list : map.values()) {
            for (ActionInfo info : list) {
                Row row = info.getValue();
                if ("delete".equals(operation)) {
                    deleted.remove(row);
                } else if ("insert".equals(operation)) {
                    List<Row> rows = rows(row.getTableName());
                    if (rows != null) {
                        rows.remove(row);
                    }
                } else {
                    row.markStored();
                }
            }
        }
    }

    /** After a write: every row is stored and no change is pending. */
    void written() {
        for (List<Row> list : tables.values()) {
            list.forEach(Row::markStored);
        }
        deleted.clear();
        actions.clear();
    }

    @Override
    public Object clone() {
        WritableDataObject c = new WritableDataObject();
        tables.forEach((t, list) -> c.tables.put(t, new ArrayList<>(list)));
        c.deleted.addAll(deleted);
        return c;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<DataObject>");
        tables.values().forEach(list -> list.forEach(r -> sb.append("\n  ").append(r)));
        return sb.append("\n</DataObject>").toString();
    }
}

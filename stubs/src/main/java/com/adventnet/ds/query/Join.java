// Stand-in for the maker's persistence framework: an inner or left join of a table to a query, on column pairs or a criteria.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Join implements Cloneable, Serializable {
    public static final int INNER_JOIN = 2;
    public static final int LEFT_JOIN = 1;

    private final Table baseTable;
    private final Table referencedTable;
    private String[] baseColumns;
    private String[] referencedColumns;
    private Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), baseColumns, referencedColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(new Table(baseTable), new Table(referencedTable), criteria, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this(baseTable, referencedTable, (String[]) null, null, joinType);
        this.criteria = criteria;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    Table getReferencedTable() {
        return referencedTable;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    void toSQL(StringBuilder sb, List<Object> params) {
        sb.append(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
        referencedTable.toSQL(sb, params);
        sb.append(" ON ");
        String sep = "";
        if (baseColumns != null) {
            for (int i = 0; i < baseColumns.length; i++) {
                sb.append(sep).append(Column.quote(baseTable.getTableAlias())).append('.').append(Column.quote(baseColumns[i]))
                        .append(" = ").append(Column.quote(referencedTable.getTableAlias())).append('.').append(Column.quote(referencedColumns[i]));
                sep = " AND ";
            }
        }
        if (criteria != null) {
            sb.append(sep);
            criteria.toSQL(sb, params);
        } else if (sep.isEmpty()) {
            sb.append("TRUE");
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Join)) {
            return false;
        }
        Join j = (Join) o;
        return joinType == j.joinType && baseTable.equals(j.baseTable) && referencedTable.equals(j.referencedTable)
                && Arrays.equals(baseColumns, j.baseColumns) && Arrays.equals(referencedColumns, j.referencedColumns)
                && Objects.equals(String.valueOf(criteria), String.valueOf(j.criteria));
    }

    @Override
    public int hashCode() {
        return Objects.hash(baseTable, referencedTable, joinType);
    }
}

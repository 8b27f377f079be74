// Stand-in for the maker's persistence framework: a CASE WHEN ... THEN ... ELSE ... END column.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class CaseExpression extends Column {
    private final List<Object[]> whens = new ArrayList<>();
    private Object elseValue;

    public CaseExpression(String columnAlias) {
        this.columnName = columnAlias;
        this.columnAlias = columnAlias;
    }

    public void addWhen(Criteria criteria, Object value) {
        whens.add(new Object[]{criteria, value});
    }

    public void elseVal(Object value) {
        elseValue = value;
    }

    @Override
    void toSQL(StringBuilder sb, List<Object> params) {
        sb.append("CASE");
        for (Object[] when : whens) {
            sb.append(" WHEN ");
            ((Criteria) when[0]).toSQL(sb, params);
            sb.append(" THEN ");
            appendValue(sb, when[1], params);
        }
        if (elseValue != null) {
            sb.append(" ELSE ");
            appendValue(sb, elseValue, params);
        }
        sb.append(" END");
    }
}

// Stand-in for the maker's persistence framework: an arithmetic expression of a column and a value.
package com.adventnet.ds.query;

import java.util.List;

public class Operation extends Column {
    public enum operationType {
        ADD("+"), SUBTRACT("-"), MULTIPLY("*"), DIVIDE("/");

        final String sign;

        operationType(String sign) {
            this.sign = sign;
        }
    }

    private final operationType operation;
    private final Object left;
    private final Object right;

    Operation(operationType operation, Object left, Object right) {
        this.operation = operation;
        this.left = left;
        this.right = right;
        if (left instanceof Column) {
            this.tableAlias = ((Column) left).tableAlias;
            this.columnName = ((Column) left).columnName;
        }
    }

    @Override
    void toSQL(StringBuilder sb, List<Object> params) {
        sb.append('(');
        appendValue(sb, left, params);
        sb.append(' ').append(operation.sign).append(' ');
        appendValue(sb, right, params);
        sb.append(')');
    }
}

// Stand-in for the maker's persistence framework: a database function over columns and values, mapped to H2's functions.
package com.adventnet.ds.query;

import java.util.List;

public class Function extends Column {
    private final String functionName;
    private final Object[] args;

    Function(String functionName, Object[] args) {
        this.functionName = functionName;
        this.args = args == null ? new Object[0] : args;
        this.columnName = functionName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public Object[] getFunctionArguments() {
        return args;
    }

    @Override
    void toSQL(StringBuilder sb, List<Object> params) {
        String name = functionName.toUpperCase();
        switch (name) {
            case "CAST":
                sb.append("CAST(");
                appendValue(sb, args[0], params);
                sb.append(" AS ").append(args[1]).append(')');
                return;
            case "DATEADD": // (date, amount, unit) -> H2 DATEADD(unit, amount, date)
                sb.append("DATEADD(").append(args[2]).append(", ");
                appendValue(sb, args[1], params);
                sb.append(", ");
                appendValue(sb, args[0], params);
                sb.append(')');
                return;
            case "DUMMY_COL": // a constant in the select list
                Object v = args[0];
                sb.append("CAST(");
                appendValue(sb, v, params);
                sb.append(v instanceof Integer ? " AS INTEGER)" : v instanceof Number ? " AS BIGINT)" : " AS VARCHAR)");
                return;
            case "SYSDATE":
                sb.append("CURRENT_TIMESTAMP");
                return;
            case "DATETIME_TO_MILLIS":
                sb.append("DATEDIFF(MILLISECOND, TIMESTAMP '1970-01-01 00:00:00', ");
                appendValue(sb, args[0], params);
                sb.append(')');
                return;
            case "CHARINDEX":
                name = "LOCATE";
                break;
            case "NAME_OF_DAY":
                name = "DAYNAME";
                break;
            case "MAX_NVARCHAR":
                name = "MAX";
                break;
            default:
        }
        sb.append(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            appendValue(sb, args[i], params);
        }
        sb.append(')');
    }

    @Override
    Object valueIn(com.adventnet.persistence.Row row) {
        throw new UnsupportedOperationException("function " + functionName + " is evaluated by the database only");
    }

    /** Text passed to the function as it is (a type name, a date part, a number). */
    public static class ReservedParameter {
        private final String text;

        public ReservedParameter(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}

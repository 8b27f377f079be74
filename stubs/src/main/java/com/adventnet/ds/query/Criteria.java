// Stand-in for the maker's persistence framework: a WHERE condition, rendered as H2 SQL or tested on rows in memory.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class Criteria implements Cloneable, Serializable {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private String operator;
    private boolean negated;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria c) {
        return c == null ? this : new Criteria(this, " AND ", c);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria and(Column column, Object value, int comparator, boolean caseSensitive) {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria or(Criteria c) {
        return c == null ? this : new Criteria(this, " OR ", c);
    }

    public Criteria or(Column column, Object value, int comparator) {
        return or(new Criteria(column, value, comparator));
    }

    public Criteria or(Column column, Object value, int comparator, boolean caseSensitive) {
        return or(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria negate() {
        Criteria c = (Criteria) clone();
        c.negated = !negated;
        return c;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    public String getOperator() {
        return operator;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        toSQL(sb, null);
        return sb.toString();
    }

    private static List<Object> values(Object v) {
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
        } else {
            list.add(v);
        }
        return list;
    }

    private static String likeEscape(String s) {
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /** The LIKE pattern of a comparison: '*' is the framework's wildcard. */
    private String pattern() {
        String s = String.valueOf(value);
        switch (comparator) {
            case 10: return likeEscape(s) + "%";
            case 11: return "%" + likeEscape(s);
            case 12: case 13: case 20: return "%" + likeEscape(s) + "%";
            default: return likeEscape(s).replace("*", "%").replace("?", "_");
        }
    }

    void toSQL(StringBuilder sb, List<Object> params) {
        if (negated) {
            sb.append("NOT ");
        }
        sb.append('(');
        if (left != null) {
            left.toSQL(sb, params);
            sb.append(operator);
            right.toSQL(sb, params);
        } else {
            leafSQL(sb, params);
        }
        sb.append(')');
    }

    private void side(StringBuilder sb, Object v, List<Object> params, boolean fold) {
        if (fold) {
            sb.append("UPPER(");
        }
        Column.appendValue(sb, v, params);
        if (fold) {
            sb.append(')');
        }
    }

    private void leafSQL(StringBuilder sb, List<Object> params) {
        List<Object> all = values(value);
        boolean fold = !caseSensitive && !all.isEmpty() && all.get(0) instanceof String;
        if (value == null && (comparator == 0 || comparator == 1)) {
            column.toSQL(sb, params);
            sb.append(comparator == 0 ? " IS NULL" : " IS NOT NULL");
            return;
        }
        switch (comparator) {
            case 2: case 3: case 10: case 11: case 12: case 13: case 20:
                side(sb, column, params, fold);
                sb.append(comparator == 3 || comparator == 13 ? " NOT LIKE " : " LIKE ");
                side(sb, pattern(), params, fold);
                sb.append(" ESCAPE '\\'");
                return;
            case 8: case 9:
                List<Object> vals = values(value);
                if (vals.isEmpty()) {
                    sb.append(comparator == 9 ? "TRUE" : "FALSE");
                    return;
                }
                side(sb, column, params, fold);
                sb.append(comparator == 9 ? " NOT IN " : " IN ");
                if (value instanceof DerivedColumn) {
                    Column.appendValue(sb, value, params);
                    return;
                }
                sb.append('(');
                for (int i = 0; i < vals.size(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    side(sb, vals.get(i), params, fold);
                }
                sb.append(')');
                return;
            case 14: case 15:
                List<Object> range = values(value);
                side(sb, column, params, fold);
                sb.append(comparator == 15 ? " NOT BETWEEN " : " BETWEEN ");
                side(sb, range.get(0), params, fold);
                sb.append(" AND ");
                side(sb, range.get(1), params, fold);
                return;
            default:
                side(sb, column, params, fold);
                sb.append(' ').append(SIGNS[comparator]).append(' ');
                side(sb, value, params, fold);
        }
    }

    private static final String[] SIGNS = {"=", "<>", null, null, ">=", ">", "<=", "<"};

    /** Tests a row in memory, as DataObject.getRows(table, criteria) does. */
    public boolean matches(Row row) {
        boolean result;
        if (left != null) {
            result = " AND ".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        } else {
            result = leafMatches(row);
        }
        return negated != result;
    }

    private Object operand(Object v, Row row) {
        return v instanceof Column ? ((Column) v).valueIn(row) : v;
    }

    private boolean leafMatches(Row row) {
        String table = column.getTableAlias();
        if (table != null && !table.equalsIgnoreCase(row.getTableName()) && row.readWith != null) {
            // a column of another table: the rows of that table read together with this one
            for (java.util.Map<String, Row> group : row.readWith) {
                Row other = group.get(table.toLowerCase());
                if (other != null && other != row && leafMatches(other)) {
                    return true;
                }
            }
            return false;
        }
        Object actual = column.valueIn(row);
        switch (comparator) {
            case 0: return compare(actual, operand(value, row)) == 0;
            case 1: return compare(actual, operand(value, row)) != 0;
            case 2: case 3: case 10: case 11: case 12: case 13: case 20:
                boolean like = actual != null && likeRegex().matcher(String.valueOf(actual)).matches();
                return (comparator == 3 || comparator == 13) != like;
            case 4: return actual != null && compare(actual, operand(value, row)) >= 0;
            case 5: return actual != null && compare(actual, operand(value, row)) > 0;
            case 6: return actual != null && compare(actual, operand(value, row)) <= 0;
            case 7: return actual != null && compare(actual, operand(value, row)) < 0;
            case 8: case 9:
                boolean in = false;
                for (Object v : values(value)) {
                    in |= compare(actual, v) == 0;
                }
                return (comparator == 9) != in;
            case 14: case 15:
                List<Object> range = values(value);
                boolean between = actual != null && compare(actual, range.get(0)) >= 0 && compare(actual, range.get(1)) <= 0;
                return (comparator == 15) != between;
            default:
                throw new IllegalArgumentException("comparator " + comparator);
        }
    }

    private Pattern likeRegex() {
        StringBuilder re = new StringBuilder();
        String p = pattern();
        for (int i = 0; i < p.length(); i++) {
            char ch = p.charAt(i);
            if (ch == '\\' && i + 1 < p.length()) {
                re.append(Pattern.quote(String.valueOf(p.charAt(++i))));
            } else if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE) | Pattern.DOTALL);
    }

    /** Orders two values as the database would: numbers by value, dates by time, the rest as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return String.valueOf(a).equalsIgnoreCase(String.valueOf(b)) ? 0 : 1;
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable && !(a instanceof String)) {
            return ((Comparable) a).compareTo(b);
        }
        String x = a.toString();
        String y = b.toString();
        return caseSensitive ? x.compareTo(y) : x.compareToIgnoreCase(y);
    }
}

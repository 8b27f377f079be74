// Part of the Microsoft 365 endpoint stand-in (see M365StandIn): the OData query options that Microsoft Graph applies to
// a collection, as far as the product's requests use them: $filter (eq ne gt ge lt le, and or not, in (...),
// startswith/endswith/contains, property paths a/b, lambda any/all), $orderby and $search ("property:text").
package com.adventnet.mfw.m365;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ODataQuery {

    private static final Pattern GUID = Pattern.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private ODataQuery(String text) {
        for (int i = 0; i < text.length(); ) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if ("(),:".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '\'') {
                StringBuilder s = new StringBuilder("'");
                for (i++; i < text.length(); i++) {
                    if (text.charAt(i) == '\'' && i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                        s.append('\'');
                        i++;
                    } else if (text.charAt(i) == '\'') {
                        break;
                    } else {
                        s.append(text.charAt(i));
                    }
                }
                tokens.add(s.toString());
                i++;
            } else {
                int start = i;
                // a literal that starts with a digit keeps its ':' (a date-time such as 2026-12-11T14:00:00Z)
                while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && ("(),:'".indexOf(text.charAt(i)) < 0 || text.charAt(i) == ':' && Character.isDigit(text.charAt(start)))) {
                    i++;
                }
                tokens.add(text.substring(start, i));
            }
        }
    }

    /** The objects that the $filter expression keeps (all of them when it is empty). */
    static List<JSONObject> filter(List<JSONObject> objects, String filter) {
        if (filter == null || filter.isBlank()) {
            return objects;
        }
        ODataQuery q = new ODataQuery(filter);
        Function<Map<String, Object>, Object> expr = q.or();
        if (q.pos < q.tokens.size()) {
            throw new IllegalArgumentException("Invalid filter clause: unexpected '" + q.tokens.get(q.pos) + "'");
        }
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject o : objects) {
            Map<String, Object> scope = new HashMap<>();
            scope.put("$it", o);
            if (Boolean.TRUE.equals(expr.apply(scope))) {
                kept.add(o);
            }
        }
        return kept;
    }

    /** Sorts by "$orderby=a asc, b desc". */
    static void orderBy(List<JSONObject> objects, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<JSONObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<JSONObject> c = (a, b) -> compare(path(a, p[0]), path(b, p[0]));
            c = p.length > 1 && p[1].equalsIgnoreCase("desc") ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        objects.sort(order);
    }

    /** Keeps the objects whose property contains the text of any "property:text" term of $search. */
    static List<JSONObject> search(List<JSONObject> objects, String search) {
        if (search == null || search.isBlank()) {
            return objects;
        }
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject o : objects) {
            for (String term : search.replace("\"", "").split("\\s+OR\\s+")) {
                String[] kv = term.split(":", 2);
                Object v = kv.length == 2 ? path(o, kv[0].trim()) : null;
                if (v != null && v.toString().toLowerCase().contains(kv[1].trim().toLowerCase())) {
                    kept.add(o);
                    break;
                }
            }
        }
        return kept;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("Invalid filter clause: unexpected end");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String word) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private Function<Map<String, Object>, Object> or() {
        Function<Map<String, Object>, Object> left = and();
        while (accept("or")) {
            Function<Map<String, Object>, Object> l = left, r = and();
            left = s -> Boolean.TRUE.equals(l.apply(s)) || Boolean.TRUE.equals(r.apply(s));
        }
        return left;
    }

    private Function<Map<String, Object>, Object> and() {
        Function<Map<String, Object>, Object> left = not();
        while (accept("and")) {
            Function<Map<String, Object>, Object> l = left, r = not();
            left = s -> Boolean.TRUE.equals(l.apply(s)) && Boolean.TRUE.equals(r.apply(s));
        }
        return left;
    }

    private Function<Map<String, Object>, Object> not() {
        if (accept("not")) {
            Function<Map<String, Object>, Object> e = not();
            return s -> !Boolean.TRUE.equals(e.apply(s));
        }
        Function<Map<String, Object>, Object> left = value();
        if (accept("in")) {
            List<Function<Map<String, Object>, Object>> list = new ArrayList<>();
            expect("(");
            do {
                list.add(value());
            } while (accept(","));
            expect(")");
            return s -> list.stream().anyMatch(v -> compare(left.apply(s), v.apply(s)) == 0);
        }
        for (String op : new String[]{"eq", "ne", "gt", "ge", "lt", "le"}) {
            if (accept(op)) {
                Function<Map<String, Object>, Object> right = value();
                return s -> {
                    Object a = left.apply(s), b = right.apply(s);
                    int c = compare(a, b);
                    switch (op) {
                        case "eq": return c == 0;
                        case "ne": return c != 0;
                        case "gt": return a != null && b != null && c > 0;
                        case "ge": return a != null && b != null && c >= 0;
                        case "lt": return a != null && b != null && c < 0;
                        default: return a != null && b != null && c <= 0;
                    }
                };
            }
        }
        return left;
    }

    private void expect(String token) {
        String t = next();
        if (!t.equals(token)) {
            throw new IllegalArgumentException("Invalid filter clause: '" + token + "' expected, found '" + t + "'");
        }
    }

    private Function<Map<String, Object>, Object> value() {
        String t = next();
        if (t.equals("(")) {
            Function<Map<String, Object>, Object> e = or();
            expect(")");
            return e;
        }
        if (t.startsWith("'")) {
            String literal = t.substring(1);
            return s -> literal;
        }
        if (pos < tokens.size() && tokens.get(pos).equals("(")) {
            pos++;
            String lower = t.toLowerCase();
            if (lower.endsWith("/any") || lower.endsWith("/all")) {
                String path = t.substring(0, t.length() - 4);
                boolean all = lower.endsWith("/all");
                if (accept(")")) {
                    return s -> resolve(s, path) instanceof JSONArray && !((JSONArray) resolve(s, path)).isEmpty();
                }
                String var = next();
                expect(":");
                Function<Map<String, Object>, Object> body = or();
                expect(")");
                return s -> {
                    Object list = resolve(s, path);
                    if (!(list instanceof JSONArray)) {
                        return all;
                    }
                    for (Object item : (JSONArray) list) {
                        Map<String, Object> inner = new HashMap<>(s);
                        inner.put(var, item);
                        if (Boolean.TRUE.equals(body.apply(inner)) != all) {
                            return !all;
                        }
                    }
                    return all;
                };
            }
            List<Function<Map<String, Object>, Object>> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(or());
                } while (accept(","));
                expect(")");
            }
            return s -> {
                String a = args.isEmpty() || args.get(0).apply(s) == null ? null : args.get(0).apply(s).toString().toLowerCase();
                String b = args.size() < 2 || args.get(1).apply(s) == null ? "" : args.get(1).apply(s).toString().toLowerCase();
                switch (lower) {
                    case "startswith": return a != null && a.startsWith(b);
                    case "endswith": return a != null && a.endsWith(b);
                    case "contains": return a != null && a.contains(b);
                    // toupper gives the lower-cased argument here, unlike OData's toupper, which
                    // gives it in upper case; eq and the other comparisons still match because
                    // compare ignores case for text, and startswith, endswith and contains
                    // lower-case both of their arguments.
                    case "tolower": case "toupper": return a;
                    default: throw new IllegalArgumentException("Invalid filter clause: unsupported function " + t);
                }
            };
        }
        if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false")) {
            boolean b = Boolean.parseBoolean(t);
            return s -> b;
        }
        if (t.equalsIgnoreCase("null")) {
            return s -> null;
        }
        if (GUID.matcher(t).matches() || Character.isDigit(t.charAt(0)) || t.charAt(0) == '-') {
            Object literal = t;
            try {
                literal = Double.valueOf(t);
            } catch (NumberFormatException e) {
                // a date, time or GUID stays text
            }
            Object value = literal;
            return s -> value;
        }
        return s -> resolve(s, t);
    }

    private static Object resolve(Map<String, Object> scope, String path) {
        String head = path.split("/", 2)[0];
        if (scope.containsKey(head) && !head.equals("$it")) {
            Object v = scope.get(head);
            return path.contains("/") ? (v instanceof JSONObject ? path((JSONObject) v, path.substring(head.length() + 1)) : null) : v;
        }
        return path((JSONObject) scope.get("$it"), path);
    }

    /** The value at a property path such as "assignedLicenses" or "passwordPolicy/validityPeriod"; null when absent. */
    static Object path(JSONObject o, String path) {
        Object v = o;
        for (String p : path.split("/")) {
            if (p.startsWith("microsoft.graph.")) {
                continue;
            }
            if (!(v instanceof JSONObject)) {
                return null;
            }
            JSONObject j = (JSONObject) v;
            v = null;
            for (String key : j.keySet()) {
                if (key.equalsIgnoreCase(p)) {
                    v = j.get(key);
                }
            }
        }
        return v == JSONObject.NULL ? null : v;
    }

    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
            } catch (NumberFormatException e) {
                // compared as text below
            }
        }
        return a.toString().compareToIgnoreCase(b.toString());
    }
}

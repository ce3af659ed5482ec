// Stand-in of the platform class: a filter on a property, with nested and/or filters, evaluated
// on the in-memory store's objects. A dotted property matches through nested objects and entry rows.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements java.io.Serializable {
    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter));
        }
        return this;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean deep) {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Whether the object matches this filter and its nested filters, in order. */
    public boolean test(DynamicObject dy) {
        boolean result = matches(dy);
        for (QFilterNest nest : nests) {
            result = "and".equals(nest.getOp()) ? result && nest.getFilter().test(dy)
                : result || nest.getFilter().test(dy);
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject dy) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(dy));
    }

    private boolean matches(DynamicObject dy) {
        if ("1".equals(property) && "=".equals(cp)) {
            return String.valueOf(value).equals("1");
        }
        List<Object> candidates = new ArrayList<>();
        collect(dy, property, candidates);
        if (candidates.isEmpty()) {
            candidates.add(null);
        }
        boolean negative = "!=".equals(cp) || "<>".equals(cp) || "not in".equals(cp);
        if (negative) {
            return candidates.stream().allMatch(this::matchOne);
        }
        return candidates.stream().anyMatch(this::matchOne);
    }

    private boolean matchOne(Object stored) {
        // the platform stores 0 for an empty reference or number: a value never set compares as 0 with a number 0
        Object actual = stored == null && value instanceof Number && ((Number) value).doubleValue() == 0 ? 0L : stored;
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return actual != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && compare(actual, value) <= 0;
            case "in":
                return values(value).stream().anyMatch(v -> compare(actual, v) == 0);
            case "not in":
                return values(value).stream().noneMatch(v -> compare(actual, v) == 0);
            case "like":
            case "ftlike":
                return actual != null && String.valueOf(plain(actual)).matches(
                    String.valueOf(value).replace(".", "\\.").replace("%", ".*").replace("_", "."));
            case "is null":
                return isNullValue(actual);
            case "is not null":
                return !isNullValue(actual);
            default:
                throw new UnsupportedOperationException("QFilter operator " + cp);
        }
    }

    private static boolean isNullValue(Object v) {
        Object p = plain(v);
        return p == null || "".equals(p) || (v instanceof DynamicObject && DynamicObject.toLong(p) == 0L);
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof Collection) {
            for (Object row : (Collection<?>) current) {
                collect(row, path, out);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add("id".equalsIgnoreCase(path) || path.isEmpty() ? current : null);
            return;
        }
        DynamicObject dy = (DynamicObject) current;
        if (dy.containsProperty(path)) {
            Object v = dy.get(path);
            if (v instanceof Collection) {
                out.addAll((Collection<?>) v);
            } else {
                out.add(v);
            }
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            out.add(dy.get(path));
            return;
        }
        Object head = dy.get(path.substring(0, dot));
        if (head == null) {
            out.add(null);
            return;
        }
        collect(head, path.substring(dot + 1), out);
    }

    private static Collection<?> values(Object v) {
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v instanceof Object[]) {
            return Arrays.asList((Object[]) v);
        }
        if (v instanceof long[]) {
            return Arrays.stream((long[]) v).boxed().collect(Collectors.toList());
        }
        return Collections.singletonList(v);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        if (v instanceof java.time.LocalDate) {
            return Date.from(((java.time.LocalDate) v).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant()).getTime();
        }
        return v;
    }

    /** Compares two values as the store does: numbers by value, booleans as "1"/"0", dates by time. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return x == y ? 0 : (x == null ? -1 : 1);
        }
        BigDecimal nx = number(x);
        BigDecimal ny = number(y);
        if (nx != null && ny != null && (x instanceof Number || y instanceof Number)) {
            return nx.compareTo(ny);
        }
        if (x instanceof Comparable && x.getClass() == y.getClass()) {
            return ((Comparable) x).compareTo(y);
        }
        return String.valueOf(x).compareTo(String.valueOf(y));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests);
    }

    public static class QFilterNest implements java.io.Serializable {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " (" + filter + ")";
        }
    }

    /** Rewrites the condition in place (property, operator, value). */
    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }
}

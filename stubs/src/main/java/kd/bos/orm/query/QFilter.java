// Stand-in for the platform's kd.bos.orm.query.QFilter: a condition on a property path, with and(...)
// kept in place. Comparison is lenient as SQL is: numbers and numeric strings by value, '1', "1" and
// true alike, a reference by its pk, and a missing value as blank, zero or false.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /** The property paths this filter and the filters joined to it read. */
    public List<String> getPaths() {
        List<String> paths = new ArrayList<>();
        paths.add(property);
        ands.forEach(filter -> paths.addAll(filter.getPaths()));
        return paths;
    }

    /** Tests one row, given the values of its paths. */
    public boolean test(Function<String, Object> row) {
        return compare(row.apply(property)) && ands.stream().allMatch(filter -> filter.test(row));
    }

    private boolean compare(Object left) {
        switch (cp.trim().toLowerCase()) {
            case "=":
                return same(left, value);
            case "!=":
            case "<>":
                return !same(left, value);
            case "in":
                return items(value).stream().anyMatch(item -> same(left, item));
            case "not in":
                return items(value).stream().noneMatch(item -> same(left, item));
            case ">":
                return order(left, value) > 0;
            case ">=":
                return order(left, value) >= 0;
            case "<":
                return order(left, value) < 0;
            case "<=":
                return order(left, value) <= 0;
            // Only the listed operators are handled here, so others such as like or is null throw,
            // while the platform's QFilter accepts them.
            default:
                throw new IllegalArgumentException("unknown operator " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Collections.singletonList(value);
    }

    private static Object norm(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return "";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value instanceof Number ? value : value.toString().trim();
    }

    private static BigDecimal decimal(Object value) {
        Object normed = norm(value);
        return "".equals(normed) ? BigDecimal.ZERO : DynamicObject.toDecimal(normed);
    }

    private static boolean same(Object left, Object right) {
        return order(left, right) == 0;
    }

    private static int order(Object left, Object right) {
        BigDecimal x = decimal(left);
        BigDecimal y = decimal(right);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return String.valueOf(norm(left)).compareTo(String.valueOf(norm(right)));
    }
}

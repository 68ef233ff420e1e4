/*
 * Stand-in for the host platform's API, no part of the product: a query condition on a property
 * path, with the conditions and-ed to it. It is evaluated on the stand-in's rows with SQL's null
 * rule: a null value meets no comparison.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import kd.bos.host.Store;

public class QFilter {

    private static final Pattern CONDITION = Pattern.compile("([\\w.]+)\\s*!=\\s*'([^']*)'");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /**
     * Parses the plain form "field != 'text' and field != 'text' ...".
     */
    public static QFilter of(String expression) {
        QFilter filter = null;
        for (String part : expression.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = CONDITION.matcher(part.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported filter: " + part);
            }
            QFilter condition = new QFilter(m.group(1), "!=", m.group(2));
            filter = filter == null ? condition : filter.and(condition);
        }
        return filter;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * The property paths this filter reads, its own and those of the and-ed conditions.
     */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        ands.forEach(f -> properties.addAll(f.getProperties()));
        return properties;
    }

    /**
     * Whether a row passes, given the value of each property path on it.
     */
    public boolean test(Function<String, Object> values) {
        return matches(values.apply(property)) && ands.stream().allMatch(f -> f.test(values));
    }

    private boolean matches(Object actual) {
        if (actual == null) {
            return false;
        }
        switch (cp) {
            case "in":
                return items().anyMatch(v -> Store.compare(actual, v) == 0);
            case "not in":
                return items().noneMatch(v -> Store.compare(actual, v) == 0);
            default:
                break;
        }
        if (value == null) {
            return false;
        }
        int c = Store.compare(actual, value);
        switch (cp) {
            case "=":
                return c == 0;
            case "!=":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                throw new IllegalArgumentException("unsupported comparison: " + cp);
        }
    }

    private Stream<?> items() {
        if (value == null) {
            return Stream.empty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().filter(v -> v != null);
        }
        return value instanceof Object[] ? Arrays.stream((Object[]) value).filter(v -> v != null) : Stream.of(value);
    }
}

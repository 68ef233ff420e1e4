/*
 * Stand-in for the host platform's API, no part of the product: an in-memory table of named fields
 * and rows, with the operations the plug-ins call: copy, count, filter, updateFields, addField,
 * groupBy (sum, countDistinct), join and leftJoin. Each operation gives a new DataSet and leaves
 * this one as it is; a closed DataSet can no longer be read.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.host.Store;

/**
 * Holds every row in memory as an Object array read through one shared field list, and each
 * operation runs at once over all rows. Unlike the host's DataSet, which one iteration or
 * operation uses up, this one can be iterated and reused any number of times until closed, so code
 * that reads one DataSet twice without copy() still works here. GroupBy and Join gather their
 * settings and compute only at finish().
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<String> fields;
    private final List<Object[]> rows;
    private boolean closed;

    public DataSet(List<String> fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    private int index(String field) {
        int i = fields.indexOf(field);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + field + " in " + fields);
        }
        return i;
    }

    private List<Object[]> rows() {
        if (closed) {
            throw new IllegalStateException("the DataSet is closed");
        }
        return rows;
    }

    private Function<String, Object> values(Object[] row) {
        return field -> row[index(field)];
    }

    public DataSet copy() {
        return new DataSet(fields, new ArrayList<>(rows()));
    }

    /**
     * The number of distinct values the field takes, nulls aside; every caller asks for distinct.
     */
    public int count(String field, boolean distinct) {
        // The distinct flag is never read, so the result is always the count of distinct non-null
        // values, whereas the host's DataSet counts every non-null value when the flag is false.
        int i = index(field);
        return (int) rows().stream().map(r -> r[i]).filter(Objects::nonNull).distinct().count();
    }

    public boolean isEmpty() {
        return rows().isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows().stream().map(r -> new Row(fields, r)).iterator();
    }

    @Override
    public void close() {
        closed = true;
    }

    public DataSet filter(String expression) {
        Expr.Node condition = Expr.parse(expression);
        List<Object[]> kept = new ArrayList<>();
        for (Object[] row : rows()) {
            if (Boolean.TRUE.equals(condition.eval(values(row)))) {
                kept.add(row);
            }
        }
        return new DataSet(fields, kept);
    }

    /**
     * Sets each named field to its expression, all evaluated on the row as it was.
     */
    public DataSet updateFields(String[] names, String[] expressions) {
        List<Object[]> updated = new ArrayList<>();
        for (Object[] row : rows()) {
            Object[] copy = row.clone();
            for (int i = 0; i < names.length; i++) {
                copy[index(names[i])] = Expr.parse(expressions[i]).eval(values(row));
            }
            updated.add(copy);
        }
        return new DataSet(fields, updated);
    }

    public DataSet addField(String expression, String alias) {
        Expr.Node value = Expr.parse(expression);
        List<String> names = new ArrayList<>(fields);
        names.add(alias);
        List<Object[]> added = new ArrayList<>();
        for (Object[] row : rows()) {
            Object[] copy = Arrays.copyOf(row, row.length + 1);
            copy[row.length] = value.eval(values(row));
            added.add(copy);
        }
        return new DataSet(names, added);
    }

    public GroupBy groupBy(String[] keys) {
        return new GroupBy(keys);
    }

    public Join join(DataSet right) {
        return new Join(right, false);
    }

    public Join leftJoin(DataSet right) {
        return new Join(right, true);
    }

    /**
     * One row per distinct key, with the key fields and then each aggregate under its field's name.
     */
    public class GroupBy {

        private final String[] keys;
        private final List<String> names = new ArrayList<>();
        private final List<Function<List<Object[]>, Object>> aggregates = new ArrayList<>();

        GroupBy(String[] keys) {
            this.keys = keys;
            names.addAll(Arrays.asList(keys));
        }

        /**
         * The sum of the set values, null when none is set.
         */
        public GroupBy sum(String field) {
            int i = index(field);
            names.add(field);
            aggregates.add(group -> group.stream().map(r -> r[i]).filter(Objects::nonNull)
                    .map(v -> new BigDecimal(v.toString())).reduce(BigDecimal::add).orElse(null));
            return this;
        }

        public GroupBy countDistinct(String[] countFields) {
            for (String field : countFields) {
                int i = index(field);
                names.add(field);
                aggregates.add(group -> (int) group.stream().map(r -> r[i]).filter(Objects::nonNull).distinct().count());
            }
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
            for (Object[] row : rows()) {
                List<Object> key = new ArrayList<>();
                for (String k : keys) {
                    key.add(row[index(k)]);
                }
                groups.computeIfAbsent(key, g -> new ArrayList<>()).add(row);
            }
            List<Object[]> result = new ArrayList<>();
            groups.forEach((key, group) -> {
                List<Object> row = new ArrayList<>(key);
                aggregates.forEach(a -> row.add(a.apply(group)));
                result.add(row.toArray());
            });
            return new DataSet(names, result);
        }
    }

    /**
     * Joins on one pair of fields; a left join keeps the rows of this side that match nothing,
     * with nulls for the other side.
     */
    public class Join {

        private final DataSet right;
        private final boolean keepUnmatched;
        private String leftKey;
        private String rightKey;
        private String[] leftFields = new String[0];
        private String[] rightFields = new String[0];

        Join(DataSet right, boolean keepUnmatched) {
            this.right = right;
            this.keepUnmatched = keepUnmatched;
        }

        /**
         * Each call replaces the earlier key pair, so only one pair is ever joined on, whereas the
         * host's join adds another key with each on() call.
         */
        public Join on(String leftField, String rightField) {
            leftKey = leftField;
            rightKey = rightField;
            return this;
        }

        /**
         * Fields taken from whichever side holds them, this side first.
         */
        public Join select(String[] selected) {
            return select(Arrays.stream(selected).filter(fields::contains).toArray(String[]::new),
                    Arrays.stream(selected).filter(f -> !fields.contains(f)).toArray(String[]::new));
        }

        public Join select(String[] fromLeft, String[] fromRight) {
            leftFields = fromLeft;
            rightFields = fromRight;
            return this;
        }

        public DataSet finish() {
            List<String> names = new ArrayList<>(Arrays.asList(leftFields));
            names.addAll(Arrays.asList(rightFields));
            int l = index(leftKey);
            int r = right.index(rightKey);
            List<Object[]> result = new ArrayList<>();
            for (Object[] row : rows()) {
                boolean matched = false;
                for (Object[] other : right.rows()) {
                    if (row[l] != null && other[r] != null && Store.compare(row[l], other[r]) == 0) {
                        result.add(combine(row, other));
                        matched = true;
                    }
                }
                if (!matched && keepUnmatched) {
                    result.add(combine(row, null));
                }
            }
            return new DataSet(names, result);
        }

        private Object[] combine(Object[] row, Object[] other) {
            Object[] combined = new Object[leftFields.length + rightFields.length];
            for (int i = 0; i < leftFields.length; i++) {
                combined[i] = row[index(leftFields[i])];
            }
            for (int i = 0; i < rightFields.length; i++) {
                combined[leftFields.length + i] = other == null ? null : other[right.index(rightFields[i])];
            }
            return combined;
        }
    }
}

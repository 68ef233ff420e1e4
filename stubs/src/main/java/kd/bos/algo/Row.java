/*
 * Stand-in for the host platform's API, no part of the product: one row of a DataSet, read by field
 * name.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.List;

/**
 * Finds a value by its field's position in the DataSet's field list; the typed getters pass null
 * through and throw on an unknown field.
 */
public class Row {

    private final List<String> fields;
    private final Object[] values;

    Row(List<String> fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    public Object get(String field) {
        int i = fields.indexOf(field);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + field + " in " + fields);
        }
        return values[i];
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInteger(String field) {
        Object value = get(field);
        return value == null ? null : ((Number) value).intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }
}

/*
 * Stand-in for the host platform's API, no part of the product: one row of an entity, an entry or a
 * query. Values are held by property name; a reference is a nested DynamicObject and an entry a
 * DynamicObjectCollection. The getters follow dotted paths through references, and give 0, false
 * and BigDecimal.ZERO for unset values.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.DynamicObjectType;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String name, Object value) {
        type.getProperties().add(name);
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object get(String path) {
        Object value = this;
        for (String name : path.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).values.get(name);
        }
        return value;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object value = get(path);
        return value == null ? new DynamicObjectCollection() : (DynamicObjectCollection) value;
    }
}

// Stand-in for the platform: a record, its fields by name; references are records, entries collections.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Expr;
import kd.bos.dataentity.metadata.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObject {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
    }

    /** Wraps nested maps as records and lists as collections. */
    @SuppressWarnings("unchecked")
    public DynamicObject(Map<String, Object> fields) {
        fields.forEach((name, v) -> values.put(name, v instanceof Map ? new DynamicObject((Map<String, Object>) v)
                : v instanceof List ? new DynamicObjectCollection((List<Map<String, Object>>) v) : v));
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /**
     * Here the key is always the field named id; the platform reads the primary key property
     * declared by the record's type.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0L : ((Number) v).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return Boolean.TRUE.equals(v) || "1".equals(v);
    }

    public BigDecimal getBigDecimal(String name) {
        return Expr.toBig(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * Built from the names set so far, in the order they were set; on the platform a record's type
     * comes from its entity's metadata.
     */
    public DynamicObjectType getDataEntityType() {
        List<IDataEntityProperty> properties = new ArrayList<>();
        values.keySet().forEach(name -> properties.add(() -> name));
        return new DynamicObjectType(properties);
    }
}

// Stand-in of the platform class: a map-backed data object. Property names match without regard to
// case; a dotted name is looked up as a key first, then walked through nested objects; "x_id" reads
// or sets the id of the base-data object held in "x".
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.DataEntityState;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject implements java.io.Serializable {
    private String entityName;
    private final Map<String, String> names = new LinkedHashMap<>();
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject() {
    }

    public DynamicObject(DynamicObjectType type) {
        this.entityName = type == null ? null : type.getName();
    }

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public boolean containsProperty(String name) {
        return names.containsKey(name.toLowerCase());
    }

    public Object get(String name) {
        String key = name.toLowerCase();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0) {
            Object head = get(key.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(key.substring(dot + 1));
            }
            // a base-data property set to a plain id: "x.id" is that id
            return head instanceof Number && "id".equals(key.substring(dot + 1)) ? head : null;
        }
        if (key.endsWith("_id") && values.containsKey(key.substring(0, key.length() - 3))) {
            Object base = values.get(key.substring(0, key.length() - 3));
            return base instanceof DynamicObject ? ((DynamicObject) base).getPkValue() : base;
        }
        // An unknown property gives null in this stub, while the platform object throws for a name
        // its type does not define.
        return null;
    }

    public void set(String name, Object value) {
        String key = name.toLowerCase();
        int dot = key.indexOf('.');
        if (!values.containsKey(key) && dot > 0 && values.get(key.substring(0, dot)) instanceof DynamicObject) {
            ((DynamicObject) values.get(key.substring(0, dot))).set(name.substring(dot + 1), value);
            return;
        }
        if (!values.containsKey(key) && key.endsWith("_id") && key.length() > 3) {
            String baseName = name.substring(0, name.length() - 3);
            Object base = values.get(key.substring(0, key.length() - 3));
            DynamicObject baseDy = base instanceof DynamicObject ? (DynamicObject) base : new DynamicObject();
            baseDy.set("id", value);
            set(baseName, baseDy);
            return;
        }
        // Any new name is added here as a property, while the platform object rejects a name its
        // type does not define.
        names.put(key, name);
        values.put(key, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? null : v.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v instanceof Number && ((Number) v).longValue() != 0L) {
            DynamicObject ref = new DynamicObject();
            ref.set("id", ((Number) v).longValue());
            return ref;
        }
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        if (v instanceof Collection) {
            for (Object row : (Collection<?>) v) {
                rows.add((DynamicObject) row);
            }
        }
        set(name, rows);
        return rows;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString localeString = new LocaleString();
        localeString.setLocaleValue(v == null ? null : v.toString());
        return localeString;
    }

    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(entityName, names.values());
    }

    public DynamicObjectType getDynamicObjectType() {
        DynamicObjectType type = getDataEntityType();
        // rows that all link base data through "fbasedataid" (or none yet) make a multi-select base-data property
        type.getProperties().replaceAll(p -> get(p.getName()) instanceof DynamicObjectCollection
            && ((DynamicObjectCollection) get(p.getName())).stream().allMatch(row -> row.containsProperty("fbasedataid"))
            ? new kd.bos.entity.property.MulBasedataProp(p.getName()) : p);
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    /** The names of the properties this object holds, in the case they were set. */
    public Collection<String> propertyNames() {
        return names.values();
    }

    public String entityName() {
        return entityName;
    }

    public void entityName(String entityName) {
        this.entityName = entityName;
    }

    /** A deep copy: nested objects and entry rows are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(entityName);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            copy.names.put(e.getKey(), names.get(e.getKey()));
            copy.values.put(e.getKey(), copyValue(e.getValue(), copy));
        }
        return copy;
    }

    static Object copyValue(Object v, DynamicObject parent) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), parent);
            src.forEach(row -> rows.add(row.copy()));
            return rows;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).clone();
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        return v;
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    @Override
    public String toString() {
        return (entityName == null ? "" : entityName) + names.values().stream()
            .collect(java.util.stream.Collectors.toMap(n -> n, n -> String.valueOf(get(n)), (a, b) -> a, LinkedHashMap::new));
    }
}

// Stand-in for the host platform: a record (bill, basedata, entry row or query row) typed by its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.standin.Host;

public class DynamicObject {
    private final DynamicObjectType type;
    /** Simple values, collections, and for references either the record or its id (loaded on first read). */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty p : type.getProperties().all()) {
            if (p instanceof EntryProp) {
                values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType(), this));
            } else if (p instanceof MulBasedataProp) {
                values.put(p.getName(), new DynamicObjectCollection(((MulBasedataProp) p).getItemType(), this));
            } else {
                values.put(p.getName(), p.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        if (type.getProperty("id") == null) {
            return null;
        }
        Object pk = values.get("id");
        return pk == null ? 0L : pk;
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    // ---- reading

    public Object get(String name) {
        if (type.getProperty(name) != null) {
            DynamicProperty p = type.getProperty(name);
            return p instanceof BasedataProp ? getDynamicObject(name) : values.get(name);
        }
        if (name.endsWith("_id")) {
            String ref = name.substring(0, name.length() - 3);
            if (type.getProperty(ref) instanceof BasedataProp) {
                return refId(ref);
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            DynamicProperty p = type.getProperty(head);
            if (p instanceof BasedataProp) {
                if ("id".equals(rest)) {
                    return refId(head);
                }
                DynamicObject ref = getDynamicObject(head);
                return ref == null ? null : ref.get(rest);
            }
            if (values.get(head) instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) values.get(head);
                // A dotted path into an entry reads only the first row, and an empty entry gives
                // null.
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
        }
        throw new IllegalArgumentException("No property " + name + " on " + type.getName());
    }

    public Object get(int index) {
        return get(propertyAt(index).getName());
    }

    private DynamicProperty propertyAt(int index) {
        int i = 0;
        for (DynamicProperty p : type.getProperties().all()) {
            if (i++ == index) {
                return p;
            }
        }
        throw new IndexOutOfBoundsException(String.valueOf(index));
    }

    /** The id of a reference, whether its record is loaded or not. */
    private Object refId(String name) {
        Object value = values.get(name);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public DynamicObject getDynamicObject(String name) {
        DynamicProperty p = type.getProperty(name);
        if (!(p instanceof BasedataProp)) {
            Object value = get(name);
            return value instanceof DynamicObject ? (DynamicObject) value : null;
        }
        Object value = values.get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        // In this stub a reference held as an id is fetched from Host on first read and then kept;
        // an id Host cannot find gives null and stays held.
        DynamicObject ref = Host.find(((BasedataProp) p).getBaseEntityId(), value);
        if (ref != null) {
            values.put(name, ref);
        }
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private Object valueOrRefId(String name) {
        return type.getProperty(name) instanceof BasedataProp ? refId(name) : get(name);
    }

    public String getString(String name) {
        Object value = valueOrRefId(name);
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = valueOrRefId(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : new BigDecimal(value.toString().trim()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            // In this stub a null field gives null, while an empty text gives zero.
            return value == null ? null : BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof String ? (Date) new DynamicProperty("", "date", null).convert(value) : (Date) value;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    // ---- writing

    public void set(int index, Object value) {
        set(propertyAt(index).getName(), value);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        // A name such as "org_id" is accepted when "org" is a basedata property, and the value is
        // stored as that reference.
        if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            p = type.getProperty(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw new IllegalArgumentException("No property " + name + " on " + type.getName());
        }
        if (p instanceof BasedataProp) {
            values.put(p.getName(), refValue(value));
        } else if (p instanceof EntryProp || p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(p.getName());
            rows.clear();
            if (value != null) {
                for (Object row : (List<?>) value) {
                    rows.add((DynamicObject) row);
                }
            }
        } else {
            values.put(p.getName(), p.convert(value));
        }
    }

    /** A reference is kept as its record, or as its id until it is read. Empty ids (0, "") are no reference. */
    static Object refValue(Object value) {
        if (value instanceof DynamicObject || value == null) {
            return value;
        }
        Object id = Host.normalizeId(value);
        return id == null || Long.valueOf(0L).equals(id) ? null : id;
    }

    /** Raw value of a field as held (references as record or id). */
    public Object rawValue(String name) {
        Object value = values.get(name);
        return value instanceof DynamicObject && type.getProperty(name) instanceof BasedataProp ? refId(name) : value;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}

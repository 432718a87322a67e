// Stand-in for the host platform's kd.bos.dataentity.entity.DynamicObject: a map of property to value with an entity type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.store.EntitySchema;
import kd.bos.orm.store.EntityStore;

/**
 * get(path): an exact key wins; else "a_id" gives the id of reference a; else "a.b" follows a,
 * loading a's row from the store when a holds only an id, and ".id" gives the id.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null) {
            set("id", pk);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The stored values, for the stand-in store and copy helpers. */
    public Map<String, Object> values() {
        return values;
    }

    public void set(String name, Object value) {
        if ("id".equals(name) && value instanceof Number) {
            value = ((Number) value).longValue();
        }
        if (name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            if (values.containsKey(base) || isReference(base)) {
                name = base;
            }
        }
        // Any name is stored in this stub, even one the entity type does not define, while the
        // platform's DynamicObject rejects a property missing from its type.
        values.put(name, value);
    }

    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        if (path.endsWith("_id") && values.containsKey(path.substring(0, path.length() - 3))) {
            return idOf(values.get(path.substring(0, path.length() - 3)));
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            // A name that matches no stored key, no "_id" form and no dotted path gives null in
            // this stub, while the platform's DynamicObject throws for a property its type does
            // not define.
            return null;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object value = values.get(head);
        if (value == null) {
            return null;
        }
        if (value instanceof Collection) {
            Collection<?> entries = (Collection<?>) value;
            value = entries.isEmpty() ? null : entries.iterator().next();
            return value instanceof DynamicObject ? ((DynamicObject) value).get(rest) : null;
        }
        if ("id".equals(rest)) {
            return idOf(value);
        }
        DynamicObject target = toReference(head, value);
        return target == null ? null : target.get(rest);
    }

    public String getString(String path) {
        Object value = get(path);
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String path) {
        Object value = idOf(get(path));
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new BigDecimal(((String) value).trim()).longValue();
        }
        return 0L;
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() == 1;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String path) {
        Object value = get(path);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return (Date) value;
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = values.get(path);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        int dot = path.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? this : getDynamicObject(path.substring(0, dot));
        if (owner == null) {
            return null;
        }
        String field = path.substring(dot + 1);
        return owner.toReference(field, owner.values.get(field));
    }

    private boolean isReference(String field) {
        return type != null && EntitySchema.referenceTarget(type.getName(), field) != null;
    }

    /** A referenced row: the object itself, or the row loaded from the store by its id. */
    private DynamicObject toReference(String field, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        String target = type == null ? null : EntitySchema.referenceTarget(type.getName(), field);
        return EntityStore.reference(target == null ? field : target, value);
    }

    private static Object idOf(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}

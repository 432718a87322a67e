// Stand-in for the host platform's value comparison in queries: references by id, booleans as "1"/"0", numbers by value.
package kd.bos.orm.store;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public final class LooseValues {

    private LooseValues() {
    }

    /** Brings a value to a form that compares loosely: an id, "1"/"0", a BigDecimal, a Date or text. */
    static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof Map) {
            value = ((Map<?, ?>) value).get("id");
        }
        if (value instanceof Boolean) {
            value = (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.matches("-?\\d+(\\.\\d+)?")) {
                return new BigDecimal(text);
            }
        }
        return value;
    }

    public static boolean equal(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a == null || b == null) {
            return a == b;
        }
        return compareNormalized(a, b) == 0;
    }

    /** Orders two values; null comes first. */
    public static int compare(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return compareNormalized(a, b);
    }

    private static int compareNormalized(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }
}

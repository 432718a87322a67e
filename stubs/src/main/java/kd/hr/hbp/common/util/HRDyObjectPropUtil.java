// Stand-in for the host platform's kd.hr.hbp.common.util.HRDyObjectPropUtil: null-safe reads of a row.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public final class HRDyObjectPropUtil {

    private HRDyObjectPropUtil() {
    }

    /** The text of a property, or "" when the row is null. */
    public static String getString(DynamicObject dynamicObject, String property) {
        return dynamicObject == null ? "" : dynamicObject.getString(property);
    }

    /** The id of a row, or 0 when it is null. */
    public static long getId(DynamicObject dynamicObject) {
        return dynamicObject == null ? 0L : dynamicObject.getLong("id");
    }
}

// Stand-in for the host platform's kd.bos.org.utils.DynamicObjectUtils: copies the values of one row into another.
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;

public final class DynamicObjectUtils {

    private DynamicObjectUtils() {
    }

    /** Copies every value of the source, its id included, into the target. */
    public static void copy(DynamicObject source, DynamicObject target) {
        target.values().putAll(source.values());
    }
}

// Stand-in for the host platform's kd.hr.hbp.common.util.HRDynamicObjectUtils: copies the values of one row into another.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.utils.DynamicObjectUtils;

public final class HRDynamicObjectUtils {

    private HRDynamicObjectUtils() {
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        DynamicObjectUtils.copy(source, target);
    }
}

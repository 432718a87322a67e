// Stand-in for the host platform's kd.hr.hbp.common.util.HRArrayUtils: null-safe array check.
package kd.hr.hbp.common.util;

public final class HRArrayUtils {

    private HRArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}

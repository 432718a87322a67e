// Stand-in for the host platform's kd.hr.hbp.common.util.HRCollUtil: null-safe collection check.
package kd.hr.hbp.common.util;

import java.util.Collection;

public final class HRCollUtil {

    private HRCollUtil() {
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}

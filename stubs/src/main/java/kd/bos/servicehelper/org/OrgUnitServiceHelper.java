// Stand-in for the host platform's kd.bos.servicehelper.org.OrgUnitServiceHelper: the root business unit of bos_org.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgUnitServiceHelper {

    /** The id of the bos_org row without a parent (the lowest id when there are several); 0 when none. */
    public static long getRootOrgId() {
        for (DynamicObject row : new HRBaseServiceHelper("bos_org").queryOriginalArray("id,parent", null, "id asc")) {
            if (row.getLong("parent") == 0L) {
                return row.getLong("id");
            }
        }
        return 0L;
    }
}

// Stand-in for the host platform's hrcs data permission service (IHRCSBizDataPermissionService): the admin orgs a user may see.
package kd.hr.hbp.business.servicehelper.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

/**
 * Permissions live in hrcs_userorgperm: user (the user id), allorg ("1" grants every org) and
 * adminorg (haos_adminorghr). App, entity, permission item and property do not narrow them here.
 */
public class HRCSBizDataPermissionService {
    private static final HRBaseServiceHelper PERMISSION = new HRBaseServiceHelper("hrcs_userorgperm");

    public AuthorizedOrgResult getAuthorizedAdminOrgsF7(Long userId, String appId, String entityNumber,
                                                        String permItemId, String propKey) {
        AuthorizedOrgResult result = new AuthorizedOrgResult();
        List<Long> orgIds = new ArrayList<>();
        boolean all = false;
        DynamicObject[] rows = userId == null ? new DynamicObject[0] : PERMISSION.queryOriginalArray("allorg,adminorg",
                new QFilter[]{new QFilter("user", "=", userId)});
        for (DynamicObject row : rows) {
            if (row.getBoolean("allorg")) {
                all = true;
            }
            long orgId = row.getLong("adminorg");
            if (orgId != 0L && !orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
        result.setHasAllOrgPerm(all);
        result.setHasPermOrgs(orgIds);
        return result;
    }
}

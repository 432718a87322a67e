// Stand-in for the host platform's hrcs strategy service (IHRCSStrategyService): which HR business unit manages an admin org.
package kd.hr.hbp.business.servicehelper.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.LooseValues;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Strategies live in hrcs_orgbustrategy: adminorg (haos_adminorghr), hrbu (bos_org) and
 * businessfield (the business field id). The first row, in store order, that fits wins. The
 * business object, person and person group arguments do not narrow the strategy here.
 */
public class HRCSStrategyService {
    private static final HRBaseServiceHelper STRATEGY = new HRBaseServiceHelper("hrcs_orgbustrategy");

    /** For each admin org, {adminOrgId, hrBuId} of its strategy for one of its business fields; orgs without one are left out. */
    public List<Map<String, Long>> getHrBuByBusinessType(Map<Long, Set<Long>> orgId2BusinessType, Long businessObjectId) {
        List<Map<String, Long>> result = new ArrayList<>();
        if (orgId2BusinessType == null || orgId2BusinessType.isEmpty()) {
            return result;
        }
        DynamicObject[] rows = STRATEGY.queryOriginalArray("adminorg,hrbu,businessfield",
                new QFilter[]{new QFilter("adminorg", "in", orgId2BusinessType.keySet())});
        for (Map.Entry<Long, Set<Long>> org : orgId2BusinessType.entrySet()) {
            for (DynamicObject row : rows) {
                if (LooseValues.equal(row.get("adminorg"), org.getKey()) && row.getLong("hrbu") != 0L
                        && containsLoosely(org.getValue(), row.get("businessfield"))) {
                    Map<String, Long> map = new HashMap<>();
                    map.put("adminOrgId", org.getKey());
                    map.put("hrBuId", row.getLong("hrbu"));
                    result.add(map);
                    break;
                }
            }
        }
        return result;
    }

    /** {adminOrgId, hrBuId} of the strategy of the org for the business field, or an empty map. */
    public Map<String, Object> getHrbuFromManageEmpStrategy(Long orgId, Long personId, Long businessField, Long perGroupId) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (orgId == null) {
            return result;
        }
        DynamicObject row = STRATEGY.queryOriginalOne("adminorg,hrbu", new QFilter[]{
                new QFilter("adminorg", "=", orgId), new QFilter("businessfield", "=", businessField)});
        if (row != null && row.getLong("hrbu") != 0L) {
            result.put("adminOrgId", row.getLong("adminorg"));
            result.put("hrBuId", row.getLong("hrbu"));
        }
        return result;
    }

    private static boolean containsLoosely(Set<Long> values, Object value) {
        if (values == null) {
            return false;
        }
        for (Long candidate : values) {
            if (LooseValues.equal(candidate, value)) {
                return true;
            }
        }
        return false;
    }
}

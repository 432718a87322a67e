// Stand-in for the host platform's kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper: a licence check that always refuses.
package kd.tdc.tdcs.bussiness.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * No licence is held here and nothing can grant one: there are no seats, no person holds a seat,
 * taking seats is forbidden and releasing them changes nothing. Only convertPidByIds reads data:
 * the "pid" field of hrpi_person rows.
 */
public final class TDCSCertCommonHelper {

    private TDCSCertCommonHelper() {
    }

    /** {totalCount: "0", usedCount: "0"}. */
    public static Map<String, Object> verifyCert(String app, String entity) {
        Map<String, Object> result = new HashMap<>();
        result.put("totalCount", "0");
        result.put("usedCount", "0");
        return result;
    }

    /** {NEXISTID: every pid (none holds a seat), EXCEPTID: none}. */
    public static Map<String, Object> verifyCertByPersonId(String app, String entity, List<Long> pids) {
        Map<String, Object> result = new HashMap<>();
        result.put("NEXISTID", pids == null ? new ArrayList<Long>() : new ArrayList<>(pids));
        result.put("EXCEPTID", new ArrayList<Long>());
        return result;
    }

    /** {STATE: "FALSE", DATA: {infoType: "FORBIDDEN"}}: taking seats is refused. */
    public static Map<String, Object> updateUsedCertCount(String app, String entity, List<Long> pids) {
        Map<String, Object> data = new HashMap<>();
        data.put("infoType", "FORBIDDEN");
        Map<String, Object> result = new HashMap<>();
        result.put("STATE", "FALSE");
        result.put("DATA", data);
        return result;
    }

    /** Nothing is held, so nothing is released. */
    public static void releaseCertByPersonId(String app, String entity, List<Long> personIds) {
    }

    /** Nothing is held, so nothing is released. */
    public static void releaseCertByPid(String app, String entity, List<Long> pids) {
    }

    /** Person id -> the "pid" field of its hrpi_person row; no row or no pid gives no entry. */
    public static Map<Long, Long> convertPidByIds(List<Long> personIds) {
        Map<Long, Long> result = new HashMap<>();
        if (personIds == null || personIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : new HRBaseServiceHelper("hrpi_person").queryOriginalArray("id,pid",
                new QFilter[]{new QFilter("id", "in", personIds)})) {
            long pid = row.getLong("pid");
            if (pid != 0L) {
                result.put(row.getLong("id"), pid);
            }
        }
        return result;
    }
}

// Stand-in for the host platform's tdc cadm cadre service (ICADMService): nomination and tenure records of an employee.
package kd.hr.hbp.business.servicehelper.standin;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * params: employeeId (required), startDate, endDate (a null bound is open). Nominations are
 * cadm_nominaterecord rows (employee, nominatedate); tenures are cadm_tenure rows (employee,
 * startdate, tenurestatus). The answer is the rows as flat maps, references as ids, by date.
 */
public class CADMService {

    public HRMServiceResult getNominateRecord(Map<String, Object> params) {
        return HRMServiceResult.success(records("cadm_nominaterecord", "nominatedate", params));
    }

    public HRMServiceResult getTenureRecord(Map<String, Object> params) {
        return HRMServiceResult.success(records("cadm_tenure", "startdate", params));
    }

    private static List<Map<String, Object>> records(String entity, String dateField, Map<String, Object> params) {
        Object employeeId = params == null ? null : params.get("employeeId");
        StandInRows.requireId(employeeId, "employeeId");
        return StandInRows.flat(new HRBaseServiceHelper(entity).query("id",
                StandInRows.employeeInRange(employeeId, dateField, date(params, "startDate"), date(params, "endDate")),
                dateField + " asc"));
    }

    private static Date date(Map<String, Object> params, String key) {
        Object value = params.get(key);
        if (value != null && !(value instanceof Date)) {
            throw new KDBizException(key + " must be a date");
        }
        return (Date) value;
    }
}

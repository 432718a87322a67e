// Stand-in for the host platform's tdc tjga service (ITJGAService): an employee's qualification applications.
package kd.hr.hbp.business.servicehelper.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Applications are tjga_cerapply rows (employee, ...). Each params map narrows them by its
 * field -> value pairs (a collection value means "in").
 */
public class TJGAService {
    private static final HRBaseServiceHelper CER_APPLY = new HRBaseServiceHelper("tjga_cerapply");

    /** {"isSuccess": true, "data": the employee's matching rows as flat maps}. */
    public Map<String, Object> queryApplyInfoByEmployeeId(Long employeeId, List<Map<String, Object>> params) {
        StandInRows.requireId(employeeId, "employeeId");
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("employee", "=", employeeId));
        if (params != null) {
            for (Map<String, Object> param : params) {
                if (param == null) {
                    continue;
                }
                param.forEach((field, value) -> filters.add(new QFilter(field, value instanceof Collection ? "in" : "=", value)));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("isSuccess", true);
        result.put("data", StandInRows.flat(CER_APPLY.query("id", filters.toArray(new QFilter[0]))));
        return result;
    }
}

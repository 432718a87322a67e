// Stand-in for the host platform's hrpi employee service (IHRPIEmployeeService): employment relation and attach rows of employees.
package kd.hr.hbp.business.servicehelper.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Reads hrpi_empentrel and the attach entities of hrpi (rows with an employee field) from the store. */
public class HRPIEmployeeService {
    private static final HRBaseServiceHelper EMPENTREL = new HRBaseServiceHelper("hrpi_empentrel");

    /** A map that always exists; "id" is the current employment relation's id and is absent when there is none. */
    public Map<String, Object> getEmpentrel(Long employeeId) {
        Map<String, Object> result = new HashMap<>();
        if (employeeId == null) {
            return result;
        }
        DynamicObject row = EMPENTREL.queryOriginalOne("id", new QFilter[]{
                new QFilter("employee", "=", employeeId), new QFilter("iscurrentversion", "=", "1")});
        if (row != null) {
            result.put("id", row.getLong("id"));
        }
        return result;
    }

    /** {boid, employee} for each row of the attach entity of the employee; boid is the row's boid field, else its id. */
    public List<Map<String, Object>> listEmployeeAttachs(Long employeeId, String attachEntity) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (employeeId == null) {
            return result;
        }
        for (DynamicObject row : new HRBaseServiceHelper(attachEntity).query("id",
                new QFilter[]{new QFilter("employee", "=", employeeId)})) {
            long boid = row.getLong("boid");
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("boid", boid != 0L ? boid : row.getLong("id"));
            map.put("employee", employeeId);
            result.add(map);
        }
        return result;
    }

    /** The selected properties, as flat maps, of the attach entity's rows whose employee is in the list. */
    public List<Map<String, Object>> listBatchPropEmployeeAttachs(List<Long> employeeIds, String selectProps, String attachEntity) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (employeeIds == null || employeeIds.isEmpty()) {
            return result;
        }
        for (DynamicObject row : new HRBaseServiceHelper(attachEntity).queryOriginalArray(selectProps,
                new QFilter[]{new QFilter("employee", "in", employeeIds)})) {
            result.add(new LinkedHashMap<>(row.values()));
        }
        return result;
    }
}

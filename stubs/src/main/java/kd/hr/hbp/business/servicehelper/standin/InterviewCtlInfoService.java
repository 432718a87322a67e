// Stand-in for the host platform's tsc tsirm interview service (IInterviewCtlInfoService): interview records and their details.
package kd.hr.hbp.business.servicehelper.standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Records are tsirm_interviewrecord rows (employee, interviewdate); details are
 * tsirm_interviewdetail rows (record, interviewTotalResult, interviewTime). Rows come back as flat
 * maps, references as ids.
 */
public class InterviewCtlInfoService {
    private static final HRBaseServiceHelper RECORD = new HRBaseServiceHelper("tsirm_interviewrecord");
    private static final HRBaseServiceHelper DETAIL = new HRBaseServiceHelper("tsirm_interviewdetail");

    /** Each employee id as text -> {"data": that employee's records with interviewdate in [start, end]}; a null bound is open. */
    public Map<String, Object> getInterviewRecord(List<Long> employees, Date start, Date end) {
        StandInRows.requireId(employees, "employees");
        Map<String, Object> result = new LinkedHashMap<>();
        for (Long employeeId : employees) {
            StandInRows.requireId(employeeId, "employee id");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("data", StandInRows.flat(RECORD.query("id",
                    StandInRows.employeeInRange(employeeId, "interviewdate", start, end), "interviewdate asc")));
            result.put(employeeId.toString(), data);
        }
        return result;
    }

    /** The record id as text -> its detail rows; interviewTime as text "yyyy-MM-dd HH:mm:ss". */
    public Map<String, Object> getInterviewDetail(Long recordId) {
        StandInRows.requireId(recordId, "recordId");
        List<Map<String, Object>> details = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Map<String, Object> detail : StandInRows.flat(DETAIL.query("id",
                new QFilter[]{new QFilter("record", "=", recordId)}))) {
            Object time = detail.get("interviewTime");
            if (time instanceof Date) {
                detail.put("interviewTime", format.format((Date) time));
            }
            details.add(detail);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(recordId.toString(), details);
        return result;
    }
}

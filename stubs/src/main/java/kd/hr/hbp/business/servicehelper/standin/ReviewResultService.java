// Stand-in for the host platform's tdc tdcs review result service (IReviewResultService): an employee's review results.
package kd.hr.hbp.business.servicehelper.standin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Review results are tdcs_reviewresult rows (employee, reviewdate). */
public class ReviewResultService {
    private static final HRBaseServiceHelper REVIEW_RESULT = new HRBaseServiceHelper("tdcs_reviewresult");

    /** Whole rows of the employee's review results with reviewdate up to endDate (a null endDate is open), by date. */
    public DynamicObject[] listReviewResult(Long employeeId, Date endDate) {
        StandInRows.requireId(employeeId, "employeeId");
        return REVIEW_RESULT.query("id", StandInRows.employeeInRange(employeeId, "reviewdate", null, endDate), "reviewdate asc");
    }
}

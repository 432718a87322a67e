/*
 * Reads employee-related records from several HR entities. Each entity has one
 * HRBaseServiceHelper, built once as a static field and shared by all calls. Methods that take a
 * single employee return chosen columns of that employee's rows. Methods that take a set filter by
 * string status codes and select only the employee reference, so a caller can tell which of the
 * given employees have at least one matching record. Every method only queries; none writes data.
 */
package kd.tdc.tlmg.bussiness.application.external;

import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TDCSApplicationService {
    private static final Log LOG = LogFactory.getLog(TDCSApplicationService.class);
    /**
     * Each helper is bound to one entity name and used only for reads.
     */
    private static final HRBaseServiceHelper TDCS_COMM_ORG_USER_HELPER = new HRBaseServiceHelper("tdcs_commorguser");
    private static final HRBaseServiceHelper TDCS_APPOINT_RECORD_HELPER = new HRBaseServiceHelper("tdcs_appointrecord");
    /**
     * Shared by queryByEmpIdOrderByMs and queryQualificationDynamicObject, which read the same
     * entity with different sort orders.
     */
    private static final HRBaseServiceHelper TDCS_QUALIFICATION_RECORD_HELPER = new HRBaseServiceHelper("tdcs_cerprocessrecord");
    private static final HRBaseServiceHelper DISMISS_BILL_REPOSITORY = new HRBaseServiceHelper("cadm_dismissbill");
    private static final HRBaseServiceHelper TENURE_SERVICE_HELPER = new HRBaseServiceHelper("cadm_tenure");
    private static final HRBaseServiceHelper EXPED_HELPER = new HRBaseServiceHelper("cadm_expedbill");
    private static final HRBaseServiceHelper CERAPPLY_HELPER = new HRBaseServiceHelper("caqm_cerapplybill");
    private static final HRBaseServiceHelper APPEALDEAL_HELPER = new HRBaseServiceHelper("caqm_appealdealbill");
    private static final HRBaseServiceHelper EMPAPPLY_HELPER = new HRBaseServiceHelper("tjga_cerapply");
    // 考察报告：oatr_reviewobject
    private static final HRBaseServiceHelper REVIEWOBJECT_HELPER = new HRBaseServiceHelper("oatr_reviewobject");

    /**
     * 通过员工id，查询流程平台持有人数据动态对象
     *
     * @param employeeId
     * @return
     */
    public DynamicObject[] queryCommOrgUserDynamicObject(Long employeeId) {
        // 根据员工Id，查询当前版本的数据动态对象
        QFilter employeeFilter = new QFilter("person", "=", employeeId);
        // A person can have several versioned rows, and only the row flagged as current is
        // returned.
        QFilter isCurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");

        // 返回查询到的数据动态对象
        return TDCS_COMM_ORG_USER_HELPER.query("id,joindate,roleentry,commrole,comm,userstatus", new QFilter[]{employeeFilter, isCurrentVersionFilter});
    }

    /**
     * 查询任职记录
     *
     * @param employeeId 员工Id
     * @return 返回符合条件的动态对象数组
     */
    public DynamicObject[] queryAppointRecordDynamicObject(Long employeeId){
        // 根据员工Id，查询任职记录数据动态对象
        QFilter qFilter = new QFilter("employee","=",employeeId);

        // No sort order is given, so the order of the appointment records is whatever the query
        // returns.
        return TDCS_APPOINT_RECORD_HELPER.query("id,appointdate", new QFilter[]{qFilter});
    }


    /**
     * 根据条件查询DynamicObject[]
     *
     * @param selectFiled 查询字段
     * @param employeeId  员工id
     * @return DynamicObject[]
     */
    public DynamicObject[] queryByEmpIdOrderByMs(String selectFiled, long employeeId) {
        // The caller supplies a comma-separated list of fields of this entity, and rows come back
        // with the earliest enable date first.
        return TDCS_QUALIFICATION_RECORD_HELPER.query(selectFiled, new QFilter[]{new QFilter("employee", "=", employeeId)}, "enabledate asc");
    }

    /**
     * 根据员工id查询流程管理-资格处置记录数据 DynamicObject[]
     * 按照提交时间降序
     * @param employeeId
     * @return
     */
    public DynamicObject[] queryQualificationDynamicObject(Long employeeId) {
        // 根据员工Id，查询资格处置记录动态对象数据
        QFilter qFilter = new QFilter("employee", "=", employeeId);

        // 按照提交时间降序
        return TDCS_QUALIFICATION_RECORD_HELPER.query("id,enabledate,disenabledate,appealresult,cerresult", new QFilter[]{qFilter},"submittime desc");
    }
    /**
     * 判断在任
     *
     * @param employeeIds
     * @return
     */
    public DynamicObject[] getDismissBillInAppointByEmployee(Set<Long> employeeIds) {
        // All three filters must hold together: appointment status "1", an employee in the given
        // set, and apply kind "20".
        QFilter statusFilter = new QFilter("appointstatus", "=", "1");//"1":在任
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        QFilter applyKindFilter = new QFilter("applykind", "=", "20");
        // Only the employee field is read, so an employee with several matching bills appears once
        // per bill.
        return DISMISS_BILL_REPOSITORY.query("employee", new QFilter[]{statusFilter, employeeFilter,applyKindFilter});
    }

    /**
     * 查询是否离任中
     *
     * @param employeeIds
     * @return
     */
    public DynamicObject[] queryNonLeaveDataByEmployee(Set<Long> employeeIds) {
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        // Keeps every tenure row whose status is anything other than "40", which includes rows
        // with other statuses for the same employee.
        QFilter statusFilter = new QFilter("tenurestatus", "!=", "40");//非离任中
        QFilter[] filters = new QFilter[]{ employeeFilter, statusFilter };
        return TENURE_SERVICE_HELPER.query("employee", filters);
    }

    /**
     * 免任
     *
     * @param employeeIds
     * @return
     */
    public DynamicObject[] queryExpedDataByEmployee(Set<Long> employeeIds) {
        // The employee is reached through the tenure reference of each bill, so the filter and the
        // selected field both use the tenure.employee path.
        QFilter employeeFilter = new QFilter("tenure.employee", "in", employeeIds);
        QFilter statusFilter = new QFilter("expedstatus", "in", Arrays.asList("20", "30"));//"20"：已生效，"30"：已完成
        QFilter[] filters = new QFilter[]{ employeeFilter, statusFilter };
        return EXPED_HELPER.query("tenure.employee", filters);
    }

    /**
     * 撤销资格
     *
     * @param employeeIds
     * @return
     */
    public DynamicObject[] getCerApplyByEmployee(Set<Long> employeeIds) {
        QFilter statusFilter = new QFilter("cerstatus", "=", "20"); // "20":已完成
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        return CERAPPLY_HELPER.query("employee", new QFilter[]{statusFilter, employeeFilter});
    }

    /**
     * 申诉结果处理
     *
     * @param employeeIds
     * @return
     */
    public DynamicObject[] getAppealDealByEmployee(final Set<Long> employeeIds) {
        // Matches deal status "10" as well as "20", and reaches the employee through the linked
        // certificate apply bill.
        final QFilter statusFilter = new QFilter("dealstatus", "in", Arrays.asList("10", "20")); // "20":已完成
        final QFilter employeeFilter = new QFilter("cerapply.employee", "in", employeeIds);
        return APPEALDEAL_HELPER.query("cerapply.employee", new QFilter[]{statusFilter, employeeFilter});
    }

    /**
     * 员工申请
     *
     * @param employeeIds
     * @return
     */
    public DynamicObject[] getEmpApplyByEmployee(Set<Long> employeeIds) {
        // Both assess status "10" and "20" count as a match here.
        QFilter statusFilter = new QFilter("assessstatus", "in", Arrays.asList("10", "20")); // "20":已完成
        QFilter employeeFilter = new QFilter("employee", "in", employeeIds);
        return EMPAPPLY_HELPER.query("employee", new QFilter[]{statusFilter, employeeFilter});
    }

    /**
     *  考察报告
     * @param employeeIds
     * @return
     */
    public DynamicObject[] getReviewObjectByEmployee(Set<Long> employeeIds) {
        QFilter statusFilter = new QFilter("reviewstatus", "in", Arrays.asList("B", "C", "D")); // "B"拟提拔，"C"直接作为库存储人才处理，"D"拟调任
        // The employee is reached through the talent file reference, and only review objects in
        // status B, C or D are returned.
        QFilter employeeFilter = new QFilter("talentfile.employee", "in", employeeIds);
        return REVIEWOBJECT_HELPER.query("talentfile.employee", new QFilter[]{statusFilter, employeeFilter});
    }

}

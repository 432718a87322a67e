/*
 * Reads HR master data for the talent file code: employment records, employment relations,
 * employees, job level relations, work, project and training history, and personnel change
 * records. Each entity is reached through its own HRBaseServiceHelper. Each helper is built once
 * as a static field and shared by every instance, so the class holds no other state and its
 * methods can be called in any order. Most methods pass the selected fields, filters and order
 * straight to a helper. listEmployees and listEmpEntRel flatten rows into small maps, and
 * getChgInfoDetailByRecordId wraps the entries of one change record in a result map with a success
 * flag.
 */
package kd.tdc.tlmg.bussiness.application.external;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人事信息应用服务类：读取员工、任职经历、雇佣关系、职级职等、履历和变动记录
 */
public class HRApplicationService {

    /**
     * Used only by getChgInfoDetailByRecordId, to log a record id that matched nothing.
     */
    private static final Log logger = LogFactory.getLog(HRApplicationService.class);

    /**
     * 任职经历
     */
    private static final HRBaseServiceHelper HRPI_EMPPOSORGREL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");

    /**
     * 雇佣关系
     */
    private static final HRBaseServiceHelper HRPI_EMPENTREL_HELPER = new HRBaseServiceHelper("hrpi_empentrel");

    /**
     * 员工
     */
    private static final HRBaseServiceHelper HRPI_EMPLOYEE_HELPER = new HRBaseServiceHelper("hrpi_employee");

    /**
     * 职级职等
     */
    private static final HRBaseServiceHelper HRPI_EMPJOBREL_HELPER = new HRBaseServiceHelper("hrpi_empjobrel");

    /**
     * 工作经历
     */
    private static final HRBaseServiceHelper HRPI_PREWORKEXP_HELPER = new HRBaseServiceHelper("hrpi_preworkexp");

    /**
     * 项目经历
     */
    private static final HRBaseServiceHelper HRPI_PROJEXP_HELPER = new HRBaseServiceHelper("hrpi_perprojexp");

    /**
     * 培训经历
     */
    private static final HRBaseServiceHelper HRPI_TRAINEXP_HELPER = new HRBaseServiceHelper("hrpi_pertrainexp");

    /**
     * 人事事务变动记录
     */
    private static final HRBaseServiceHelper HPFS_CHGRECORD_HELPER = new HRBaseServiceHelper("hpfs_chgrecord");

    /**
     * 任职经历中档案处理需要的字段
     */
    private static final String EMP_POS_ORG_REL_FIELDS = "id,employee,person,depemp,cmpemp,adminorg,company,position,stdposition,job,isprimary,businessstatus,startdate,apositiontype";

    /**
     * 根据任职关系查询当前版本的任职经历
     */
    public DynamicObject getEmpPosOrgRelByDemEmpId(Long depEmpId) {
        // The current-version filter keeps superseded versions of the same relation out, so only
        // the live version for depEmpId can match.
        return HRPI_EMPPOSORGREL_HELPER.loadDynamicObject(new QFilter[]{new QFilter("depemp", "=", depEmpId),
                new QFilter("iscurrentversion", "=", "1")});
    }

    /**
     * 根据任职经历id查询任职经历
     */
    public List<DynamicObject> getEmpPosOrgRel(List<Long> empPosOrgRelIds) {
        // Only the fields in EMP_POS_ORG_REL_FIELDS are selected. Ids that match no row are simply
        // absent, so the result can be shorter than the input list.
        DynamicObject[] empPosOrgRels = HRPI_EMPPOSORGREL_HELPER.query(EMP_POS_ORG_REL_FIELDS,
                new QFilter[]{new QFilter("id", "in", empPosOrgRelIds)});
        // Arrays.asList is fixed-size, so copying into an ArrayList lets callers add or remove
        // rows.
        return new ArrayList<>(Arrays.asList(empPosOrgRels));
    }

    public DynamicObject[] empPosOrgRelQueryByFilter(String selectProperties, QFilter[] filters, String orderBys) {
        return HRPI_EMPPOSORGREL_HELPER.query(selectProperties, filters, orderBys);
    }

    public DynamicObject[] empPosOrgRelQueryOriginByFilter(String selectProperties, QFilter[] filters, String orderBys) {
        return HRPI_EMPPOSORGREL_HELPER.queryOriginalArray(selectProperties, filters, orderBys);
    }

    public DynamicObject empPosOrgRelQueryOneByQFilter(String selectProperties, QFilter[] filters) {
        return HRPI_EMPPOSORGREL_HELPER.queryOne(selectProperties, filters);
    }

    /**
     * Reads one relation through queryOriginalOne; the filters are varargs, so callers may pass
     * them singly.
     */
    public DynamicObject empEntRelQueryOneByFilter(String selectProperties, QFilter... filters) {
        return HRPI_EMPENTREL_HELPER.queryOriginalOne(selectProperties, filters);
    }

    /**
     * 批量查询员工
     *
     * @return 员工id（id）和人员id（person，无人员时为 0）
     */
    public List<Map<String, Object>> listEmployees(List<Long> employeeIds) {
        // Only id and person are read, which is all the returned maps carry.
        DynamicObjectCollection employees = HRPI_EMPLOYEE_HELPER.queryOriginalCollection("id,person",
                new QFilter[]{new QFilter("id", "in", employeeIds)});
        return employees.stream().map(employee -> {
            Map<String, Object> employeeMap = new HashMap<>(2);
            employeeMap.put("id", employee.getLong("id"));
            employeeMap.put("person", employee.getLong("person"));
            return employeeMap;
        }).collect(Collectors.toList());
    }

    /**
     * 批量查询员工当前版本的雇佣关系
     *
     * @return 员工（employee）、用工关系类型（laborreltype_id）和用工关系状态（laborrelstatus_id）
     */
    public List<Map<String, Object>> listEmpEntRel(Collection<Long> employeeIds) {
        // Only current-version relations of the given employees are read.
        DynamicObjectCollection empEntRels = HRPI_EMPENTREL_HELPER.queryOriginalCollection("employee,laborreltype,laborrelstatus",
                new QFilter[]{new QFilter("employee", "in", employeeIds), new QFilter("iscurrentversion", "=", "1")});
        // There is no deduplication: an employee with several current rows gives several maps, and
        // an employee with none gives no map.
        return empEntRels.stream().map(empEntRel -> {
            Map<String, Object> empEntRelMap = new HashMap<>(4);
            empEntRelMap.put("employee", empEntRel.get("employee"));
            // The _id keys match those built by TalentFileEntityService.setEmpEnDy, so a map from
            // here can be passed to setBuildNeedInit as the employment relation map.
            empEntRelMap.put("laborreltype_id", empEntRel.get("laborreltype"));
            empEntRelMap.put("laborrelstatus_id", empEntRel.get("laborrelstatus"));
            return empEntRelMap;
        }).collect(Collectors.toList());
    }

    public DynamicObject[] empJobLevelQueryByFilter(String selectProperties, QFilter[] filters) {
        return HRPI_EMPJOBREL_HELPER.query(selectProperties, filters);
    }

    public DynamicObject empJobLevelQueryOne(String selectProperties, QFilter[] filters) {
        return HRPI_EMPJOBREL_HELPER.queryOne(selectProperties, filters);
    }

    public DynamicObject[] preWorkInfoQueryByFilter(String selectProperties, QFilter[] filters, String orderBys) {
        return HRPI_PREWORKEXP_HELPER.query(selectProperties, filters, orderBys);
    }

    public DynamicObject[] projectInfoQueryByFilter(String selectProperties, QFilter[] filters, String orderBys) {
        return HRPI_PROJEXP_HELPER.query(selectProperties, filters, orderBys);
    }

    public DynamicObject[] trainInfoQueryByFilter(String selectProperties, QFilter[] filters, String orderBys) {
        return HRPI_TRAINEXP_HELPER.query(selectProperties, filters, orderBys);
    }

    /**
     * 根据变动记录id查询变动明细
     *
     * @return success、errorMsg，data.data 为变动明细（entity、idafter、chgmode）
     */
    public Map<String, Object> getChgInfoDetailByRecordId(Long recordId) {
        Map<String, Object> result = new HashMap<>(4);
        DynamicObjectCollection details = HPFS_CHGRECORD_HELPER.queryOriginalCollection(
                "entryentity.entity,entryentity.idafter,entryentity.chgmode", new QFilter[]{new QFilter("id", "=", recordId)});
        // An empty result means the id matched no record. The map then holds only success false
        // and errorMsg, with no data key, so callers must test success before reading data.
        if (details.isEmpty()) {
            logger.info("getChgInfoDetailByRecordId###record not found, recordId:{}", recordId);
            result.put("success", Boolean.FALSE);
            result.put("errorMsg", ResManager.loadKDString("未查到人事事务变动记录。", "HRApplicationService_0", "tdc-tlmg-business"));
            return result;
        }
        // Rows with no entity are dropped, so a record that exists but has no usable entry still
        // returns success true with an empty list.
        List<Map<String, Object>> detailList = details.stream()
                .filter(detail -> !Objects.isNull(detail.get("entryentity.entity")))
                .map(detail -> {
                    Map<String, Object> detailMap = new HashMap<>(4);
                    detailMap.put("entity", detail.get("entryentity.entity"));
                    detailMap.put("idafter", detail.get("entryentity.idafter"));
                    detailMap.put("chgmode", detail.get("entryentity.chgmode"));
                    return detailMap;
                }).collect(Collectors.toList());
        Map<String, Object> data = new HashMap<>(2);
        data.put("data", detailList);
        // The success path sets no errorMsg key.
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}

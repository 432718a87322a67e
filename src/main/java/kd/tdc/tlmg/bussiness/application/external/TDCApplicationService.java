/*
 * Wraps remote calls made through HRMServiceHelper.invokeBizService to other applications and
 * turns their replies into plain lists or arrays for one employee or one interview id. Each method
 * builds its arguments and calls a fixed remote service and method. It logs and swallows any
 * exception and then falls back to an empty list or array, so callers never see the failure. The
 * class keeps no state beyond its logger, so its methods can be called in any order.
 */
package kd.tdc.tlmg.bussiness.application.external;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Description TDC系统外部接口实现服务
 *
 */
public class TDCApplicationService {
    private static final  Log LOG = LogFactory.getLog(TDCApplicationService.class);

    /**
     * 查询提名记录
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 提名记录
     */
    public List<Map<String, Object>> listNominateRecord(Long employeeId, Date startDate, Date endDate){
        // This empty list is what the method returns when the call throws or its result is not
        // successful.
        List<Map<String, Object>> nominateRecords = new ArrayList<>();
        // The remote method receives one map, and it reads the employee and the date range from
        // these three keys.
        Map<String, Object> params = new HashMap<>(3);
        params.put("employeeId", employeeId);
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        HRMServiceResult result = null;
        try {
            // The reply is cast to HRMServiceResult, whose return data is taken to be the list of
            // record maps.
            result = (HRMServiceResult)HRMServiceHelper.invokeBizService(
                    "tdc",
                    "cadm",
                    "ICADMService",
                    "getNominateRecord",
                    new Object[]{params});
        } catch(Exception e){
            // After a logged exception, result stays null, so the success check below leaves the
            // empty default in place.
            LOG.error("listNominateRecord error!-->employeeId:{},startDate:{},endDate:{}", employeeId, startDate, endDate, e);
        }
        // Only a non-null result that reports success replaces the default list.
        if(result != null && result.isSuccess()) {
            nominateRecords = (List<Map<String, Object>>)result.getReturnData();
        }
        LOG.info("listNominateRecord-->employeeId:{},startDate:{},endDate:{} ,return result:{}", employeeId, startDate, endDate, nominateRecords);
        return  nominateRecords;
    }


    /**
     * 查询任期记录
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 任期记录
     */
    public List<Map<String, Object>> listTenureRecord(Long employeeId, Date startDate, Date endDate){
        // Follows the same steps as listNominateRecord, but the remote method is getTenureRecord.
        List<Map<String, Object>> tenureRecords = new ArrayList<>();
        Map<String, Object> params = new HashMap<>(3);
        params.put("employeeId", employeeId);
        params.put("startDate", startDate);
        params.put("endDate", endDate);
        HRMServiceResult result = null;
        try {
            result = (HRMServiceResult)HRMServiceHelper.invokeBizService(
                "tdc",
                "cadm",
                "ICADMService",
                "getTenureRecord",
                new Object[]{params});
        } catch(Exception e){
            LOG.error("listNominateRecord error!-->employeeId:{},startDate:{},endDate:{}", employeeId, startDate, endDate, e);
        }
        if(result != null && result.isSuccess()) {
            tenureRecords = (List<Map<String, Object>>)result.getReturnData();
        }
        LOG.info("listNominateRecord-->employeeId:{},startDate:{},endDate:{} ,return result:{}", employeeId, startDate, endDate, tenureRecords);
        return  tenureRecords;
    }


    /**
     * 查询考察记录
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 考察记录
     */
    public List<Map<String, Object>> listInterviewRecord(Long employeeId, Date startDate, Date endDate){
        List<Map<String, Object>> list = new ArrayList<>();

        // The remote service takes a list of employees, so the single id is wrapped in a
        // one-element list.
        List<Long> employeeList = Collections.singletonList(employeeId);
        // Starting from an empty map means a thrown exception leaves result empty, and the check
        // below then returns the empty list.
        Map<String, Object> result = new HashMap<>(16);
        try {
            result = (Map<String, Object>)HRMServiceHelper.invokeBizService(
                "tsc",
                "tsirm",
                "IInterviewCtlInfoService",
                "getInterviewRecord",
                new Object[]{employeeList, startDate, endDate});
        } catch(Exception e){
            LOG.error("listInterviewRecord error!-->employeeId:{},startDate:{},endDate:{}", employeeId, startDate, endDate, e);
        }
        LOG.info("listInterviewRecord-->employeeId:{},startDate:{},endDate:{} ,return result:{}", employeeId, startDate, endDate, result);
        if(result.isEmpty()) {
            return list;
        }
        // The reply is keyed by employee id as a string, and each value is a map whose "data"
        // entry holds the records; for id 1001 the list is result.get("1001").get("data").
        Map<String,List<Map<String, Object>>> data = (Map)result.get(employeeId.toString());
        list = data.get("data");
        return list;
    }


    /**
     * 查询信息库履历
     *
     * @param employeeId 员工id
     * @param endDate 结束日期
     * @return DynamicObject[]
     */
    public DynamicObject[] listInventoryRecord(Long employeeId, Date endDate){
        // A zero-length array is returned when the remote call throws.
        DynamicObject[] result = new DynamicObject[0];
        try {
            // Only the end date is sent, in the order employee id then end date; there is no lower
            // bound on the range.
            result = (DynamicObject[])HRMServiceHelper.invokeBizService(
                "tdc",
                "tdcs",
                "IReviewResultService",
                "listReviewResult",
                new Object[]{employeeId, endDate});
        } catch(Exception e){
            LOG.error("listInventoryRecord error!-->employeeId:{},endDate:{}", employeeId, endDate, e);
        }
        LOG.info("listInventoryRecord-->employeeId:{},endDate:{} ,return result:{}", employeeId, endDate, result);
        return result;
    }

    public List<Map<String, Object>> listInterviewDetail(Long id){
        List<Map<String, Object>> list = new ArrayList<>();

        // As in listInterviewRecord, an empty starting map turns a thrown exception into an empty
        // list return.
        Map<String, Object> result = new HashMap<>(16);
        try {
            result = (Map<String, Object>)HRMServiceHelper.invokeBizService(
                    "tsc",
                    "tsirm",
                    "IInterviewCtlInfoService",
                    "getInterviewDetail",
                    new Object[]{id});
        } catch(Exception e){
            LOG.error("listInterviewRecord error!-->id:{}",  id, e);
        }
        LOG.info("listInterviewRecord-->employeeId:{},startDate:{},endDate:{} ,return result:{}", id, result);
        if(result.isEmpty()) {
            return list;
        }

        // The detail list is keyed by the id as a string. The steps below drop entries whose
        // interviewTotalResult is null or empty. They then sort by interviewTime, newest first, so
        // every kept entry must carry interviewTime. An entry whose time parses to null is placed
        // after all dated ones.
        List<Map<String, Object>> interviewDetails = (List<Map<String, Object>>)result.get(id.toString());

        // 排序&过滤
        interviewDetails = interviewDetails.stream().filter(detail -> detail.get("interviewTotalResult")!=null&&!HRStringUtils.isEmpty(detail.get("interviewTotalResult").toString()))
                .sorted(Comparator.comparing(detail -> DateUtils.stringToDate(detail.get("interviewTime").toString(), DatePattern.YYYY_MM_DD_HH_MM_SS), Comparator.nullsLast(Comparator.<Date>reverseOrder())))
                .collect(Collectors.toList());

        return interviewDetails;
    }

    /**
     * 资格申报信息
     * @param employeeId 员工id
     * @param params 查询参数
     * @return 申报信息列表
     */
    public List<Map<String, Object>> queryApplyInfoByEmployeeId(Long employeeId, List<Map<String, Object>> params){
        // The default returned when the call throws or the reply does not report success.
        List<Map<String, Object>> applyInfoList = new ArrayList<>();
        Map<String, Object> result = null;
        try {
            result = (Map<String, Object>)HRMServiceHelper.invokeBizService(
                    "tdc",
                    "tjga",
                    "ITJGAService",
                    "queryApplyInfoByEmployeeId",
                    new Object[]{employeeId, params});
        } catch(Exception e){
            LOG.error("queryApplyInfoByEmployeeId error!-->employeeId:{},params:{}", employeeId, params, e);
        }
        LOG.info("queryApplyInfoByEmployeeId-->employeeId:{},result:{}", employeeId, result);
        // Unlike the other methods, this reply is a plain map with a Boolean "isSuccess" flag and
        // a "data" list, not an HRMServiceResult.
        if(result != null && (boolean)result.get("isSuccess")) {
            applyInfoList = (List<Map<String, Object>>)result.get("data");
        }
        return applyInfoList;
    }
}

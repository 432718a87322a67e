/*
 * Keeps a talent-management ledger and talent files in step with employee data. Ledger rows are
 * created or refreshed from each employee's current primary position record. Batch creation drops
 * employees lacking a person or pid, takes certificate seats up to the remaining count, builds
 * files in a transaction and releases seats for employees whose file failed. Batch expiry rejects
 * employees with open bills, then expires files and ledger rows and releases their certificates.
 * Asynchronous batches report into a RosterProgressInfo in the "tlmg" app cache, keyed by batch
 * id; resetControlParam must seed it before worker chunks add their counts.
 */
package kd.tdc.tlmg.bussiness.application.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;
import kd.tdc.tlmg.bussiness.application.external.TDCSApplicationService;
import kd.tdc.tlmg.bussiness.domain.DomainFactory;
import kd.tdc.tlmg.bussiness.domain.file.enums.ExpireTalentFileErrorEnum;
import kd.tdc.tlmg.bussiness.domain.file.enums.InsertTalentFileErrorEnum;
import kd.tdc.tlmg.bussiness.domain.file.service.TalentFileDomainService;
import kd.tdc.tlmg.bussiness.domain.roster.entity.RosterProgressInfo;
import kd.tdc.tlmg.bussiness.domain.roster.service.TalentManageDomainService;

/**
 * Keeps no per-instance state: every collaborator, both pools and the cache handle are static, so
 * separate instances share the same pools, locks and progress entries.
 */
public class TalentManageApplicationService {

    private static final Log LOG = LogFactory.getLog(TalentManageApplicationService.class);
    private static final HRApplicationService hrApplicationService = ServiceFactory.getService(HRApplicationService.class);
    private static final TalentManageDomainService talentManageDomainService = DomainFactory.getService(TalentManageDomainService.class);
    private static final TDCSApplicationService tdcsApplicationService = ServiceFactory.getService(TDCSApplicationService.class);
    private static final TalentFileDomainService talentFileDomainService = DomainFactory.getService(TalentFileDomainService.class);
    /**
     * Pool of 10 threads for asynchronous expiry. batchExpireTalentFile submits one task per
     * request, and that task runs its chunks one after another.
     */
    private static final ExecutorService executorService = ThreadPools.newExecutorService("ExpireTalentFileExecutorService", 10);
    /**
     * Pool of 10 threads for creation. It runs the single task submitted by batchNewTalentFile and
     * also the per-chunk futures of the synchronous batchNew(List, int).
     */
    private static final ExecutorService BATCH_NEW_EXECUTOR = ThreadPools.newExecutorService("NewTalentFileExecutorService", 10);
    private static final int BATCH_GET_POS_EXP_LENGTH = 10000;
    /**
     * Chunk size used by both asynchronous batch entry points, so a request of 25,000 employees
     * becomes chunks of 10,000, 10,000 and 5,000.
     */
    private static final int BATCH_CREATE_TALENTFILE_LENGTH = 10_000;
    /**
     * The cast lets the typed get(key, RosterProgressInfo.class) call in getProgressInfo read
     * progress objects back from the "tlmg" region.
     */
    private static final HRAppCacheImpl IHR_APPCACHE = (HRAppCacheImpl) HRAppCache.get("tlmg");
    /**
     * MessageFormat pattern whose {0} receives the batch id. It holds expiry progress, written by
     * resetControlParam and setProgressExpire.
     */
    public static final String CACHE_EXPIRETALENTDETAIL_KEY = "cache_tlmg_batchopguide_progress_key_{0}";
    /**
     * A single lock name shared by every expiry chunk, so chunks from different batches also wait
     * on one another for up to 60 seconds.
     */
    public static final String CACHE_EXPIRETALENTDETAIL_LOCK = "cache_tlmg_batchopguide_batchExipre_lock";
    /**
     * Pattern for creation progress, read and written through getProgressInfo with opName "0" and
     * through setProgressCreate.
     */
    public static final String CACHE_BATCHNEWFILE_KEY = "cache_tlmg_batchnewfile_progress_key_{0}";
    /**
     * A single lock name shared by every creation path: the asynchronous chunk worker and the
     * synchronous batchNew(List) both take it.
     */
    public static final String CACHE_BATCHNEWFILE_LOCK = "cache_tlmg_batchopguide_batchnewfile_lock";

    public DynamicObject queryPkId(Object pkId) {
        return talentManageDomainService.queryPkId(pkId);
    }

    /**
     * The order matters. updateTalentManageList removes the ids it updated from employeeIds, and
     * addNewTalentManageList then filters out any employee that already has a row. Both steps edit
     * the list in place, so the caller must pass a mutable list.
     */
    public void updateAndNewTalent(List<Long> employeeIds) {
        //更新已存在的人才管理台账状态
        updateTalentManageList(employeeIds, "1");
        //人才管理，不存在的新增人才管理
        addNewTalentManageList(employeeIds);
    }

    /**
     * 对存在的人员数据进行过滤,生成人才管理台账, 入库状态为已入库
     */
    public void addNewTalentManageList(List<Long> employeeIds) {
        // A null or empty list returns before any query, so nothing is saved.
        if (CollectionUtils.isEmpty(employeeIds)) {
            return;
        }
        //对存在人才管理台账的人员过滤处理
        DynamicObject[] existTalents = talentManageDomainService.query("employee.id", new QFilter[]{new QFilter("employee.id", "in", employeeIds)});
        // Any existing row counts, whatever its status. Such employees are removed from the
        // caller's list, so this method never creates a second row for an employee.
        Set<Long> existEmpIds = Arrays.stream(existTalents).map(dy -> dy.getLong("employee.id")).collect(Collectors.toSet());
        employeeIds.removeIf(existEmpIds::contains);
        // Employees found in neither the position lookup nor the employee lookup get no entry and
        // therefore no new row.
        Map<Long, Map<String, Object>> manageInfoMap = getManageInfoMap(employeeIds);
        List<DynamicObject> newTalents = Lists.newArrayListWithExpectedSize(manageInfoMap.size());
        for (Map.Entry<Long, Map<String, Object>> entry : manageInfoMap.entrySet()) {
            Long employeeId = entry.getKey();
            Map<String, Object> infoMap = entry.getValue();
            // Rows built from the employee-only fallback have no empposorgrel entry in infoMap, so
            // that field is set to null.
            DynamicObject dynamicObject = talentManageDomainService.generateEmptyDynamicObject();
            dynamicObject.set("employee", employeeId);
            dynamicObject.set("person", infoMap.get("person"));
            // Writes the same status "1" that updateAndNewTalent passes for existing rows, so new
            // and updated rows end up alike.
            dynamicObject.set("managestatus", "1");
            dynamicObject.set("empposorgrel", infoMap.get("empposorgrel"));
            dynamicObject.set("creator", RequestContext.get().getCurrUserId());
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifytime", new Date());
            newTalents.add(dynamicObject);
        }
        // One save call covers all new rows. When every employee already had a row, an empty array
        // is passed.
        talentManageDomainService.save(newTalents.toArray(new DynamicObject[0]));
        LOG.info("TalentManageApplicationService##addNewTalentManageList successfully");
    }

    /**
     * 对已存在的人员台账信息操作，更新人员台账信息状态
     */
    public void updateTalentManageList(List<Long> employeeIds, String status) {
        if (CollectionUtils.isEmpty(employeeIds)) {
            return;
        }
        // Only rows whose status differs from the target are loaded. Rows already at that status
        // are not touched and stay in employeeIds. For example, with ids [A, B], A's row at "2",
        // B's row at "1" and target "1", only A is updated and removed, and addNewTalentManageList
        // later skips B because its row exists.
        QFilter idFilter = new QFilter("employee.id", "in", employeeIds);
        //查询已存在的人才管理
        QFilter statusFilter = new QFilter("managestatus", "!=", status);
        DynamicObject[] updateTalents = talentManageDomainService.loadDynamicObjectArray(new QFilter[]{idFilter, statusFilter});
        // When nothing needs changing, employeeIds is returned unchanged.
        if (Objects.isNull(updateTalents) || updateTalents.length == 0) {
            return;
        }
        //批量获取任职经历mapEmpId ->
        Map<Long, Map<String, Object>> manageInfoMap = Maps.newHashMap();
        // Positions are fetched again only for status "1". Other statuses, such as expiry's "2",
        // keep the stored empposorgrel.
        if (StringUtils.equals("1", status)) {
            manageInfoMap = getManageInfoMap(Arrays.stream(updateTalents).map(dy -> dy.getLong("employee.id")).collect(Collectors.toList()));
        }
        LOG.info("TalentManageApplicationService##updateTalentManageList updateTalents:{}", Arrays.stream(updateTalents).map(dy -> dy.getLong("id")).collect(Collectors.toList()).toString());
        //设置状态
        for (DynamicObject updateTalent : updateTalents) {
            long empId = updateTalent.getLong("employee.id");
            if (StringUtils.equals("1", status)) {
                // An employee missing from manageInfoMap keeps its old empposorgrel, and its
                // status still changes.
                Map<String, Object> infoMap = manageInfoMap.get(empId);
                //更新人才管理任职经历
                if (infoMap != null) {
                    updateTalent.set("empposorgrel", infoMap.get("empposorgrel"));
                }
            }
            updateTalent.set("managestatus", status);
            updateTalent.set("modifier", RequestContext.get().getCurrUserId());
            updateTalent.set("modifytime", new Date());
            // This removes the updated employee from the caller's list, which is how
            // updateAndNewTalent keeps the add step from seeing it. The Long elements are unboxed
            // for the == comparison.
            employeeIds.removeIf(id -> id == updateTalent.getLong("employee.id"));
        }
        // All changed rows are written in one update call.
        talentManageDomainService.update(updateTalents);
        LOG.info("TalentManageApplicationService##updateTalentManageList successfully");
    }

    /**
     * Unlike updateTalentManageList, this refreshes the position of every ledger row for the ids,
     * whatever its status. It neither changes status nor edits the caller's list.
     */
    public void updateTalentManageEmpPos(List<Long> employeeIds) {
        if (CollectionUtils.isEmpty(employeeIds)) {
            return;
        }
        // The position lookup runs before the rows are loaded, so it is spent even when no ledger
        // rows exist.
        Map<Long, Map<String, Object>> manageInfoMap = getManageInfoMap(employeeIds);
        QFilter idFilter = new QFilter("employee.id", "in", employeeIds);
        DynamicObject[] updateTalents = talentManageDomainService.loadDynamicObjectArray(new QFilter[]{idFilter});
        if (updateTalents == null || updateTalents.length == 0) {
            return;
        }
        LOG.info("TalentManageApplicationService##updateTalentManageEmpPos updateTalents:{}", Arrays.stream(updateTalents).map(dy -> dy.getLong("id")).collect(Collectors.toList()).toString());
        for (DynamicObject updateTalent : updateTalents) {
            long empId = updateTalent.getLong("employee.id");
            Map<String, Object> infoMap = manageInfoMap.get(empId);
            if (infoMap != null) {
                updateTalent.set("empposorgrel", infoMap.get("empposorgrel"));
            }
            updateTalent.set("modifier", RequestContext.get().getCurrUserId());
            updateTalent.set("modifytime", new Date());
        }
        talentManageDomainService.update(updateTalents);
        LOG.info("TalentManageApplicationService##updateTalentManageEmpPos successfully");
    }

    /**
     * 批量获取主任职任职经历
     *
     * @param employeeIds 员工ID
     * @return 员工主任职信息
     */
    private Map<Long, Map<String, Object>> getManageInfoMap(List<Long> employeeIds) {
        // Returns, per employee id, a map with employee, person and, where found, empposorgrel.
        // Employees with no active primary record fall back to the plain employee lookup.
        Map<Long, Map<String, Object>> manageInfoMap = Maps.newHashMapWithExpectedSize(employeeIds.size());
        //批量获取人员主任职
        DynamicObject[] empPosOrgRels = hrApplicationService.empPosOrgRelQueryByFilter("employee,person,id",
                new QFilter[]{
                        new QFilter("isprimary", "=", "1"),
                        new QFilter("employee", "in", employeeIds),
                        new QFilter("businessstatus", "=", "1"),
                        new QFilter("datastatus", "=", "1"),
                        new QFilter("iscurrentversion", "=", "1")},
                "employee,startdate desc");

        // putIfAbsent keeps the first row seen for each employee. With the sort, that is the
        // record with the latest start date: of two records for employee 7, the later-starting one
        // wins.
        for (DynamicObject empPosOrgRel : empPosOrgRels) {
            Map<String, Object> infoMap = Maps.newHashMapWithExpectedSize(3);
            long empId = empPosOrgRel.getLong("employee.id");
            infoMap.put("employee", empId);
            infoMap.put("person", empPosOrgRel.getLong("person.id"));
            infoMap.put("empposorgrel", empPosOrgRel.getLong("id"));
            manageInfoMap.putIfAbsent(empId, infoMap);
        }
        // Works on a copy so the caller's list is not changed. Only employees with no position
        // record reach the fallback lookup.
        List<Long> copyEmpIds = new ArrayList<>(employeeIds);
        copyEmpIds.removeAll(manageInfoMap.keySet());
        if (!CollectionUtils.isEmpty(copyEmpIds)) {
            List<Map<String, Object>> listEmployees = hrApplicationService.listEmployees(copyEmpIds);
            for (Map<String, Object> empMap : listEmployees) {
                // Fallback entries carry no empposorgrel key, so callers that read it get null.
                Map<String, Object> infoMap = Maps.newHashMapWithExpectedSize(2);
                Long empId = (Long) empMap.get("id");
                infoMap.put("employee", empId);
                infoMap.put("person", empMap.get("person"));
                manageInfoMap.putIfAbsent(empId, infoMap);
            }
        }
        LOG.info("TalentManageApplicationService##getManageInfoMap:{}", manageInfoMap);
        return manageInfoMap;
    }

    /**
     * Maps each employee with open business to the menu paths of the bills involved. An employee
     * with no open bill has no key, and the map is empty when none is found. Each bill kind is
     * queried separately, and its employee reference sits at a different path, which is passed
     * along.
     */
    public Map<Long, List<String>> getInUnderWayData(Set<Long> employeeIds) {
        //批量获取员工在途业务,在有在途业务的情况下不允许操作人才基本信息
        Map<Long, List<String>> map = new HashMap<>();
        //离职
        DynamicObject[] dismissDys = tdcsApplicationService.getDismissBillInAppointByEmployee(employeeIds);
        getEmpAndReason(map, dismissDys, "employee");
        DynamicObject[] nonLeaveDys = tdcsApplicationService.queryNonLeaveDataByEmployee(employeeIds);
        getEmpAndReason(map, nonLeaveDys, "employee");
        //期满
        DynamicObject[] expedDys = tdcsApplicationService.queryExpedDataByEmployee(employeeIds);
        //期满表单员工字段在tenure下
        getEmpAndReason(map, expedDys, "tenure.employee");
        //证书申请
        DynamicObject[] cerApplyDys = tdcsApplicationService.getCerApplyByEmployee(employeeIds);
        //证书申请员工字段employee
        getEmpAndReason(map, cerApplyDys, "employee");
        //证书申诉
        DynamicObject[] appealDealDys = tdcsApplicationService.getAppealDealByEmployee(employeeIds);
        //证书申诉表字段cerapply
        getEmpAndReason(map, appealDealDys, "cerapply.employee");
        //录用
        DynamicObject[] empApplyDys = tdcsApplicationService.getEmpApplyByEmployee(employeeIds);
        //员工录入表字段employee
        getEmpAndReason(map, empApplyDys, "employee");


        //圈选落选复核
        DynamicObject[] reviewObjectDys = tdcsApplicationService.getReviewObjectByEmployee(employeeIds);
        //圈选对象复核表字段talentfile.employee
        getEmpAndReasonWithSpecial(map, reviewObjectDys, "talentfile.employee", "oatr_reviewactivity");
        return map;
    }

    private void getEmpAndReason(Map<Long, List<String>> map, DynamicObject[] billDys, String empFieldNumber) {
        // Passing null makes getEmpAndReasonWithSpecial use the bills' own entity name for the
        // menu lookup.
        getEmpAndReasonWithSpecial(map, billDys, empFieldNumber, null);
    }

    /**
     * Computes one reason text from the first bill's entity and app, so it assumes all bills in
     * the array share one type. The text is added to each referenced employee's list without
     * duplicates. Any exception is logged and swallowed, so one failing bill kind leaves the map
     * with what earlier kinds added and the scan goes on.
     */
    private void getEmpAndReasonWithSpecial(Map<Long, List<String>> map, DynamicObject[] billDys, String empFieldNumber, String entityNumber) {
        // An empty or null array adds nothing and skips the menu lookups.
        if (HRArrayUtils.isEmpty(billDys)) {
            return;
        }
        try {
            if (HRStringUtils.isEmpty(entityNumber)) {
                entityNumber = billDys[0].getDynamicObjectType().getName();
            }

            // The cast needs a bill entity type. Other types raise ClassCastException, which the
            // catch below logs.
            String appNum = ((BillEntityType) billDys[0].getDynamicObjectType()).getAppId();
            // The reason is null when neither a matching menu nor the app is found, and a null
            // reason is still added to the employee's list.
            String reason = getMenuUrl(appNum, entityNumber);
            Arrays.stream(billDys).forEach(dynamicObject -> {
                // empFieldNumber can be a nested path such as "tenure.employee", and the id is
                // read from the reference it resolves to.
                long empId = HRDyObjectPropUtil.getId(dynamicObject.getDynamicObject(empFieldNumber));
                // A missing key gets a new list. Both branches store the list back. The contains
                // check only skips a reason that an earlier bill already gave this employee.
                List<String> reasons = map.get(empId);
                if (CollectionUtils.isEmpty(reasons)) {
                    reasons = new ArrayList<>(10);
                }
                if (map.containsKey(empId)) {
                    if (reasons.contains(reason)) {
                        return;
                    }
                    reasons.add(reason);
                    map.put(empId, reasons);
                } else {
                    reasons.add(reason);
                    map.put(empId, reasons);
                }
            });
        } catch (Exception e) {
            LOG.error("getEmpAndReason", e);
        }
    }


    /**
     * Builds a readable path from the app name down to the menu that opens entityNumber. For app
     * "A" with parent menu "P" and leaf "L", menuList becomes [L, P, A] and splitUrl returns
     * "A_P_L".
     */
    private String getMenuUrl(String appNum, String entityNumber) {
        List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppNum(appNum);
        // An empty id means no menu matched. The path is then just the app name, or null when the
        // app is unknown as well.
        String localId = "";
        for (AppMenuInfo info : menus) {
            if (HRStringUtils.isEmpty(info.getFormId())) {
                continue;
            }
            // The loop does not stop at the first match, so when several menus open the same form,
            // the last one listed wins.
            if (info.getFormId().equals(entityNumber)) {
                localId = info.getId();
            }
        }
        List<LocaleString> menuList = new ArrayList<LocaleString>();
        if (HRStringUtils.isNotEmpty(localId)) {
            getMenuUrlByLocalId(appNum, localId, menuList);
        }
        AppInfo info = AppMetadataCache.getAppInfoByNumber(appNum);
        if (Objects.nonNull(info)) {
            menuList.add(info.getName());
        }
        return splitUrl(menuList);
    }

    /**
     * Walks the list backwards because it was filled from leaf to root. Parts are joined with "_",
     * and an empty list gives null.
     */
    private String splitUrl(List<LocaleString> menuList) {
        if (CollectionUtils.isEmpty(menuList)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = menuList.size() - 1; i >= 0; i--) {
            sb.append(menuList.get(i).getLocaleValue());
            if (i > 0) {
                sb.append("_");
            }
        }
        return sb.toString();
    }


    /**
     * Adds the menu's name, then recurses on its parent id. It stops once the lookup returns no
     * menu, so the list fills leaf first and the recursion depth equals the menu nesting.
     */
    private List<LocaleString> getMenuUrlByLocalId(String appNum, String localId, List<LocaleString> menuList) {
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfoByAppNumAndMenuId(appNum, localId);
        if (Objects.isNull(menu)) {
            return menuList;
        }
        menuList.add(menu.getName());
        getMenuUrlByLocalId(appNum, menu.getParentId(), menuList);
        return menuList;
    }


    /**
     * 按照条件过滤查询待操作的人才
     *
     * @param propertyValueMap
     * @param isCheckPerm 是否需要进行权限过滤
     * @return
     */
    public List<Map<String, Object>> getEmployeeByFilter(HashMap<String, Object> propertyValueMap, boolean isCheckPerm) {
        // Turns the DataSet rows into maps with employee and person ids. The filtering, including
        // the permission check when isCheckPerm is true, happens in the domain query.
        DataSet dataSet = talentManageDomainService.queryEmployeeByFilter(propertyValueMap,isCheckPerm);
        List<Map<String, Object>> employeeInfoList = Lists.newArrayListWithExpectedSize(10);
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            Long employeeId = next.getLong("employee");
            Long personId = next.getLong("person");
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(3);
            map.put("employee", employeeId);
            map.put("person", personId);
            employeeInfoList.add(map);
        }
        // The DataSet is closed only after all rows have been read.
        dataSet.close();
        return employeeInfoList;
    }

    //生成规则：采用异步线程池分批处理
    public void batchNewTalentFile(List<Map<String, Object>> validList, String batchId) {
        LOG.info("TalentManageApplicationService##batchNewTalentFile talent file totalIdSet.size:{}", validList.size());
        List<List<Map<String, Object>>> partitionEmpIdList = Lists.partition(validList, BATCH_CREATE_TALENTFILE_LENGTH);
        // The caller's RequestContext is captured here and copied onto the worker thread before
        // each chunk, so creator and modifier ids on the worker still resolve to the requesting
        // user.
        RequestContext rc = RequestContext.get();
        //设置进度条开始状态
        resetControlParam(validList.size(), batchId, CACHE_BATCHNEWFILE_KEY);
        // An empty list still seeds progress with total 0, but no task is submitted.
        if (!partitionEmpIdList.isEmpty()) {
            BATCH_NEW_EXECUTOR.submit(() -> {
                for (List<Map<String, Object>> partValidList : partitionEmpIdList) {
                    RequestContext.copyAndSet(rc);
                    batchNew(partValidList, batchId);
                }
            });
        }
    }

    /**
     * Same chunking and context handoff as batchNewTalentFile, but it uses the expiry pool, the
     * expiry progress key and batchExipre.
     */
    public void batchExpireTalentFile(List<Map<String, Object>> validList, String batchId) {
        LOG.info("batchExpireTalentFile exipre_talent file totalIdSet.size:{}", validList.size());
        List<List<Map<String, Object>>> partitionEmpIdList = Lists.partition(validList, BATCH_CREATE_TALENTFILE_LENGTH);
        RequestContext rc = RequestContext.get();
        resetControlParam(validList.size(), batchId, CACHE_EXPIRETALENTDETAIL_KEY);
        if (!partitionEmpIdList.isEmpty()) {
            executorService.submit(() -> {
                for (List<Map<String, Object>> partValidList : partitionEmpIdList) {
                    RequestContext.copyAndSet(rc);
                    batchExipre(partValidList, batchId);
                }
            });
        }
    }

    /**
     * Overwrites any existing entry for the batch with a fresh progress object. Status 0 is
     * written here, and the progress setters later write 1 while finished and failed counts fall
     * short of the total, then 2 once they reach it.
     */
    public void resetControlParam(int size, String batchId, String cacheKey) {
        LOG.info("resetControlParam->size:{},batchId:{},cacheKey:{}", size, batchId, cacheKey);
        RosterProgressInfo progress = new RosterProgressInfo();
        progress.setTotal(size);
        progress.setStartDate(new Date());
        progress.setStatus(0);
        String key = MessageFormat.format(cacheKey, batchId);
        IHR_APPCACHE.put(key, progress);
    }

    /**
     * Chunk worker for asynchronous creation, and it reports only through progress. Order: take
     * the shared lock, drop employees without a record, person or pid, set aside pids with
     * certificate exceptions, cap the rest at the remaining seats, reserve seats, build files,
     * then record progress. Each entry in validList must carry a Long "id".
     */
    public void batchNew(List<Map<String, Object>> validList, String batchId) {
        DLock lock = DLock.create(CACHE_BATCHNEWFILE_LOCK);
        LOG.info("TalentManageApplicationService##batchNew employeeIdSet.size:{};batchId:{}", validList.size(), batchId);
        LOG.info("batchNew start time:{},thread name:{}", System.currentTimeMillis(), Thread.currentThread().getName());
        // Duplicate ids collapse in the set. The full validList is still used later to look up
        // number and name for error rows.
        Set<Long> employeeIdSet = validList.stream().map(map -> (Long) map.get("id")).collect(Collectors.toSet());
        try {
            // Waits up to 60,000 ms for the lock. If it is not obtained, the whole chunk is
            // recorded as DLOCK_OCCUPY.
            if (lock.tryLock(60000)) {
                LOG.info("TalentManageApplicationService##batchNew get lock by thread{},batch:{}", Thread.currentThread().getName(), batchId);
                try {
                    // Employees failing a check are written to progress as PID_NOTEXIST inside
                    // filterPersonIdPid. The returned set holds only those still eligible.
                    employeeIdSet = filterPersonIdPid(employeeIdSet, batchId, validList);
                    LOG.info("filterPersonIdPid:employeeIdSet.size():{}", employeeIdSet.size());
                    Map<String, List<Long>> pidByEmployeeMap = getPidByEmployeeMap(employeeIdSet);
                    LOG.info("pidByEmployeeMap.size():{},pidByEmployeeMap:{}", pidByEmployeeMap.size(), pidByEmployeeMap);
                    // Key "0" holds employees whose person got no pid in this second lookup. They
                    // are recorded as PID_NOTEXIST as well.
                    if (pidByEmployeeMap.get("0") != null && !pidByEmployeeMap.get("0").isEmpty()) {
                        LOG.info("pidByEmployeeMap.get(HRBaseConstants.STR_ZERO)!=null ,{}", pidByEmployeeMap.get("0"));
                        Map<String, Set<Long>> pidNotExistErrMap = new HashMap<>(3);
                        pidNotExistErrMap.put(InsertTalentFileErrorEnum.PID_NOTEXIST.getNumber(), new HashSet<>(pidByEmployeeMap.get("0")));
                        dealExceptionBatch(new HashSet<>(), pidNotExistErrMap, batchId, validList);
                    }
                    // Key "1" holds the pids to check. This list is edited below through removeAll
                    // and subList.
                    List<Long> pidList = pidByEmployeeMap.get("1");
                    LOG.info("pidList.size:{},{}", pidList.size(), pidList);
                    Map<Long, Long> empIdPIdMap = getEmpIdPIdMap(employeeIdSet);
                    LOG.info("pIdEmpIdMap:{}", empIdPIdMap.size());
                    //检查证书是否异常
                    Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByPersonId("250E313JJAPH", "tlmg_talentfile", pidList);
                    LOG.info("certRstMap:{}", certRstMap);
                    List<Long> exceptPIdList = (List<Long>) certRstMap.get("EXCEPTID");
                    // Computed before the exception pids are removed from pidList, so the affected
                    // employees can still be reported under CERT_NOTEXCEPT.
                    Set<Long> exceptEmpIdSet = getEmpIdByPId(empIdPIdMap, exceptPIdList);
                    if (!CollectionUtils.isEmpty(exceptPIdList)) {
                        LOG.info("exceptPIdList.size():{},exceptPIdList:{}", exceptPIdList.size(), exceptPIdList);
                        pidList.removeAll(exceptPIdList);
                    }
                    // Seats still free, which is total minus used.
                    int certCount = getCertCount();
                    int pidSize = pidList.size();
                    // For example, with 3 seats free and pids [p1..p5], p1 to p3 go on, while the
                    // employees of p4 and p5 are recorded as CERT_FORBIDDEN.
                    if (pidSize > certCount) {
                        LOG.info("check cert enough, pid:{},certCount:{}", pidList, certCount);
                        List<Long> newPidList = pidList.subList(0, certCount);
                        List<Long> forbiddenPidList = pidList.subList(certCount, pidSize);
                        pidList = newPidList;
                        Set<Long> forbiddenEmpIdSet = getEmpIdByPId(empIdPIdMap, forbiddenPidList);
                        Map<String, Set<Long>> certForbiddenErrMap = new HashMap<>(3);
                        certForbiddenErrMap.put(InsertTalentFileErrorEnum.CERT_FORBIDDEN.getNumber(), forbiddenEmpIdSet);
                        dealExceptionBatch(new HashSet<>(), certForbiddenErrMap, batchId, validList);
                    }
                    String state = "";
                    Map<String, Object> verifyCert = new HashMap<>(16);
                    if (!pidList.isEmpty()) {
                        //更新已使用证书
                        verifyCert = TDCSCertCommonHelper.updateUsedCertCount("250E313JJAPH", "tlmg_talentfile", pidList);
                        LOG.info("TalentManageApplicationService##batchNew updateUsedCertCount verifyCert:{}", SerializationUtils.toJsonString(verifyCert));
                        state = (String) verifyCert.get("STATE");

                    }
                    // From here on, only employees whose pid was kept remain. Employees removed
                    // earlier are already in progress.
                    employeeIdSet = getEmpIdByPId(empIdPIdMap, pidList);
                    // Exception employees and a FORBIDDEN refusal are written in one progress
                    // update. The method returns only when no employees remain, and otherwise goes
                    // on to file generation.
                    if ("FALSE".equals(state) || !CollectionUtils.isEmpty(exceptPIdList)) {
                        Map<String, Set<Long>> certErrMap = new HashMap<>(3);
                        if (!CollectionUtils.isEmpty(exceptPIdList)) {
                            certErrMap.put(InsertTalentFileErrorEnum.CERT_NOTEXCEPT.getNumber(), exceptEmpIdSet);
                        }
                        if ("FALSE".equals(state)) {
                            Map<String, Object> data = (Map<String, Object>) verifyCert.get("DATA");
                            if (StringUtils.equals("FORBIDDEN", (String) data.get("infoType"))) {
                                certErrMap.put(InsertTalentFileErrorEnum.CERT_FORBIDDEN.getNumber(), employeeIdSet);
                            }
                        }
                        dealExceptionBatch(new HashSet<>(), certErrMap, batchId, validList);
                        if (employeeIdSet.isEmpty()) {
                            return;
                        }
                    } else {
                        LOG.info("TalentManageApplicationService##batchNew updateUsedCertCount successfully");
                    }
                } catch (Exception exp) {
                    dealException(employeeIdSet, batchId, validList, InsertTalentFileErrorEnum.SYSTEM_ERROR);
                    LOG.error("TalentManageApplicationService##batchNew updateUsedCertCount cert_forbidden.", exp);
                    return;
                }
                // updateTalent fills failIdSet with employees whose files failed and releases
                // their seats.
                Set<Long> failIdSet = new HashSet<>(16);
                Map<String, Object> resultMap = updateTalent(failIdSet, employeeIdSet);
                // Progress is written only when a batch id was given.
                if (StringUtils.isNotBlank(batchId)) {
                    setProgressCreate(batchId, resultMap, validList);
                    LOG.info("TalentManageApplicationService##batchNew setProgress successfully");
                }
                LOG.info("batchNew end time:{},thread name:{}", System.currentTimeMillis(), Thread.currentThread().getName());
            } else {
                dealException(employeeIdSet, batchId, validList, InsertTalentFileErrorEnum.DLOCK_OCCUPY);
                LOG.error("TalentManageApplicationService##batchNew lock is occupied,batch:{}", batchId);
            }
        } catch (Exception e) {
            // Catches failures outside the inner block, such as an interrupted tryLock or an error
            // in updateTalent, and records them as SYSTEM_ERROR.
            dealException(employeeIdSet, batchId, validList, InsertTalentFileErrorEnum.SYSTEM_ERROR);
            LOG.error("TalentManageApplicationService##batchNew talent file error:", e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 批量生成人才库
     *
     * @param employeeIdList 人员信息
     * @param batchLength    多线程批量处理人员数量
     * @return
     */
    public Map<String, Object> batchNew(List<Long> employeeIdList, int batchLength) {
        LOG.info("TalentManageApplicationService##batchNew employeeIdList.size:{}, batchLength:{}", employeeIdList.size(), batchLength);
        List<List<Long>> partitionEmpIdList = Lists.partition(employeeIdList, batchLength);
        List<CompletableFuture<Map<String, Object>>> futures = new ArrayList<>();
        partitionEmpIdList.forEach(idList -> {
            CompletableFuture<Map<String, Object>> future = CompletableFuture.supplyAsync(() -> batchNew(idList), BATCH_NEW_EXECUTOR);
            futures.add(future);
        });
        // The results are joined in slice order, and each holds the keys set up by
        // buildEmptyResult.
        List<Map<String, Object>> resultList = futures.stream().map(CompletableFuture::join).collect(Collectors.toList());
        Set<Long> successEmployeeIds = new HashSet<>(16);
        Set<Long> forbiddenEmployeeIds = new HashSet<>(16);
        Set<Long> exceptEmployeeIds = new HashSet<>(16);
        Set<Long> pidNullEmployeeIds = new HashSet<>(16);
        Map<String, Object> errorInfoMap = new HashMap<>(16);
        // Id sets are unioned across slices. Error sets are merged key by key, so the same error
        // number from two slices yields one combined set.
        for (Map<String, Object> chunkResult : resultList) {
            Set<Long> successSet = (Set<Long>) chunkResult.get("successEmployeeIds");
            successEmployeeIds.addAll(successSet);
            Set<Long> forbiddenSet = (Set<Long>) chunkResult.get("forbiddenEmployeeIds");
            forbiddenEmployeeIds.addAll(forbiddenSet);
            Set<Long> exceptSet = (Set<Long>) chunkResult.get("exceptEmployeeIds");
            exceptEmployeeIds.addAll(exceptSet);
            Set<Long> pidNullSet = (Set<Long>) chunkResult.get("pidNullEmployeeIds");
            pidNullEmployeeIds.addAll(pidNullSet);
            Map<String, Object> infoMap = (Map<String, Object>) chunkResult.get("errorInfoMap");
            for (Map.Entry<String, Object> entry : infoMap.entrySet()) {
                String key = entry.getKey();
                Set<Long> value = (Set<Long>) entry.getValue();
                // 合并 errorInfoMap 中 value 值的元素
                if (errorInfoMap.containsKey(key)) {
                    Set<Long> values = (Set<Long>) errorInfoMap.get(key);
                    values.addAll(value);
                    errorInfoMap.put(key, values);
                } else { // 如果没有重复的，复制原来的
                    // A chunk's set is copied, since the empty result shares one set across its
                    // keys. A null set from a chunk is stored as an empty set.
                    errorInfoMap.put(key, value == null ? new HashSet<>() : new HashSet<>(value));
                }
            }
        }
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("successEmployeeIds", successEmployeeIds);
        resultMap.put("forbiddenEmployeeIds", forbiddenEmployeeIds);
        resultMap.put("exceptEmployeeIds", exceptEmployeeIds);
        resultMap.put("pidNullEmployeeIds", pidNullEmployeeIds);
        resultMap.put("errorInfoMap", errorInfoMap);
        return resultMap;
    }

    /**
     * A template holding every result key, so callers can read any key without a null check. All
     * keys share one empty set instance, so entries must be replaced rather than added to, which
     * batchNew(List) and the merge in batchNew(List, int) both do.
     */
    private Map<String, Object> buildEmptyResult() {
        Set<Long> emptySet = Sets.newHashSet();
        Map<String, Object> resultMap = new HashMap<>(16);
        resultMap.put("successEmployeeIds", emptySet);
        resultMap.put("forbiddenEmployeeIds", emptySet);
        resultMap.put("exceptEmployeeIds", emptySet);
        resultMap.put("pidNullEmployeeIds", emptySet);

        Map<String, Set<Long>> errorInfoMap = Maps.newHashMap();
        // Preset error keys make the merged result list these categories even when they are empty.
        errorInfoMap.put("empposorgrel_is_null", emptySet);
        errorInfoMap.put("bu_is_zero", emptySet);
        errorInfoMap.put("file_exist", emptySet);
        errorInfoMap.put("system_error", emptySet);
        errorInfoMap.put("empinfo_is_null", emptySet);
        resultMap.put("errorInfoMap", errorInfoMap);
        return resultMap;
    }

    /**
     * 人才批量入库
     *
     * @param employeeIdList 人员序列
     * @return 处理结果
     */
    public Map<String, Object> batchNew(List<Long> employeeIdList) {
        Map<String, Object> resultMap = buildEmptyResult();
        if (CollectionUtils.isEmpty(employeeIdList)) {
            LOG.info("employeeIdList is empty.");
            return resultMap;
        }
        DLock lock = DLock.create(CACHE_BATCHNEWFILE_LOCK);
        try {
            if (lock.tryLock(60000)) {
                // Duplicates are removed only after the lock is taken, keeping the first
                // occurrence of each id.
                employeeIdList = employeeIdList.stream().distinct().collect(Collectors.toList());
                LOG.info("TalentManageApplicationService##batchNew employeeIdList:{}", employeeIdList);
                Set<Long> usedEmployeeIds;
                try {
                    Map<Long, Long> empIdPidMap = getEmpIdPidMap(employeeIdList);
                    // With no employee holding a valid pid, every input id is reported under
                    // pidNullEmployeeIds.
                    if (CollectionUtils.isEmpty(empIdPidMap)) {
                        LOG.info("empIdPidMap is empty.");
                        resultMap.put("pidNullEmployeeIds", new HashSet<>(employeeIdList));
                        return resultMap;
                    }
                    // A fresh list, so the removals done by verifyAndUsedCert change only this
                    // copy.
                    List<Long> pidList = empIdPidMap.values().stream().collect(Collectors.toList());
                    Set<Long> empIds = empIdPidMap.keySet().stream().collect(Collectors.toSet());
                    // Input ids minus those with a pid. For input [e1, e2, e3] where only e1 has a
                    // pid, this is {e2, e3}.
                    Set<Long> pidNullEmployeeIds = new HashSet<>(employeeIdList);
                    pidNullEmployeeIds.removeAll(empIds);
                    resultMap.put("pidNullEmployeeIds", pidNullEmployeeIds);

                    Map<String, List<Long>> certMap = verifyAndUsedCert(pidList);
                    List<Long> usedPidList = certMap.get("usedPidList");
                    List<Long> exceptPidList = certMap.get("exceptPidList");
                    List<Long> forbiddenPidList = certMap.get("forbiddenPidList");

                    // At first, success means a seat was reserved. After file generation, the set
                    // is replaced by the employees whose files were built.
                    usedEmployeeIds = getEmpIdByPId(empIdPidMap, usedPidList);
                    resultMap.put("successEmployeeIds", usedEmployeeIds);

                    Set<Long> exceptEmployeeIds = getEmpIdByPId(empIdPidMap, exceptPidList);
                    resultMap.put("exceptEmployeeIds", exceptEmployeeIds);

                    Set<Long> forbiddenEmployeeIds = getEmpIdByPId(empIdPidMap, forbiddenPidList);
                    resultMap.put("forbiddenEmployeeIds", forbiddenEmployeeIds);

                    // Nothing reserved means nothing to build, so file generation and the ledger
                    // update are skipped.
                    if (usedEmployeeIds.isEmpty()) {
                        return resultMap;
                    }
                    LOG.info("TalentManageApplicationService##batchNew verifyAndUsedCert successfully");

                } catch (Exception exp) {
                    LOG.error("TalentManageApplicationService##batchNew updateUsedCertCount cert_forbidden.", exp);
                    return resultMap;
                }
                Set<Long> failIdSet = new HashSet<>(16);
                // Failed employees other than FILE_EXIST have their seats released inside
                // updateTalent.
                Map<String, Object> updateTalentResultMap = updateTalent(failIdSet, usedEmployeeIds);
                Set<Long> successEmpIdSet = (Set<Long>) updateTalentResultMap.get("successEmpIdSet");
                Map<String, Set<Long>> errorInfoMap = (Map<String, Set<Long>>) updateTalentResultMap.get("errorInfo");
                resultMap.put("successEmployeeIds", successEmpIdSet);
                resultMap.put("errorInfoMap", errorInfoMap);
                LOG.info("TalentManageApplicationService##batchNew resultMap:{}", resultMap);
                LOG.info("TalentManageApplicationService##batchNew successfully.");
            } else {
                LOG.error("TalentManageApplicationService##batchNew lock is occupied");
                ((Map<String, Set<Long>>) resultMap.get("errorInfoMap")).put(InsertTalentFileErrorEnum.DLOCK_OCCUPY.getNumber(), new HashSet<>(employeeIdList));
            }
        } catch (Exception e) {
            // The lock is released in finally, and the result map is returned even after this
            // failure.
            LOG.error("TalentManageApplicationService##batchNew talent file error:", e);
        } finally {
            lock.unlock();
        }
        return resultMap;
    }

    /**
     * 校验 & 占用证书
     *
     * @param pidList :人员的pid
     * @return usedPidList:占用成功的pid exceptPidList: 备案异常的pid forbiddenPidList:占用失败的pid（超出证书数量、占用证书失败的pid）
     */
    public Map<String, List<Long>> verifyAndUsedCert(List<Long> pidList) {
        Map<String, List<Long>> resultMap = Maps.newHashMap();
        List<Long> emptyList = Lists.newArrayList();
        resultMap.put("exceptPidList", emptyList);
        resultMap.put("forbiddenPidList", emptyList);
        resultMap.put("usedPidList", emptyList);
        if (CollectionUtils.isEmpty(pidList)) {
            return resultMap;
        }

        // usedPidList starts as the caller's list, so removing exception pids also changes pidList
        // as the caller holds it.
        List<Long> usedPidList = pidList;
        //检查证书是否异常，并去除
        Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByPersonId("250E313JJAPH", "tlmg_talentfile", usedPidList);
        LOG.info("certRstMap:{}", certRstMap);

        List<Long> exceptPidList = (List<Long>) certRstMap.get("EXCEPTID");
        if (!CollectionUtils.isEmpty(exceptPidList)) {
            LOG.info("exceptPIdList.size():{},exceptPIdList:{}", exceptPidList.size(), exceptPidList);
            resultMap.put("exceptPidList", exceptPidList);
            usedPidList.removeAll(exceptPidList);
        }

        //检查证书是否超出，并去除
        int certCount = getCertCount();
        int pidSize = usedPidList.size();
        List<Long> forbiddenPidList = Lists.newArrayList();
        if (pidSize > certCount) {
            LOG.info("check cert enough, pid:{},certCount:{}", usedPidList, certCount);
            // Both lists are subList views of the same list: the first certCount pids stay in use
            // and the rest become forbidden.
            List<Long> subPidList = usedPidList.subList(0, certCount);
            forbiddenPidList = usedPidList.subList(certCount, pidSize);
            usedPidList = subPidList;
        }

        //占用证书
        if (!usedPidList.isEmpty()) {
            //更新已使用证书
            Map<String, Object> verifyCert = TDCSCertCommonHelper.updateUsedCertCount("250E313JJAPH", "tlmg_talentfile", usedPidList);
            LOG.info("TalentManageApplicationService##batchNew updateUsedCertCount verifyCert:{}", SerializationUtils.toJsonString(verifyCert));
            String state = (String) verifyCert.get("STATE");
            // Only a FALSE state whose DATA carries infoType FORBIDDEN changes the lists. Any
            // other FALSE reason leaves the pids counted as used.
            if ("FALSE".equals(state)) {
                Map<String, Object> data = (Map<String, Object>) verifyCert.get("DATA");
                if (StringUtils.equals("FORBIDDEN", (String) data.get("infoType"))) {
                    forbiddenPidList.addAll(usedPidList);
                    usedPidList.clear();
                }
            }
        }
        // EXCEPTID may be absent from the check result, so null is turned into an empty list here.
        resultMap.put("exceptPidList", exceptPidList == null ? Lists.newArrayList() : exceptPidList);
        resultMap.put("forbiddenPidList", forbiddenPidList);
        resultMap.put("usedPidList", usedPidList);
        return resultMap;
    }

    /**
     * 人员ID 与 PID 对照表
     * 注：
     * 1.排除非法PID
     * 2.排除空PID
     *
     * @param employeeIdList 员工
     * @return 人员ID与PID Map
     */
    public Map<Long, Long> getEmpIdPidMap(List<Long> employeeIdList) {
        LOG.info("getEmpIdPidMap -> employeeIdList:{}", employeeIdList);
        if (CollectionUtils.isEmpty(employeeIdList)) {
            return Maps.newHashMap();
        }
        List<Map<String, Object>> listEmployees = hrApplicationService.listEmployees(employeeIdList);
        //获取员工信息
        Map<Long, Long> empIdPersonIdMap = listEmployees.stream()
                .filter(info -> info.get("person") != null && 0 != (Long) info.get("person"))
                .collect(Collectors.toMap(dy -> (Long) dy.get("id"), dy -> (Long) dy.get("person"), (v1, v2) -> v1));
        LOG.info("getEmpIdPidMap -> empIdPersonIdMap:{}", empIdPersonIdMap);

        List<Long> personIdList = empIdPersonIdMap.values().stream().collect(Collectors.toList());
        LOG.info("getEmpIdPidMap -> personIdList:{}", personIdList);

        //人员ID与PID对照
        Map<Long, Long> personIdPidMap = TDCSCertCommonHelper.convertPidByIds(personIdList);

        List<Long> pidExistPersonIds = personIdPidMap.entrySet().stream().
                filter(entry -> entry.getValue() != null && entry.getValue() != 0)
                .map(p -> p.getKey()).collect(Collectors.toList());
        LOG.info("getEmpIdPidMap -> pidExistPersonIds:{}", pidExistPersonIds);

        // Employees sharing one person all map to that person's pid.
        List<Long> pidExistEmpIds = empIdPersonIdMap.entrySet().stream().filter(entry -> pidExistPersonIds.contains(entry.getValue())).map(p -> p.getKey()).collect(Collectors.toList());

        Map<Long, Long> empIdPIdMap = new HashMap<>(pidExistEmpIds.size());
        pidExistEmpIds.forEach(empId -> empIdPIdMap.put(empId, personIdPidMap.get(empIdPersonIdMap.get(empId))));
        LOG.info("getEmpIdPidMap -> empIdPIdMap:{}", empIdPIdMap);
        return empIdPIdMap;
    }

    /**
     * 1.排除空PID
     * 2.排除接口异常
     *
     * @param employeeIdSet
     * @param batchId
     * @param validList
     * @return
     */
    private Set<Long> filterPersonIdPid(Set<Long> employeeIdSet, String batchId, List<Map<String, Object>> validList) {
        LOG.info("filterPersonIdPid -> employeeIdSet.size:{}", employeeIdSet.size());
        //排除接口异常异常员工
        List<Map<String, Object>> listEmployees = hrApplicationService.listEmployees(new ArrayList<>(employeeIdSet));

        // An empty lookup fails the whole set and returns a new empty set, so the caller continues
        // with no employees.
        if (listEmployees == null || listEmployees.isEmpty()) {
            LOG.info("filterPersonIdPid -> listEmployees is null ");
            Map<String, Set<Long>> notExistPersonIdEmpIdErrMap = new HashMap<>(3);
            notExistPersonIdEmpIdErrMap.put(InsertTalentFileErrorEnum.PID_NOTEXIST.getNumber(), employeeIdSet);
            dealExceptionBatch(new HashSet<>(), notExistPersonIdEmpIdErrMap, batchId, validList);
            return new HashSet<>();
        }
        Map<Long, Long> empIdPersonIdMap = listEmployees.stream().collect(Collectors.toMap(dy -> (Long) dy.get("id"), dy -> (Long) dy.get("person"), (v1, v2) -> v1));
        LOG.info("filterPersonIdPid -> listEmployees.size:{}", listEmployees.size());

        Set<Long> employeeIdSetFromDB = empIdPersonIdMap.keySet();
        // Comparing sizes finds ids the lookup did not return. With 10 ids and 8 returned, the 2
        // missing ones are reported and removed.
        if (employeeIdSet.size() > employeeIdSetFromDB.size()) {
            String logStr = MessageFormat.format("filterPersonIdPid -> employeeIdSet.size()>employeeIdListFormDB.size(),employeeIdSet.size():{0},employeeIdListFormDB.size():{1}", employeeIdSet.size(), employeeIdSetFromDB.size());
            LOG.info(logStr);
            Map<String, Set<Long>> notExistPersonIdEmpIdErrMap = new HashMap<>(3);
            List<Long> errEmployeeIdList = new ArrayList<>(employeeIdSet);
            errEmployeeIdList.removeAll(employeeIdSetFromDB);
            String logStrList = MessageFormat.format("filterPersonIdPid -> errEmployeeIdList.size():{0},errEmployeeIdList:{1}", errEmployeeIdList.size(), errEmployeeIdList);
            LOG.info(logStrList);
            notExistPersonIdEmpIdErrMap.put(InsertTalentFileErrorEnum.PID_NOTEXIST.getNumber(), new HashSet<>(errEmployeeIdList));
            dealExceptionBatch(new HashSet<>(), notExistPersonIdEmpIdErrMap, batchId, validList);

            employeeIdSet.removeAll(errEmployeeIdList);
        }

        //排除空personID
        Set<Long> personIdIsNullEmpIds = listEmployees.stream().filter(info -> info.get("person") == null || 0 == (Long) info.get("person")).map(map -> (Long) map.get("id")).collect(Collectors.toSet());
        //跟员工个数比较
        Set<Long> personIdIsNotNullEmpIds = listEmployees.stream().filter(info -> info.get("person") != null && 0 != (Long) info.get("person")).map(map -> (Long) map.get("id")).collect(Collectors.toSet());
        LOG.info("filterPersonIdPid -> personIdIsNotNullEmpIds.size:{}", personIdIsNotNullEmpIds.size());
        if (!personIdIsNullEmpIds.isEmpty()) {
            LOG.info("filterPersonIdPid -> personIdIsNullEmpIds.size:{}", personIdIsNullEmpIds.size());
            Map<String, Set<Long>> notExistPersonIdEmpIdErrMap = new HashMap<>(3);
            notExistPersonIdEmpIdErrMap.put(InsertTalentFileErrorEnum.PID_NOTEXIST.getNumber(), personIdIsNullEmpIds);
            dealExceptionBatch(new HashSet<>(), notExistPersonIdEmpIdErrMap, batchId, validList);

            employeeIdSet.removeAll(personIdIsNullEmpIds);
        }
        //跟员工个数比较,检查personId
        List<Long> personIdList = new ArrayList<>(personIdIsNotNullEmpIds.size());
        empIdPersonIdMap.forEach((empId, personId) -> {
            if (personIdIsNotNullEmpIds.contains(empId)) {
                personIdList.add(personId);
            }
        });
        LOG.info("filterPersonIdPid -> personIdList.size:{}", personIdList.size());

        List<Long> pidIsNullPersonIdList = new ArrayList<>(16);
        Map<Long, Long> personIdPidMap = TDCSCertCommonHelper.convertPidByIds(personIdList);
        personIdList.forEach(personId -> {
            // A person counts as having no pid when it is absent from the conversion result or
            // maps to null or 0.
            if (!personIdPidMap.containsKey(personId) || personIdPidMap.get(personId) == null || 0 == personIdPidMap.get(personId)) {
                pidIsNullPersonIdList.add(personId);
            }
        });

        // Returns early when every person has a pid.
        if (pidIsNullPersonIdList.isEmpty()) {
            LOG.info("filterPersonIdPid -> pidIsNullPersonIdList is null");
            return employeeIdSet;
        }

        Set<Long> pidIsNullEmpIdList = new HashSet<>(16);
        // The failure is mapped back through person, so every employee of a person without a pid
        // is removed.
        empIdPersonIdMap.forEach((empId, personId) -> {
            if (pidIsNullPersonIdList.contains(personId)) {
                pidIsNullEmpIdList.add(empId);
            }
        });

        if (!pidIsNullEmpIdList.isEmpty()) {
            LOG.info("filterPersonIdPid -> pidIsNullEmpIdList.size:{},pidIsNullEmpIdList:{}", pidIsNullEmpIdList.size(), pidIsNullEmpIdList);
            Map<String, Set<Long>> notExistPIdEmpIdErrMap = new HashMap<>(3);
            notExistPIdEmpIdErrMap.put(InsertTalentFileErrorEnum.PID_NOTEXIST.getNumber(), pidIsNullEmpIdList);
            dealExceptionBatch(new HashSet<>(), notExistPIdEmpIdErrMap, batchId, validList);
            employeeIdSet.removeAll(pidIsNullEmpIdList);
        }
        LOG.info("filterPersonIdPid -> employeeIdSet.size:{}", employeeIdSet.size());
        return employeeIdSet;
    }

    /**
     * Seats still free, parsed from the string fields totalCount and usedCount. For "100" and "97"
     * it returns 3. Non-numeric values throw NumberFormatException.
     */
    public int getCertCount() {
        Map<String, Object> verifyCert = TDCSCertCommonHelper.verifyCert("250E313JJAPH", "tlmg_talentfile");
        int totalCount = Integer.parseInt((String) verifyCert.get("totalCount"));
        int usedCount = Integer.parseInt((String) verifyCert.get("usedCount"));
        return totalCount - usedCount;
    }

    /**
     * 根据pid获取empId
     *
     * @param empIdPidMap
     * @param pIdList
     * @return
     */
    public Set<Long> getEmpIdByPId(Map<Long, Long> empIdPidMap, List<Long> pIdList) {
        if (empIdPidMap == null || pIdList == null) {
            return new HashSet<>();
        }
        Set<Long> empIdSet = new HashSet<>(16);
        empIdPidMap.forEach((empId, pId) -> {
            if (pIdList.contains(pId)) {
                empIdSet.add(empId);
            }
        });
        return empIdSet;
    }

    /**
     * Builds files and updates the ledger in one required transaction. failIdSet is an output: it
     * receives employees from every error key except FILE_EXIST. After the transaction closes,
     * their seats are released by pid. The returned map carries successEmpIdSet and errorInfo.
     */
    public Map<String, Object> updateTalent(Set<Long> failIdSet, Set<Long> employeeIdSet) {
        Map<String, Object> resultMap = new HashMap<>(16);
        TXHandle txhandle = TX.required();
        try {
            TalentFileApplicationService talentFileApplicationService = new TalentFileApplicationService();
            resultMap = talentFileApplicationService.batchGeneTalentFile(employeeIdSet);
            LOG.info("TalentManageApplicationService##batchNew batchGeneTalentFile successfully,resultMap:{}", resultMap);
            Set<Long> successEmpIdSet = (Set<Long>) resultMap.get("successEmpIdSet");
            Map<String, Set<Long>> errorInfo = (Map<String, Set<Long>>) resultMap.get("errorInfo");
            //对本次进行处理的情况进行筛选分析，对处理不对的人员，回退pid占用直至下次在进行处理
            for (Map.Entry<String, Set<Long>> setEntry : errorInfo.entrySet()) {
                //如果已存在人才库的不需要释放pid
                if (InsertTalentFileErrorEnum.FILE_EXIST.getNumber().equals(setEntry.getKey())) {
                    continue;
                }
                failIdSet.addAll(setEntry.getValue());
            }
            //更新人才管理, 更新动作展示: 已入库
            updateAndNewTalent(new ArrayList<>(successEmpIdSet));

            talentFileApplicationService.refreshRevokeFlag(successEmpIdSet);
            LOG.info("TalentManageApplicationService##updateTalent updateAndNewTalent successfully");
        } catch (Exception e) {
            LOG.error("TalentManageApplicationService##updateTalent updateAndNewTalent exeception", e);
            // The transaction is marked for rollback. putIfAbsent keeps any result
            // batchGeneTalentFile already returned, and otherwise reports all employees as
            // SYSTEM_ERROR.
            txhandle.markRollback();
            // 未生成档案即异常时，全部人员记为系统异常
            resultMap.putIfAbsent("successEmpIdSet", new HashSet<>());
            resultMap.putIfAbsent("errorInfo", Collections.singletonMap(InsertTalentFileErrorEnum.SYSTEM_ERROR.getNumber(), employeeIdSet));
        } finally {
            txhandle.close();
        }
        // Pids that cannot be found come back as 0L placeholders, one per listed employee.
        List<Long> pidByEmployee = getPidByEmployee(failIdSet);
        if (!CollectionUtils.isEmpty(pidByEmployee)) {
            TDCSCertCommonHelper.releaseCertByPid("250E313JJAPH", "tlmg_talentfile", pidByEmployee);
            LOG.info("TalentManageApplicationService##batchNew releaseCertByPersonId successfully");
        }
        return resultMap;
    }

    /**
     * Records one whole set under a single error number with no successes. Unlike
     * dealExceptionBatch, it writes progress without checking batchId.
     */
    private void dealException(Set<Long> employeeIdSet, String batchId, List<Map<String, Object>> validList, InsertTalentFileErrorEnum errorEnum) {
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(2);
        resultMap.put("successEmpIdSet", Sets.newHashSet());
        Map<String, Set<Long>> errorInfo = Maps.newHashMapWithExpectedSize(employeeIdSet.size());
        errorInfo.put(errorEnum.getNumber(), employeeIdSet);
        resultMap.put("errorInfo", errorInfo);
        setProgressCreate(batchId, resultMap, validList);
    }

    /**
     * Routes a prepared error map into creation progress, but only for a non-blank batch id. This
     * is how the synchronous-free worker paths report their filtered employees.
     */
    private void dealExceptionBatch(Set<Long> successIdSet, Map<String, Set<Long>> errDetailMap, String batchId, List<Map<String, Object>> validList) {
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(2);
        resultMap.put("successEmpIdSet", successIdSet);
        resultMap.put("errorInfo", errDetailMap);
        if (StringUtils.isNotBlank(batchId)) {
            setProgressCreate(batchId, resultMap, validList);
        }
    }


    /**
     * 批量失效人才申请
     *
     * @param employeeList
     * @param batchId
     */
    public void batchExipre(List<Map<String, Object>> employeeList, String batchId) {
        LOG.info("batchExipre exipre_talent file batchIdSet.size:{}", employeeList.size());
        DLock lock = DLock.create(CACHE_EXPIRETALENTDETAIL_LOCK);
        try {
            if (lock.tryLock(60000)) {
                LOG.info("batchExpireTalentFile exipre_talent getlock ");
                Map<String, List<Map<String, Object>>> failDetails = Maps.newHashMapWithExpectedSize(16);
                // failDetails is filled by expireFile with UNDER_WAY and NO_EFFECT entries holding
                // the employee maps.
                Set<Long> successIds = expireFile(employeeList, failDetails);
                //释放证书
                releaseCertWithEmployee(successIds);
                // Progress is written only when a batch id was given, while the failure paths
                // below write it regardless.
                if (HRStringUtils.isNotEmpty(batchId)) {
                    //设置进度
                    setProgressExpire(employeeList.size(), successIds.size(), batchId, failDetails);
                    LOG.info("batchExipre exipre_talent setProgress batchTotal.size:{},suceessSize.size:{},batchId:{}", employeeList.size(), successIds.size(), batchId);
                }
            } else {
                LOG.error("batchExpireTalentFile exipre_talent tryLock fail,batchId{}", batchId);
                dealExceptionExpire(employeeList, batchId, ExpireTalentFileErrorEnum.DLOCK_OCCUPY.getNumber());
            }
        } catch (Exception exception) {
            LOG.error("batchExpireTalentFile exipre_talent exception", exception);
            dealExceptionExpire(employeeList, batchId, ExpireTalentFileErrorEnum.SYSTEM_ERROR.getNumber());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Counts the whole chunk as failed with zero successes under one error number.
     */
    private void dealExceptionExpire(List<Map<String, Object>> employeeList, String batchId, String number) {
        Map<String, List<Map<String, Object>>> failDetails = Maps.newHashMapWithExpectedSize(16);
        failDetails.put(number, employeeList);
        setProgressExpire(employeeList.size(), 0, batchId, failDetails);
    }

    /**
     * 释放证书
     *
     * @param successIds
     */
    private void releaseCertWithEmployee(Set<Long> successIds) {
        List<Map<String, Object>> listEmployees = hrApplicationService.listEmployees(new ArrayList<>(successIds));
        List<Long> listPersons = listEmployees.stream().map(map -> (Long) map.get("person")).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(listPersons)) {
            TDCSCertCommonHelper.releaseCertByPersonId("250E313JJAPH", "tlmg_talentfile", listPersons);
        }
        LOG.info("batchExipre exipre_talent releaseCertWithEmployee success listPersons.size:{}", listPersons.size());
    }

    /**
     * 实现过期失效的逻辑
     *
     * @param employeeList
     * @param failDetails
     * @return 失效成功的员工
     */
    private Set<Long> expireFile(List<Map<String, Object>> employeeList, Map<String, List<Map<String, Object>>> failDetails) {
        //业务在途判断
        Set<Long> employeeIdSet = employeeList.stream().map(map -> (Long) map.get("id")).collect(Collectors.toSet());
        Map<Long, List<String>> inUnderWayMap = getInUnderWayData(employeeIdSet);
        if (!CollectionUtils.isEmpty(inUnderWayMap)) {
            Set<Long> underWayFilterSet = inUnderWayMap.keySet();
            //添加理由
            List<Map<String, Object>> underWayEmployeeList = addReasonUnderWay(inUnderWayMap, employeeList);
            addFailDetail(underWayFilterSet, underWayEmployeeList, failDetails, ExpireTalentFileErrorEnum.UNDER_WAY.getNumber());
            LOG.info("batchExipre exipre_talent file underWayFilterSet.size:{}", underWayFilterSet.size());
            // Employees with open bills are dropped before expiry and never reach the transaction.
            employeeIdSet.removeAll(underWayFilterSet);
            LOG.info("batchExipre exipre_talent file filterUnderWaySet.size:{}", employeeIdSet.size());
        }
        //失效指定人才信息
        Set<Long> successIds = expireTalentAndManage(employeeIdSet);
        //没有生效的人原因
        employeeIdSet.removeAll(successIds);
        // Whatever remains after removing successes is recorded as NO_EFFECT. That includes
        // everyone when the transaction rolled back.
        addFailDetail(employeeIdSet, employeeList, failDetails, ExpireTalentFileErrorEnum.NO_EFFECT.getNumber());
        LOG.info("batchExipre exipre_talent file noeffectSet.size:{}", employeeIdSet.size());
        return successIds;
    }

    //添加在途理由
    private List<Map<String, Object>> addReasonUnderWay(Map<Long, List<String>> inUnderWayMap, List<Map<String, Object>> employeeList) {
        employeeList.forEach(employee -> {
            Long empId = (Long) employee.get("id");
            employee.put("underWayReason", getReasonToString(inUnderWayMap.get(empId)));
        });
        return employeeList;
    }

    /**
     * Joins the paths after a localized prefix as "1、X 2、Y ", with a trailing space. An empty or
     * null list returns null.
     */
    public String getReasonToString(List<String> list) {
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("该员工当前有在途的人才管理业务，请先完成或终止相关业务后再重试。在途业务详见如下路径：", "TalentManageApplicationService_7", "tdc-tlmg-business"));
        for (int i = 0; i < list.size(); i++) {
            sb.append(i + 1).append("、").append(list.get(i)).append(" ");
        }
        return sb.toString();
    }

    /**
     * Keeps the employee maps whose id is in failSet. Only the UNDER_WAY and NO_EFFECT numbers are
     * stored, and other numbers are ignored. A second call with the same number replaces the
     * earlier list.
     */
    private void addFailDetail(Set<Long> failSet, List<Map<String, Object>> employeeList, Map<String, List<Map<String, Object>>> failDetails, String number) {
        if (CollectionUtils.isEmpty(failSet)) {
            return;
        }
        List<Map<String, Object>> failEmployeeList = employeeList.stream().filter(map -> failSet.contains(map.get("id"))).collect(Collectors.toList());
        if (number.equals(ExpireTalentFileErrorEnum.UNDER_WAY.getNumber())) {
            failDetails.put(ExpireTalentFileErrorEnum.UNDER_WAY.getNumber(), failEmployeeList);
        } else if (number.equals(ExpireTalentFileErrorEnum.NO_EFFECT.getNumber())) {
            failDetails.put(ExpireTalentFileErrorEnum.NO_EFFECT.getNumber(), failEmployeeList);
        }
    }

    /**
     * 失效人才库及人才管理
     *
     * @param employeeIdSet
     * @return
     */
    public Set<Long> expireTalentAndManage(Set<Long> employeeIdSet) {
        Set<Long> successIds;
        TXHandle txhandle = TX.required();
        try {
            //失效人员的人才库
            successIds = talentFileDomainService.expireFile(employeeIdSet);
            LOG.info("expireTalentAndManage exipre_talent file successIds.size:{}", successIds.size());
            //失效人员的人才管理台帐将状态设置为已过返聘期
            updateTalentManageList(new ArrayList<>(successIds), "2");
            LOG.info("expireTalentAndManage exipre_talent updateTalentManageList success");
            //失效人才库关联关系
            talentFileDomainService.expireTalentFileRel(employeeIdSet);
        } catch (Exception exc) {
            LOG.error("expireTalentAndManage exipre_talent updateTalentManageList error", exc);
            txhandle.markRollback();
            // 回滚后没有失效成功的人员
            return new HashSet<>(16);
        } finally {
            txhandle.close();
        }
        return successIds;
    }


    /**
     * 过期失效进度设置
     *
     * @param batchTotal  入参list的长度
     * @param successSize 过期成功数量
     * @param batchId     过期前端传入的id
     * @param failDetails 失败列表
     */
    private void setProgressExpire(int batchTotal, int successSize, String batchId, Map<String, List<Map<String, Object>>> failDetails) {
        RosterProgressInfo rosterProgressInfo = getProgressInfo(batchId, "1");
        int total = rosterProgressInfo.getTotal();
        int finishCache = rosterProgressInfo.getFinish();
        int totalFinish = finishCache + successSize;
        int failCount = rosterProgressInfo.getFail();
        int batchFailCount = batchTotal - successSize;
        failCount += batchFailCount;
        rosterProgressInfo.setFinish(totalFinish);
        rosterProgressInfo.setFail(failCount);
        rosterProgressInfo.setSuccess(rosterProgressInfo.getSuccess() + successSize);
        // Failure details from earlier chunks are kept, and this chunk's lists are added under the
        // same error numbers.
        Map<String, List<Map<String, Object>>> failDetailMap = rosterProgressInfo.getFailDetail() == null ? Maps.newHashMap() : rosterProgressInfo.getFailDetailMap();
        for (Map.Entry<String, List<Map<String, Object>>> setEntry : failDetails.entrySet()) {
            failDetailMap.computeIfAbsent(setEntry.getKey(), key -> Lists.newArrayList()).addAll(setEntry.getValue());
        }
        rosterProgressInfo.setFailDetailMap(failDetailMap);
        int realTotalFinish = (rosterProgressInfo.getFinish() + rosterProgressInfo.getFail());
        rosterProgressInfo.setStatus(realTotalFinish == total ? 2 : 1);
        String key = MessageFormat.format(CACHE_EXPIRETALENTDETAIL_KEY, batchId);
        IHR_APPCACHE.put(key, rosterProgressInfo);
    }

    /**
     * 批量生成人才库的进度更新到缓存
     *
     * @param batchId
     * @param resultMap
     * @param validList
     */
    private void setProgressCreate(String batchId, Map<String, Object> resultMap, List<Map<String, Object>> validList) {
        LOG.info("setProgressCreate->batchId:{},resultMap:{},validList:{}", batchId, resultMap, validList == null ? 0 : validList.size());
        RosterProgressInfo rosterProgressInfo = getProgressInfo(batchId, "0");

        Set<Long> successEmpIdSet = (Set<Long>) resultMap.get("successEmpIdSet");
        if (successEmpIdSet == null) {
            successEmpIdSet = new HashSet<>();
        }

        Map<String, Set<Long>> errorInfoMap = (Map<String, Set<Long>>) resultMap.get("errorInfo");
        LOG.info("setProgressCreate->get previous step successCount:{},failCount:{}", rosterProgressInfo.getSuccess(), rosterProgressInfo.getFail());
        int successEmpIdSize = successEmpIdSet.size();
        LOG.info("setProgressCreate->get this step successEmpIdSet:{},errorInfoMap:{},batchId:{}", successEmpIdSize, errorInfoMap, batchId);
        // AtomicInteger serves only as a mutable holder that the forEach lambda below can update.
        AtomicInteger successCount = new AtomicInteger(rosterProgressInfo.getSuccess() + successEmpIdSize);
        AtomicInteger failCount = new AtomicInteger(rosterProgressInfo.getFail());
        Map<String, List<Map<String, Object>>> failDetailMap = rosterProgressInfo.getFailDetailMap() == null ? Maps.newHashMap() : rosterProgressInfo.getFailDetailMap();
        errorInfoMap.forEach((errNum, errEmpIdSet) -> {
            // Each error id becomes a row with id, number and name taken from validList.
            List<Map<String, Object>> list = transfer(errEmpIdSet, validList);
            failCount.addAndGet(errEmpIdSet.size());
            if (failDetailMap.get(errNum) != null) {
                failDetailMap.get(errNum).addAll(list);
            } else {
                failDetailMap.put(errNum, list);
            }
        });
        // Earlier success ids are added into this step's set, which is the set the caller passed
        // in, and the union becomes the new detail.
        if (rosterProgressInfo.getSuccessDetail() != null) {
            successEmpIdSet.addAll(rosterProgressInfo.getSuccessDetail());
        }
        rosterProgressInfo.setSuccessDetail(successEmpIdSet);
        rosterProgressInfo.setFail(failCount.get());
        rosterProgressInfo.setSuccess(successCount.get());
        rosterProgressInfo.setFinish(successCount.get() + failCount.get());
        rosterProgressInfo.setFailDetailMap(failDetailMap);
        rosterProgressInfo.setStatus((rosterProgressInfo.getFail() + rosterProgressInfo.getSuccess()) == rosterProgressInfo.getTotal() ? 2 : 1);
        LOG.info("rosterProgressInfo.setStatus fail:{},success:{},total:{},batchId:{}", rosterProgressInfo.getFail(), rosterProgressInfo.getSuccess(), rosterProgressInfo.getTotal(),
                batchId);
        String key = MessageFormat.format(CACHE_BATCHNEWFILE_KEY, batchId);
        LOG.info("rosterProgressInfo.key:{}", key);
        IHR_APPCACHE.put(key, rosterProgressInfo);
    }

    /**
     * Ids missing from validList get "" as number and name. The id index is rebuilt on each call,
     * which happens once per error number.
     */
    private List<Map<String, Object>> transfer(Set<Long> errEmpIdSet, List<Map<String, Object>> validList) {
        List<Map<String, Object>> list = new ArrayList<>(errEmpIdSet.size());

        // If validList holds an id twice, the first map wins. Lookup by Long works because the map
        // keys are the same boxed ids.
        Map<Object, Map<String, Object>> employeeById = validList.stream().collect(Collectors.toMap(map -> map.get("id"), map -> map, (v1, v2) -> v1));
        errEmpIdSet.forEach(empId -> {
            Map<String, Object> map = new HashMap<>(3);
            map.put("id", empId);
            map.put("number", employeeById.get(empId) == null ? "" : employeeById.get(empId).get("number"));
            map.put("name", employeeById.get(empId) == null ? "" : employeeById.get(empId).get("name"));
            list.add(map);
        });
        return list;
    }

    /**
     * opName "0" selects the creation key, and any other value selects the expiry key. A missing
     * entry yields a fresh RosterProgressInfo, so counts start from that object's defaults.
     */
    public RosterProgressInfo getProgressInfo(String batchId, String opName) {
        String cacheKey;
        if (StringUtils.equals(opName, "0")) {
            cacheKey = CACHE_BATCHNEWFILE_KEY;
        } else {
            cacheKey = CACHE_EXPIRETALENTDETAIL_KEY;
        }

        String key = MessageFormat.format(cacheKey, batchId);
        RosterProgressInfo rosterProgressInfo = IHR_APPCACHE.get(key, RosterProgressInfo.class);
        if (rosterProgressInfo == null) {
            rosterProgressInfo = new RosterProgressInfo();
        }
        return rosterProgressInfo;
    }


    /**
     * Key "1" holds the pids found, and key "0" holds the employee ids of persons with no pid. A
     * person shared by two employees is looked up twice, and the no-pid case reports the first
     * employee listed for that person.
     */
    private Map<String, List<Long>> getPidByEmployeeMap(Set<Long> validIds) {
        LOG.info("getPidByEmployeeMap,validIds:{}", validIds.size());
        String successKey = "1";
        String notExistKey = "0";
        List<Map<String, Object>> listEmployees = hrApplicationService.listEmployees(new ArrayList<>(validIds));
        Map<Long, Long> personIdEmpIdMap = listEmployees.stream()
                .collect(Collectors.toMap(dy -> (Long) dy.get("person"), dy -> (Long) dy.get("id"), (v1, v2) -> v1));
        LOG.info("getPidByEmployeeMap,personIdEmpIdMap:{}", personIdEmpIdMap.size());
        List<Long> personIds = listEmployees.stream().map(info -> (Long) info.get("person")).collect(Collectors.toList());
        LOG.info("getPidByEmployeeMap,personIds:{}", personIds.size());
        Map<Long, Long> personIdPidMap = TDCSCertCommonHelper.convertPidByIds(personIds);
        LOG.info("getPidByEmployeeMap,personIdPidMap:{}", personIdPidMap.size());
        List<Long> pid = new ArrayList<>(personIds.size());
        List<Long> notExistPidEmpId = new ArrayList<>(personIds.size());
        Map<String, List<Long>> map = new HashMap<>(16);
        personIds.forEach(personId -> {
            if (personIdPidMap.get(personId) == null) {
                notExistPidEmpId.add(personIdEmpIdMap.get(personId));
            } else {
                pid.add(personIdPidMap.get(personId));
            }
        });
        map.put(successKey, pid);
        LOG.info("getPidByEmployeeMap->pid.size():{}", pid.size());
        map.put(notExistKey, notExistPidEmpId);
        LOG.info("getPidByEmployeeMap->notExistPidEmpId.size():{}", notExistPidEmpId.size());
        return map;
    }

    /**
     * One entry per employee returned by the lookup, with 0L wherever no pid exists. updateTalent
     * uses this list to release seats.
     */
    public List<Long> getPidByEmployee(Set<Long> validIds) {
        List<Map<String, Object>> listEmployees = hrApplicationService.listEmployees(new ArrayList<>(validIds));
        List<Long> personIds = listEmployees.stream().map(info -> (Long) info.get("person")).collect(Collectors.toList());
        Map<Long, Long> personIdPidMap = TDCSCertCommonHelper.convertPidByIds(personIds);
        List<Long> pid = new ArrayList<>(personIds.size());
        personIds.forEach(personId -> pid.add(personIdPidMap.get(personId) == null ? 0L : personIdPidMap.get(personId)));
        return pid;
    }

    /**
     * 以pId为key，empId为value组成map
     *
     * @param empIdSet
     * @return
     */
    private Map<Long, Long> getPIdEmpIdMap(Set<Long> empIdSet) {
        List<Map<String, Object>> listEmployees = hrApplicationService.listEmployees(new ArrayList<>(empIdSet));
        Map<Long, Long> personIdEmpIdMap = listEmployees.stream().collect(Collectors.toMap(employee -> (Long) employee.get("person"), employee -> (Long) employee.get("id"), (v1, v2) -> v1));

        Map<Long, Long> personIdPidMap = TDCSCertCommonHelper.convertPidByIds(new ArrayList<>(personIdEmpIdMap.keySet()));

        Map<Long, Long> pIdEmpIdMap = new HashMap<>(personIdEmpIdMap.size());
        if (!CollectionUtils.isEmpty(personIdEmpIdMap) && personIdEmpIdMap.size() > 0) {
            personIdEmpIdMap.forEach((personId, empId) -> pIdEmpIdMap.put(personIdPidMap.get(personId), empId));
        }
        return pIdEmpIdMap;
    }

    /**
     * 以EmpId为key，PID为value组成map
     *
     * @param empIdSet
     * @return
     */
    private Map<Long, Long> getEmpIdPIdMap(Set<Long> empIdSet) {
        if (empIdSet == null || empIdSet.isEmpty()) {
            return new HashMap<>(16);
        }
        LOG.info("getEmpIdPIdMap->empIdSet.size():{}", empIdSet.size());
        List<Map<String, Object>> listEmployees = hrApplicationService.listEmployees(new ArrayList<>(empIdSet));
        Map<Long, Long> empIdPersonIdMap = listEmployees.stream().collect(Collectors.toMap(employee -> (Long) employee.get("id"), employee -> (Long) employee.get("person"), (v1, v2) -> v1));
        LOG.info("getEmpIdPIdMap->empIdPersonIdMap.size():{}", empIdPersonIdMap.size());

        List<Long> personList = listEmployees.stream().map(employee -> (Long) employee.get("person")).collect(Collectors.toList());
        LOG.info("getEmpIdPIdMap->personList.size():{}", personList.size());

        Map<Long, Long> personIdPidMap = TDCSCertCommonHelper.convertPidByIds(personList);
        LOG.info("getEmpIdPIdMap->personIdPidMap.size():{}", personIdPidMap.size());

        Map<Long, Long> empIdPIdMap = new HashMap<>(empIdSet.size());
        empIdSet.forEach(empId -> empIdPIdMap.put(empId, personIdPidMap.get(empIdPersonIdMap.get(empId))));
        LOG.info("getEmpIdPIdMap->empIdPIdMap.size():{}", empIdPIdMap.size());
        return empIdPIdMap;
    }

    public DynamicObject[] queryImportEmployee(String selectProperties, QFilter[] filters) {
        return talentManageDomainService.queryImportEmployee(selectProperties, filters);
    }

    public void deleteImportEmployeeByFilter(QFilter[] filters) {
        talentManageDomainService.deleteImportEmployeeByFilter(filters);
    }

    /**
     * 人才管理-人才信息维护-全部人员选人
     *
     * @param adminOrgSet 当前用户被授权有权限的管理范围
     * @return
     */
    public List<Map<String, Object>> queryEmployeeByAll(Set<Long> adminOrgSet) {
        DataSet dataSet = talentManageDomainService.queryEmployeeByAll(adminOrgSet);
        List<Map<String, Object>> employeeInfoList = Lists.newArrayListWithExpectedSize(10);
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            Long employeeId = next.getLong("employee");
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
            map.put("employee", employeeId);
            employeeInfoList.add(map);
        }
        dataSet.close();
        return employeeInfoList;
    }

    /**
     * 重置职务级别
     *
     * @param dataModel 当前数据模型
     */
    public void setLevelValue(IDataModel dataModel) {
        // Clears both ends of the level range together, so a later pick is not limited by a stale
        // opposite bound.
        dataModel.setValue("lowjoblevel", null);
        dataModel.setValue("highjoblevel", null);
    }

    /**
     * 重置职务序列
     *
     * @param dataModel 当前数据模型
     */
    public void setGradeValue(IDataModel dataModel) {
        dataModel.setValue("lowjobgrade", null);
        dataModel.setValue("highjobgrade", null);
    }

    /**
     * 过滤出职务序列和职务级别
     *
     * @param beforeF7SelectEvent
     * @param dataModel
     * @param name
     * @return
     */
    public boolean checkJobGradeAndLevel(BeforeF7SelectEvent beforeF7SelectEvent, IDataModel dataModel, String name) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ArrayList<QFilter> filters = new ArrayList<>();
        String orderBy = "";
        if (name.equals("lowjoblevel") || name.equals("highjoblevel")) {
            Object joblevelscmId = dataModel.getDataEntity().get("joblevelscm.id");
            if (HRObjectUtils.isEmpty(joblevelscmId)) {
                beforeF7SelectEvent.setCancel(true);
                return true;
            }
            //过滤所选职务级别落中对应的序列
            QFilter joblevelQFilter = new QFilter("joblevelscm", "=", joblevelscmId);
            filters.add(joblevelQFilter);
            DynamicObject lowDy = (DynamicObject) dataModel.getValue("lowjoblevel");
            DynamicObject highDy = (DynamicObject) dataModel.getValue("highjoblevel");
            //按序列顺序过滤级别
            if (null != highDy && "lowjoblevel".equals(name)) {
                QFilter seqfilter = new QFilter("joblevelseq", "<=", highDy.get("joblevelseq"));
                filters.add(seqfilter);
            } else if (null != lowDy && "highjoblevel".equals(name)) {
                QFilter seqfilter = new QFilter("joblevelseq", ">=", lowDy.get("joblevelseq"));
                filters.add(seqfilter);
            }
            orderBy = "joblevelseq desc";
        } else if (name.equals("lowjobgrade") || name.equals("highjobgrade")) {
            Object jobgradescmId = dataModel.getDataEntity().get("jobgradescm.id");
            if (HRObjectUtils.isEmpty(jobgradescmId)) {
                beforeF7SelectEvent.setCancel(true);
                return true;
            }
            //过滤所选职务序列落中对应的职级
            QFilter jobgradeQFilter = new QFilter("jobgradescm", "=", jobgradescmId);
            filters.add(jobgradeQFilter);
            DynamicObject lowDy = (DynamicObject) dataModel.getValue("lowjobgrade");
            DynamicObject highDy = (DynamicObject) dataModel.getValue("highjobgrade");
            //按序列顺序过滤级别
            if (null != highDy && "lowjobgrade".equals(name)) {
                QFilter seqfilter = new QFilter("jobgradeseq", "<=", highDy.get("jobgradeseq"));
                filters.add(seqfilter);
            } else if (null != lowDy && "highjobgrade".equals(name)) {
                QFilter seqfilter = new QFilter("jobgradeseq", ">=", lowDy.get("jobgradeseq"));
                filters.add(seqfilter);
            }
            orderBy = "jobgradeseq desc";
        } else {
            return false;
        }
        // setQFilters replaces the picker's list filters instead of adding to them.
        showParameter.getListFilterParameter().setQFilters(filters);
        showParameter.getListFilterParameter().setOrderBy(orderBy);
        return true;
    }

    /**
     * Turns the "tlmg" system parameters into plain values. List values of multi-select entries
     * become lists of their fbasedataid ids, level and grade fields become their sequence numbers,
     * and other single references become their ids. Null values, empty lists and other types are
     * left out.
     */
    public HashMap<String, Object> getAppSystemPropertyValueMap(String[] fields) {
        Map<String, Object> appParameterMap = ExternalService.getSystemParam("tlmg");
        HashMap<String, Object> propertyMap = new HashMap<>(16);
        for (String field : fields) {
            Object value = appParameterMap.get(field);
            if (value != null) {
                if (value instanceof ArrayList) {
                    ArrayList list = (ArrayList) value;
                    if (kd.bos.util.CollectionUtils.isNotEmpty(list)) {
                        // Each list element is assumed to be a map holding an fbasedataid map with
                        // an id entry, and the ids keep the list's order.
                        Object idList = list.stream().map(p -> ((LinkedHashMap) ((LinkedHashMap) p).get("fbasedataid")).get("id")).collect(Collectors.toList());
                        propertyMap.put(field, idList);
                    }
                } else if (value instanceof LinkedHashMap) {
                    LinkedHashMap hashMap = (LinkedHashMap) value;
                    if ("lowjoblevel".equals(field) || "highjoblevel".equals(field)) {
                        Object jobLevelSeq = hashMap.get("joblevelseq");
                        propertyMap.put(field, jobLevelSeq);
                    } else if ("lowjobgrade".equals(field) || "highjobgrade".equals(field)) {
                        Object jobGradeSeq = hashMap.get("jobgradeseq");
                        propertyMap.put(field, jobGradeSeq);
                    } else {
                        Object id = hashMap.get("id");
                        propertyMap.put(field, id);
                    }
                }
            }
        }
        return propertyMap;
    }

}

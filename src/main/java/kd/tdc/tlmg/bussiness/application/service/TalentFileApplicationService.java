/*
 * Serves talent-file work at the application level: many public methods pass straight through to
 * TalentFileDomainService, while the rest orchestrate batch queries, threads and cert-quota
 * checks. batchGeneTalentFile resets per-thread flags in the shared tlmg app cache, starts a
 * monitor future that polls those flags, and runs geneTalentFile on a worker pool. geneTalentFile
 * splits employee ids into batches, gathers employee, job and position-relation data, and maps
 * admin orgs to BU ids before handing generation to the domain service. The create, update and
 * invalidate ...ByEmpPosOrgRel methods share one flow: checkParam, dedupe, classify with
 * checkSameBuTalentFileByEmpPosOrgRel, build file and relation records per BU and employee, save
 * them in one call, and report per-category id lists shaped by buildEmptyReturnData.
 */
package kd.tdc.tlmg.bussiness.application.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;
import kd.tdc.tlmg.bussiness.domain.DomainFactory;
import kd.tdc.tlmg.bussiness.domain.file.enums.InsertTalentFileErrorEnum;
import kd.tdc.tlmg.bussiness.domain.file.service.TalentFileDomainService;
import kd.tdc.tlmg.common.utils.CommonUtil;

/**
 * @Description: 人才档案服务
 */
public class TalentFileApplicationService {

    private static final Log LOG = LogFactory.getLog(TalentFileApplicationService.class);//日志对象
    /**
     * Result-map key under which batchGeneTalentFile and geneTalentFile return the set of employee
     * ids whose files were generated.
     */
    private static final String SUCCESS_EMPID_SET = "successEmpIdSet";
    /**
     * Result-map key for the error map, whose keys are InsertTalentFileErrorEnum numbers and whose
     * values are collections of employee ids.
     */
    private static final String ERROR_INFO = "errorInfo";
    /**
     * Partition size for employee-id lists in the IN queries, and the page size used by
     * listAllInfoFromTalentFile.
     */
    private static final int BATCH_EMP_LENGTH = 10000;//员工批量处理数量
    /**
     * Fixed pool of 10 threads; geneTalentFile submits the empjob and position-relation queries
     * here so the two run side by side for each batch.
     */
    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("InitTalentFileThreadPool", 10, "tlmg");//创建人才档案时使用的线程池
    /**
     * Shared by the batchGeneTalentFile init task, the getAdminOrg2BuMap batches, both halves of
     * listAllInfoFromTalentFile, and the domain generation call made from geneTalentFile.
     */
    private static final ExecutorService executorService = ThreadPools.newCachedExecutorService("InitTalentFileExecutorService", 10, 10);

    /**
     * Runs only the monitorInit polling loop, so that loop takes a thread from its own pool rather
     * than one from executorService, which the init task itself needs.
     */
    private static final ExecutorService monitorExecutorService = ThreadPools.newCachedExecutorService("TalentFileMonitorExecutorService", 10, 10);

    /**
     * One app cache for the tlmg app; every control key written here ends with a thread id, so
     * concurrent runs on different calling threads use separate entries.
     */
    private static final HRAppCacheImpl I_HR_APPCACHE = (HRAppCacheImpl)HRAppCache.get("tlmg");

    private static final HRApplicationService hrApplicationService = ServiceFactory.getService(HRApplicationService.class);
    private static final TalentFileDomainService talentFileDomainService = DomainFactory.getService(TalentFileDomainService.class);

    private static final int BATCH_LIST_EMP = 10_000;


    /**
     * Source of the employee-to-person id mapping, the cert count, person-to-employee lookups and
     * in-progress business data used by the cert and invalidation paths.
     */
    private final TalentManageApplicationService talentManageApplicationService = new TalentManageApplicationService();

    /**
     * Delegates to the domain service, passing the new and old position relation and BU ids
     * unchanged.
     */
    public ApiResult updateForTransfer(DynamicObject expDy, DynamicObject empEnDy, DynamicObject empJobDy, long buId, DynamicObject oldExpDy, long oldBuId) {
        return talentFileDomainService.updateForTransfer(expDy, empEnDy, empJobDy, buId, oldExpDy, oldBuId);
    }

    public ApiResult updateForPartTimeType(DynamicObject expDy, DynamicObject empEnDy, DynamicObject empJobDy, long buId) {
        return talentFileDomainService.updateForPartTimeType(expDy, empEnDy, empJobDy, buId);
    }

    public ApiResult updateEmpTermination(DynamicObject expDy, DynamicObject empEnDy, DynamicObject empJobDy, long buId) {
        return talentFileDomainService.updateEmpTermination(expDy, empEnDy, empJobDy, buId);
    }

    /**
     * Delegates termination of the file tied to the old employee id to the domain service.
     */
    public ApiResult terminateFile(Object oldEmployeeId, DynamicObject empEnDy) {
        return talentFileDomainService.terminateFile(oldEmployeeId, empEnDy);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] qFilters) {
        return talentFileDomainService.loadDynamicObjectArray(qFilters);
    }

    public DynamicObject queryOriginalOneById(String selectProperties, long talentFileId) {
        return talentFileDomainService.queryOriginalOneById(selectProperties, talentFileId);
    }

    /**
     * Filters by id and datastatus "1" without a current-version filter, so every enabled version
     * row with that id can come back; only datastatus, affiliateadminorg, empgroup and org are
     * selected.
     */
    public DynamicObject[] queryFilter(Long talentFileId) {
        QFilter qFilterId = new QFilter("id", "=", talentFileId);
        QFilter qFilterStatus = new QFilter("datastatus","=","1");
        QFilter[] qFilters = {qFilterId, qFilterStatus};
        return talentFileDomainService.query("datastatus,affiliateadminorg,empgroup,org", qFilters);
    }

    /**
     * Adds the iscurrentversion "1" filter and returns the first row, so callers must be sure a
     * current version exists; a result with no rows makes the index access fail.
     */
    public DynamicObject queryFilter(String selectProperties, Long talentFileId) {
        QFilter qFilterId = new QFilter("id", "=", talentFileId);
        QFilter qFilterIsCurrentVersion = new QFilter("iscurrentversion","=","1");
        QFilter[] qFilters = {qFilterId, qFilterIsCurrentVersion};

        return talentFileDomainService.query(selectProperties, qFilters)[0];
    }

    /**
     * True only when the domain query returns a non-null, non-empty array of enabled,
     * current-version files for this employee; changeEmpjobrel uses it to skip employees without
     * such a file.
     */
    public boolean isExistEnableFile(Long employeeId) {
        QFilter qFilterId = new QFilter("employee", "=", employeeId);
        QFilter qFilterStatus = new QFilter("datastatus","=","1");
        QFilter isCurrentVersionStatus = new QFilter("iscurrentversion","=","1");
        QFilter[] qFilters = {qFilterId,qFilterStatus,isCurrentVersionStatus};
        DynamicObject[] dynamicObjects = talentFileDomainService.queryOriginalArray("id", qFilters);
        return dynamicObjects != null && dynamicObjects.length != 0;
    }

    /**
     * Returns "1" if the insert-exception flag is seen, or "0" once the insert-finish flag reads
     * "1". The flags are the ones resetControlParam sets to "0" for the same thread id, so that
     * reset must come first.
     */
    private CompletableFuture<String> monitorInit() {
        //按调用线程id区分监控标识
        long threadId = Thread.currentThread().getId();
        // The thread id is read before supplyAsync because the lambda runs on a monitor-pool
        // thread, whose own id would not match the keys written by the caller. The loop has no
        // sleep or timeout; it keeps polling until one of the two flags reads "1".
        return CompletableFuture.supplyAsync(() -> {
            do {
                // The exception flag is checked first in each pass, so when both flags are "1" the
                // monitor reports "1" and logs every control value before returning.
                if ("1".equals(I_HR_APPCACHE.get("tlmg_talentfile_is_insert_exception" + threadId, String.class))) {
                    String productFinishFlag = I_HR_APPCACHE.get("tlmg_talentfile_is_product_finish" + threadId, String.class);
                    String insertFinishFlag = I_HR_APPCACHE.get("tlmg_talentfile_is_insert_finish" + threadId, String.class);
                    String insertExceptionFlag = I_HR_APPCACHE.get("tlmg_talentfile_is_insert_exception" + threadId, String.class);
                    Long insertTime = I_HR_APPCACHE.get("tlmg_talentfile_insert_time" + threadId, Long.class);
                    String insertExceptionReason = I_HR_APPCACHE.get("tlmg_talentfile_is_insert_exception_reason" + threadId, String.class);
                    String logStr = MessageFormat.format("init talentfile monitor insert exception,productFinishFlag:{0},insertFinishFlag:{1},insertExceptionFlag:{2},insertTime:{3},insertExceptionReason:{4}",
                            productFinishFlag, insertFinishFlag, insertExceptionFlag, insertTime, insertExceptionReason);
                    LOG.error(logStr);
                    return "1";
                }
            } while(!"1".equals(I_HR_APPCACHE.get("tlmg_talentfile_is_insert_finish" + threadId, String.class)));
            LOG.info("init talentfile monitor insert finish");
            return "0";
        }, monitorExecutorService);
    }

    /**
     * Must run on the thread that later calls monitorInit and passes its id to geneTalentFile.
     * Setting both flags back to "0" keeps a "1" left by an earlier run on the same thread from
     * ending the new monitor at once. The empty success set and dealt list must exist, because
     * geneTalentFile reads and appends to them without a null check.
     */
    private void resetControlParam() {
        Long threadId = Thread.currentThread().getId();//保证线程安全
        //新产生数据初始化记录
        I_HR_APPCACHE.put("tlmg_talentfile_insert_time" + threadId, 0L);
        I_HR_APPCACHE.put("tlmg_talentfile_is_insert_finish" + threadId, "0");
        I_HR_APPCACHE.put("tlmg_talentfile_is_product_finish" + threadId, "0");
        I_HR_APPCACHE.put("tlmg_talentfile_is_insert_exception" + threadId, "0");
        I_HR_APPCACHE.put("tlmg_talentfile_success_gene_talentfile_empid_set" + threadId, new HashSet<>(16));
        I_HR_APPCACHE.put("tlmg_talentfile_dealt_empid_set" + threadId, new ArrayList<>(10));
    }


    /**
     * Flags an employee only when every one of its position relations mapped to BU 0. Example:
     * relations in orgs A and B with no BU give {0:[A,B]}, size 1 with key 0, so the employee is
     * flagged; if A maps to BU 7 the map is {7:[A],0:[B]} and it is not. buIdMap is keyed by the
     * person of the first relation, and each list from groupingBy has at least one element.
     */
    private Set<Long> collectBuIsZeroEmpIdSet(Map<Long, List<DynamicObject>> expDyMap, Map<Long, Map<Long, List<Long>>> buIdMap) {
        Set<Long> empIdSet = new HashSet<>(16);
        expDyMap.forEach((employeeId, list) -> {
            Map<Long, List<Long>> map = buIdMap.get(list.get(0).get("person"));
            if (map != null && map.size() == 1 && map.containsKey(0l)) {
                empIdSet.add(employeeId);
            }
        });
        return empIdSet;
    }

    /**
     * Copies allEmpId before removing, so the caller's set is left unchanged. Example: {1,2,3}
     * minus info ids {1,3} gives {2}.
     */
    private Set<Long> collectEmpInfoIsNullEmpIdSet(Set<Long> allEmpId, Set<Long> empInfoId) {
        Set<Long> set = new HashSet<>(allEmpId);
        set.removeAll(empInfoId);
        return set;
    }

    /**
     * Same copy-then-remove difference as above; an employee missing from the position-relation
     * map (no current enabled relation) ends up in the result.
     */
    private Set<Long> collectEmpposorgrelIsNullEmpIdSet(Set<Long> allEmpId, Set<Long> empposorgrelInfoId) {
        Set<Long> set = new HashSet<>(allEmpId);
        set.removeAll(empposorgrelInfoId);
        return set;
    }

    public void update(long talentFileId, long orgId, long adminOrgId, long empGroupId) {
        talentFileDomainService.update(talentFileId, orgId, adminOrgId, empGroupId);
    }

    /**
     * 根据员工id的list获取员工基础信息
     *
     * @param employeeIdSet 员工id的集合
     * @return 员工基础信息的Map
     */
    public Map<Long, Map<String, Object>> getEmployeeMap(Set<Long> employeeIdSet) {
        // Rows without an "employee" value are dropped; the key is parsed from the value's string
        // form, and when two rows share an employee the first one is kept. A null or empty service
        // result gives an empty map.
        List<Map<String, Object>> mapList = hrApplicationService.listEmpEntRel(employeeIdSet);
        if (mapList == null || mapList.isEmpty()) {
            return new HashMap<>(16);
        }
        return mapList.stream().filter(value -> value.get("employee") != null).collect(Collectors.toMap(value -> Long.parseLong(value.get("employee").toString()), value -> value, (v1, v2) -> v1));
    }

    /**
     * 批量查询employee对应的empjob数据
     *
     * @param idSet potEmpId
     * @return employee->empjob
     */
    private Map<Long, DynamicObject> getEmpJobDyMap(Set<Long> idSet) {
        Map<Long, DynamicObject> map = new HashMap<>(16);
        List<List<Long>> list = Lists.partition(new ArrayList<>(idSet), BATCH_EMP_LENGTH);
        List<DynamicObject[]> resultList = new ArrayList<>();
        list.forEach(batchList -> {
            DynamicObject[] dynamicObjects = hrApplicationService.empJobLevelQueryByFilter("id,employee.id,joblevel,job,jobgrade", new QFilter[]{new QFilter("employee", "in", batchList), new QFilter("datastatus", "=", "1"), new QFilter("businessstatus", "=", "1"), new QFilter("iscurrentversion", "=", "1")});
            resultList.add(dynamicObjects);
        });
        if (CollectionUtils.isEmpty(resultList)) {
            return map;
        }
        List<DynamicObject> dynamicObjectList = new ArrayList<>();
        resultList.forEach(dynamicObjects -> dynamicObjectList.addAll(Arrays.asList(dynamicObjects)));
        // An employee with several matching job rows keeps only the first one, because the merge
        // function returns v1.
        return dynamicObjectList.stream().collect(Collectors.toMap(value -> value.getLong("employee.id"), value -> value, (v1, v2) -> v1));
    }

    /**
     * 批量查询employee 对应的empposorgrel数据
     *
     * @param idSet potEmpId
     * @return employee->List(empposorgrel)
     */
    private Map<Long, List<DynamicObject>> getExpMap(Set<Long> idSet) {
        Map<Long, List<DynamicObject>> map = new HashMap<>(16);
        List<List<Long>> list = Lists.partition(new ArrayList<>(idSet), BATCH_EMP_LENGTH);
        List<DynamicObject> resultList = new ArrayList<>();
        list.forEach(batchList -> {
            DynamicObject[] dynamicObjects = hrApplicationService.empPosOrgRelQueryOriginByFilter("id,adminorg,isprimary,employee,depemp,cmpemp,person,person.name,person.number,startdate,company,position,stdposition,job,apositiontype", new QFilter[]{new QFilter("employee", "in", batchList), new QFilter("businessstatus", "=", "1"), new QFilter("datastatus", "=", "1"), new QFilter("iscurrentversion", "=", "1")}, null);
            resultList.addAll(Arrays.asList(dynamicObjects));
        });
        if (CollectionUtils.isEmpty(resultList)) {
            return map;
        }
        return resultList.stream().collect(Collectors.groupingBy(value -> value.getLong("employee")));
    }

    /**
     * 获取行政组织对应所属的管理BO
     *
     * @param expDyMap 任职经历 map
     * @return person->{bu,list（org）}
     */
    private Map<Long, Map<Long, List<Long>>> getBuIdMap(Map<Long, List<DynamicObject>> expDyMap) {
        Map<Long, Map<Long, List<Long>>> buIdMap = new HashMap<>(16);
        if (CollectionUtils.isEmpty(expDyMap)) {
            return buIdMap;
        }
        Set<Long> adminOrgIdSet = new HashSet<>();
        expDyMap.forEach((id, dyList) -> {
            if (CollectionUtils.isEmpty(dyList)) {
                return;
            }
            dyList.forEach(dynamicObject -> adminOrgIdSet.add(dynamicObject.getLong("adminorg")));
        });

        Map<Long, Long> adminOrgId2BuMap = getAdminOrg2BuMap(adminOrgIdSet);


        expDyMap.forEach((id, dyList) -> {
            if (CollectionUtils.isEmpty(dyList)) {
                return;
            }
            dyList.forEach(dy -> {
                if (HRObjectUtils.isEmpty(dy)) {
                    return;
                }
                long adminOrgId = dy.getLong("adminorg");
                long perId = dy.getLong("person");
                //如果查询不到对应的bu默认为0
                long buId = CollectionUtils.isEmpty(adminOrgId2BuMap) || HRObjectUtils.isEmpty(adminOrgId2BuMap.get(adminOrgId)) ? 0L : adminOrgId2BuMap.get(adminOrgId);
                Map<Long, List<Long>> idMapping = buIdMap.get(perId);
                if (idMapping == null ) {
                    idMapping = new HashMap<>(16);
                    idMapping.put(buId, Lists.newArrayList(adminOrgId));
                    buIdMap.put(perId, idMapping);
                    return;
                }
                List<Long> adminOrgIds = idMapping.get(buId);
                if (adminOrgIds == null) {
                    idMapping.put(buId, Lists.newArrayList(adminOrgId));
                    return;
                }
                adminOrgIds.add(adminOrgId);

            });
        });
        return buIdMap;
    }

    /**
     * 行政组织BO的对应关系
     *
     * @param orgIdSet 行政组织id
     * @return 行政组织->所属BO
     */
    private Map<Long, Long> getAdminOrg2BuMap(Set<Long> orgIdSet) {
        Map<Long, Long> map = new HashMap<>(16);
        if (CollectionUtils.isEmpty(orgIdSet)) {
            return map;
        }

        List<CompletableFuture<Map<Long, Long>>> completableFutureList = new ArrayList<>();
        List<List<Long>> list = Lists.partition(new ArrayList<>(orgIdSet), 3000);
        list.forEach(batchList -> {
            CompletableFuture<Map<Long, Long>> completableFuture = CompletableFuture.supplyAsync(() -> this.batchGetAdminOrg2BuMap(batchList), executorService);
            completableFutureList.add(completableFuture);
        });
        List<Map<Long, Long>> resultList = completableFutureList.stream().map(completableFuture -> {
            try {
                return completableFuture.get(1, TimeUnit.MINUTES);//返回遍历值
            } catch (ExecutionException | TimeoutException | InterruptedException e) {
                LOG.info("getAdminOrg2BuMap-->TimeoutException:{}", e.getMessage());
                //如果超时直接返回空数据
                return new HashMap<Long, Long>(16);
            }
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(resultList)) {
            return map;
        }
        // Partitions of a set never overlap, so putAll never overwrites an entry from another
        // batch.
        resultList.forEach(map::putAll);
        LOG.info("getAdminOrg2BuMap-->map:{}", map);
        return map;
    }

    /**
     * The ...ByEmpPosOrgRel methods call this directly, without the batching or timeout of
     * getAdminOrg2BuMap, so an exception from the domain call reaches their catch blocks.
     */
    public Map<Long, Long> batchGetAdminOrg2BuMap(List<Long> adminOrgIdList) {
        return talentFileDomainService.batchGetAdminOrg2BuMap(adminOrgIdList);
    }

    public DynamicObject[] onlyQueryFieldsByFilter(String selectFields, QFilter[] qFilters) {
        return talentFileDomainService.onlyQueryFieldsByFilter(selectFields, qFilters);
    }

    /**
     * Queries entity tlmg_talentfile ordered by id, unlike onlyQueryFieldsByFilter, which goes
     * through the domain service.
     */
    public DynamicObject[] onlyQueryFieldsByFilterOrderById(String selectFields, QFilter[] qFilters) {
        return QueryServiceHelper.query("tlmg_talentfile", selectFields, qFilters, "id").toArray(new DynamicObject[0]);
    }

    /**
     * Queries entity tdcs_talentfile, ordered by id and capped at top rows.
     */
    public DynamicObjectCollection onlyQueryFieldsByFilterOrderByIdPage(final List<QFilter> qFilters, String selectProperties, int top) {
        return QueryServiceHelper.query("tdcs_talentfile",selectProperties,qFilters.toArray(new QFilter[0]), "id", top);
    }

    /**
     * Counts rows through the domain service using the same filter list a paged caller would pass.
     */
    public int onlyQueryFieldsByFilterOrderByIdCount(final List<QFilter> qFilters) {
        return talentFileDomainService.count(qFilters.toArray(new QFilter[0]));
    }


    /**
     * An empty or null input returns empty success and error structures without touching the
     * cache. Otherwise the steps run in order: reset this thread's flags, start the monitor, run
     * geneTalentFile on executorService, then block on the monitor and after that on the result.
     * If the init task fails, every requested employee is reported under SYSTEM_ERROR.
     */
    public Map<String, Object> batchGeneTalentFile(Set<Long> employeeIdSet) {
        Map<String, Object> resultMap = new HashMap<>(2);
        if (employeeIdSet == null || employeeIdSet.isEmpty()) {
            resultMap.put(SUCCESS_EMPID_SET, new HashSet<>());
            resultMap.put(ERROR_INFO, new HashMap<>(16));
            return resultMap;
        }
        //保证线程安全
        long threadId = Thread.currentThread().getId();
        //初始化辅助类
        resetControlParam();

        //监控为全局性Future
        CompletableFuture<String> monitor = monitorInit();
        //init 任务为局部future

        // rc for copy to init thread
        RequestContext rc = RequestContext.getOrCreate();
        // threadId and the request context are captured on the calling thread. The worker applies
        // the context copy before generating, and passes threadId so its cache keys match the ones
        // reset and monitored here.
        CompletableFuture<Map<String, Object>> initFuture = CompletableFuture.supplyAsync(() -> {
            RequestContext.copyAndSet(rc);
            return this.geneTalentFile(employeeIdSet, threadId);
        }, executorService).whenComplete((result, exception) -> {
            // 初始化任务异常结束时写入异常标识，使监控结束
            if (exception != null) {
                // Without this flag a failed init task would never set the finish flag, and the
                // monitor loop would keep polling forever; this flag ends it with "1".
                I_HR_APPCACHE.put("tlmg_talentfile_is_insert_exception" + threadId, "1");
            }
        });

        try {
            // Waiting on the monitor first does not skip the result: initFuture.get still waits
            // for geneTalentFile, and if that task failed, get throws ExecutionException and the
            // catch block builds the SYSTEM_ERROR result.
            monitor.get();
            return initFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            initFuture.cancel(true);
            resultMap.put(SUCCESS_EMPID_SET, new HashSet<>());
            Map<String, Object> errorInfoMap = new HashMap<>(1);
            errorInfoMap.put(InsertTalentFileErrorEnum.SYSTEM_ERROR.getNumber(), employeeIdSet);
            resultMap.put(ERROR_INFO, errorInfoMap);
            // Restores the interrupt status that was cleared when InterruptedException was thrown.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        return resultMap;
    }

    /**
     * 批量创建人才档案
     *
     * @return 成功创建的员工id的集合和失败原因
     */
    public Map<String, Object> geneTalentFile(Set<Long> employeeIdSet, long threadId) {
        Map<String, Object> map = new HashMap<>(2);
        //map值 type为key，map<type，setList>为value
        Map<String, Object> errorInfoMap = new HashMap<>(16);

        //系统级异常
        Set<Long> systemErrorEmpIdSet = new HashSet<>();

        // 开始算总时间
        long startTime = System.currentTimeMillis();
        // Used only for logging; startTime is taken once, so every later "cost time" log shows
        // elapsed time since the start of the run, not since the start of the batch.
        int totalCount = employeeIdSet.size();
        LOG.info("geneTalentFile talent file employeeIdSet.size:{},threadId:{}", totalCount, threadId);
        Set<Long> existFileEmpIdSet = new HashSet<>(16);
        Set<Long> buIsZeroEmpIdSet = new HashSet<>(16);
        Set<Long> empInfoIsNullEmpIdSet = new HashSet<>(16);
        Set<Long> empposorgrelIsNullEmpIdSet = new HashSet<>(16);

        //segmentation employeeId batch
        List<List<Long>> partitionEmpIdList = Lists.partition(new ArrayList<>(employeeIdSet), BATCH_EMP_LENGTH);
        //批量处理employees
        partitionEmpIdList.forEach(empIdList -> {
            //记录已处理的员工id
            List<Long> dealtEmpIdList = I_HR_APPCACHE.get("tlmg_talentfile_dealt_empid_set" + threadId, List.class);
            // Appends this batch to the dealt list and writes it back, so the cache entry holds
            // every id handed to a batch so far, including ids later filtered out.
            dealtEmpIdList.addAll(empIdList);
            I_HR_APPCACHE.put("tlmg_talentfile_dealt_empid_set" + threadId, dealtEmpIdList);


            // filterExistTalentFile removes ids that already have files from this set and returns
            // the same object, so partitionEmpIdSet and partitionEmpIdFilterSet are one set from
            // here on. That is why ids with existing files are not counted again as missing
            // employee info.
            Set<Long> partitionEmpIdSet = new HashSet<>(empIdList);
            Set<Long> partitionEmpIdFilterSet = this.filterExistTalentFile(partitionEmpIdSet, existFileEmpIdSet);

            Map<Long, Map<String, Object>> employeeMap = this.getEmployeeMap(partitionEmpIdFilterSet);
            // Ids with no employee-relation row are recorded here, and the job and relation
            // queries that follow use only employeeMap's keys.
            empInfoIsNullEmpIdSet.addAll(this.collectEmpInfoIsNullEmpIdSet(partitionEmpIdSet, employeeMap.keySet()));
            // blocking methods
            Future<Map<Long, DynamicObject>> empJobDyMapFuture = POOL.submit(() -> this.getEmpJobDyMap(employeeMap.keySet()));
            // Both queries are submitted before either get(), so they overlap on POOL; the gets
            // then wait for both.
            Future<Map<Long, List<DynamicObject>>> expDyMapFuture = POOL.submit(() -> this.getExpMap(employeeMap.keySet()));
            try {
                Map<Long, DynamicObject> empJobDyMap = empJobDyMapFuture.get();//同步等待先跑完
                Map<Long, List<DynamicObject>> expDyMap = expDyMapFuture.get();//同步等待先跑完

                Map<Long, Map<Long, List<Long>>> buIdMap = this.getBuIdMap(expDyMap);
                LOG.info("geneTalentFile talent file empJobDyMap size:{}", empJobDyMap.size());
                LOG.info("geneTalentFile talent file expDyMap size:{}", expDyMap.size());
                LOG.info("geneTalentFile talent file buIdMap size:{}", buIdMap.size());
                LOG.info("geneTalentFile talent file buIdMap:{}", buIdMap);
                LOG.info("geneTalentFile talent file get data cost time :{}", System.currentTimeMillis() - startTime);
                // The BU-zero and missing-relation sets are recorded before generation, but the
                // employee maps passed on are not reduced by them here.
                buIsZeroEmpIdSet.addAll(this.collectBuIsZeroEmpIdSet(expDyMap, buIdMap));

                empposorgrelIsNullEmpIdSet.addAll(this.collectEmpposorgrelIsNullEmpIdSet(employeeMap.keySet(), expDyMap.keySet()));

                // The domain call receives executorService and threadId; the shared success-set
                // cache entry is later read under the same threadId.
                talentFileDomainService.geneTalentFileMultiThread(employeeMap, empJobDyMap, expDyMap, buIdMap, executorService, threadId);

            } catch (ExecutionException | InterruptedException e) {
                // Storing the reason and setting the exception flag makes the monitor stop with
                // "1", logging that reason.
                I_HR_APPCACHE.put("tlmg_talentfile_is_insert_exception_reason" + threadId, e.getMessage());
                I_HR_APPCACHE.put("tlmg_talentfile_is_insert_exception" + threadId, "1");
                LOG.error("geneTalentFile talent error", e);
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }

            }
        });
        // 返回成功处理的employee id
        Set<Long> successGeneEmpSet = I_HR_APPCACHE.get("tlmg_talentfile_success_gene_talentfile_empid_set" + threadId, Set.class);
        // Counts only the ids the cache holds as successfully generated, not all ids handed to
        // batches.
        LOG.info("geneTalentFile talent file total count :{},get data cost time :{}", successGeneEmpSet.size(), System.currentTimeMillis() - startTime);


        map.put(SUCCESS_EMPID_SET, successGeneEmpSet);
        errorInfoMap.put(InsertTalentFileErrorEnum.SYSTEM_ERROR.getNumber(), systemErrorEmpIdSet);
        errorInfoMap.put(InsertTalentFileErrorEnum.FILE_EXIST.getNumber(), existFileEmpIdSet);
        errorInfoMap.put(InsertTalentFileErrorEnum.BU_IS_ZERO.getNumber(), buIsZeroEmpIdSet);
        errorInfoMap.put(InsertTalentFileErrorEnum.EMPINFO_IS_NULL.getNumber(), empInfoIsNullEmpIdSet);
        errorInfoMap.put(InsertTalentFileErrorEnum.EMPPOSORGREL_IS_NULL.getNumber(), empposorgrelIsNullEmpIdSet);
        map.put(ERROR_INFO, errorInfoMap);
        return map;
    }

    /**
     * Changes both arguments: ids that already have an enabled current-version file are moved from
     * partitionEmpIdSet into existFileEmpIdSet, and the same partitionEmpIdSet object is returned.
     * Example: partition {1,2,3} where 2 has a file gives {1,3}, and existFileEmpIdSet gains 2.
     */
    private Set<Long> filterExistTalentFile(Set<Long> partitionEmpIdSet, Set<Long> existFileEmpIdSet  ) {
        QFilter empFilter = new QFilter("employee", "in", partitionEmpIdSet);
        QFilter qFilterStatus = new QFilter("datastatus", "=", "1");
        QFilter isCurrentVersionStatus = new QFilter("iscurrentversion", "=", "1");
        QFilter[] qFilters = {empFilter,qFilterStatus ,isCurrentVersionStatus};
        // Entries cached for the t_tdcs_talentfile table are removed right before the query, so
        // the lookup is not served from that cache.
        DataEntityCacheManager manager = new DataEntityCacheManager("t_tdcs_talentfile");
        manager.removeByDt();
        DynamicObject[] dyArr = talentFileDomainService.query("employee", qFilters);
        LOG.info("filterExistTalentFile time:{},thread Name:{}", System.currentTimeMillis(), Thread.currentThread().getName());
        if (dyArr == null || dyArr.length == 0) {
            LOG.info("filterExistTalentFile,dyArr.len = 0");
            return partitionEmpIdSet;
        }
        LOG.info("filterExistTalentFile,dyArr.len = {}", dyArr.length);
        Arrays.stream(dyArr).forEach(dynamicObject -> {
            // The row is read as employee_id although only "employee" was selected; the
            // foreign-key id is read through that property name.
            long employeeId = dynamicObject.getLong("employee_id");
            existFileEmpIdSet.add(employeeId);
            partitionEmpIdSet.remove(employeeId);
        });
        return partitionEmpIdSet;
    }

    /**
     * Counts matching rows, then two tasks read from both ends of the id range and the results are
     * merged by employee id. Example: count 25000 gives finalCount 12501, so each side reads 2
     * pages of up to 10000 rows, and the two sides together span all 25000 rows, overlapping in
     * the middle. Overlapping rows collapse, because both maps are keyed by employee.
     */
    public Map<Long, Map<String, Object>> listAllInfoFromTalentFile(final List<QFilter> qFilterList) {
        long startTime = System.currentTimeMillis();

        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        int count = countAllEmpIdFromTalentFile(qFilterList.toArray(new QFilter[0]));
        // Half the total plus one, so the two halves together always reach at least the full
        // count; with count 0 each side still runs one page.
        count = (count / 2) + 1;

        int finalCount = count;

        //两个trunk并发执行容器
        List<CompletableFuture<Map<Long, Map<String, Object>>>> completableFutureList = new ArrayList<>();
        String selectFiled = "id,employee,person,position,apositiontype,datastatus";

        CompletableFuture<Map<Long, Map<String, Object>>> completableFutureHead = CompletableFuture.supplyAsync(() -> {
            Map<Long, Map<String, Object>> headResult = new HashMap<>(16);
            // Pages per side: finalCount / BATCH_EMP_LENGTH + 1. Example: finalCount 12501 gives 1
            // + 1 = 2.
            int batch = (finalCount / BATCH_EMP_LENGTH) + 1;
            // A holder is needed because the lambda can only capture effectively final locals; it
            // is used on one thread only.
            AtomicReference<Long> lastFid = new AtomicReference<>(0L);

            for (int i = 0; i < batch; i++) {
                // The ">=" bound re-reads the last id of the previous page, so each page after the
                // first yields at most 9999 new rows; the repeat is harmless since it overwrites
                // the same employee key.
                QFilter idQFilter = new QFilter("id", ">=", lastFid.get());
                List<QFilter> batchQFilter = new ArrayList<>();
                batchQFilter.add(idQFilter);
                batchQFilter.addAll(qFilterList);

                DataSet dataSet = talentFileDomainService.queryDataSet(selectFiled, batchQFilter.toArray(new QFilter[0]), "id asc ", BATCH_EMP_LENGTH);
                for (Row next : dataSet) {
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("person", next.getLong("person"));
                    map.put("position", next.getLong("position"));
                    map.put("apositiontype", next.getString("apositiontype"));
                    map.put("datastatus", next.get("datastatus"));
                    // When one employee has several rows, the later row in ascending id order
                    // overwrites the earlier one within this half.
                    headResult.put(next.getLong("employee"), map);
                    //记录最后一个id
                    lastFid.set(next.getLong("id"));
                }
                // Each page's DataSet is closed before the next query is issued.
                dataSet.close();
            }
            return headResult;
        }, executorService);


        CompletableFuture<Map<Long, Map<String, Object>>> completableFutureTail = CompletableFuture.supplyAsync(() -> {
            int batch = (finalCount / BATCH_EMP_LENGTH) + 1;
            Map<Long, Map<String, Object>> tailResult = new HashMap<>(16);
            //采用Long的最大值为初始化值，从最大id开始倒序查询
            AtomicReference<Long> lastFid = new AtomicReference<>(Long.MAX_VALUE);

            for (int i = 0; i < batch; i++) {
                QFilter idQFilter = new QFilter("id", "<=", lastFid.get());
                List<QFilter> batchQFilter = new ArrayList<>();
                batchQFilter.add(idQFilter);
                batchQFilter.addAll(qFilterList);
                DataSet dataSet = talentFileDomainService.queryDataSet(selectFiled, batchQFilter.toArray(new QFilter[0]), "id desc ", BATCH_EMP_LENGTH);
                //遍历对象赋属性
                for (Row next : dataSet) {
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("person", next.getLong("person"));
                    map.put("position", next.getLong("position"));
                    map.put("apositiontype", next.getString("apositiontype"));
                    map.put("datastatus", next.get("datastatus"));
                    tailResult.put(next.getLong("employee"), map);
                    //记录最后一个id
                    lastFid.set(next.getLong("id"));
                }
                dataSet.close();
            }
            return tailResult;
        }, executorService);


        completableFutureList.add(completableFutureHead);
        completableFutureList.add(completableFutureTail);

        // join rethrows a failure from either half as an unchecked CompletionException, so no
        // partial result is returned. Collecting into a Set only affects which map's value wins
        // for an employee present in both halves.
        Set<Map<Long, Map<String, Object>>> chunkResults = completableFutureList.stream().map(CompletableFuture::join).collect(Collectors.toSet());
        chunkResults.forEach(result::putAll);

        long costTime = System.currentTimeMillis() - startTime;
        LOG.info("listAllInfoFromTalentFile cost time :{},result map :{}", costTime, result.size());
        return result;
    }

    private static int countAllEmpIdFromTalentFile(QFilter[] qFilters) {
        return talentFileDomainService.count(qFilters);
    }

    /**
     * 获取任职经历列表
     *
     * @param talentFile 人才档案
     * @return 返回List
     */
    public List<Map<String, String>> getEmpPosOrgRelInfo(DynamicObject talentFile) {
        long personId = talentFile.getLong("person");
        String dataStatus = talentFile.getString("datastatus");
        List<QFilter> qFilters = Lists.newArrayList();
        qFilters.add(new QFilter("person", "=", personId));
        qFilters.add(new QFilter("iscurrentversion", "=", "1"));
        qFilters.add(new QFilter("datastatus", "=", "1"));
        if (dataStatus.equals("2")) {
            qFilters.add(new QFilter("startdate", "<=", talentFile.getDate("brled")));
        }
        String selectFiled ="startdate,enddate,company,adminorg,position,job,isprimary,postype,posstatus,workplace,startprobation,endprobation,variationtype";
        DynamicObject[] result = hrApplicationService.empPosOrgRelQueryByFilter(selectFiled, qFilters.toArray(new QFilter[0]),"startdate desc");
        List<Map<String, String>> list = new ArrayList<>(result.length);
        for (DynamicObject dynamicObject : result) {
            Map<String, String> map = new HashMap<>(16);
            map.put("empstartdate", dynamicObject.get("startdate") == null ? "" : HRDateTimeUtils.format(dynamicObject.getDate("startdate"), "yyyy-MM-dd"));
            map.put("empenddate", dynamicObject.get("enddate") == null ? "" : HRDateTimeUtils.format(dynamicObject.getDate("enddate"), "yyyy-MM-dd"));
            DynamicObject company = (DynamicObject) dynamicObject.get("company");
            map.put("empcompany", company == null ? "" : company.getString("name"));
            DynamicObject adminOrg = (DynamicObject) dynamicObject.get("adminorg");
            map.put("empadminorg", adminOrg == null ? "" : adminOrg.getString("name"));
            DynamicObject position = (DynamicObject) dynamicObject.get("position");
            map.put("empposition", position == null ? "" : position.getString("name"));
            DynamicObject job = (DynamicObject) dynamicObject.get("job");
            map.put("empjob", job == null ? "" : job.getString("name"));
            DynamicObject workplace = (DynamicObject) dynamicObject.get("workplace");
            map.put("workplace", workplace == null ? "" : workplace.getString("name"));
            DynamicObject posType = (DynamicObject) dynamicObject.get("postype");
            map.put("postype", posType == null ? "" : posType.getString("name"));
            DynamicObject variationtype = (DynamicObject) dynamicObject.get("variationtype");
            map.put("variationtype", variationtype == null ? "" : variationtype.getString("name"));
            list.add(map);
        }
        return list;
    }

    /**
     * 获取工作经历
     *
     * @param personId 人员id
     * @return 工作经历数组
     */
    public DynamicObject[] getPreWorkInfo(long personId) {
        List<QFilter> qFilters = Lists.newArrayList();
        qFilters.add(new QFilter("person", "=", personId));
        qFilters.add(new QFilter("iscurrentversion", "=", "1"));
        qFilters.add(new QFilter("datastatus", "=", "1"));
        String selectFiled ="startdate,enddate,unitname,department,duty,trade,businesstypeid,companyscale,createtime";
        return hrApplicationService.preWorkInfoQueryByFilter(selectFiled, qFilters.toArray(new QFilter[0]),"startdate desc,enddate desc,createtime desc");
    }

    /**
     * 根据personId查询项目信息
     *
     * @param personId 人员id
     * @return 返回项目信息查询结果
     */
    public DynamicObject[] getProjectInfo(long personId) {
        List<QFilter> qFilters = Lists.newArrayList();
        qFilters.add(new QFilter("person", "=", personId));
        qFilters.add(new QFilter("iscurrentversion", "=", "1"));
        qFilters.add(new QFilter("datastatus", "=", "1"));
        String selectFiled ="startdate,enddate,name,clientname,projecttype,role,duty,createtime";

        return hrApplicationService.projectInfoQueryByFilter(selectFiled, qFilters.toArray(new QFilter[0]),"startdate desc,enddate desc,createtime desc");
    }

    /**
     * 根据personId查询培训经历信息
     *
     * @param personId 人员id
     * @return 返回培训经历查询结果
     */
    public DynamicObject[] getTrainInfo(long personId) {
        List<QFilter> qFilters = Lists.newArrayList();
        qFilters.add(new QFilter("person", "=", personId));
        qFilters.add(new QFilter("iscurrentversion", "=", "1"));
        qFilters.add(new QFilter("datastatus", "=", "1"));

        String selectFiled ="startdate,enddate,name,traintype,organizer,trainmode,trainlength,description,createtime";

        return hrApplicationService.trainInfoQueryByFilter(selectFiled, qFilters.toArray(new QFilter[0]), "startdate desc,enddate desc,createtime desc");
    }

    /**
     * buildMessageBody must run first, because it fills employee and newEmpJobId from the change
     * record; any non-null return from it is a failure passed straight back. chgcategoryId is not
     * filled by it, so it must already be in the message. A missing employee makes Long.parseLong
     * fail on the text "null". A missing file or job-level row returns success without updating
     * anything.
     */
    public ApiResult changeEmpjobrel(Map<String, Object> messageBody) {
        //构建messageBody
        ApiResult returnData = buildMessageBody(messageBody);
        if (returnData != null) {
            return returnData;
        }
        Object chgCategoryIdOb = messageBody.get("chgcategoryId");
        LOG.info(MessageFormat.format("message-body-parameter-chgCategoryId:{0}", chgCategoryIdOb));
        if (Objects.isNull(chgCategoryIdOb)) {
            return ApiResult.fail(ResManager.loadKDString("变动类型ID为空。","TalentFileApplicationService_0","tdc-tlmg-business",new Object[0]));
        }
        Object employee = messageBody.get("employee");
        long employeeId = Long.parseLong(String.valueOf(employee));
        Object newEmpJobId = messageBody.get("newEmpJobId");
        if (!isExistEnableFile(employeeId)) {
            return ApiResult.success(ResManager.loadKDString("不处理不存在有效档案的人员。","TalentFileApplicationService_1","tdc-tlmg-business",new Object[0]));
        }
        DynamicObject empJobDy = hrApplicationService.empJobLevelQueryOne("id,joblevel,job,jobgrade",new QFilter[] {new QFilter("id","=",newEmpJobId)});
        if (HRObjectUtils.isEmpty(empJobDy)) {
            return ApiResult.success(ResManager.loadKDString("不处理不存在职级职等的人员。","TalentFileApplicationService_2","tdc-tlmg-business",new Object[0]));
        }
        talentFileDomainService.updateEmpJob(employee, empJobDy);
        return ApiResult.success(ResManager.loadKDString("人才档案职级职等调整处理成功。","TalentFileApplicationService_3","tdc-tlmg-business",new Object[0]));
    }

    /**
     * 更新人才档案中的职级职等
     * @param employee 员工id
     * @param empJobDy 职级职等数据
     */
    public void updateEmpJob(Long employee, DynamicObject empJobDy) {
        talentFileDomainService.updateEmpJob(employee, empJobDy);
    }


    /**
     * 根据变动记录补充messageBody
     *
     * @param messageBody 消息体
     */
    private ApiResult buildMessageBody(Map<String, Object> messageBody) {
        Map<String, Object> returnData = hrApplicationService.getChgInfoDetailByRecordId((Long) messageBody.get("recordId"));
        // Fails both when the map is empty or null and when its success flag is false; the log
        // shows errorMsg when a map was returned.
        if (CollectionUtils.isEmpty(returnData) || !((Boolean) returnData.get("success"))) {

            LOG.error("getChgInfoDetailByRecordId-records-cannot-be-queried-by-recordId,errorMsg:{}", returnData == null ? null : returnData.get("errorMsg"));
            //查询人事事务变动记录信息失败。
            return ApiResult.fail(ResManager.loadKDString("查询人事事务变动记录信息失败。","TalentFileApplicationService_6","tdc-tlmg-business",new Object[0]));
        }
        Map<String, Object> data = (Map<String, Object>) returnData.get("data");
        LOG.info("tlmg-getChgInfoDetailByRecordId:{}", data);
        List<Map<String, Object>> chgDetailList = (List<Map<String, Object>>) data.get("data");
        chgDetailList.forEach(chgDetail -> {
            String entityName = (String) chgDetail.get("entity");
            Object value = chgDetail.get("idafter");
            String chgmode = (String) chgDetail.get("chgmode");
            switch (entityName) {
                case "hrpi_employee":
                    if (!Objects.isNull(value) && (long) value != 0) {
                        messageBody.put("employee", value);
                    }
                    break;
                case "hrpi_depemp":
                    if (!Objects.isNull(value) && (long) value != 0) {
                        messageBody.put("depemp", value);
                    }
                    break;

                case "hrpi_empjobrel":
                    if (chgmode.equals("0")) {
                        messageBody.put("newEmpJobId", value);
                        break;
                    } else {
                        if (chgmode.equals("2")) {
                            messageBody.put("oldEmpJobId", value);
                        }
                    }
                    break;

                default:
                    break;
            }
        });
        LOG.info("tlmg-changeEmpjobrel-messageBody:{}", messageBody);
        return null;
    }

    /**
     *  撤销入档和终止计划任务，刷新人才档案可撤销字段
     * @param successEmpIdSet 成功生成的人才档案的员工id
     */
    public void refreshRevokeFlag(Set<Long> successEmpIdSet) {
        if (CollectionUtils.isEmpty(successEmpIdSet)) {
            return;
        }
        talentFileDomainService.refreshRevokeFlag(successEmpIdSet);
    }

    public void refreshRevokeFlagByTask(Date currDate, long currUserId) {
        talentFileDomainService.refreshRevokeFlagByTask(currDate, currUserId);
    }

    public void updateRevokeTalentFile(long employeeId, long personId) {
        talentFileDomainService.updateRevokeTalentFile(employeeId, personId);
    }

    public void updateTalentFileByParams(long employeeId, HashMap<String, Object> paramsMap) {
        talentFileDomainService.updateTalentFileByParams(employeeId, paramsMap);
    }

    /**
     * Picks the first relation in list order whose isprimary is "1". If none is primary, it picks
     * the one with the latest startdate. Example: [A(start 2020), B(start 2022)], neither primary,
     * gives B. A null or empty list gives null.
     */
    public DynamicObject getMainEmpPosOrgRel(List<DynamicObject> empPosOrgRelList) {
        LOG.info("getMainEmpPosOrgRel###empPosOrgRelList:{}", empPosOrgRelList);
        if (CollectionUtils.isEmpty(empPosOrgRelList)) {
            return null;
        }
        DynamicObject expDy = empPosOrgRelList.stream().filter(value -> HRStringUtils.equals(value.getString("isprimary"), "1")).findFirst().orElse(null);
        if(Objects.isNull(expDy)) {
            expDy = empPosOrgRelList.stream().max(Comparator.comparing(exp -> exp.getDate("startdate").getTime())).orElse(null);
        }
        LOG.info("getMainEmpPosOrgRel###expDy:{}", expDy);
        return expDy;

    }

    /**
     * Maps employees to person ids and checks them against the cert, occupies places for persons
     * listed under NEXISTID, and splits employees into used and excepted. Example: pids p1..p5
     * with NEXISTID [p4,p5], EXCEPTID [p3] and certCount 3: since 2 ≤ 3, p4 and p5 are occupied,
     * normalPids becomes [p1,p2,p4,p5], and only the employee of p3 plus any employee without a
     * person id is excepted.
     */
    public HRMServiceResult updateUsedCertCountByEmployee(List<Long> employeeIdList) {

        Map<Long, Long> empIdPidMap = talentManageApplicationService.getEmpIdPidMap(employeeIdList);
        if (CollectionUtils.isEmpty(empIdPidMap)) {
            LOG.info("updateUsedCertCountByEmployee###empIdPidMap is empty.");
            return HRMServiceResult.fail("no valid data to occupy the cert.");
        }
        List<Long> pidList = empIdPidMap.values().stream().collect(Collectors.toList());
        // The same fixed cert code and entity name are passed to every cert call in this class.
        Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByPersonId("250E313JJAPH", "tlmg_talentfile", pidList);

        List<Long> notExistPids = (List<Long>) certRstMap.getOrDefault("NEXISTID", new ArrayList<>());
        LOG.info("updateUsedCertCountByEmployee###notExistPids：{}", notExistPids);
        List<Long> exceptionPids = (List<Long>) certRstMap.getOrDefault("EXCEPTID", new ArrayList<>());
        LOG.info("updateUsedCertCountByEmployee###exceptionPids：{}", exceptionPids);
        List<Long> normalPids = CommonUtil.difference(pidList, notExistPids);
        normalPids = CommonUtil.difference(normalPids, exceptionPids);

        LOG.info("updateUsedCertCountByEmployee###normalPids：{}", normalPids);
        //Check whether the number of cert is sufficient
        int certCount = talentManageApplicationService.getCertCount();
        // Only the NEXISTID count is compared with the cert count; ids under EXCEPTID do not take
        // places here.
        if (notExistPids.size() > certCount) {
            LOG.info("updateUsedCertCountByEmployee###cert is not enough.");
            return HRMServiceResult.fail("cert is not enough, please check.");
        }
        //Determine whether the status of the cert is forbidden
        if (!CollectionUtils.isEmpty(notExistPids)) {
            Map<String, Object> verifyCert = TDCSCertCommonHelper.updateUsedCertCount("250E313JJAPH", "tlmg_talentfile", notExistPids);
            LOG.info("updateUsedCertCountByEmployee##verifyCert:{}", SerializationUtils.toJsonString(verifyCert));
            String state = (String)verifyCert.get("STATE");
            // Only a FALSE state whose data infoType is FORBIDDEN fails the call; any other FALSE
            // state carries on and counts the NEXISTID persons as used.
            if ("FALSE".equals(state)) {
                Map<String,Object> data = (Map<String,Object>)verifyCert.get("DATA");
                if (StringUtils.equals("FORBIDDEN", (String)data.get("infoType"))) {
                    LOG.info("updateUsedCertCountByEmployee###cert FORBIDDEN, please check.");
                    return HRMServiceResult.fail("cert forbidden, please check.");
                }
            }
        }

        // normalPids now equals pidList minus the EXCEPTID persons.
        normalPids.addAll(notExistPids);
        Set<Long> usedCertEmployeeIds = talentManageApplicationService.getEmpIdByPId(empIdPidMap, normalPids);
        // Employees whose person id has no mapping, or whose person is under EXCEPTID, land in
        // usedCertExceptEmployeeIds.
        List<Long> usedCertExceptEmployeeIds = CommonUtil.difference(employeeIdList, new ArrayList<>(usedCertEmployeeIds));
        Map data = Maps.newHashMap();
        data.put("usedCertEmployeeIds", new ArrayList<>(usedCertEmployeeIds));
        data.put("usedCertExceptEmployeeIds", usedCertExceptEmployeeIds);
        LOG.info("updateUsedCertCountByEmployee##data:{}", data);
        return HRMServiceResult.success(data);
    }

    /**
     * 解除人才档案名额占用
     * @param employeeIds 员工id集合
     */
    public void releaseCertByEmployee(List<Long> employeeIds) {
        if (CollectionUtils.isEmpty(employeeIds)) {
            return;
        }
        List<Long> pidByEmployee = talentManageApplicationService.getPidByEmployee(new HashSet<>(employeeIds));
        if (CollectionUtils.isEmpty(pidByEmployee)) {
            return;
        }
        TDCSCertCommonHelper.releaseCertByPid("250E313JJAPH", "tlmg_talentfile", pidByEmployee);
        LOG.info("releaseCertByEmployee successfully, pidByEmployee:{}", pidByEmployee);
    }


    /**
     * Returns null when 1 to 1000 ids are given; callers treat any non-null result as the failure
     * to return.
     */
    public HRMServiceResult checkParam(List<Long> expIdList) {
        if (CollectionUtils.isEmpty(expIdList)) {
            LOG.info("checkParam###expIdList is empty.");
            return HRMServiceResult.fail("expIdList is empty.");
        }
        if (expIdList.size() > 1000) {
            LOG.info("checkSameBuTalentFileByEmpPosOrgRel###expIdList is too long.");
            return HRMServiceResult.fail("The number of expIdList exceeded 1000");
        }
        return null;
    }

    /**
     * 检查人事信息和当前职组织有交集是否已存在档案
     * @param expIdList 人事信息id集合
     */
    public HRMServiceResult checkSameBuTalentFileByEmpPosOrgRel(List<Long> expIdList) {
        LOG.info("checkSameBuTalentFileByEmpPosOrgRel###expIdList:{}", expIdList);
        // 组装returnData
        Map<String, List<Long>> data = Maps.newHashMap();
        // The four keys start out pointing at one shared empty list and are later replaced with
        // put, never appended to.
        List<Long> emptyList = new ArrayList<>(10);
        data.put("invalidExpIds", emptyList);
        data.put("notHrBuExpIds", emptyList);
        data.put("existTalentFileExpIds", emptyList);
        data.put("notExistTalentFileExpIds", emptyList);
        if (CollectionUtils.isEmpty(expIdList)) {
            LOG.info("checkSameBuTalentFileByEmpPosOrgRel###expIdList is empty.");
            return HRMServiceResult.fail("expIdList is empty.");
        }

        if (expIdList.size() > 1000) {
            LOG.info("checkSameBuTalentFileByEmpPosOrgRel###expIdList is too long.");
            return HRMServiceResult.fail("The number of expIdList exceeded 1000");
        }

        //dedup
        expIdList = expIdList.stream().distinct().collect(Collectors.toList());
        try {
            //构造人员任职经历数据
            List<DynamicObject> empPosList = hrApplicationService.getEmpPosOrgRel(expIdList);
            if (CollectionUtils.isEmpty(empPosList)) {
                LOG.info("checkSameBuTalentFileByEmpPosOrgRel###empPosList is empty.");
                // If the service returns nothing, every requested id is reported invalid and the
                // other three lists stay empty.
                data.put("invalidExpIds", expIdList);
                return HRMServiceResult.success(data);
            }
            //adminOrg is Null 归为无效数据
            empPosList = empPosList.stream()
                            .filter(p -> p.get("adminorg") != null && p.get("employee") != null)
                            .collect(Collectors.toList());
            //获取行政组织id
            List<Long> adminOrgIdList = empPosList.stream().map(p -> p.getLong("adminorg.id")).distinct().collect(Collectors.toList());
            //获取employeeId集合
            List<Long> employeeIdList = empPosList.stream().map(p -> p.getLong("employee.id")).distinct().collect(Collectors.toList());
            LOG.info("checkSameBuTalentFileByEmpPosOrgRel###adminOrgIdList:{}, employeeIdList:{}", adminOrgIdList, employeeIdList);
            // Org2Bu
            Map<Long, Long> org2BuMap = this.batchGetAdminOrg2BuMap(adminOrgIdList);
            LOG.info("checkSameBuTalentFileByEmpPosOrgRel###org2BuMap:{}", org2BuMap);
            //bu 为0 集合
            List<Long> notHrBuExpIds = new ArrayList<>(16);
            //已存在档案的人事信息id
            List<Long> existTalentFileExpIds = new ArrayList<>(16);
            // bu->已有档案的员工
            Map<Long, Set<Long>> bu2EmpRelMap = talentFileDomainService.getTalentFileBuEmpMap(employeeIdList);
            for (DynamicObject empPosOrgRel : empPosList) {
                long empPosOrgRelId = empPosOrgRel.getLong("id");
                long adminOrgId = empPosOrgRel.getLong("adminorg.id");
                // Orgs missing from the mapping count as BU 0, the same as orgs mapped to 0.
                Long buId = org2BuMap.getOrDefault(adminOrgId, 0L);
                //获取员工所在组织的bo:buId
                if (buId.equals(0L)) {
                    notHrBuExpIds.add(empPosOrgRelId);
                    continue;
                }
                //获取员工所在组织的bo:buId下派发的档案列表
                long employeeId = empPosOrgRel.getLong("employee.id");
                // A BU with no existing files gives a new empty set, so the relation is not
                // counted as existing.
                Set<Long> employeeSets = bu2EmpRelMap.getOrDefault(buId, new HashSet<>());
                if (employeeSets.contains(employeeId)) {
                    existTalentFileExpIds.add(empPosOrgRelId);
                }

            }

            //无效数据
            List<Long> existEmpPosOrgRelIds = empPosList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
            // Invalid ids are requested ids missing from the filtered list: those not returned at
            // all, plus those dropped for a null adminorg or employee.
            List<Long> invalidExpIds = CommonUtil.difference(expIdList, existEmpPosOrgRelIds);
            data.put("invalidExpIds", invalidExpIds);
            //有效数据
            existEmpPosOrgRelIds = CommonUtil.difference(existEmpPosOrgRelIds, notHrBuExpIds);

            //不存在有效档案
            List<Long> notExistTalentFileExpIds = CommonUtil.difference(existEmpPosOrgRelIds, existTalentFileExpIds);
            data.put("notHrBuExpIds", notHrBuExpIds);
            data.put("existTalentFileExpIds", existTalentFileExpIds);
            data.put("notExistTalentFileExpIds", notExistTalentFileExpIds);
            LOG.info("checkSameBuTalentFileByEmpPosOrgRel###data:{}", data);
        } catch (Exception exception) {
            LOG.error("checkSameBuTalentFileByEmpPosOrgRel###exception:", exception);
            return HRMServiceResult.fail(exception.getMessage());
        }

        return HRMServiceResult.success(data);
    }

    /**
     * Every list in the result, including successExpIds and all ten failInfo keys, is the same
     * empty instance. Callers must replace entries with put; adding to one list would change them
     * all.
     */
    private Map<String, Object> buildEmptyReturnData() {
        // 组装returnData
        Map<String, Object> data = Maps.newHashMap();
        List<Long> emptyList = new ArrayList<>(10);
        data.put("successExpIds", emptyList);
        Map<String, List<Long>> failInfo = Maps.newHashMap();
        failInfo.put("notHrBuExpIds", emptyList);
        failInfo.put("invalidExpIds", emptyList);
        failInfo.put("existTalentFileExpIds", emptyList);
        failInfo.put("notExistTalentFileExpIds", emptyList);
        failInfo.put("certExceptExpIds", emptyList);
        failInfo.put("statusErrorExpIds", emptyList);
        failInfo.put("existUnderwayBusinessExpIds", emptyList);
        failInfo.put("unProcessedExpIds", emptyList);
        failInfo.put("needUpgradeExpIds", emptyList);
        failInfo.put("otherExpIds", emptyList);
        data.put("failInfo", failInfo);
        return data;
    }

    /**
     * 根据行政组织绑定业务协作关系，一次性创建人才档案接口
     * 前置校验：
     * 1.检查是否已存在档案
     * 2.检查是否占用名额，没有名额，组装为失败错误信息
     *
     */
    public HRMServiceResult createTalentFileByEmpPosOrgRel(List<Long> expIdList) {
        HRMServiceResult checkParamResult = checkParam(expIdList);
        if (checkParamResult != null) {
            return checkParamResult;
        }
        //dedup
        expIdList = expIdList.stream().distinct().collect(Collectors.toList());
        LOG.info("createTalentFileByEmpPosOrgRel###expIdList:{}", expIdList);
        // 组装returnData
        List<Long> emptyList = new ArrayList<>(10);
        Map<String, Object> data = this.buildEmptyReturnData();


        // distributed lock
        DLock lock = DLock.create("cache_tlmg_batchopguide_batchnewfile_lock");
        try {
            if (!lock.tryLock()) {
                LOG.error("createTalentFileByEmpPosOrgRel##lock is occupied.");
                return HRMServiceResult.fail("lock is occupied.");
            }
            HRMServiceResult checkResult = checkSameBuTalentFileByEmpPosOrgRel(expIdList);
            if (!checkResult.isSuccess()) {
                return checkResult;
            }
            Map<String, List<Long>> returnData = (Map<String, List<Long>>) checkResult.getReturnData();
            // 填充fail数据
            Map<String, List<Long>> curFailInfo = (Map<String, List<Long>>) data.get("failInfo");
            // Copies the four classification lists into failInfo; the candidate list is then
            // cleared there, since those ids are reported below in more specific categories.
            curFailInfo.putAll(returnData);
            List<Long> notExistTalentFileExpIds = returnData.get("notExistTalentFileExpIds");
            if (CollectionUtils.isEmpty(notExistTalentFileExpIds)) {
                LOG.info("createTalentFileByEmpPosOrgRel###notExistTalentFileExpIds is empty.");
                return HRMServiceResult.success(data);
            }

            curFailInfo.put("notExistTalentFileExpIds", emptyList);
            // 检查任职经历，是否为有效的任职经历
            List<DynamicObject> empPosList = hrApplicationService.getEmpPosOrgRel(notExistTalentFileExpIds);
            empPosList = empPosList.stream()
                            .filter(p -> p.get("adminorg") != null && p.get("employee") != null)
                            .collect(Collectors.toList());
            // valid exp
            List<DynamicObject> validEmpPosList = empPosList.stream().filter(p -> "1".equals(p.getString("businessstatus"))).collect(Collectors.toList());
            List<Long> validExpIds = validEmpPosList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
            LOG.info("createTalentFileByEmpPosOrgRel###validExpIds:{}", validExpIds);
            // invalid exp status
            List<Long> statusErrorExpIds = CommonUtil.difference(notExistTalentFileExpIds, validExpIds);
            curFailInfo.put("statusErrorExpIds", statusErrorExpIds);
            Set<Long> employeeIdSet = validEmpPosList.stream().map(p -> HRDyObjectPropUtil.getId(p.getDynamicObject("employee"))).collect(Collectors.toSet());
            LOG.info("createTalentFileByEmpPosOrgRel###employeeIdSet:{}", employeeIdSet);
            HRMServiceResult usedCertResult = this.updateUsedCertCountByEmployee(new ArrayList<>(employeeIdSet));
            // When cert occupation fails as a whole, all valid ids are reported as certExcept and
            // the call still returns success, with no files created.
            if (!usedCertResult.isSuccess()) {
                curFailInfo.put("certExceptExpIds", validExpIds);
                return HRMServiceResult.success(data);
            }
            Map usedCertReturnData = (Map) usedCertResult.getReturnData();
            List<Long> usedCertEmployeeIds = (List<Long>) usedCertReturnData.get("usedCertEmployeeIds");
            LOG.info("createTalentFileByEmpPosOrgRel###usedCertEmployeeIds:{}", usedCertEmployeeIds);
            List<Long> usedCertExceptEmployeeIds = (List<Long>) usedCertReturnData.get("usedCertExceptEmployeeIds");
            LOG.info("createTalentFileByEmpPosOrgRel###usedCertExceptEmployeeIds:{}", usedCertExceptEmployeeIds);
            // Relations are excluded by employee, so every relation of an excepted employee is
            // dropped, not just one.
            List<DynamicObject> certExceptExpDyList = validEmpPosList.stream().filter(p -> usedCertExceptEmployeeIds.contains(p.getLong("employee.id"))).collect(Collectors.toList());
            List<Long> certExceptExpIds = certExceptExpDyList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
            LOG.info("createTalentFileByEmpPosOrgRel###certExceptExpIds:{}", certExceptExpIds);
            curFailInfo.put("certExceptExpIds", certExceptExpIds);
            List<DynamicObject> toProcessEmpPosList = new ArrayList<>(validEmpPosList);
            toProcessEmpPosList.removeAll(certExceptExpDyList);  //validEmpPosList = toProcessEmpPosList + certExceptExpDyList
            List<Long> adminOrgIdList = toProcessEmpPosList.stream().map(p -> p.getLong("adminorg.id")).collect(Collectors.toList());
            Map<Long, Long> org2BuMap = this.batchGetAdminOrg2BuMap(adminOrgIdList);
            LOG.info("createTalentFileByEmpPosOrgRel###org2BuMap:{}", org2BuMap);
            // Groups the remaining relations by BU, with unmapped orgs grouped under 0, and then
            // by employee, so each employee gets one file per BU.
            Map<Long, List<DynamicObject>> bu2ExpDyMap = toProcessEmpPosList.stream().collect(Collectors.groupingBy(p -> org2BuMap.getOrDefault(p.getLong("adminorg.id"), 0L)));
            Map<Long, Map<String, Object>> employeeInfoMap = this.getEmployeeMap(employeeIdSet);
            Map<Long, DynamicObject> empJobDyMap = this.getEmpJobDyMap(employeeIdSet);
            List<DynamicObject> createTalentFileList = new ArrayList<>(16);
            List<DynamicObject> createTalentFileRelList = new ArrayList<>(16);
            List<Long> successExpIds = new ArrayList<>(16);
            for (Map.Entry<Long, List<DynamicObject>> buEntry : bu2ExpDyMap.entrySet()) {
                Long buId = buEntry.getKey();
                List<DynamicObject> expDyValue = buEntry.getValue();
                Map<Long, List<DynamicObject>> employee2ExpDyMap = expDyValue.stream().collect(Collectors.groupingBy(p -> p.getLong("employee.id")));
                for (Map.Entry<Long, List<DynamicObject>> employeeEntry : employee2ExpDyMap.entrySet()) {
                    Long employeeId = employeeEntry.getKey();
                    List<DynamicObject> expDyList = employeeEntry.getValue();
                    // The main relation decides the file's position fields; with no primary
                    // relation, the latest start date wins.
                    DynamicObject mainEmpPosOrgRel = this.getMainEmpPosOrgRel(expDyList);
                    if (Objects.isNull(mainEmpPosOrgRel)) {
                        LOG.info("createTalentFileByEmpPosOrgRel###mainEmpPosOrgRel is null, employeeId:{}, expDyList:{}", employeeId, expDyList);
                        continue;
                    }
                    Map<String, Object> employeeInfo = employeeInfoMap.get(employeeId);
                    DynamicObject empJobDy = empJobDyMap.get(employeeId);
                    DynamicObject curTalentFile = talentFileDomainService.generateOrUpdateTalentFileDy(null, mainEmpPosOrgRel, employeeInfo, empJobDy, buId, "1");
                    curTalentFile.set("creator_id", 1L);
                    // The history row reuses the sourcevid that generateOrUpdateTalentFileDy set
                    // on the current row, pairing the two rows.
                    DynamicObject historyTalentFile = talentFileDomainService.buildHistoryTalentFileDy(curTalentFile, curTalentFile.getLong("sourcevid"));
                    historyTalentFile.set("creator_id", 1L);
                    createTalentFileList.add(curTalentFile);
                    createTalentFileList.add(historyTalentFile);
                    //build file-exp
                    expDyList.forEach(p -> createTalentFileRelList.add(talentFileDomainService.buildTalentFileRelDy(curTalentFile, p.getLong("id"))));
                    List<Long> expIds = expDyList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
                    successExpIds.addAll(expIds);
                }
            }
            boolean saveResult = talentFileDomainService.saveTalentFile(createTalentFileList, createTalentFileRelList);
            List<Long> saveEmployeeIds = createTalentFileList.stream().filter(p -> p.get("employee") != null)
                    .map(p -> p.getLong("employee.id")).distinct().collect(Collectors.toList());
            // Runs on the employees being saved before the save result is checked, so it also runs
            // when the save failed.
            talentFileDomainService.updateCanRevokeInvalidField(saveEmployeeIds);
            if (!saveResult) {
                LOG.error("createTalentFileByEmpPosOrgRel###save talent file error.");
                // If the save fails, the cert places occupied for usedCertEmployeeIds are released
                // before returning failure.
                this.releaseCertByEmployee(usedCertEmployeeIds);
                return HRMServiceResult.fail("save talent file error.");
            }
            // otherExpIds are candidates that neither succeeded nor fell under certExcept or
            // statusError. Example: candidates [4,5,6] with 4 successful, 5 certExcept and 6
            // successful give an empty list.
            List<Long> noSuccessIds = CommonUtil.difference(notExistTalentFileExpIds, successExpIds);
            List<Long> failExpIds = CommonUtil.difference(noSuccessIds, certExceptExpIds);
            failExpIds = CommonUtil.difference(failExpIds, statusErrorExpIds);
            // 填充successExpIds
            data.put("successExpIds", successExpIds);

            // 填充failExpIds
            curFailInfo.put("otherExpIds",failExpIds);
            LOG.info("createTalentFileByEmpPosOrgRel##data:{}", data);
        } catch (Exception e) {
            LOG.error("createTalentFileByEmpPosOrgRel##error:",e);
            return HRMServiceResult.fail(e.getMessage());
        } finally {
            lock.unlock();
        }
        return HRMServiceResult.success(data);
    }


    /**
     * 根据行政组织绑定业务协作关系，一次性更新人才档案接口
     */
    public HRMServiceResult updateTalentFileByEmpPosOrgRel(List<Long> expIdList) {
        HRMServiceResult checkParamResult = checkParam(expIdList);
        if (checkParamResult != null) {
            return checkParamResult;
        }
        expIdList = expIdList.stream().distinct().collect(Collectors.toList());
        LOG.info("updateTalentFileByEmpPosOrgRel###expIdList:{}", expIdList);
        // 组装returnData
        List<Long> emptyList = new ArrayList<>(10);
        Map<String, Object> data = this.buildEmptyReturnData();
        HRMServiceResult checkResult = checkSameBuTalentFileByEmpPosOrgRel(expIdList);
        if (!checkResult.isSuccess()) {
            return checkResult;
        }
        Map<String, List<Long>> returnData = (Map<String, List<Long>>) checkResult.getReturnData();
        // 填充fail数据
        Map<String, List<Long>> curFailInfo = (Map<String, List<Long>>) data.get("failInfo");
        curFailInfo.putAll(returnData);
        List<Long> existTalentFileExpIds = returnData.get("existTalentFileExpIds");
        if (CollectionUtils.isEmpty(existTalentFileExpIds)) {
            LOG.info("updateTalentFileByEmpPosOrgRel###existTalentFileExpIds is empty.");
            return HRMServiceResult.success(data);
        }

        curFailInfo.put("existTalentFileExpIds", emptyList);
        // 检查任职经历，是否为有效的任职经历
        try {
            List<DynamicObject> empPosList = hrApplicationService.getEmpPosOrgRel(existTalentFileExpIds);
            // A null person is also dropped here, because the cert check below works on person
            // ids.
            empPosList = empPosList.stream()
                            .filter(p -> p.get("adminorg") != null && p.get("employee") != null && p.get("person") != null)
                            .collect(Collectors.toList());
            // valid exp
            List<DynamicObject> validEmpPosList = empPosList.stream().filter(p -> "1".equals(p.getString("businessstatus"))).collect(Collectors.toList());
            List<Long> validExpIdList = validEmpPosList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
            LOG.info("updateTalentFileByEmpPosOrgRel###validExpIdList:{}", validExpIdList);
            // invalid exp status
            List<Long> statusErrorExpIds = CommonUtil.difference(existTalentFileExpIds, validExpIdList);
            curFailInfo.put("statusErrorExpIds", statusErrorExpIds);

            if (CollectionUtils.isEmpty(validEmpPosList)) {
                LOG.info("updateTalentFileByEmpPosOrgRel###validEmpPosList is empty.");
                return HRMServiceResult.success(data);
            }
            Set<Long> employeeIdSet = validEmpPosList.stream().map(p -> HRDyObjectPropUtil.getId(p.getDynamicObject("employee"))).collect(Collectors.toSet());
            LOG.info("updateTalentFileByEmpPosOrgRel###employeeIdSet:{}", employeeIdSet);
            //check cert
            List<Long> certExceptExpIds = Lists.newArrayList();
            List<Long> personIds = validEmpPosList.stream().map(p -> HRDyObjectPropUtil.getId(p.getDynamicObject("person"))).distinct().collect(Collectors.toList());
            Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByPersonId("250E313JJAPH", "tlmg_talentfile", personIds);
            LOG.info("certRstMap:{}", certRstMap);
            List<Long> exceptPidList = Lists.newArrayList();
            // Unlike the create path, persons without a cert place are not given one here; they
            // are treated as failures together with EXCEPTID persons.
            if (certRstMap.containsKey("NEXISTID")) {
                List<Long> notExistPids = (List<Long>) certRstMap.get("NEXISTID");
                exceptPidList.addAll(notExistPids);
            }
            if (certRstMap.containsKey("EXCEPTID")) {
                List<Long> exceptPids = (List<Long>) certRstMap.get("EXCEPTID");
                exceptPidList.addAll(exceptPids);
            }
            if (!CollectionUtils.isEmpty(exceptPidList)) {
                LOG.info("exceptPIdList.size():{},exceptPIdList:{}", exceptPidList.size(), exceptPidList);
                List<DynamicObject> exceptEmpPosList = validEmpPosList.stream().filter(p -> exceptPidList.contains(p.getLong("person.id"))).collect(Collectors.toList());
                certExceptExpIds = exceptEmpPosList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
                curFailInfo.put("certExceptExpIds", certExceptExpIds);
                validEmpPosList.removeAll(exceptEmpPosList);
            }
            Map<Long, Map<String, Object>> employeeInfoMap = this.getEmployeeMap(employeeIdSet);
            Map<Long, DynamicObject> empJobDyMap = this.getEmpJobDyMap(employeeIdSet);
            List<Long> adminOrgIdList = validEmpPosList.stream().map(p -> p.getLong("adminorg.id")).distinct().collect(Collectors.toList());
            Map<Long, Long> org2BuMap = this.batchGetAdminOrg2BuMap(adminOrgIdList);
            LOG.info("updateTalentFileByEmpPosOrgRel###org2BuMap:{}", org2BuMap);

            Map<Long, List<DynamicObject>> bu2ExpDyMap = validEmpPosList.stream().collect(Collectors.groupingBy(p -> org2BuMap.getOrDefault(p.getLong("adminorg.id"), 0L)));
            List<Long> buIds = bu2ExpDyMap.keySet().stream().distinct().collect(Collectors.toList());
            //关联关系
            DynamicObject[] relDyArr = talentFileDomainService.queryTalentFileRelByEmployeeAndBuId(new ArrayList<>(employeeIdSet), buIds);
            List<Long> relExpIdList = Arrays.stream(relDyArr).map(p -> p.getLong("empposrel.id")).collect(Collectors.toList());
            LOG.info("updateTalentFileByEmpPosOrgRel###relExpIdList:{}", relExpIdList);
            List<Long> relBoIdList = Arrays.stream(relDyArr).map(p -> p.getLong("boid")).collect(Collectors.toList());
            LOG.info("updateTalentFileByEmpPosOrgRel###relBoIdList:{}", relBoIdList);
            //关联关系的exp
            List<DynamicObject> relExpDyList = hrApplicationService.getEmpPosOrgRel(relExpIdList);
            //curTalentFile
            DynamicObject[] curTalentFiles = talentFileDomainService.queryTalentFileByBoId(relBoIdList);
            //boid->档案
            Map<Long, List<DynamicObject>> boId2TalentFileMap = Arrays.stream(curTalentFiles).collect(Collectors.groupingBy(p -> p.getLong("boid")));
            List<DynamicObject> updateTalentFileList = Lists.newArrayList();
            List<DynamicObject> updateTalentFileRelList = Lists.newArrayList();
            List<Long> unProcessedExpIds = Lists.newArrayList();
            List<Long> needUpgradeExpIds = Lists.newArrayList();

            //group by buId
            for (Map.Entry<Long, List<DynamicObject>> buEntry : bu2ExpDyMap.entrySet()) {
                Long buId = buEntry.getKey();
                List<DynamicObject> expDyValue = buEntry.getValue();
                //group by employee
                Map<Long, List<DynamicObject>> employee2ExpDyMap = expDyValue.stream().collect(Collectors.groupingBy(p -> p.getLong("employee.id")));

                //当前员工 更新关联数据
                for (Map.Entry<Long, List<DynamicObject>> employeeEntry : employee2ExpDyMap.entrySet()) {
                    Long employeeId = employeeEntry.getKey();
                    LOG.info("updateTalentFileByEmpPosOrgRel###employeeId:{}", employeeId);
                    List<DynamicObject> expDyList = employeeEntry.getValue();
                    List<Long> empPosIds = expDyList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
                    LOG.info("updateTalentFileByEmpPosOrgRel###empPosIds:{}", empPosIds);
                    //当前bu和员工的关联关系
                    List<DynamicObject> relDyList = Arrays.stream(relDyArr)
                            .filter(p -> employeeId.equals(p.getLong("employee.id")) && buId.equals(p.getLong("org.id")))
                            .collect(Collectors.toList());
                    // With no match in the bulk result, the relation is queried again for this
                    // employee and BU. Only an empty second result marks the ids needUpgrade;
                    // otherwise they are skipped without being added to any failure list.
                    if (CollectionUtils.isEmpty(relDyList)) {
                        // relDyList为空不代表没有关联关系，因此需要再次查询
                        DynamicObject[] relData = talentFileDomainService.queryTalentFileRel(employeeId, buId);
                        if (relData.length == 0) {
                            needUpgradeExpIds.addAll(empPosIds);
                        }
                        continue;
                    }
                    //当前关联关系的boid->tlmg_talentfile
                    long boId = relDyList.get(0).getLong("boid");
                    List<DynamicObject> talentFileList = boId2TalentFileMap.get(boId);
                    LOG.info("updateTalentFileByEmpPosOrgRel###talentFileList:{}", talentFileList);
                    // Only a version with iscurrentversion true is updated; with none, the
                    // employee is skipped without being added to any failure list.
                    Optional<DynamicObject> optional = talentFileList.stream().filter(p -> Boolean.TRUE.equals(p.getBoolean("iscurrentversion"))).findFirst();
                    if (!optional.isPresent()) {
                        continue;
                    }
                    DynamicObject talentFile = optional.get();
                    //已关联的任职经历id
                    List<Long> empPosRelIds = relDyList.stream().map(p -> p.getLong("empposrel_id")).collect(Collectors.toList());
                    LOG.info("updateTalentFileByEmpPosOrgRel###empPosRelIds:{}", empPosRelIds);

                    // Relations already linked to the file are left alone. If nothing is new,
                    // every id of the employee in this BU is reported as unProcessed.
                    List<Long> newRelEmpPosIds = empPosIds.stream().filter(id -> !empPosRelIds.contains(id)).collect(Collectors.toList());
                    if (CollectionUtils.isEmpty(newRelEmpPosIds)) {
                        LOG.info("updateTalentFileByEmpPosOrgRel###newRelEmpPosIds is empty.");
                        //当前无数据需要更新
                        unProcessedExpIds.addAll(empPosIds);
                        continue;
                    }
                    //当前有需要处理的新数据
                    //生成关联数据
                    newRelEmpPosIds.forEach(empPosId -> updateTalentFileRelList.add(talentFileDomainService.buildTalentFileRelDy(talentFile, empPosId)));
                    //当前关联关系的exp列表
                    List<DynamicObject> curRelExpDyList = relExpDyList.stream()
                            .filter(p -> empPosRelIds.contains(p.getLong("id")))
                            .collect(Collectors.toList());

                    // The main relation is chosen from the already-linked relations together with
                    // the incoming ones, so an existing primary relation can still win.
                    List<DynamicObject> allExpDyList = new ArrayList<>(curRelExpDyList);
                    allExpDyList.addAll(expDyList);

                    DynamicObject mainEmpPosOrgRel = getMainEmpPosOrgRel(allExpDyList);
                    Map<String, Object> empEnMap = employeeInfoMap.get(employeeId);
                    DynamicObject empJobDy = empJobDyMap.get(employeeId);
                    // The current row is taken out before invalidTalentFile, so only older
                    // versions under the same boid are made invalid.
                    talentFileList.remove(talentFile);
                    //失效历史档案
                    List<DynamicObject> waitInvalidTalentFileList = talentFileDomainService.invalidTalentFile(talentFileList);
                    talentFileDomainService.generateOrUpdateTalentFileDy(talentFile, mainEmpPosOrgRel, empEnMap, empJobDy, buId, "1");
                    //历史档案
                    long id = ORM.create().genLongId("tlmg_talentfile");
                    DynamicObject hisTalentFile = talentFileDomainService.buildHistoryTalentFileDy(talentFile, id);
                    hisTalentFile.set("creator_id", 1L);
                    talentFile.set("sourcevid", id);
                    updateTalentFileList.addAll(waitInvalidTalentFileList);
                    updateTalentFileList.add(talentFile);
                    updateTalentFileList.add(hisTalentFile);
                }
            }

            boolean saveResult = talentFileDomainService.saveTalentFile(updateTalentFileList, updateTalentFileRelList);
            List<Long> saveEmployeeIds = updateTalentFileList.stream().filter(p -> p.get("employee") != null)
                    .map(p -> p.getLong("employee.id")).distinct().collect(Collectors.toList());
            // Runs for every employee being saved before the save result is checked.
            talentFileDomainService.updateCanRevokeInvalidField(saveEmployeeIds);
            if (!saveResult) {
                //更新人才档案，失败
                return HRMServiceResult.fail("save talent file error.");
            }

            curFailInfo.put("unProcessedExpIds", unProcessedExpIds);
            curFailInfo.put("needUpgradeExpIds", needUpgradeExpIds);
            List<Long> failExpIds = Lists.newArrayList();
            failExpIds.addAll(unProcessedExpIds);
            failExpIds.addAll(certExceptExpIds);
            failExpIds.addAll(needUpgradeExpIds);

            List<Long> successExpIds = CommonUtil.difference(validExpIdList, failExpIds);

            // 填充successExpIds
            data.put("successExpIds", successExpIds);
            LOG.info("updateTalentFileByEmpPosOrgRel##data:{}", data);

        } catch (Exception exception) {
            LOG.error("updateTalentFileByEmpPosOrgRel##Exception ", exception);
            return HRMServiceResult.fail(exception.getMessage());
        }
        return HRMServiceResult.success(data);
    }

    /**
     * 根据行政组织绑定业务协作关系，一次性失效人才档案接口
     */
    public HRMServiceResult invalidTalentFileByEmpPosOrgRel(List<Long> expIdList) {
        HRMServiceResult checkParamResult = checkParam(expIdList);
        if (checkParamResult != null) {
            return checkParamResult;
        }
        expIdList = expIdList.stream().distinct().collect(Collectors.toList());
        LOG.info("invalidTalentFileByEmpPosOrgRel###expIdList:{}", expIdList);
        // 组装returnData
        List<Long> emptyList = new ArrayList<>(10);
        Map<String, Object> data = this.buildEmptyReturnData();
        HRMServiceResult checkResult = checkSameBuTalentFileByEmpPosOrgRel(expIdList);
        if (!checkResult.isSuccess()) {
            return checkResult;
        }
        Map<String, List<Long>> returnData = (Map<String, List<Long>>) checkResult.getReturnData();
        // 填充fail数据
        Map<String, List<Long>> curFailInfo = (Map<String, List<Long>>) data.get("failInfo");
        curFailInfo.putAll(returnData);
        List<Long> existTalentFileExpIds = returnData.get("existTalentFileExpIds");
        if (CollectionUtils.isEmpty(existTalentFileExpIds)) {
            LOG.info("invalidTalentFileByEmpPosOrgRel###existTalentFileExpIds is empty.");
            return HRMServiceResult.success(data);
        }

        curFailInfo.put("existTalentFileExpIds", emptyList);
        try {
            // 检查任职经历的状态
            List<DynamicObject> empPosList = hrApplicationService.getEmpPosOrgRel(existTalentFileExpIds);
            empPosList = empPosList.stream()
                            .filter(p -> p.get("adminorg") != null && p.get("employee") != null)
                            .collect(Collectors.toList());
            List<Long> empPosIds = empPosList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
            LOG.info("invalidTalentFileByEmpPosOrgRel###empPosIds:{}", empPosIds);
            // invalid exp
            List<DynamicObject> invalidEmpPosList = empPosList.stream().filter(p -> "2".equals(p.getString("businessstatus"))).collect(Collectors.toList());
            List<Long> invalidEmpPosIdList = invalidEmpPosList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
            // Candidates not in business status "2", or dropped for a null adminorg or employee,
            // become statusErrorExpIds.
            List<Long> statusErrorExpIds = CommonUtil.difference(existTalentFileExpIds, invalidEmpPosIdList);
            curFailInfo.put("statusErrorExpIds", statusErrorExpIds);
            if (CollectionUtils.isEmpty(invalidEmpPosIdList)) {
                LOG.info("invalidTalentFileByEmpPosOrgRel###invalidEmpPosIdList is empty.");
                return HRMServiceResult.success(data);
            }
            // 此任职经历已经失效，它的员工可能存在多个档案数据
            Set<Long> employeeIdSet = invalidEmpPosList.stream().map(p -> p.getLong("employee.id")).collect(Collectors.toSet());
            LOG.info("invalidTalentFileByEmpPosOrgRel###employeeIdSet:{}", employeeIdSet);
            DynamicObject[] talentFiles = this.queryTalentFileByEmployeeIds(new ArrayList<>(employeeIdSet));
            List<Long> talentFileIds = Arrays.stream(talentFiles).map(p -> p.getLong("id")).collect(Collectors.toList());
            LOG.info("invalidTalentFileByEmpPosOrgRel###talentFileIds:{}", talentFileIds);
            // 根据employeeId 组装 bu集合
            Map<Long, Set<Long>> employee2BuMap = Arrays.stream(talentFiles).collect(Collectors.groupingBy(p -> p.getLong("employee.id"),
                    Collectors.mapping(p -> p.getLong("org.id"), Collectors.toSet())));
            LOG.info("invalidTalentFileByEmpPosOrgRel###employee2BuMap:{}", employee2BuMap);
            // 员工map
            Map<Long, Map<String, Object>> employeeInfoMap = this.getEmployeeMap(employeeIdSet);
            Map<Long, DynamicObject> empJobDyMap = this.getEmpJobDyMap(employeeIdSet);
            List<Long> adminOrgIdList = invalidEmpPosList.stream().map(p -> p.getLong("adminorg.id")).distinct().collect(Collectors.toList());
            LOG.info("invalidTalentFileByEmpPosOrgRel###adminOrgIdList:{}", adminOrgIdList);
            Map<Long, Long> org2BuMap = this.batchGetAdminOrg2BuMap(adminOrgIdList);
            LOG.info("invalidTalentFileByEmpPosOrgRel###org2BuMap:{}", org2BuMap);
            Map<Long, List<DynamicObject>> bu2ExpDyMap = invalidEmpPosList.stream().collect(Collectors.groupingBy(p -> org2BuMap.getOrDefault(p.getLong("adminorg.id"), 0L)));

            //关联数据
            DynamicObject[] relDyArr = talentFileDomainService.queryTalentFileRelByEmployee(new ArrayList<>(employeeIdSet));
            List<Long> boIdList = Arrays.stream(relDyArr).map(p -> p.getLong("boid")).distinct().collect(Collectors.toList());

            Map<Long, List<DynamicObject>> bu2RelMap = Arrays.stream(relDyArr).collect(Collectors.groupingBy(p -> p.getLong("org.id")));
            //bu-exp-map
            List<Long> relExpIds = Arrays.stream(relDyArr).map(p -> p.getLong("empposrel.id")).collect(Collectors.toList());
            //bu 人员exp
            List<DynamicObject> relExpDyList = hrApplicationService.getEmpPosOrgRel(relExpIds);
            List<Long> relExpDyAdminOrgIdList = relExpDyList.stream().map(p -> p.getLong("adminorg.id")).distinct().collect(Collectors.toList());
            Map<Long, Long> relExpOrg2BuMap = this.batchGetAdminOrg2BuMap(relExpDyAdminOrgIdList);
            LOG.info("invalidTalentFileByEmpPosOrgRel###relExpDyAdminOrgIdList:{}, relExpOrg2BuMap:{}", relExpDyAdminOrgIdList, relExpOrg2BuMap);
            // Groups the relations already linked to files by the BU of their admin org, so the
            // relations still linked in each BU can be loaded below.
            Map<Long, List<DynamicObject>> bu2RelExpDyMap = relExpDyList.stream().collect(Collectors.groupingBy(p -> relExpOrg2BuMap.getOrDefault(p.getLong("adminorg.id"), 0L)));
            //当前档案
            DynamicObject[] curTalentFiles = talentFileDomainService.queryTalentFileByBoId(boIdList);
            //boid->档案
            Map<Long, List<DynamicObject>> boId2TalentFileMap = Arrays.stream(curTalentFiles).collect(Collectors.groupingBy(p -> p.getLong("boid")));
            //名额异常的员工
            Set<Long> certExceptionEmployeeIds = new HashSet<>();
            // Collects employees whose persons are under NEXISTID or EXCEPTID. They only matter
            // when relations remain: a partial update is then refused, while a full invalidation
            // still goes ahead.
            Map<Long, Long> empIdPidMap = talentManageApplicationService.getEmpIdPidMap(new ArrayList<>(employeeIdSet));
            if (!CollectionUtils.isEmpty(empIdPidMap)) {
                List<Long> pidList = empIdPidMap.values().stream().collect(Collectors.toList());
                Map<String, Object> certRstMap = TDCSCertCommonHelper.verifyCertByPersonId("250E313JJAPH", "tlmg_talentfile", pidList);
                List<Long> notExistPids = (List<Long>) certRstMap.getOrDefault("NEXISTID", new ArrayList<>());
                LOG.info("updateUsedCertCountByEmployee###notExistPids：{}", notExistPids);
                List<Long> exceptionPids = (List<Long>) certRstMap.getOrDefault("EXCEPTID", new ArrayList<>());
                LOG.info("updateUsedCertCountByEmployee###exceptionPids：{}", exceptionPids);
                List<Long> certExceptionPids = new ArrayList<>();
                certExceptionPids.addAll(notExistPids);
                certExceptionPids.addAll(exceptionPids);
                certExceptionEmployeeIds = talentManageApplicationService.getEmpIdByPId(empIdPidMap, certExceptionPids);
            }
            //更新对象
            List<DynamicObject> updateTalentFileList = Lists.newArrayList();
            List<DynamicObject> invalidTalentFileList = Lists.newArrayList();
            List<DynamicObject> invalidRelList = Lists.newArrayList();
            //处理失效的档案
            List<Long> invalidEmpIdList = Lists.newArrayList();
            List<Long> unProcessedExpIds = Lists.newArrayList();
            List<Long> needUpgradeExpIds = Lists.newArrayList();
            List<Long> certExceptExpIds = Lists.newArrayList();
            for (Map.Entry<Long, List<DynamicObject>> buEntry : bu2ExpDyMap.entrySet()) {
                Long buId = buEntry.getKey();
                LOG.info("buEntry###buId:{}", buId);
                List<DynamicObject> expDyList = buEntry.getValue();
                List<Long> expDyIdList = expDyList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
                // bu2RelMap is keyed by the relation's org id, so a BU with no relation rows at
                // all sends all its ids to needUpgrade.
                List<DynamicObject> relList = bu2RelMap.get(buId);
                if (CollectionUtils.isEmpty(relList)) {
                    //bu下没有生成档案，需要先进行调整
                    needUpgradeExpIds.addAll(expDyIdList);
                    continue;
                }
                //关联关系按员工分组
                Map<Long, List<DynamicObject>> emp2RelDyMap = relList.stream().collect(Collectors.groupingBy(p -> p.getLong("employee.id")));
                //待失效任职经历按员工分组
                Map<Long, List<DynamicObject>> emp2ExpDyMap = expDyList.stream().collect(Collectors.groupingBy(p -> p.getLong("employee.id")));
                //当前bu下已关联的任职经历
                List<DynamicObject> empPosDyList = bu2RelExpDyMap.get(buId);
                //已关联任职经历按员工分组
                Map<Long, List<DynamicObject>> emp2AllExpDyMap = empPosDyList.stream().collect(Collectors.groupingBy(p -> p.getLong("employee.id")));
                //组织下的员工循环处理
                for (Map.Entry<Long, List<DynamicObject>> needInvalidExpEntry : emp2ExpDyMap.entrySet()) {
                    Long employeeId = needInvalidExpEntry.getKey();
                    List<DynamicObject> employeeExpList = needInvalidExpEntry.getValue();
                    LOG.info("invalidTalentFileByEmpPosOrgRel###employeeId:{}", employeeId);
                    List<Long> needInvalidExpIds = employeeExpList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
                    LOG.info("invalidTalentFileByEmpPosOrgRel###needInvalidExpIds:{}", needInvalidExpIds);
                    List<DynamicObject> curRelDyList = emp2RelDyMap.get(employeeId);
                    if (CollectionUtils.isEmpty(curRelDyList)) {
                        // curRelDyList为空不代表没有关联关系，因此需要再次查询，仍为空则需走升级流程
                        DynamicObject[] relData = talentFileDomainService.queryTalentFileRel(employeeId, buId);
                        if (relData.length == 0) {
                            needUpgradeExpIds.addAll(needInvalidExpIds);
                        }
                        continue;
                    }
                    List<Long> curRelDyIds = curRelDyList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
                    LOG.info("invalidTalentFileByEmpPosOrgRel###curRelDyIds:{}", curRelDyIds);
                    //已关联的任职经历id
                    List<Long> curRelExpIdList = curRelDyList.stream().map(p -> p.getLong("empposrel.id")).collect(Collectors.toList());
                    // Ids not linked to this employee's file in the BU are reported as
                    // unProcessed; only the linked ones go on.
                    List<Long> noDataToInvalidExpId = CommonUtil.difference(needInvalidExpIds, curRelExpIdList);
                    unProcessedExpIds.addAll(noDataToInvalidExpId);

                    List<Long> dataToInvalidExpId = CommonUtil.difference(needInvalidExpIds, noDataToInvalidExpId);
                    if (CollectionUtils.isEmpty(dataToInvalidExpId)) {
                        continue;
                    }
                    //当前有需要处理的失效数据
                    List<DynamicObject> removeRelList = new ArrayList<>();
                    List<DynamicObject> curRelEmpPosList = emp2AllExpDyMap.get(employeeId);
                    List<DynamicObject> curLoopInvalidRelList = Lists.newArrayList();
                    //处理失效的关联关系
                    for (DynamicObject relDy: curRelDyList) {
                        long empPosRelId = relDy.getLong("empposrel.id");
                        // Each linked relation among the ids being invalidated becomes an invalid
                        // relation row and is set aside, so the remaining relations can be worked
                        // out.
                        if (needInvalidExpIds.contains(empPosRelId)) {
                            DynamicObject invalidTalentFileRel = talentFileDomainService.invalidTalentFileRel(relDy);
                            curLoopInvalidRelList.add(invalidTalentFileRel);
                            removeRelList.add(relDy);
                        }
                    }
                    List<Long> removeRelIds = removeRelList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
                    LOG.info("invalidTalentFileByEmpPosOrgRel###removeRelIds:{}", removeRelIds);
                    //当前关联关系的boid->tlmg_talentfile
                    DynamicObject talentFileRelDy = curRelDyList.get(0);
                    long boId = talentFileRelDy.getLong("boid");
                    // The file list is reached through the boid of the employee's first relation
                    // in this BU.
                    List<DynamicObject> talentFileList = boId2TalentFileMap.getOrDefault(boId, new ArrayList<>());
                    List<Long> talentFileIdByBoIds = talentFileList.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
                    LOG.info("invalidTalentFileByEmpPosOrgRel###talentFileIdByBoIds:{}", talentFileIdByBoIds);
                    Optional<DynamicObject> optional = talentFileList.stream().filter(p -> Boolean.TRUE.equals(p.getBoolean("iscurrentversion"))).findFirst();
                    if (!optional.isPresent()) {
                        //不存在当前版本的档案，不处理
                        continue;
                    }
                    DynamicObject curTalentFile = optional.get();
                    Map<String, Object> empEnMap = employeeInfoMap.get(employeeId);
                    DynamicObject empJobDy = empJobDyMap.get(employeeId);
                    //判断当前人员是否存在该bu下其它关联关系,存在档案进行更新
                    List<DynamicObject> remainRelList = new ArrayList<>(curRelDyList);
                    remainRelList.removeAll(removeRelList);
                    LOG.info("invalidTalentFileByEmpPosOrgRel###remainRelList:{}", remainRelList);
                    // No relation left means the whole file goes: the current row is regenerated
                    // with status "2", and every other version takes status "2" with bsled and
                    // brled set to that row's bsled.
                    if (remainRelList.size() == 0) {
                        // For an employee with files, this is the set held in employee2BuMap, so
                        // removing the BU here is what the in-progress check later sees; the
                        // default empty set only covers an employee without files.
                        Set<Long> empBuList = employee2BuMap.getOrDefault(employeeId, new HashSet<>());
                        empBuList.remove(buId);
                        //没有其它关联关系，全部失效
                        DynamicObject invalidFile = talentFileDomainService.generateOrUpdateTalentFileDy(curTalentFile, null, empEnMap, empJobDy, buId, "2");
                        talentFileList.remove(curTalentFile);
                        if(!CollectionUtils.isEmpty(talentFileList)) {
                            Date bsled = invalidFile.getDate("bsled");
                            talentFileList.forEach(talentFile -> {
                                talentFile.set("datastatus", "2");
                                talentFile.set("bsled", bsled);
                                talentFile.set("brled", bsled);
                            });
                            invalidTalentFileList.addAll(talentFileList);
                        }
                        invalidTalentFileList.add(invalidFile);
                        invalidEmpIdList.add(employeeId);
                        invalidRelList.addAll(curLoopInvalidRelList);
                    } else {
                        // A partial update is refused for cert-exception employees; their ids
                        // become certExcept and their relations stay linked.
                        if (certExceptionEmployeeIds.contains(employeeId)) {
                            certExceptExpIds.addAll(needInvalidExpIds);
                            continue;
                        }
                        //有其它关联关系,更新档案
                        List<Long> remainExpIds = remainRelList.stream().map(p -> p.getLong("empposrel.id")).collect(Collectors.toList());
                        LOG.info("invalidTalentFileByEmpPosOrgRel###remainExpIds:{}", remainExpIds);
                        List<DynamicObject> remainExpDys = curRelEmpPosList.stream().filter(p -> remainExpIds.contains(p.getLong("id"))).collect(Collectors.toList());
                        DynamicObject mainEmpPosOrgRel = this.getMainEmpPosOrgRel(remainExpDys);
                        // As in the update path, older versions are made invalid, the current row
                        // is regenerated from the remaining relations, and a new history id
                        // becomes its sourcevid.
                        talentFileList.remove(curTalentFile);
                        //失效历史档案
                        List<DynamicObject> waitInvalidTalentFileList = talentFileDomainService.invalidTalentFile(talentFileList);
                        DynamicObject updateFile = talentFileDomainService.generateOrUpdateTalentFileDy(curTalentFile, mainEmpPosOrgRel, empEnMap, empJobDy, buId, "1");
                        //历史档案
                        long id = ORM.create().genLongId("tlmg_talentfile");
                        DynamicObject hisTalentFile = talentFileDomainService.buildHistoryTalentFileDy(updateFile, id);
                        hisTalentFile.set("creator_id", 1L);
                        updateFile.set("sourcevid", id);
                        updateTalentFileList.addAll(waitInvalidTalentFileList);
                        updateTalentFileList.add(updateFile);
                        updateTalentFileList.add(hisTalentFile);
                        invalidRelList.addAll(curLoopInvalidRelList);
                    }

                }
            }
            Map<Long, List<String>> inUnderWayMap = talentManageApplicationService.getInUnderWayData(employeeIdSet);
            LOG.info("invalidTalentFileByEmpPosOrgRel###underWayFilterSet:{}", inUnderWayMap);
            Set<Long> underWayEmployeeSets = new HashSet<>();
            // Only employees left with no BU file, and with in-progress business, are held back.
            // Their full invalidations and relation changes are dropped from the save, and their
            // certs are not released; partial updates already in updateTalentFileList are not
            // filtered.
            for (Map.Entry<Long, Set<Long>> emp2Bu: employee2BuMap.entrySet()) {
                Long employeeId = emp2Bu.getKey();
                Set<Long> buSets = emp2Bu.getValue();
                if (CollectionUtils.isEmpty(buSets)) {
                    List<String> reasons = inUnderWayMap.getOrDefault(employeeId, new ArrayList<>());
                    if (!CollectionUtils.isEmpty(reasons)) {
                        underWayEmployeeSets.add(employeeId);
                        invalidEmpIdList.remove(employeeId);
                    }
                }
            }
            //存在在途业务的员工不失效档案
            invalidTalentFileList = invalidTalentFileList.stream().filter(p -> !underWayEmployeeSets.contains(p.getLong("employee.id"))).collect(Collectors.toList());
            invalidRelList = invalidRelList.stream().filter(p -> !underWayEmployeeSets.contains(p.getLong("employee.id"))).collect(Collectors.toList());
            updateTalentFileList.addAll(invalidTalentFileList);
            boolean saveResult = talentFileDomainService.saveTalentFile(updateTalentFileList, invalidRelList);
            List<Long> saveEmployeeIds = updateTalentFileList.stream().filter(p -> p.get("employee") != null)
                    .map(p -> p.getLong("employee.id")).distinct().collect(Collectors.toList());
            // Like the other paths, this runs on the saved employees before the save result is
            // checked.
            talentFileDomainService.updateCanRevokeInvalidField(saveEmployeeIds);
            if (!saveResult) {
                //更新人才档案，失败
                LOG.error("invalidTalentFileByEmpPosOrgRel###save talent file error.");
                return HRMServiceResult.fail("save talent file error.");
            }
            List<Long> existUnderwayBusinessExpIds = invalidEmpPosList.stream()
                    .filter(p -> underWayEmployeeSets.contains(p.getLong("employee.id")))
                    .map(p-> p.getLong("id"))
                    .collect(Collectors.toList());

            curFailInfo.put("existUnderwayBusinessExpIds", existUnderwayBusinessExpIds);
            // Ids held back for in-progress business are removed before the success list is worked
            // out.
            invalidEmpPosIdList = CommonUtil.difference(invalidEmpPosIdList, existUnderwayBusinessExpIds);
            if (!CollectionUtils.isEmpty(invalidEmpIdList)) {
                // Cert places are released only for employees that have no talent file left after
                // the save, according to queryTalentFileByEmployeeId.
                DynamicObject[] talentFileArr = talentFileDomainService.queryTalentFileByEmployeeId(invalidEmpIdList);
                List<Long> existTalentFileEmpIds = Arrays.stream(talentFileArr)
                                .filter(p-> p.get("employee") != null)
                                .map(p->p.getLong("employee.id"))
                                .distinct().collect(Collectors.toList());
                LOG.info("invalidTalentFileByEmpPosOrgRel##existTalentFileEmpIds:{}", existTalentFileEmpIds);
                //取异
                invalidEmpIdList.removeAll(existTalentFileEmpIds);
                LOG.error("invalidTalentFileByEmpPosOrgRel###invalidEmpIdList:{}", invalidEmpIdList);
                this.releaseCertByEmployee(invalidEmpIdList);
            }
            curFailInfo.put("unProcessedExpIds", unProcessedExpIds);
            curFailInfo.put("needUpgradeExpIds", needUpgradeExpIds);
            curFailInfo.put("certExceptExpIds", certExceptExpIds);
            List<Long> failExpIds = Lists.newArrayList();
            failExpIds.addAll(unProcessedExpIds);
            failExpIds.addAll(needUpgradeExpIds);
            failExpIds.addAll(certExceptExpIds);
            // successExpIds are status-"2" candidates not held back and not reported as
            // unProcessed, needUpgrade or certExcept. Ids skipped for lack of a current version or
            // a bulk-relation match also end up here.
            List<Long> successExpIds = CommonUtil.difference(invalidEmpPosIdList, failExpIds);
            // 填充successExpIds
            data.put("successExpIds", successExpIds);
            LOG.info("invalidTalentFileByEmpPosOrgRel##data:{}", data);
        } catch (Exception exception) {
            LOG.error("invalidTalentFileByEmpPosOrgRel##exception ", exception);
            return HRMServiceResult.fail(exception.getMessage());
        }
        return HRMServiceResult.success(data);
    }

    /**
     * 人才档案关联关系补偿,针对存量数据的兼容处理
     */
    public void upgradeTalentFileRelData() {
        // Delegates the relation backfill to the domain service with no arguments.
        talentFileDomainService.upgradeTalentFileRelData();
    }


    /**
     * 根据员工集合返回人才档案集合
     * @param employeeIds 员工id集合
     * @return DynamicObject[]
     */
    public DynamicObject[] queryTalentFileByEmployeeIds(List<Long> employeeIds) {
        // Loads every enabled, current-version file for the given employees; the invalidation path
        // uses it to map each employee to the orgs of its files.
        DynamicObject[] talentFileArr
                = talentFileDomainService.loadDynamicObjectArray(
                        new QFilter[]{
                                new QFilter("employee", "in", employeeIds),
                                new QFilter("datastatus", "=", "1"),
                                new QFilter("iscurrentversion", "=", "1")
                        });
        return talentFileArr;

    }

}

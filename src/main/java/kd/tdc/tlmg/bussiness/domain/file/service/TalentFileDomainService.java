/*
 * Maintains employee talent files (tlmg_talentfile) with their per-relation attachment rows
 * (tlmg_talentfileatt) and link rows (tlmg_talentfile_rel), keyed by employee and business unit
 * (org). Hire, transfer, part-time and termination methods each build a TalentFileEntityService
 * from the position relation, employment and job objects plus a unit id, and let it save. Bulk
 * initialisation runs producer tasks on a supplied executor that fill three bounded queues owned
 * by this instance, while a saving task started from the entity service receives those queues; the
 * two sides coordinate through per-threadId flags in the tlmg app cache. Other methods end,
 * restore, re-version, backfill and query these rows directly.
 */
package kd.tdc.tlmg.bussiness.domain.file.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.bussiness.application.external.HRApplicationService;
import kd.tdc.tlmg.bussiness.domain.file.entityservice.TalentFileEntityService;
import kd.tdc.tlmg.common.utils.CommonUtil;

/**
 * 档案业务类
 */
public class TalentFileDomainService {
    /**
     * Static repository helpers, one per entity, shared by every instance of this class and by the
     * producer threads of the bulk initialisation.
     */
    private static final HRBaseServiceHelper TALENTFILE_ATTREPOSITORY = new HRBaseServiceHelper("tlmg_talentfileatt");
    private static final HRBaseServiceHelper TALENTFILE_REL_REPOSITORY = new HRBaseServiceHelper("tlmg_talentfile_rel");
    private static final HRBaseServiceHelper TALENTFILE_REPOSITORY = new HRBaseServiceHelper("tlmg_talentfile");
    private final static Log logger = LogFactory.getLog(TalentFileDomainService.class);
    /**
     * 档案 阻塞队列
     */
    private final BlockingQueue<DynamicObject> talentFileBlockingQueue = new ArrayBlockingQueue<>(8000);
    /**
     * 档案附表 阻塞队列
     */
    private final BlockingQueue<DynamicObject> talentFileAttBlockingQueue = new ArrayBlockingQueue<>(8000);
    /**
     * 档案关联 阻塞队列
     */
    private final BlockingQueue<DynamicObject> talentFileRelBlockingQueue = new ArrayBlockingQueue<>(8000);

    /**
     * 档案表DataSet查询使用key
     */
    private static final String ALGO_KEY = "kd.tdc.tlmg.bussiness.domain.file.service.TalentFileDomainService";

    /**
     * Application cache holding two string flags per threadId for the bulk initialisation:
     * product_finish is written "1" once all producer tasks have joined, and insert_exception is
     * read before each task submission and written "1" here when the saving task does not report
     * "1".
     */
    private static final HRAppCacheImpl IHR_APPCACHE = (HRAppCacheImpl) HRAppCache.get("tlmg");

    /**
     * Application services are looked up once per instance: externalService supplies the admin-org
     * to business-unit mapping, and hrService reads position relations.
     */
    private final ExternalApplicationService externalService = ServiceFactory.getService(ExternalApplicationService.class);

    private final HRApplicationService hrService = ServiceFactory.getService(HRApplicationService.class);

    /**
     * Threshold compared with HRDateTimeUtils.dateDiff(brled, currDate) in
     * refreshRevokeFlagByTask; only files whose difference is strictly greater lose their
     * revocable flag.
     */
    private final static long LONG_OVERTIME=86400000;
    /**
     * Creates the first file for a new employee. The existence check filters only on employee,
     * with no datastatus filter. So an employee who already has any file, even an ended one, gets
     * a success reply saying the message was already handled, and nothing is written.
     */
    public ApiResult createTalentFile(DynamicObject expDy, DynamicObject empEnDy, DynamicObject empJobDy, long buId) {
        TalentFileEntityService entityService = new TalentFileEntityService(expDy, empEnDy, empJobDy, buId);
        Long employeeId = expDy.getLong("employee_id");
        boolean exists = TALENTFILE_REPOSITORY.isExists(new QFilter("employee", QCP.equals, employeeId));
        if (exists) {
            return ApiResult.success(ResManager.loadKDString("此消息已处理，请勿重复推送。", "TalentFileDomainService_3", "tdc-tlmg-business"));
        }
        // The collection shares the blank file's dynamic type and is registered on the entity
        // service before any build step runs. The service's saveTalentFile at the end is the only
        // write in this method.
        DynamicObject talentFile = TALENTFILE_REPOSITORY.generateEmptyDynamicObject();
        DynamicObjectCollection talentFileColl = new DynamicObjectCollection(talentFile.getDynamicObjectType(), "tlmg_talentfile");
        entityService.setTalentFileColl(talentFileColl);
        entityService.buildTalentFileDy(talentFile);
        // The history copy reads sourcevid back from the object only after buildTalentFileDy has
        // filled it, so these two calls must keep this order. The attachment row is built last
        // from the same file and the incoming relation.
        entityService.copyTalentFileDy(talentFile, talentFile.getLong("sourcevid"));
        entityService.buildTalentFileAttDy(talentFile, expDy);
       return entityService.saveTalentFile();
    }

    /**
     * 档案数量查询
     */
    public int count(QFilter[] filters) {
        // Counts through the shared repository helper but passes the entity name tdcs_talentfile
        // explicitly, together with the caller's filters.
        return TALENTFILE_REPOSITORY.count("tdcs_talentfile", filters);
    }

    /**
     * 转岗转组织业务类型为兼职时
     */
    public ApiResult updateForTransfer(DynamicObject expDy, DynamicObject empEnDy, DynamicObject empJobDy, long buId, DynamicObject oldExpDy, long oldBuId) {
        // 转岗不转组织
        if (buId == oldBuId) {
            // When the new and old business units match, the part-time path alone handles the
            // change. Otherwise the old unit's files are first processed through
            // updateEmpTermination with the old relation, and only the new unit's part-time result
            // is returned; the termination result is discarded.
            return updateForPartTimeType(expDy, empEnDy, empJobDy, buId);
        }
        // 失效原有档案
        updateEmpTermination(oldExpDy, empEnDy, empJobDy, oldBuId);
        // 新增档案
        return updateForPartTimeType(expDy, empEnDy, empJobDy, buId);
    }

    /**
     * Handles a new or changed part-time post. Idempotency is keyed on the relation id: if any
     * attachment row already references expDy's id, the call returns the already-handled success
     * message without writing.
     */
    public ApiResult updateForPartTimeType(DynamicObject expDy, DynamicObject empEnDy, DynamicObject empJobDy, long buId) {
        boolean exists = TALENTFILE_ATTREPOSITORY.isExists(new QFilter("empposrel", QCP.equals, expDy.getLong("id")));
        if (exists) {
            return ApiResult.success(ResManager.loadKDString("此消息已处理，请勿重复推送。", "TalentFileDomainService_3", "tdc-tlmg-business"));
        }
        // All files of the employee in this business unit are read regardless of status. Only
        // those with datastatus "1" are kept, and that filtering happens in memory just below.
        DynamicObject[] talentFileArr = TALENTFILE_REPOSITORY.query("id,name,number,bsed,bsled,bred,brled,org,empgroup,laborreltype,laborrelstatus,affiliateadminorg,empposrel,iscurrentversion,boid,sourcevid,datastatus,modifier,modifytime,employee,person,joblevel,job,jobgrade,createtime,creator,isprimary,company,adminorg,position,stdposition,apositiontype,canrevokeinvalid",
                new QFilter[]{new QFilter("employee", "=", empEnDy.getLong("employee.id")), new QFilter("org", "=", buId)});
        DynamicObject[] talentFiles = Arrays.stream(talentFileArr).filter(talentFile -> "1".equals(talentFile.getString("datastatus"))).toArray(DynamicObject[]::new);
        logger.info("talentFileIds:{}", Arrays.stream(talentFiles).map(value -> value.getLong("id")).collect(Collectors.toList()));
        TalentFileEntityService entityService = new TalentFileEntityService(expDy, empEnDy, empJobDy, buId);
        // With no effective file in this unit, the post goes to the other-unit branch. Otherwise
        // the current-version file decides the change flag; when no file is flagged current, the
        // first effective one is used.
        if (HRArrayUtils.isEmpty(talentFiles)) {
            // 该组织下无有效档案
            entityService.handleOtherBuPartTime();
        } else {
            DynamicObject currTalentFile = Arrays.stream(talentFiles).filter(talentFile -> "1".equals(talentFile.getString("iscurrentversion"))).findFirst().orElse(talentFiles[0]);
            // isChange is false only when the incoming post is not primary and the current file's
            // linked post is primary. For example, a part-time post with isprimary "0" added next
            // to a primary post in the same unit yields false. A primary incoming post always
            // yields true.
            boolean isChange = "1".equals(expDy.getString("isprimary"))
                    || !"1".equals(currTalentFile.getDynamicObject("empposrel").get("isprimary"));
            entityService.setChange(isChange);
            DynamicObjectCollection talentFileColl = new DynamicObjectCollection(currTalentFile.getDynamicObjectType(), "tlmg_talentfile");
            entityService.setTalentFileColl(talentFileColl);
            // Passing true here, and false in updateEmpTermination, is the only difference between
            // the calls to handleSameBuPartTime in this class.
            entityService.handleSameBuPartTime(talentFiles, true);
        }
        return entityService.saveTalentFile();
    }

    /**
     * 处理离职、调动
     */
    public ApiResult updateEmpTermination(DynamicObject expDy, DynamicObject empEnDy, DynamicObject empJobDy, long buId) { // same bu empgroup all terminate
        // Handles a departure or transfer within one business unit. Only effective files of the
        // employee in buId are read, and with none the method returns a no-data success. The
        // current-version file, or the first file when none is flagged, supplies the post relation
        // that decides the branch below.
        TalentFileEntityService entityService = new TalentFileEntityService(expDy, empEnDy, empJobDy, buId);
        DynamicObject[] talentFiles = TALENTFILE_REPOSITORY.query("id,name,number,bsed,bsled,bred,brled,org,empgroup,laborreltype,laborrelstatus,affiliateadminorg,empposrel,iscurrentversion,boid,sourcevid,datastatus,modifier,modifytime,employee,person,joblevel,job,jobgrade,createtime,creator,isprimary,company,adminorg,position,stdposition,apositiontype,canrevokeinvalid",
                new QFilter[]{new QFilter("employee", "=", expDy.getLong("employee.id")), new QFilter("datastatus", "=", "1"), new QFilter("org", "=", buId)});
        if (HRArrayUtils.isEmpty(talentFiles)) {
            return ApiResult.success(ResManager.loadKDString("没有要处理的数据", "TalentFileDomainService_0", "tdc-tlmg-business"));
        }
        logger.info("talentFileIds:{}", Arrays.stream(talentFiles).map(value -> value.getLong("id")).collect(Collectors.toList()));
        DynamicObjectCollection talentFileColl = new DynamicObjectCollection(talentFiles[0].getDynamicObjectType(), "tlmg_talentfile");
        entityService.setTalentFileColl(talentFileColl);
        DynamicObject currTalentFile = Arrays.stream(talentFiles).filter(talentFile -> "1".equals(talentFile.getString("iscurrentversion"))).findFirst().orElse(talentFiles[0]);
        DynamicObject empExpDy = currTalentFile.getDynamicObject("empposrel");
        logger.info("currTalentFile-id:{}-empExpD-id:{}-businessstatus:{},expDy-businessstatus:{}",
                currTalentFile.getPkValue(),
                empExpDy.getLong("id"),
                empExpDy.getString("businessstatus"),
                expDy.getString("businessstatus"));
        // When the incoming relation is the one the file points to, the incoming object is used.
        // It carries the status from the incoming message rather than the value stored with the
        // file.
        empExpDy = expDy.getLong("id") == empExpDy.getLong("id") ? expDy : empExpDy;
        // 任职仍有效
        if ("1".equals(empExpDy.getString("businessstatus"))) {
            entityService.setExpDy(empExpDy);
            entityService.handleSameBuPartTime(talentFiles, false);
            return entityService.saveTalentFile();
        }
        // 当前任职已失效，查找同组织下其它有效任职
        DynamicObject[] talentFileAtts = TALENTFILE_ATTREPOSITORY.query("id,talentfile.org.id,boid,empposrel,empposrel.id,empposrel.businessstatus,empposrel.job,empposrel.depemp,empposrel.cmpemp,empposrel.adminorg,empposrel.isprimary,empposrel.startdate,empposrel.apositiontype",
                new QFilter[]{new QFilter("boid", "=", currTalentFile.getLong("boid")), new QFilter("empposrel", "!=", empExpDy.getLong("id"))});
        // Attachment rows with the same boid give the employee's other relations. Only those with
        // businessstatus "1" are kept, grouped by admin org. When two rows share an admin org, the
        // merge keeps the later startdate and ties go to the second row; for example, start dates
        // t1 < t2 under org 10 leave the t2 relation.
        Map<Long, DynamicObject> adminOrgEmpMap = Arrays.stream(talentFileAtts).filter(talentFileAtt -> "1".equals(talentFileAtt.get("empposrel.businessstatus"))).collect(Collectors.toMap(
                talentFileAtt -> talentFileAtt.getLong("empposrel.adminorg.id"), talentFileAtt -> talentFileAtt.getDynamicObject("empposrel"),
                (first, second) -> first.getDate("startdate").after(second.getDate("startdate")) ? first : second
        ));
        Set<Long> adminOrgIds = adminOrgEmpMap.keySet();
        // Admin orgs are mapped to business units in one batch. Orgs with no mapping give null,
        // which never equals the boxed buId, so those relations are ignored.
        Map<Long, Long> orgBuIdMapping = batchGetAdminOrg2BuMap(new ArrayList<>(adminOrgIds));
        AtomicReference<DynamicObject> beHandleExp = new AtomicReference<>(null);
        // Among relations whose admin org belongs to buId, the latest startdate wins. Each winner
        // is re-read through getTheEmpExp so the held object has the full field set, and later
        // candidates are compared against that re-read startdate. The AtomicReference only serves
        // as a holder the lambda can write to.
        adminOrgEmpMap.forEach((orgId, theEmpExp) -> {
            if (Objects.equals(orgBuIdMapping.get(orgId), buId)) {
                if (beHandleExp.get() == null) {
                    beHandleExp.set(getTheEmpExp(theEmpExp));
                } else {
                    if (beHandleExp.get().getDate("startdate").before(theEmpExp.getDate("startdate"))) {
                        beHandleExp.set(getTheEmpExp(theEmpExp));
                    }
                }
            }
        });
        logger.info("other-effective-emp:{}", beHandleExp.get());
        // With no other effective post in the unit, every effective file there is ended and added
        // to the shared collection. Otherwise the newest post becomes the entity service's
        // relation and the files are re-handled against it.
        if (Objects.isNull(beHandleExp.get())) {
            // 同组织内无其它有效兼职，失效该组织内所有档案
            Arrays.stream(talentFiles).forEach(talentFile -> {
                entityService.invalidFile(talentFile);
                talentFileColl.add(talentFile);
            });
        } else {
            // 同组织内存在其它有效任职，以最新的任职更新档案
            entityService.setExpDy(beHandleExp.get());
            entityService.handleSameBuPartTime(talentFiles, false);
        }
        return entityService.saveTalentFile();
    }

    /**
     * Re-reads one relation by id through the HR service with the wider field list the entity
     * service needs. The attachment query above carries only a few empposrel sub-fields.
     */
    private DynamicObject getTheEmpExp(DynamicObject theEmpExp) {
        return hrService.empPosOrgRelQueryOneByQFilter("id,adminorg,company,position,stdposition,isprimary,employee,depemp,cmpemp,person,job,businessstatus,startdate,apositiontype", new QFilter[]{new QFilter("id", "=", theEmpExp.getLong("id"))});
    }

    /**
     * 终止档案
     *
     * @return
     */
    public ApiResult terminateFile(Object oldEmployeeId, DynamicObject empEnDy) {
        // Ends every file of the old employee id. The query has no status filter, so when at least
        // one file is effective, all rows, including already ended ones, pass through invalidFile
        // and are written back. When none is effective, a repeated-push success message is
        // returned and nothing changes.
        logger.info("oldEmployeeId:{}", oldEmployeeId);
        DynamicObject[] fileDy = TALENTFILE_REPOSITORY.query("id,datastatus,modifier,modifytime,bsled,brled,laborreltype,laborrelstatus,canrevokeinvalid",
                new QFilter[]{new QFilter("employee", QCP.equals, oldEmployeeId)});
        boolean anyMatch = Arrays.stream(fileDy).anyMatch(item -> "1".equals(item.getString("datastatus")));
        if (!anyMatch) {
            return ApiResult.success(ResManager.loadKDString("没有此员工相关档案信息或者此员工已经失效所有档案，请勿重复推送！", "TalentFileDomainService_1", "tdc-tlmg-business"));
        }
        TalentFileEntityService entityService = new TalentFileEntityService();
        entityService.setEmpEnDy(empEnDy);
        Arrays.stream(fileDy).forEach(entityService::invalidFile);
        TALENTFILE_REPOSITORY.updateDatas(fileDy);
        //任职履历处理
        expireTalentFileRel(Sets.newHashSet((Long) oldEmployeeId));
        return ApiResult.success(ResManager.loadKDString("处理成功", "TalentFileDomainService_2", "tdc-tlmg-business"));
    }
    /**
     * 失效档案
     *
     * @return 失效档案的员工id
     */
    public Set<Long> expireFile(Set<Long> employeeIdSet) {
        // Ends the effective files of a set of employees with handInvalidFile. Returns the ids of
        // the employees that had at least one effective file, a subset of the input; employees
        // without one are left out of the result.
        DynamicObject[] fileDy = TALENTFILE_REPOSITORY.query("id,datastatus,modifier,modifytime,bsled,brled,employee,canrevokeinvalid",
                new QFilter[]{new QFilter("employee", QCP.in, employeeIdSet), new QFilter("datastatus", QCP.equals, "1")});
        Set<Long> expiredEmployeeIds = Arrays.stream(fileDy).map(dy -> dy.getLong("employee.id")).collect(Collectors.toSet());
        TalentFileEntityService entityService = new TalentFileEntityService();
        Arrays.stream(fileDy).forEach(entityService::handInvalidFile);
        TALENTFILE_REPOSITORY.updateDatas(fileDy);
        return expiredEmployeeIds;
    }

    /**
     * 数据处理-多线程
     *
     * @param employeeInfoMap
     * @param empJobDyMap
     * @param expDyMap
     * @param buIdMap
     * @param executorService
     * @param threadId
     */
    public void geneTalentFileMultiThread(Map<Long, Map<String, Object>> employeeInfoMap,
                                          Map<Long, DynamicObject> empJobDyMap,
                                          Map<Long, List<DynamicObject>> expDyMap,
                                          Map<Long,Map<Long, List<Long>>> buIdMap,
                                          ExecutorService executorService,
                                          long threadId) {
        // Both flags are reset before anything starts, which clears values left by an earlier run
        // with the same threadId. A stale insert_exception of "1" would otherwise stop task
        // submission at once.
        IHR_APPCACHE.put("tlmg_talentfile_is_product_finish" + threadId, "0");
        IHR_APPCACHE.put("tlmg_talentfile_is_insert_exception" + threadId, "0");
        long startTime = System.currentTimeMillis();
        TalentFileEntityService entityService = new TalentFileEntityService();
        logger.info("init talentfile insert data start...");
        // The saving task is started before any producer task and receives all three bounded
        // queues (capacity 8000 each) and the threadId. The queues are fields of this instance, so
        // all producers and the saving task of a call share them, and two concurrent calls on one
        // instance would share them too.
        Future<String> saveFuture = entityService.saveTalentFileFromBlockingQueue(RequestContext.get(), talentFileBlockingQueue, talentFileAttBlockingQueue,talentFileRelBlockingQueue, threadId);
        logger.info("init talentfile combine start...");
        List<CompletableFuture<Integer>> completableFutures = geneTalentDyMultiThread(expDyMap, employeeInfoMap, empJobDyMap, buIdMap, executorService, threadId);
        try {
            // Each producer future already turns its failure into 0 through exceptionally, so join
            // returns for failed tasks as well. Only after all joins is product_finish set to "1".
            // Then the saving task's result is awaited, and anything other than "1" marks
            // insert_exception.
            completableFutures.forEach(CompletableFuture::join);
            logger.info("init talentfile package data cost time :{}", System.currentTimeMillis() - startTime);
            IHR_APPCACHE.put("tlmg_talentfile_is_product_finish" + threadId, "1");
            String saveReturn = saveFuture.get();
            if ("1".equals(saveReturn)) {
                logger.info("init talentfile insert data success and cost time :{}", System.currentTimeMillis() - startTime);
            } else {
                IHR_APPCACHE.put("tlmg_talentfile_is_insert_exception" + threadId, "1");
                logger.info("init talentfile insert exception data failed and cost time :{}", System.currentTimeMillis() - startTime);
            }
        } catch (InterruptedException | ExecutionException e) {
            // Both InterruptedException and ExecutionException from the saving future restore the
            // interrupt flag and are logged. The method then returns normally with product_finish
            // already "1" and insert_exception unchanged.
            Thread.currentThread().interrupt();
            logger.error(e);
        }
    }


    /**
     * generate talentFile dynamic multi-treading
     *
     * @param expDyMap
     * @param employeeInfoMap
     * @param empJobDyMap
     * @param buIdMap
     * @param executorService
     * @param threadId
     */
    private List<CompletableFuture<Integer>> geneTalentDyMultiThread(Map<Long, List<DynamicObject>> expDyMap,
                                                                           Map<Long, Map<String, Object>> employeeInfoMap,
                                                                           Map<Long, DynamicObject> empJobDyMap,
                                                                           Map<Long,Map<Long, List<Long>>> buIdMap,
                                                                           ExecutorService executorService,
                                                                           long threadId) {
        // Submits one producer task per employee in expDyMap and returns their futures without
        // waiting. Primary keys are pre-allocated in one batch sized to the total number of
        // relations and shared through a stack, and each task takes a boid and sourcevid pair from
        // it.
        logger.info("init talentfile package talentfile start...");
        List<CompletableFuture<Integer>> completableFutureList = new ArrayList<>();
        RequestContext rc = RequestContext.get();
        AtomicInteger idSize = new AtomicInteger();
        logger.info("init talentfile package talentfile expDyMap count :{}", expDyMap.size());
        expDyMap.forEach((empId, expDyList) -> idSize.addAndGet(expDyList.size()));
        long getPkIdStartTime = System.currentTimeMillis();
        // Example: three employees with one relation each give idSize 3. The first task pops two
        // ids, the second finds one left and generates a fresh pair through createPkId, and so
        // does the third. One employee with two relations gets two ids, and that single task takes
        // both.
        long[] idArr = ORM.create().genLongIds("tlmg_talentfile", idSize.get());
        logger.info("init talentfile package talentfile batch get pkId cost time :{}", System.currentTimeMillis() - getPkIdStartTime);
        List<Long> idList = new ArrayList<>(idArr.length);
        Arrays.stream(idArr).forEach(idList::add);
        Stack<Long> pkIds = new Stack<>();
        pkIds.addAll(idList);
        logger.info("init talentfile package talentfile pkIds count :{}", pkIds.size());
        // The keys are copied to a list so the loop index can be logged with each submission.
        List<Long> keyList = new ArrayList<>(expDyMap.keySet());
        for (int i = 0; i < keyList.size(); i++) {
            Long empId = keyList.get(i);
            // The insert_exception flag is read from the cache before each submission. Once it
            // reads "1", no further tasks are submitted, while tasks already submitted keep
            // running.
            if ("1".equals(IHR_APPCACHE.get("tlmg_talentfile_is_insert_exception" + threadId, String.class))) {
                logger.error("init talentfil stop when insert data exception");
                break;
            }
            CompletableFuture<Integer> completableFuture = CompletableFuture.supplyAsync(() -> {
                // The caller's request context is copied onto the worker thread, so user ids and
                // ORM calls in the builders run under the submitting request's context.
                RequestContext.copyAndSet(rc);
                long boId, sourceVId;
                // A task needs a pair (boid and sourcevid). When fewer than two pooled ids remain,
                // it generates a fresh pair. The check and both pops are one step under the lock.
                synchronized (pkIds) {
                    if (!pkIds.isEmpty() && pkIds.size() >= 2) {
                        boId = pkIds.pop();
                        sourceVId = pkIds.pop();
                    } else {
                        long[] pkId = createPkId(2);
                        boId = pkId[0];
                        sourceVId = pkId[1];
                    }
                }
                List<DynamicObject> expDyList = expDyMap.get(empId);
                // buIdMap is keyed by person id and maps each business unit to its admin org ids.
                // For a single relation, the forEach leaves the last key it visits in buId, which
                // for a one-entry map is the only unit, and a zero unit skips the employee. A
                // missing mapping for the person throws inside the task and ends in the
                // exceptionally handler.
                if (expDyList.size() == 1) {
                    DynamicObject expDy = expDyList.get(0);
                    Map<Long, List<Long>> idMapping = buIdMap.get(expDy.getLong("person"));
                    AtomicReference<Long> buId = new AtomicReference<>(0L);
                    idMapping.forEach((key,value)->{
                        buId.set(key);
                    });
                    if (buId.get()==0){
                        logger.info("init talentfile buId == 0,person:{},idMapping:{}",expDy.getLong("person"),idMapping);
                        return 0;
                    }
                    // 对单个兼职生成档案及附表
                    productTalentFileAndTalentFileAttSingleExp(expDy, employeeInfoMap.get(expDy.getLong("employee")), empJobDyMap.get(expDy.getLong("employee")), buId.get(), boId, sourceVId);
                } else {
                    // 对多个兼职生成档案及附表
                    Map<Long, List<Long>> idMapping = buIdMap.get(expDyList.get(0).getLong("person"));
                    // With several relations, the whole person mapping goes to the multi-relation
                    // builder, which generates its own ids per business unit.
                    productTalentFileAndTalentFileAttMultiExp(expDyList, employeeInfoMap, empJobDyMap, idMapping);
                }
                return 0;
            }, executorService).exceptionally(ex -> {
                logger.error("init talent file empId:{},expDy:{},buId:{},error message:{}",
                        empId, expDyMap.get(empId), buIdMap.get(expDyMap.get(empId).get(0).getLong("person")), ex.getMessage(), ex);
                return 0;
            });
            completableFutureList.add(completableFuture);
            logger.info("init talent file deal exp count:{},completableFutureList size:{}", i, completableFutureList.size());
        }
        return completableFutureList;
    }

    /**
     * Generates count fresh tlmg_talentfile ids in one call; used when the pre-allocated stack
     * runs short.
     */
    private long[] createPkId(int count) {
        return ORM.create().genLongIds("tlmg_talentfile", count);
    }

    /**
     * Builds one employee's rows for a single relation and puts them on the instance queues: the
     * current file with the given boid and sourcevid, and its history copy. The copy reads
     * sourcevid back from the filled object, so it must follow the build. One attachment row and
     * one link row come last.
     */
    public void productTalentFileAndTalentFileAttSingleExp(DynamicObject expDy, Map<String, Object> empEnMap, DynamicObject empJobDy, long buId, long boId, long sourceVId) {
        TalentFileEntityService entityService = new TalentFileEntityService();
        entityService.setBuildNeedInit(expDy, empEnMap, empJobDy, buId);
        DynamicObject talentFileDy = TALENTFILE_REPOSITORY.generateEmptyDynamicObject();
        entityService.buildTalentFileDy2BlockingQueue(talentFileDy, talentFileBlockingQueue, boId, sourceVId);
        entityService.copyTalentFileDyMultiThread(talentFileDy, talentFileDy.getLong("sourcevid"), talentFileBlockingQueue);
        entityService.buildTalentFileAttDy2BlockingQueue(talentFileDy, expDy, talentFileAttBlockingQueue);
        entityService.buildTalentFileRelDy2BlockingQueue(talentFileDy, expDy, talentFileRelBlockingQueue);
    }

    /**
     * Builds one file per business unit for an employee with several relations. For each unit
     * other than zero, it gathers the relations whose admin org is in that unit's list. It chooses
     * the primary one, or else the latest startdate, then queues a file and history copy with
     * freshly generated ids and one link row per gathered relation.
     */
    public void productTalentFileAndTalentFileAttMultiExp(List<DynamicObject> expDyList, Map<Long, Map<String, Object>> employeeInfoMap, Map<Long, DynamicObject> empJobDyMap, Map<Long, List<Long>> idMapping) {
        logger.info("gene MultiExp :{}", expDyList);
        TalentFileEntityService entityService = new TalentFileEntityService();
        List<DynamicObject> talentFiles = Lists.newArrayList();
        idMapping.forEach((buId,adminOrgIds )->{
            if (buId==0){
                logger.info("init talentfile buId == 0,idMapping:{}",idMapping);
                return;
            }
            List<DynamicObject> expList = expDyList.stream().filter(exp -> adminOrgIds.contains(exp.getLong("adminorg"))).collect(Collectors.toList());
            // Example: relations A (primary) and B under unit 1 choose A, while C and D, neither
            // primary, under unit 2 choose whichever started later. A unit whose admin orgs match
            // no relation yields null and produces only a log line.
            DynamicObject expDy = expList.stream().filter(value -> HRStringUtils.equals(value.getString("isprimary"), "1")).findFirst().orElse(null);
            if (Objects.isNull(expDy)) {
                expDy = expList.stream().max(Comparator.comparing(exp -> exp.getDate("startdate").getTime())).orElse(null);
            }
            if (!Objects.isNull(expDy)) {
                // One entity service is reused across units. setBuildNeedInit is called again for
                // each unit before building, so each file takes that unit's id and chosen
                // relation.
                entityService.setBuildNeedInit(expDy, employeeInfoMap.get(expDy.getLong("employee")), empJobDyMap.get(expDy.getLong("employee")), buId);
                DynamicObject talentFileDy = TALENTFILE_REPOSITORY.generateEmptyDynamicObject();
                long boId = ORM.create().genLongId("tlmg_talentfile");
                long sourceVId = ORM.create().genLongId("tlmg_talentfile");
                entityService.buildTalentFileDy2BlockingQueue(talentFileDy, talentFileBlockingQueue, boId, sourceVId);
                entityService.copyTalentFileDyMultiThread(talentFileDy, talentFileDy.getLong("sourcevid"), talentFileBlockingQueue);
                talentFiles.add(talentFileDy);
                expList.forEach(exp -> entityService.buildTalentFileRelDy2BlockingQueue(talentFileDy, exp, talentFileRelBlockingQueue));
            } else {
                logger.info("init talentfile product talenfile multi exp but cannot generate talentfile:{}", expDyList);
            }
        });
        // After all units are built, every relation gets an attachment row under every file built
        // here. For example, two files and three relations produce six attachment rows.
        expDyList.forEach(expDy -> talentFiles.forEach(talentFile -> entityService.buildTalentFileAttDy2BlockingQueue(talentFile, expDy, talentFileAttBlockingQueue)));
    }

    /**
     * Moves a file to another org, admin org and employee group by versioning. Example: current
     * row 100 with sourcevid 200 gets a new history row 300 copied from it with the new values.
     * Row 100 takes the new values and sourcevid 300, row 200 gets datastatus "2" and bsled now,
     * and attachment rows of 200 are copied under 300 with new ids.
     */
    public void update(long talentFileId, long orgId, long adminOrgId, long empGroupId) {
        long newHisTalentFileId = ORM.create().genLongId("tlmg_talentfile");
        DynamicObject oldDO = TALENTFILE_REPOSITORY.loadSingle(talentFileId);
        DynamicObject newHisTalentFileDO = TALENTFILE_REPOSITORY.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(oldDO, newHisTalentFileDO);
        newHisTalentFileDO.set("id", newHisTalentFileId);
        newHisTalentFileDO.set("iscurrentversion", "0");
        newHisTalentFileDO.set("createtime", new Date());
        newHisTalentFileDO.set("creator_id", RequestContext.get().getCurrUserId());
        newHisTalentFileDO.set("modifier_id", RequestContext.get().getCurrUserId());
        newHisTalentFileDO.set("modifytime", new Date());
        newHisTalentFileDO.set("affiliateadminorg_id", adminOrgId);
        newHisTalentFileDO.set("org", orgId);
        newHisTalentFileDO.set("empgroup_id", empGroupId);
        // The new history row is marked non-current and its sourcevid is cleared to 0, the same
        // convention buildHistoryTalentFileDy uses for history rows.
        newHisTalentFileDO.set("sourcevid", 0L);
        logger.info("newHisTalentFileDO:{}", newHisTalentFileDO.toString());
        DynamicObject newTalentFileDO = TALENTFILE_REPOSITORY.loadSingle(talentFileId);
        newTalentFileDO.set("affiliateadminorg_id", adminOrgId);
        newTalentFileDO.set("org", orgId);
        newTalentFileDO.set("empgroup_id", empGroupId);
        newTalentFileDO.set("id", talentFileId);
        // The previous history id is captured before sourcevid is repointed to the new history
        // row. It is needed to end that row and to find the attachment rows to copy.
        long sourceVId = newTalentFileDO.getLong("sourcevid");
        newTalentFileDO.set("sourcevid", newHisTalentFileId);
        newTalentFileDO.set("modifier_id", RequestContext.get().getCurrUserId());
        newTalentFileDO.set("modifytime", new Date());
        DynamicObject oldHisTalentFileDO = TALENTFILE_REPOSITORY.loadSingle(sourceVId);
        long oldHisTalentFileId = oldHisTalentFileDO.getLong("id");
        oldHisTalentFileDO.set("datastatus", "2");
        oldHisTalentFileDO.set("modifier_id", RequestContext.get().getCurrUserId());
        oldHisTalentFileDO.set("modifytime", new Date());
        oldHisTalentFileDO.set("bsled", new Date());
        QFilter qFilter = new QFilter("talentfile", QCP.equals,  oldHisTalentFileId);
        QFilter[] qFilters = {qFilter};
        DynamicObject[] subDOs = TALENTFILE_ATTREPOSITORY.loadDynamicObjectArray(qFilters);
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        Arrays.stream(subDOs).forEach(dynamicObject -> {
            DynamicObject newDOAtt = TALENTFILE_ATTREPOSITORY.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(dynamicObject, newDOAtt);
            newDOAtt.set("id", ORM.create().genLongId("tlmg_talentfileatt"));
            newDOAtt.set("talentfile", newHisTalentFileDO);
            dynamicObjectCollection.add(newDOAtt);
        });
        // Link rows are matched by boid equal to talentFileId, which relies on the current row's
        // id being its boid, as generateOrUpdateTalentFileDy sets for new files. Only their org is
        // changed.
        QFilter boIdFilter = new QFilter("boid", QCP.equals, talentFileId);
        DynamicObject[] dynamicObjectArrRel = TALENTFILE_REL_REPOSITORY.query("org", new QFilter[]{boIdFilter});
        if (dynamicObjectArrRel != null && dynamicObjectArrRel.length > 0) {
            Arrays.stream(dynamicObjectArrRel).forEach(dynamicObject -> dynamicObject.set("org", orgId));
        }
        // All five writes share one required transaction. On any exception, the transaction is
        // marked for rollback and the error is only logged, so the caller gets no signal that
        // nothing was saved.
        TXHandle txhandle = TX.required();
        try {
            TALENTFILE_REPOSITORY.updateDataOne(newTalentFileDO);
            TALENTFILE_REPOSITORY.updateDataOne(oldHisTalentFileDO);
            TALENTFILE_REPOSITORY.saveOne(newHisTalentFileDO);
            TALENTFILE_ATTREPOSITORY.save(dynamicObjectCollection);
            TALENTFILE_REL_REPOSITORY.save(dynamicObjectArrRel);
        } catch (Exception exc) {
            logger.error(exc);
            txhandle.markRollback();
        } finally {
            txhandle.close();
        }
    }

    public DynamicObject queryOriginalOneById(String selectProperties, long talentFileId) {
        return TALENTFILE_REPOSITORY.queryOriginalOne(selectProperties, talentFileId);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] qFilters) {
        return TALENTFILE_REPOSITORY.query(selectProperties, qFilters);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] qFilters) {
        return TALENTFILE_REPOSITORY.queryOriginalArray(selectProperties, qFilters);
    }

    public DataSet queryDataSet(String selectProperties, QFilter[] qFilters, String orderBys, int top) {
        // DataSet queries are tagged with ALGO_KEY and limited to top rows in the given order.
        return TALENTFILE_REPOSITORY.queryDataSet(ALGO_KEY, selectProperties, qFilters, orderBys, top);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] qFilters) {
        return TALENTFILE_REPOSITORY.loadDynamicObjectArray(qFilters);
    }

    /**
     * Builds an admin-org to business-unit map from the external service. An empty reply gives an
     * empty map, admin orgs absent from the reply are missing keys, and a repeated admin org keeps
     * the last unit returned.
     */
    public Map<Long,Long> batchGetAdminOrg2BuMap(List<Long> adminOrgIdList) {
        Map<Long,Long> map = new HashMap<>(16);
        List<Map<String, Long>> hrBuByBusinessTypeList = externalService.getHrBuByBusinessType(adminOrgIdList);
        if (CollectionUtils.isEmpty(hrBuByBusinessTypeList)){
            return map;
        }
        hrBuByBusinessTypeList.forEach(resultMap->{
            map.put(resultMap.get("adminOrgId"), resultMap.get("hrBuId"));
        });
        return map;
    }
    /**
     * @desc 仅查询字段
     * @param selectFields
     * @param qFilters
     * @return
     */
    public DynamicObject[] onlyQueryFieldsByFilter(String selectFields, QFilter[] qFilters) {
        // Same repository call as queryOriginalArray, exposed under another name.
        return TALENTFILE_REPOSITORY.queryOriginalArray(selectFields, qFilters);
    }



    /**
     * method: 职级职等变动时更新档案中的职级、职等字段。
     * param: employee: 员工
     * @param empJobDy: 员工任职业务对象
     */
    public void updateEmpJob(Object employee, DynamicObject empJobDy) {
        // Copies joblevel and jobgrade from the job object to every file of the employee with
        // datastatus "1". The filter does not check iscurrentversion, so effective history rows
        // are updated too.
        QFilter qFilterId = new QFilter("employee", QCP.equals, employee);
        QFilter qFilterStatus = new QFilter("datastatus", QCP.equals, "1");
        QFilter[] qFilters = new QFilter[]{qFilterId, qFilterStatus};
        DynamicObject[] fileDys = TALENTFILE_REPOSITORY.query("id,datastatus,modifier,modifytime,joblevel,jobgrade,employee,org,job", qFilters);
        Arrays.stream(fileDys).forEach(talentFile -> {
            talentFile.set("modifier", RequestContext.get().getCurrUserId());
            talentFile.set("modifytime", new Date());
            talentFile.set("joblevel", empJobDy.get("joblevel"));
            talentFile.set("jobgrade", empJobDy.get("jobgrade"));
        });
        TALENTFILE_REPOSITORY.updateDatas(fileDys);
    }

    /**
     * 将已经还原的档案状态标识修改
     *
     * @param successEmpIdSet 档案还原成功的员工id
     */
    public void refreshRevokeFlag(Set<Long> successEmpIdSet) {
        // Clears canrevokeinvalid on the ended (datastatus "2") files of the given employees that
        // still allow revocation. updateRevokeTalentFile selects only flagged files, so these
        // files can no longer be restored through it.
        QFilter qFilterId = new QFilter("employee", QCP.in, successEmpIdSet);
        QFilter qFilterStatus = new QFilter("datastatus", QCP.equals, "2");
        QFilter qFilterFlag = new QFilter("canrevokeinvalid", QCP.equals, true);
        QFilter[] qFilters = new QFilter[]{qFilterId, qFilterStatus, qFilterFlag};
        DynamicObject[] fileDys = TALENTFILE_REPOSITORY.query("id,datastatus,modifier,modifytime,employee,canrevokeinvalid", qFilters);
        Arrays.stream(fileDys).forEach(talentFile -> {
            talentFile.set("modifier", RequestContext.get().getCurrUserId());
            talentFile.set("modifytime",new Date());
            talentFile.set("canrevokeinvalid", false);
        });
        TALENTFILE_REPOSITORY.updateDatas(fileDys);
    }

    /**
     * 将已经超期的档案状态标识修改
     *
     * @param currDate 当前时间
     * @param currUserId 当前员工
     */
    public void refreshRevokeFlagByTask(Date currDate,long currUserId) {
        // Scheduled clean-up across all employees. Among ended files that can still be revoked,
        // those for which HRDateTimeUtils.dateDiff(brled, currDate) exceeds LONG_OVERTIME lose the
        // flag, stamped with the given user and date.
        QFilter qFilterStatus = new QFilter("datastatus", QCP.equals, "2");
        QFilter qFilterFlag = new QFilter("canrevokeinvalid", QCP.equals, true);
        QFilter[] qFilters = new QFilter[]{ qFilterStatus, qFilterFlag};
        DynamicObject[] files = TALENTFILE_REPOSITORY.query("id,datastatus,modifier,modifytime,employee,canrevokeinvalid,brled", qFilters);
        List<DynamicObject> fileDys  = Arrays.stream(files).filter(dy->{
            Date brled= dy.getDate("brled");
            return HRDateTimeUtils.dateDiff( brled,currDate)>LONG_OVERTIME;
        }).collect(Collectors.toList());
        fileDys.forEach(talentFile -> {
            talentFile.set("modifier", currUserId);
            talentFile.set("modifytime", currDate);
            talentFile.set("canrevokeinvalid", false);
        });
        // 更新
        TXHandle txhandle = TX.required();
        // The update runs in a required transaction. A failure marks it for rollback, is logged
        // and ends the method without rethrowing.
        try {
            TALENTFILE_REPOSITORY.updateDatas(fileDys.toArray(new DynamicObject[0]));
        } catch (Exception exc) {
            logger.error("RefreshRevokeFlagTask##execute" + exc);
            txhandle.markRollback();
            return;
        } finally {
            txhandle.close();
        }
    }

    /**
     * 员工离职撤销时更新档案状态
     * @param employeeId 员工id
     */
    public void updateRevokeTalentFile(long employeeId, long personId) {
        // 雇员
        QFilter qFilterId = new QFilter("employee", QCP.equals, employeeId);
        // 档案数据状态=失效
        QFilter qFilterStatus = new QFilter("datastatus", QCP.equals, "2");
        // 可撤销失效的档案
        QFilter qFilterFlag = new QFilter("canrevokeinvalid", QCP.equals, true);
        // Restores an employee's ended, revocable files after a departure is revoked. Each file
        // becomes effective again, loses the revocable flag, and gets the default far-off business
        // end date and a cleared brled.
        QFilter[] qFilters = new QFilter[]{qFilterId, qFilterStatus, qFilterFlag};
        // 查询结果
        DynamicObject[] fileDys = TALENTFILE_REPOSITORY.query("id,datastatus,modifier,modifytime,employee,canrevokeinvalid,brled,bsled", qFilters);
        Arrays.stream(fileDys).forEach(talentFile -> {
            talentFile.set("modifier", RequestContext.get().getCurrUserId());
            talentFile.set("modifytime", new Date());
            talentFile.set("canrevokeinvalid", false);
            talentFile.set("datastatus", "1");
            // The end date is parsed inside the loop for each row. A parse failure is logged, and
            // that row is still saved with status "1" and the flag cleared, but with its old bsled
            // and brled.
            try {
                Date defaultEndDate = HRDateTimeUtils.parseDate("2199-12-31", "yyyy-MM-dd");
                talentFile.set("bsled", defaultEndDate);
                talentFile.set("brled", null);
            } catch (ParseException exception) {
                logger.error("updateRevokeTalentFile Failed-to-parse-date-in-incorrect-format");
            }
        });
        // 更新
        TXHandle txhandle = TX.required();
        // On update failure, the transaction is marked for rollback before the person's licence is
        // released. A successful update releases nothing.
        try {
            TALENTFILE_REPOSITORY.updateDatas(fileDys);
        } catch (Exception exc) {
            logger.error("updateRevokeTalentFile##execute fail" + exc);
            txhandle.markRollback();
            // 释放该人员占用的许可
            TDCSCertCommonHelper.releaseCertByPersonId("250E313JJAPH", "tlmg_talentfile", Collections.singletonList(personId));
            return;
        } finally {
            txhandle.close();
        }
    }

    /**
     * Sets arbitrary fields on the employee's effective files. The map keys serve both as the
     * select list and as the field names written, so each must be a tlmg_talentfile property; for
     * example, {joblevel: 5, jobgrade: 7} selects "joblevel,jobgrade" and writes both values to
     * every matching row. An empty map returns false without a query, and otherwise true is
     * returned even when no row matches.
     */
    public boolean updateTalentFileByParams(long employeeId, HashMap<String, Object> paramsMap) {
        if (paramsMap.isEmpty()) {
            return false;
        }
        String selectProperties = paramsMap.keySet().stream().collect(Collectors.joining(","));
        QFilter qFilterId = new QFilter("employee", QCP.equals, employeeId);
        QFilter qFilterStatus = new QFilter("datastatus", QCP.equals, "1");
        QFilter[] qFilters = new QFilter[]{qFilterId, qFilterStatus};
        DynamicObject[] talentFiles = TALENTFILE_REPOSITORY.query(selectProperties, qFilters);
        Arrays.stream(talentFiles).forEach(talentFile -> {
            paramsMap.entrySet().forEach(param -> {
                talentFile.set(param.getKey(), param.getValue());
            });
        });
        TALENTFILE_REPOSITORY.updateDatas(talentFiles);
        return true;
    }
    /**
     * boId查询有效的档案对象
     */
    public DynamicObject[] queryTalentFileByBoId(List<Long> boIds) {
        // Loads full objects of effective files for the given boids. There is no iscurrentversion
        // filter here.
        return TALENTFILE_REPOSITORY.loadDynamicObjectArray(new QFilter[]{new QFilter("datastatus", QCP.equals, "1"), new QFilter("boid", QCP.in, boIds)});
    }

    /**
     * businessStatusQuery-根据员工+组织查询档案关联
     */
    public DynamicObject[] queryTalentFileRelByEmployeeAndBuId(List<Long> employeeIds, List<Long> buIds) {
        // 查询指定人员有效任职经历，返回该人员对应的档案id boId
        DynamicObject[] relDys = TALENTFILE_REL_REPOSITORY.query("boid",
                new QFilter[]{new QFilter("employee", QCP.in, employeeIds), new QFilter("org", QCP.in, buIds), new QFilter("status", QCP.equals, "1")});
        // The second step returns every effective link row under the found boids, not only the
        // rows that matched the employee and business-unit filter. Boids are not de-duplicated
        // here, unlike in queryTalentFileRelByEmployee.
        List<Long> boIdList = Arrays.stream(relDys).map(p -> p.getLong("boid")).collect(Collectors.toList());
        // 查询这些档案下的所有有效任职经历数据
        return queryTalentFileRelByBoId(boIdList);
    }

    /**
     * businessStatusQuery-根据员工+组织查询档案关联
     */
    public DynamicObject[] queryTalentFileRel(Long employeeId, Long buId) {
        // 查询指定人员在指定组织下的任职经历，返回该人员对应的档案id boId
        DynamicObject[] relDys = TALENTFILE_REL_REPOSITORY.query("boid",
                new QFilter[]{new QFilter("employee", QCP.equals, employeeId), new QFilter("org", QCP.equals, buId)});
        // Unlike the other link queries, this one has no status filter and returns rows with only
        // boid selected.
        return relDys;
    }


    /**
     * 根据员工id查询档案关联
     */
    public DynamicObject[] queryTalentFileRelByEmployee(List<Long> employeeIds) {
        // 查询指定人员的有效任职经历，返回该人员对应的档案id boId
        DynamicObject[] relDys = TALENTFILE_REL_REPOSITORY.query("boid",
                new QFilter[]{new QFilter("employee", QCP.in, employeeIds), new QFilter("status", QCP.equals, "1")});
        // Duplicate boids are removed before the second query, which loads every effective link
        // row of those files. The ids are then logged for tracing.
        List<Long> boIdList = Arrays.stream(relDys).map(p -> p.getLong("boid")).distinct().collect(Collectors.toList());
        // 查询指定人员boId的所有有效档案任职经历数据
        relDys = queryTalentFileRelByBoId(boIdList);
        List<Long> relIds = Arrays.stream(relDys).map(p -> p.getLong("id")).collect(Collectors.toList());
        logger.info("queryTalentFileRelByEmpPosOrgRelId###relIds:{}", relIds);
        return relDys;
    }

    /**
     * 根据档案boid查询档案任职关联
     */
    public DynamicObject[] queryTalentFileRelByBoId(List<Long> boIdList) {
        // 查询指定档案id的所有有效任职经历
        return TALENTFILE_REL_REPOSITORY.loadDynamicObjectArray(new QFilter[]{new QFilter("boid", QCP.in, boIdList), new QFilter("status", QCP.equals, "1")});
    }

    /**
     * @param talentFile,id
     * @return DynamicObject
     * @desc 生成历史版本档案
     */
    public DynamicObject buildHistoryTalentFileDy(DynamicObject talentFile, long id) {
        // Makes an unsaved history copy of a file under a given id. The id is set again after the
        // copy so the result carries the given key whatever the copy wrote. sourcevid 0 and
        // iscurrentversion "0" mark it as a history row.
        DynamicObject hisTalentFile = new DynamicObject(talentFile.getDynamicObjectType(), id);
        DynamicObjectUtils.copy(talentFile, hisTalentFile);
        hisTalentFile.set("id", id); // 档案主键
        hisTalentFile.set("sourcevid", 0L);
        hisTalentFile.set("iscurrentversion", "0");
        hisTalentFile.set("createtime", new Date());
        hisTalentFile.set("creator_id", RequestContext.get().getCurrUserId());
        return hisTalentFile;
    }

    /**
     * @param talentFileDy,empPosId
     * @return
     * @desc 构造档案任职经历生成BaseData
     */
    public DynamicObject buildTalentFileRelDy(DynamicObject talentFileDy, long empPosId) {
        // Builds an unsaved effective link row for a relation id. With a null file, only the
        // relation, status, start and creator fields are filled. Otherwise boid, employee and org
        // come from the file, with org read through org_id.
        DynamicObject talentFileRelDy = TALENTFILE_REL_REPOSITORY.generateEmptyDynamicObject();
        talentFileRelDy.set("empposrel", empPosId);
        if (!Objects.isNull(talentFileDy)) {
            talentFileRelDy.set("boid", talentFileDy.get("boid"));
            talentFileRelDy.set("employee", talentFileDy.get("employee"));
            talentFileRelDy.set("org", talentFileDy.get("org_id"));
        }
        talentFileRelDy.set("status", "1");
        talentFileRelDy.set("bsed", new Date());
        talentFileRelDy.set("creator_id", RequestContext.get().getCurrUserId());
        talentFileRelDy.set("createtime", new Date());
        return talentFileRelDy;
    }

    /**
     * @param talentFileRelDy
     * @desc 构造档案任职经历失效BaseData
     */
    public DynamicObject invalidTalentFileRel(DynamicObject talentFileRelDy) {
        // Ends a link row in place and returns the same object unsaved. Link rows use status "0"
        // for ended, while files use datastatus "2".
        talentFileRelDy.set("status", "0");
        talentFileRelDy.set("bsled", new Date());
        talentFileRelDy.set("modifier_id", RequestContext.get().getCurrUserId());
        talentFileRelDy.set("modifytime", new Date());
        return talentFileRelDy;
    }

    /**
     * @param talentFile,expDy
     * @desc 构造或更新档案，type为1时生效，为2时失效
     */
    public DynamicObject generateOrUpdateTalentFileDy(DynamicObject talentFile, DynamicObject expDy, Map<String, Object> empEnMap, DynamicObject empJobDy, long buId, String type) {
        // Creates a file when the given one is empty, using a fresh boid as its id and a second
        // fresh id as sourcevid. It then overlays unit, relation, employment and job fields from
        // whichever sources are non-null. type "1" makes it effective from now to the default end
        // date and "2" ends it now; any other type leaves status and dates unchanged, and nothing
        // is saved.
        Date currentTime = new Date();
        if (HRObjectUtils.isEmpty(talentFile)) {
            talentFile = TALENTFILE_REPOSITORY.generateEmptyDynamicObject();
            long boId = ORM.create().genLongId("tlmg_talentfile");
            long sourceVId = ORM.create().genLongId("tlmg_talentfile");
            // 默认字段赋值
            talentFile.set("id", boId);
            talentFile.set("boid", boId);
            talentFile.set("sourcevid", sourceVId);
            talentFile.set("creator_id", RequestContext.get().getCurrUserId());
            talentFile.set("createtime", currentTime);
            talentFile.set("canrevokeinvalid", "0");
            talentFile.set("iscurrentversion", "1");
            // New files start as the current version with canrevokeinvalid "0" and a fixed
            // employee group id.
            talentFile.set("empgroup", 1050L);
        }
        talentFile.set("org_id", buId);

        if (!Objects.isNull(expDy)) {
            talentFile.set("affiliateadminorg", expDy.get("adminorg"));
            talentFile.set("empposrel_id", expDy.getLong("id"));
            talentFile.set("employee", expDy.get("employee"));
            talentFile.set("person", expDy.get("person"));
            // 基础信息
            talentFile.set("name", expDy.get("person.name"));
            talentFile.set("number", expDy.get("person.number"));
            talentFile.set("adminorg", expDy.get("adminorg"));
            talentFile.set("company", expDy.get("company"));
            talentFile.set("position", expDy.get("position"));
            talentFile.set("job", expDy.get("job"));
            talentFile.set("stdposition", expDy.get("stdposition"));
            talentFile.set("isprimary", expDy.get("isprimary"));
            talentFile.set("apositiontype", expDy.get("apositiontype"));
        }
        if (!Objects.isNull(empEnMap)) {
            talentFile.set("laborreltype", empEnMap.get("laborreltype_id"));
            talentFile.set("laborrelstatus", empEnMap.get("laborrelstatus_id"));
        }
        if (!Objects.isNull(empJobDy)){
            talentFile.set("joblevel_id", empJobDy.get("joblevel"));
            talentFile.set("jobgrade_id", empJobDy.get("jobgrade"));
        }
        if ("1".equals(type)) {
            talentFile.set("datastatus", "1"); // 状态：生效
            talentFile.set("bsed", currentTime);
            talentFile.set("bred", currentTime);
            Date defaultEndDate = CommonUtil.getDate("2199-12-31", "yyyy-MM-dd");
            talentFile.set("bsled", defaultEndDate);
            talentFile.set("brled", null);
        }
        if ("2".equals(type)){
            talentFile.set("datastatus", "2");
            talentFile.set("bsled", currentTime);
            talentFile.set("brled", currentTime);
        }
        talentFile.set("modifier_id", RequestContext.get().getCurrUserId());
        talentFile.set("modifytime", currentTime);
        return talentFile;
    }

    /**
     * 保存档案和档案任职经历
     *
     * @param talentFileList
     * @param talentFileRelList
     */
    public boolean saveTalentFile(List<DynamicObject> talentFileList, List<DynamicObject> talentFileRelList) {
        // Saves files and link rows in one required transaction and returns true on success. On
        // any exception, including a null list failing at toArray inside the try, both writes are
        // rolled back and false is returned.
        boolean result = true;
        TXHandle txhandle = TX.required();
        try {
            TALENTFILE_REPOSITORY.save(talentFileList.toArray(new DynamicObject[0]));
            TALENTFILE_REL_REPOSITORY.save(talentFileRelList.toArray(new DynamicObject[0]));
        } catch (Exception exc) {
            logger.error("saveTalentFile###error:", exc);
            result = false;
            txhandle.markRollback();
            return result;
        } finally {
            txhandle.close();
        }
        return result;
    }

    /**
     * 失效档案时同步失效任职经历
     */
    public void expireTalentFileRel(Set<Long> employeeIdSet) {
        // 查询指定人员有效任职经历
        DynamicObject[] relDys = TALENTFILE_REL_REPOSITORY.loadDynamicObjectArray(
                new QFilter[]{new QFilter("employee", QCP.in, employeeIdSet), new QFilter("status", QCP.equals, "1")});
        // Ends every effective link row of the given employees and writes them back in one
        // updateDatas call; terminateFile calls this after its files are updated.
        List<DynamicObject> invalidList = new ArrayList<>(16);
        Arrays.stream(relDys).forEach(relDy -> invalidList.add(invalidTalentFileRel(relDy)));
        TALENTFILE_REL_REPOSITORY.updateDatas(invalidList.toArray(new DynamicObject[0]));
    }

    /**
     * Backfills link rows for current, effective files that have none. It collects boids already
     * present in the link table (any status) and finds current effective files outside that set.
     * It then reads the employees' current effective relations and maps each relation's admin org
     * to a business unit. Finally, it adds a link row for each relation not already linked by an
     * effective row, attached to the employee's first file in that unit.
     */
    public void upgradeTalentFileRelData() {
        // 查询已存在的档案-任职经历数据中的档案boId集合
        DynamicObject[] relBoIdDyArr = TALENTFILE_REL_REPOSITORY.query("boid", new QFilter[]{});
        List<Long> boIdList = Arrays.stream(relBoIdDyArr)
                .map(p -> p.getLong("boid")).distinct().collect(Collectors.toList());
        // 查询不存在档案-任职经历数据中已生效档案
        DynamicObject[] talentFiles = query("boid,employee,org,adminorg", new QFilter[]{
                new QFilter("iscurrentversion", QCP.equals, "1"),
                new QFilter("datastatus", QCP.equals, "1"),
                new QFilter("boid", QCP.not_in, boIdList)});
        // With no unlinked files there is nothing to backfill. Files without employee or org are
        // dropped next, because both serve as grouping keys.
        if (talentFiles.length == 0) {
            return;
        }
        List<DynamicObject> talentFileList = Arrays.stream(talentFiles)
                .filter(p -> p.get("employee") != null && p.get("org") != null)
                .collect(Collectors.toList());
        List<Long> employeeIds = talentFileList.stream()
                .map(p -> p.getLong("employee.id")).distinct().collect(Collectors.toList());
        // 组织-档案Map
        Map<Long, List<DynamicObject>> org2TalentFileMap = talentFileList.stream()
                .collect(Collectors.groupingBy(p -> p.getLong("org.id")));
        DynamicObject[] empPosArr = hrService.empPosOrgRelQueryOriginByFilter("id,employee,adminorg",
                new QFilter[]{new QFilter("iscurrentversion", QCP.equals, "1"),
                        new QFilter("businessstatus", QCP.equals, "1"),
                        new QFilter("employee", QCP.in, employeeIds)}, null);
        List<DynamicObject> empPosList = Arrays.stream(empPosArr)
                .filter(p -> p.get("adminorg") != null && p.get("employee") != null)
                .collect(Collectors.toList());
        Map<Long, List<DynamicObject>> org2ExpDyMap = empPosList.stream()
                .collect(Collectors.groupingBy(p -> p.getLong("adminorg")));
        Set<Long> adminOrgSets = org2ExpDyMap.keySet();
        // 行政组织-组织映射
        Map<Long, Long> org2BuMap = batchGetAdminOrg2BuMap(new ArrayList<>(adminOrgSets));
        // 查询已存在的档案-任职经历数据中的任职经历Id集合
        DynamicObject[] curRelDys = TALENTFILE_REL_REPOSITORY.query("empposrel",
                new QFilter[]{ new QFilter("status", QCP.equals, "1")});
        List<Long> isExistExpIds = Arrays.stream(curRelDys)
                .map(p -> p.getLong("empposrel.id"))
                .collect(Collectors.toList());
        List<DynamicObject> relDyList = Lists.newArrayList();
        for (Map.Entry<Long, List<DynamicObject>> orgEntry : org2ExpDyMap.entrySet()) {
            Long adminOrgId = orgEntry.getKey();
            List<DynamicObject> expDyList = orgEntry.getValue();
            // Relations whose admin org has no business unit, or whose unit holds none of the
            // unlinked files, are skipped.
            Long buId = org2BuMap.getOrDefault(adminOrgId, 0L);
            if (buId == 0) {
                continue;
            }
            List<DynamicObject> fileList = org2TalentFileMap.get(buId);
            if (CollectionUtils.isEmpty(fileList)) {
                continue;
            }
            Map<Long, List<DynamicObject>> emp2ExpMap = expDyList.stream()
                    .collect(Collectors.groupingBy(p -> p.getLong("employee")));
            for (Map.Entry<Long, List<DynamicObject>> empEntry : emp2ExpMap.entrySet()) {
                Long employeeId = empEntry.getKey();
                List<DynamicObject> expList = empEntry.getValue();
                // 获取该组织下该人员的档案
                List<DynamicObject> fileDys = fileList.stream()
                        .filter(p -> p.getLong("employee.id") == employeeId)
                        .collect(Collectors.toList());
                // Only the first of the employee's unlinked files in this unit receives new rows.
                // For example, relations 11 and 12 of employee 7, where 11 already has an
                // effective link row, produce one new row for 12.
                if (!CollectionUtils.isEmpty(fileDys)) {
                    // 构造档案-任职经历数据
                    DynamicObject talentFile = fileDys.get(0);
                    expList.forEach(exp -> {
                        long expId = exp.getLong("id");
                        // 过滤已存在的任职经历数据
                        if (!isExistExpIds.contains(expId)) {
                            relDyList.add(buildTalentFileRelDy(talentFile, expId));
                        }
                    });
                }
            }
        }
        logger.info("upgradeTalentFileRelData###relDyList:{}", relDyList);
        // Nothing is written when every relation was already linked.
        if (!CollectionUtils.isEmpty(relDyList)) {
            TALENTFILE_REL_REPOSITORY.updateDatas(relDyList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 获取档案所属组织和人员的关系映射
     *
     * @param employeeIdList
     * @return
     */
    public Map<Long, Set<Long>> getTalentFileBuEmpMap(List<Long> employeeIdList) {
        // Maps business unit id to the set of employee ids holding a current, effective file
        // there. Rows missing org or employee are left out, and an employee with files in two
        // units appears under both.
        DynamicObject[] talentFileArr = TALENTFILE_REPOSITORY.query("org,employee", new QFilter[]{
                new QFilter("iscurrentversion", QCP.equals, "1"),
                new QFilter("datastatus", QCP.equals, "1"),
                new QFilter("employee", QCP.in, employeeIdList)});
        return Arrays.stream(talentFileArr)
                .filter(p -> p.get("org") != null && p.get("employee") != null)
                .collect(Collectors.groupingBy(p -> p.getLong("org.id"),
                        Collectors.mapping(p -> p.getLong("employee.id"), Collectors.toSet())));
    }

    /**
     * 批量更新档案无效状态
     *
     * @return List<DynamicObject> 档案集合
     */
    public List<DynamicObject> invalidTalentFile(List<DynamicObject> talentFileList) {
        // Ends files in memory only: datastatus "2", with bsled and modifytime set to one shared
        // timestamp. brled is not touched, unlike type "2" in generateOrUpdateTalentFileDy, and
        // the caller must save the returned list.
        Date currentTime = new Date();
        talentFileList.forEach(talentFile -> {
            talentFile.set("datastatus", "2");
            talentFile.set("bsled", currentTime);
            talentFile.set("modifier_id", RequestContext.get().getCurrUserId());
            talentFile.set("modifytime", currentTime);
        });
        return talentFileList;
    }

    /**
     * 批量查询档案
     *
     * @return DynamicObject[] 档案数组
     */
    public DynamicObject[] queryTalentFileByEmployeeId(List<Long> employeeIds) {
        // Returns current, effective files of the given employees with org, employee and the
        // revocable flag selected.
        return query("org,employee,canrevokeinvalid", new QFilter[]{
                new QFilter("iscurrentversion", QCP.equals, "1"),
                new QFilter("datastatus", QCP.equals, "1"),
                new QFilter("employee", QCP.in, employeeIds)});
    }

    /**
     * 批量清除档案可撤销失效标识
     *
     */
    public void updateCanRevokeInvalidField(List<Long> employeeIds) {
        // Clears the revocable flag on all files of these employees that have it set, regardless
        // of datastatus or version. The files are persisted with save rather than updateDatas.
        DynamicObject[] talentFileArr = query("id,employee,canrevokeinvalid", new QFilter[]{
                new QFilter("canrevokeinvalid", QCP.equals, Boolean.TRUE),
                new QFilter("employee", QCP.in, employeeIds)});
        Arrays.stream(talentFileArr).forEach(talentFile -> {
            talentFile.set("canrevokeinvalid", Boolean.FALSE);
        });
        TALENTFILE_REPOSITORY.save(talentFileArr);
    }
}

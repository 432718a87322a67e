/*
 * Assembles talent file rows and saves them: the file, a history version copy, attachment rows
 * tying a history version to an employment record, and relation rows tying the file to that
 * record. Most build methods read the inputs held in expDy, empEnMap, empJobDy and buId, so the
 * constructor, the setters or setBuildNeedInit must supply them first. Results are appended to
 * this instance's collections, and saveTalentFile writes them in one transaction. For bulk runs
 * the queue methods put rows into caller-owned queues instead, and saveTalentFileFromBlockingQueue
 * drains those queues on a shared pool, reporting through app cache keys ending in a thread id.
 */
package kd.tdc.tlmg.bussiness.domain.file.entityservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.HRAppCacheImpl;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.tdc.tlmg.bussiness.domain.DomainFactory;
import kd.tdc.tlmg.bussiness.domain.file.service.TalentFileDomainService;

/**
 * 档案实体服务：构建、版本更新、失效并保存档案、档案任职附表（挂在档案历史版本上）和档案任职关联
 */
public class TalentFileEntityService {
    private static final HRBaseServiceHelper TALENTFILE_REPOSITORY = new HRBaseServiceHelper("tlmg_talentfile");
    private static final HRBaseServiceHelper TALENTFILE_ATTREPOSITORY = new HRBaseServiceHelper("tlmg_talentfileatt");
    private static final HRBaseServiceHelper TALENTFILE_REL_REPOSITORY = new HRBaseServiceHelper("tlmg_talentfile_rel");
    private static final Log logger = LogFactory.getLog(TalentFileEntityService.class);
    /**
     * Shared by all instances and threads. The save loop reads the producer's finish flag here and
     * writes its results under keys ending in the thread id.
     */
    private static final HRAppCacheImpl IHR_APPCACHE = (HRAppCacheImpl) HRAppCache.get("tlmg");
    /**
     * Obtained once from DomainFactory and shared. It builds the file, history and relation rows,
     * while attachment rows are built in this class.
     */
    private static final TalentFileDomainService talentFileDomainService = DomainFactory.getService(TalentFileDomainService.class);
    /**
     * 阻塞队列入库线程池
     */
    private static final ExecutorService saveExecutorService = ThreadPools.newCachedExecutorService("TalentFileSaveExecutorService", 10, 10);

    /**
     * The employment record being processed; its id becomes the empposrel of new attachments and
     * relations.
     */
    private DynamicObject expDy;
    /**
     * 雇佣关系：laborreltype_id、laborrelstatus_id
     */
    private Map<String, Object> empEnMap;
    private DynamicObject empJobDy;
    private long buId;
    /**
     * 同业务单元兼职时，档案是否更新到当前任职经历
     */
    private boolean change = true;
    /**
     * Files and history versions awaiting saveTalentFile. It is not final because
     * setTalentFileColl may replace it.
     */
    private DynamicObjectCollection talentFileColl = new DynamicObjectCollection();
    private final List<DynamicObject> talentFileAttList = new ArrayList<>(16);
    private final List<DynamicObject> talentFileRelList = new ArrayList<>(16);

    /**
     * Leaves every input unset, so setBuildNeedInit or the setters must run before building;
     * handleOtherBuPartTime, for one, reads the id of expDy.
     */
    public TalentFileEntityService() {
    }

    public TalentFileEntityService(DynamicObject expDy, DynamicObject empEnDy, DynamicObject empJobDy, long buId) {
        this.expDy = expDy;
        this.empJobDy = empJobDy;
        this.buId = buId;
        setEmpEnDy(empEnDy);
    }

    public void setExpDy(DynamicObject expDy) {
        this.expDy = expDy;
    }

    public void setEmpEnDy(DynamicObject empEnDy) {
        // A null relation clears the map, so invalidFile then leaves the labor fields of the file
        // unchanged.
        if (empEnDy == null) {
            this.empEnMap = null;
            return;
        }
        this.empEnMap = new HashMap<>(4);
        this.empEnMap.put("laborreltype_id", empEnDy.get("laborreltype.id"));
        this.empEnMap.put("laborrelstatus_id", empEnDy.get("laborrelstatus.id"));
    }

    public void setChange(boolean change) {
        this.change = change;
    }

    public void setTalentFileColl(DynamicObjectCollection talentFileColl) {
        this.talentFileColl = talentFileColl;
    }

    /**
     * 批量生成时设置构建档案所需的任职经历、雇佣关系、职级职等和业务单元
     */
    public void setBuildNeedInit(DynamicObject expDy, Map<String, Object> empEnMap, DynamicObject empJobDy, long buId) {
        this.expDy = expDy;
        // The map is taken as is. It must use the keys laborreltype_id and laborrelstatus_id, as
        // HRApplicationService.listEmpEntRel produces, because invalidFile reads those keys.
        this.empEnMap = empEnMap;
        this.empJobDy = empJobDy;
        this.buId = buId;
    }

    /**
     * 构建生效的新档案：新的主键和历史版本id，按任职经历、雇佣关系、职级职等和业务单元赋值
     */
    public void buildTalentFileDy(DynamicObject talentFile) {
        // The built values are copied into the caller's object rather than returned, so the
        // caller's reference carries the generated values, including the sourcevid that
        // handleOtherBuPartTime reads next.
        HRDynamicObjectUtils.copy(talentFileDomainService.generateOrUpdateTalentFileDy(null, expDy, empEnMap, empJobDy, buId, "1"), talentFile);
        talentFileColl.add(talentFile);
    }

    /**
     * 构建档案的历史版本，id 为档案的 sourcevid
     */
    public void copyTalentFileDy(DynamicObject talentFile, long hisTalentFileId) {
        // Callers in this class pass either the file's sourcevid or a fresh id that the file's
        // sourcevid is then set to.
        talentFileColl.add(talentFileDomainService.buildHistoryTalentFileDy(talentFile, hisTalentFileId));
    }

    /**
     * 构建档案任职附表，挂在档案的历史版本上
     */
    public void buildTalentFileAttDy(DynamicObject talentFile, DynamicObject expDy) {
        // The attachment hangs on talentFile's sourcevid, so this must be called after that field
        // holds the history id.
        talentFileAttList.add(buildTalentFileAttDy(talentFile, talentFile.getLong("sourcevid"), expDy.getLong("id")));
    }

    private DynamicObject buildTalentFileAttDy(DynamicObject talentFile, long hisTalentFileId, long empPosRelId) {
        DynamicObject talentFileAtt = TALENTFILE_ATTREPOSITORY.generateEmptyDynamicObject();
        talentFileAtt.set("talentfile", hisTalentFileId);
        talentFileAtt.set("boid", talentFile.getLong("boid"));
        talentFileAtt.set("empposrel", empPosRelId);
        return talentFileAtt;
    }

    /**
     * 该业务单元下无有效档案：以当前任职经历新建档案、历史版本、任职附表和任职关联
     */
    public void handleOtherBuPartTime() {
        DynamicObject talentFile = TALENTFILE_REPOSITORY.generateEmptyDynamicObject();
        // Order matters: buildTalentFileDy fills sourcevid, copyTalentFileDy creates the history
        // row under that same id, and the attachment then points at that history row.
        buildTalentFileDy(talentFile);
        copyTalentFileDy(talentFile, talentFile.getLong("sourcevid"));
        buildTalentFileAttDy(talentFile, expDy);
        talentFileRelList.add(talentFileDomainService.buildTalentFileRelDy(talentFile, expDy.getLong("id")));
    }

    /**
     * 同业务单元的档案：需要变更时，档案更新到当前任职经历并生成新的历史版本，失效其它版本，原历史版本的任职附表复制到新历史版本；
     * addAttachment 时当前任职经历加入档案的任职附表和任职关联
     */
    public void handleSameBuPartTime(DynamicObject[] talentFiles, boolean addAttachment) {
        // talentFiles must hold at least one row, because talentFiles[0] is evaluated as the
        // orElse argument even when a current version exists. When there is no current version,
        // the first row is used.
        DynamicObject currTalentFile = Arrays.stream(talentFiles).filter(talentFile -> "1".equals(talentFile.getString("iscurrentversion"))).findFirst().orElse(talentFiles[0]);
        // Kept before sourcevid is overwritten below, because the old history id is needed to find
        // the attachments to carry over.
        long hisTalentFileId = currTalentFile.getLong("sourcevid");
        if (change) {
            // Rows are compared by reference, so only the chosen object is excluded and every
            // other row, including another current version, is invalidated.
            List<DynamicObject> otherTalentFiles = Arrays.stream(talentFiles).filter(talentFile -> talentFile != currTalentFile).collect(Collectors.toList());
            talentFileColl.addAll(talentFileDomainService.invalidTalentFile(otherTalentFiles));
            // Its return value is not used here, so the update reaches the save only through
            // changes made to currTalentFile itself.
            talentFileDomainService.generateOrUpdateTalentFileDy(currTalentFile, expDy, empEnMap, empJobDy, buId, "1");
            long newHisTalentFileId = ORM.create().genLongId("tlmg_talentfile");
            // The history row is built before sourcevid changes, and then the file points at the
            // new history id. Example: if the old history id is H1 and the new id is H2, the
            // file's sourcevid becomes H2.
            talentFileColl.add(talentFileDomainService.buildHistoryTalentFileDy(currTalentFile, newHisTalentFileId));
            currTalentFile.set("sourcevid", newHisTalentFileId);
            talentFileColl.add(currTalentFile);
            // Attachments of the old history version are copied onto the new one, and the old rows
            // are left as they are. Example: H1 holding records R1 and R2 gives new rows (H2, R1)
            // and (H2, R2).
            DynamicObject[] talentFileAtts = TALENTFILE_ATTREPOSITORY.query("talentfile,boid,empposrel", new QFilter[]{new QFilter("talentfile", "=", hisTalentFileId)});
            Arrays.stream(talentFileAtts).forEach(talentFileAtt -> talentFileAttList.add(buildTalentFileAttDy(currTalentFile, newHisTalentFileId, talentFileAtt.getLong("empposrel"))));
            // Moves the following attachment onto the new version; when change is false it goes on
            // the existing history version.
            hisTalentFileId = newHisTalentFileId;
        }
        if (addAttachment) {
            talentFileAttList.add(buildTalentFileAttDy(currTalentFile, hisTalentFileId, expDy.getLong("id")));
            talentFileRelList.add(talentFileDomainService.buildTalentFileRelDy(currTalentFile, expDy.getLong("id")));
        }
    }

    /**
     * 员工离职失效档案：雇佣关系的用工关系类型和状态写入档案，可撤销失效
     */
    public void invalidFile(DynamicObject talentFile) {
        invalidTalentFile(talentFile, true);
        if (empEnMap != null) {
            talentFile.set("laborreltype_id", empEnMap.get("laborreltype_id"));
            talentFile.set("laborrelstatus_id", empEnMap.get("laborrelstatus_id"));
        }
    }

    /**
     * 批量失效档案，不可撤销
     */
    public void handInvalidFile(DynamicObject talentFile) {
        invalidTalentFile(talentFile, false);
    }

    /**
     * Only marks the row: it sets status code 2, sets both end dates and the modify time to one
     * shared timestamp, and records the current user as modifier. It does not add the row to
     * talentFileColl, so the caller must save it.
     */
    private void invalidTalentFile(DynamicObject talentFile, boolean canRevokeInvalid) {
        Date currentTime = new Date();
        talentFile.set("datastatus", "2");
        talentFile.set("bsled", currentTime);
        talentFile.set("brled", currentTime);
        talentFile.set("canrevokeinvalid", canRevokeInvalid);
        talentFile.set("modifier_id", RequestContext.get().getCurrUserId());
        talentFile.set("modifytime", currentTime);
    }

    /**
     * 在一个事务中保存构建的档案、任职附表和任职关联
     */
    public ApiResult saveTalentFile() {
        // A failure in any of the three saves marks the handle for rollback, and the close in
        // finally runs on both paths.
        TXHandle txhandle = TX.required();
        try {
            TALENTFILE_REPOSITORY.save(talentFileColl);
            TALENTFILE_ATTREPOSITORY.save(talentFileAttList.toArray(new DynamicObject[0]));
            TALENTFILE_REL_REPOSITORY.save(talentFileRelList.toArray(new DynamicObject[0]));
        } catch (Exception exc) {
            logger.error("saveTalentFile###error:", exc);
            txhandle.markRollback();
            return ApiResult.fail(ResManager.loadKDString("人才档案保存失败。", "TalentFileEntityService_0", "tdc-tlmg-business"));
        } finally {
            txhandle.close();
        }
        return ApiResult.success(ResManager.loadKDString("处理成功", "TalentFileDomainService_2", "tdc-tlmg-business"));
    }

    /**
     * Unlike buildTalentFileDy, this overwrites id, boid and sourcevid with ids the caller
     * supplies, so id and boid both equal boId. The row goes to the queue instead of
     * talentFileColl.
     */
    public void buildTalentFileDy2BlockingQueue(DynamicObject talentFileDy, BlockingQueue<DynamicObject> talentFileBlockingQueue, long boId, long sourceVId) {
        HRDynamicObjectUtils.copy(talentFileDomainService.generateOrUpdateTalentFileDy(null, expDy, empEnMap, empJobDy, buId, "1"), talentFileDy);
        talentFileDy.set("id", boId);
        talentFileDy.set("boid", boId);
        talentFileDy.set("sourcevid", sourceVId);
        putQueue(talentFileBlockingQueue, talentFileDy);
    }

    public void copyTalentFileDyMultiThread(DynamicObject talentFileDy, long hisTalentFileId, BlockingQueue<DynamicObject> talentFileBlockingQueue) {
        putQueue(talentFileBlockingQueue, talentFileDomainService.buildHistoryTalentFileDy(talentFileDy, hisTalentFileId));
    }

    /**
     * Reads talentFileDy's sourcevid, so it must follow buildTalentFileDy2BlockingQueue for the
     * same row.
     */
    public void buildTalentFileAttDy2BlockingQueue(DynamicObject talentFileDy, DynamicObject expDy, BlockingQueue<DynamicObject> talentFileAttBlockingQueue) {
        putQueue(talentFileAttBlockingQueue, buildTalentFileAttDy(talentFileDy, talentFileDy.getLong("sourcevid"), expDy.getLong("id")));
    }

    public void buildTalentFileRelDy2BlockingQueue(DynamicObject talentFileDy, DynamicObject expDy, BlockingQueue<DynamicObject> talentFileRelBlockingQueue) {
        putQueue(talentFileRelBlockingQueue, talentFileDomainService.buildTalentFileRelDy(talentFileDy, expDy.getLong("id")));
    }

    private static void putQueue(BlockingQueue<DynamicObject> blockingQueue, DynamicObject dynamicObject) {
        try {
            blockingQueue.put(dynamicObject);
        } catch (InterruptedException exception) {
            // The interrupt flag is restored before the exception is rethrown as a business
            // exception carrying its message.
            Thread.currentThread().interrupt();
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 在独立线程中把三个队列的数据入库，直到生产者完成标识为"1"且队列已空；入库档案的员工加入成功集合。
     * 结束时写入入库完成标识和耗时，入库异常时写入异常标识和原因，并返回"0"（成功返回"1"）
     */
    public Future<String> saveTalentFileFromBlockingQueue(RequestContext requestContext, BlockingQueue<DynamicObject> talentFileBlockingQueue,
                                                          BlockingQueue<DynamicObject> talentFileAttBlockingQueue,
                                                          BlockingQueue<DynamicObject> talentFileRelBlockingQueue, long threadId) {
        return saveExecutorService.submit(() -> {
            // Copies the caller's context onto the pool thread, so code run during the saves reads
            // the caller's context.
            RequestContext.copyAndSet(requestContext);
            long startTime = System.currentTimeMillis();
            // Stays "1" until a batch fails, then becomes "0" for the rest of the run.
            String result = "1";
            boolean productFinish;
            do {
                // 先读完成标识再取数：标识为"1"时队列中已是全部数据
                productFinish = "1".equals(IHR_APPCACHE.get("tlmg_talentfile_is_product_finish" + threadId, String.class));
                List<DynamicObject> talentFiles = new ArrayList<>();
                List<DynamicObject> talentFileAtts = new ArrayList<>();
                List<DynamicObject> talentFileRels = new ArrayList<>();
                talentFileBlockingQueue.drainTo(talentFiles);
                talentFileAttBlockingQueue.drainTo(talentFileAtts);
                talentFileRelBlockingQueue.drainTo(talentFileRels);
                // When nothing is queued, the loop waits 10 ms if producers are still working.
                // continue jumps to the loop test, so a finished flag with empty queues ends the
                // loop.
                if (talentFiles.isEmpty() && talentFileAtts.isEmpty() && talentFileRels.isEmpty()) {
                    if (!productFinish) {
                        Thread.sleep(10L);
                    }
                    continue;
                }
                // 入库异常后继续取空队列，避免生产者阻塞
                if (!"1".equals(result)) {
                    continue;
                }
                // Each drained batch of files, attachments and relations is saved together under
                // its own handle.
                TXHandle txhandle = TX.required();
                try {
                    TALENTFILE_REPOSITORY.save(talentFiles.toArray(new DynamicObject[0]));
                    TALENTFILE_ATTREPOSITORY.save(talentFileAtts.toArray(new DynamicObject[0]));
                    TALENTFILE_REL_REPOSITORY.save(talentFileRels.toArray(new DynamicObject[0]));
                    // The success set is read, extended and written back under this thread id's
                    // key; in the code shown this task is its only writer. Only file rows count,
                    // and an employee who appears twice is kept once.
                    Set<Long> successEmpIdSet = IHR_APPCACHE.get("tlmg_talentfile_success_gene_talentfile_empid_set" + threadId, Set.class);
                    successEmpIdSet = successEmpIdSet == null ? new HashSet<>(16) : successEmpIdSet;
                    successEmpIdSet.addAll(talentFiles.stream().map(talentFile -> talentFile.getLong("employee")).collect(Collectors.toSet()));
                    IHR_APPCACHE.put("tlmg_talentfile_success_gene_talentfile_empid_set" + threadId, successEmpIdSet);
                } catch (Exception exc) {
                    logger.error("saveTalentFileFromBlockingQueue###error:", exc);
                    txhandle.markRollback();
                    result = "0";
                    IHR_APPCACHE.put("tlmg_talentfile_is_insert_exception_reason" + threadId, exc.getMessage());
                    IHR_APPCACHE.put("tlmg_talentfile_is_insert_exception" + threadId, "1");
                } finally {
                    txhandle.close();
                }
            } while (!productFinish);
            // The elapsed milliseconds and the finish flag are written once the loop ends, after a
            // failure as well.
            IHR_APPCACHE.put("tlmg_talentfile_insert_time" + threadId, System.currentTimeMillis() - startTime);
            IHR_APPCACHE.put("tlmg_talentfile_is_insert_finish" + threadId, "1");
            return result;
        });
    }
}

/*
 * Wraps calls from this module to other HR services and reads of HR base entities, handing their
 * raw results back to callers. Remote services are reached through
 * HRMServiceHelper.invokeHRMPService with a service area, interface name and method name, and each
 * result is cast to the type the caller expects. Local entity reads go through HRBaseServiceHelper
 * instances, most of them static and shared. Three person or employee lookups switch to parallel
 * batches on one shared thread pool once the id count reaches a threshold; each worker gets a copy
 * of the caller's request context, and all batches are joined before their results are merged. The
 * policy-changing, rule engine, view and scheme calls catch any exception, log it and return null,
 * zero or nothing, so callers must check the result rather than expect an exception.
 */
package kd.tdc.tlmg.bussiness.application.external;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/**
 * 外部应用服务类
 */
public class ExternalApplicationService {

	private static final Log logger = LogFactory.getLog(ExternalApplicationService.class);

	// 人才盘点业务域
	private static final long TALENT_BUSINESS_FIELD = 106010L;

	/**
	 * 设计器中业务域code.
	 */
    private static final long BUSINESS_FIELD = 1180L;


	/**
	 * 劳动关系
	 */
	private static final HRBaseServiceHelper HBSS_LABOR_REL_STATUS_HELPER = new HRBaseServiceHelper("hbss_laborrelstatus");

	/**
	 * 任职经历
	 */
	private static final HRBaseServiceHelper HRPI_EMPJOBREL_HELPER = new HRBaseServiceHelper("hrpi_empjobrel");

	/**
	 * College
	 */
	private static final HRBaseServiceHelper HBSS_COLLEGE_HELPER = new HRBaseServiceHelper("hbss_college");

	/**
	 * 职级
	 */
	private static final HRBaseServiceHelper HBJM_JOB_LEVEL_HELPER = new HRBaseServiceHelper("hbjm_joblevelhr");

	/**
	 * 职等
	 */
	private static final HRBaseServiceHelper HBJM_JOB_GRADE_HELPER = new HRBaseServiceHelper("hbjm_jobgradehr");
	/**
	 * 基本信息
	 */
	private final static HRBaseServiceHelper HRPI_PERNON_HELPER = new HRBaseServiceHelper("hrpi_pernontsprop");

	/**
	 * 教育经历
	 */
	private final static HRBaseServiceHelper HRPI_EDU_HELPER = new HRBaseServiceHelper("hrpi_pereduexp");

	/**
	 * 是否当前版本过滤器
	 */
	private final static QFilter IS_CURRENT_VERSION_QFILTER = new QFilter("iscurrentversion", QCP.equals, "1");

	/**
	 * 数据状态为有效
	 */
	private final static QFilter DATA_STATUS_QFILTER = new QFilter("datastatus", QCP.equals, "1");

	/**
	 * Shared by listAgeByPerson, listEduByPerson and listBatchPropEmployeeAttach, so the batches
	 * of every concurrent call to these methods are submitted to this one pool.
	 */
	private static final ExecutorService executorService =
			ThreadPools.newCachedExecutorService("TLMG_ExternalApplicationServiceExecutorService", 10, 20);

	/**
	 * Person id count at which listAgeByPerson and listEduByPerson stop issuing a single query and
	 * split into parallel batches. A set of exactly 100,000 ids is batched; 99,999 ids are not.
	 */
	private static final int BATCH_PERSON_ID_SIZE = 100_000;

	/**
	 * Same threshold for listBatchPropEmployeeAttach, checked against the list size, so duplicate
	 * employee ids count toward it.
	 */
	private static final int BATCH_EMPLOYEE_ID_SIZE = 100_000;

	/**
	 * 获取指定人员指定业务下的行政组织
	 *
	 * @param orgId      行政组织ID
	 * @param personId   人员信息id
	 * @param perGroupId 人员组id
	 * @return 策略服务返回的结果
	 */
	public Map<String, Object> getHRBUFromManageEmpStrategy(Long orgId, Long personId, Long perGroupId){
		//策略中业务域code
		Map<String, Object> map = (Map<String, Object>) HRMServiceHelper.invokeHRMPService(
				"hrcs", "IHRCSStrategyService", "getHrbuFromManageEmpStrategy",
				new Object[]{orgId, personId, BUSINESS_FIELD, perGroupId});
		// The inputs and the result map are logged together. MessageFormat prints a null result as
		// text rather than rejecting it, and the map is returned to the caller unchanged.
		String logStr = MessageFormat.format("IHRCSStrategyService-->getHrbuFromManageEmpStrategy input orgId:{0},personId:{1},perGroupId:{2},output map:{3}", orgId, personId, perGroupId, map);
		logger.info(logStr);
		return map;
	}

	/**
	 * 根据人才盘点业务域编码查询HR业务组织ID
	 *
	 * @param orgIdList 行政组织ID列表
	 */
	public List<Map<String, Long>> getHrBuByBusinessType(List<Long> orgIdList) {
		List<Map<String, Long>> resultList = new ArrayList<>();
		// An empty list returns a new empty list without making the remote call.
		if (CollectionUtils.isEmpty(orgIdList)) {
			return resultList;
		}
		long startTime = System.currentTimeMillis();
		Map<Long, Set<Long>> orgId2BusinessType = new HashMap<>(16);
		Set<Long> businessFieldSet = new HashSet<>();
		businessFieldSet.add(TALENT_BUSINESS_FIELD);
		// Every org id maps to the same set instance, which holds only the talent business field,
		// so the request asks for that one field for each org. Duplicate org ids collapse into a
		// single key.
		orgIdList.forEach(orgId -> orgId2BusinessType.put(orgId, businessFieldSet));
		Long businessObjectId = 1010L;
		// The remote result replaces the empty list, so from here on the method returns exactly
		// what the service returned.
		resultList = (List<Map<String, Long>>) HRMServiceHelper.invokeHRMPService(
				"hrcs", "IHRCSStrategyService", "getHrBuByBusinessType",
				new Object[] {orgId2BusinessType, businessObjectId});
		String logStr = MessageFormat.format("IHRCSStrategyService-->getHrBuByBusinessType input orgId2BusinessType:{0},businessObjectId:{1},orgIdList:{2}" +
				"output list:{3}", orgId2BusinessType, businessObjectId,orgIdList,resultList);
		logger.info(logStr);
		// The elapsed time covers the remote call and building the first log message.
		String logStrTime = MessageFormat.format("IHRCSStrategyService-->getHrBuByBusinessType cost time:{0}", System.currentTimeMillis() - startTime);
		logger.info(logStrTime);
		return resultList;
	}

	/**
	 *
	 * 批量查询指定人员基本信息
	 */
	public DynamicObjectCollection listAgeByPerson(Set<Long> personIds, String selectProps,int batchCount) {
		long startTime = System.currentTimeMillis();
		int personIdSize = personIds.size();
		// Below the threshold, one query covers all ids, filtered to current-version rows with
		// data status 1. The batched path below applies the same three filters to each batch, so
		// both paths select the same rows.
		if (personIdSize < BATCH_PERSON_ID_SIZE) {
			QFilter[] qFilters = new QFilter[] { new QFilter("person", QCP.in, personIds), IS_CURRENT_VERSION_QFILTER,
					DATA_STATUS_QFILTER};
			DynamicObjectCollection dynamicObjectCollection = HRPI_PERNON_HELPER.queryOriginalCollection(selectProps, qFilters);
			logger.warn("listAgeByPerson return result size {} ,cost time :{}", dynamicObjectCollection.size(), System.currentTimeMillis() - startTime);
			return dynamicObjectCollection;
		}

		// 获取所有人员
		long newArrayStartTime = System.currentTimeMillis();
		// The set is copied into a list because Lists.partition needs a List. The set's iteration
		// order decides which ids land in which batch.
		List<Long> perIdList = Lists.newArrayList(personIds);
		logger.warn("newArrayStartTime cost time :{}", System.currentTimeMillis() - newArrayStartTime);
		// Adding one to the integer quotient keeps the partition at most batchCount batches;
		// batchCount must be greater than zero for the division. For 250,000 ids and batchCount 3,
		// 250,000 / 3 + 1 = 83,334, giving batches of 83,334, 83,334 and 83,332. Without the +1, a
		// size of 83,333 would leave a fourth batch holding one id.
		int batchPersonIdSize = personIdSize / batchCount + 1;
		List<List<Long>> batchPersonIdList = Lists.partition(perIdList, batchPersonIdSize);
		List<CompletableFuture<DynamicObjectCollection>> completableFutureList = new ArrayList<>(batchPersonIdList.size());
		logger.warn("listAgeByPerson batchPersonIdList.size():{},", batchPersonIdList.size());
		// Captured on the caller thread before any task is submitted, because the lambdas below
		// run on pool threads that need the caller's request context for their queries.
		RequestContext requestContext =  RequestContext.getOrCreate();
		batchPersonIdList.forEach(personIdList -> {
			CompletableFuture<DynamicObjectCollection> completableFuture =
					CompletableFuture.supplyAsync(() -> {
				// Installs the captured context on the pool thread before querying, so the batch
				// query runs under the caller's request context rather than whatever the thread
				// last held.
				RequestContext.copyAndSet(requestContext);

				QFilter[] qFilters = new QFilter[] { new QFilter("person", QCP.in, personIdList), IS_CURRENT_VERSION_QFILTER,
						DATA_STATUS_QFILTER};
				long startTimeBatch = System.currentTimeMillis();
				DynamicObjectCollection dynamicObjectCollection = HRPI_PERNON_HELPER.queryOriginalCollection(selectProps, qFilters);
				logger.warn("listAgeByPerson batch get cost time :{},personIdList.size:{},thread:{},result.size:{}", System.currentTimeMillis() - startTimeBatch, personIdList.size(), Thread.currentThread().getName(), dynamicObjectCollection.size());
				return dynamicObjectCollection;
			}, executorService);
			// Futures are added in batch order, and the join below follows the same order, so the
			// merged rows keep batch order.
			completableFutureList.add(completableFuture);

		});
		// join blocks until every batch has finished. If any batch throws, join rethrows it
		// wrapped in a CompletionException and no partial result is returned, although other
		// batches may still be running on the pool.
		List<DynamicObjectCollection> collect =
				completableFutureList.stream().map(CompletableFuture::join).collect(Collectors.toList());

		// Rows from all batches are appended into one new collection without deduplication. Each
		// person id falls into exactly one batch, since the ids come from a Set.
		DynamicObjectCollection result = new DynamicObjectCollection();
		collect.forEach(result::addAll);
		logger.warn("listAgeByPerson return result size {} ,cost time :{},", result.size(), System.currentTimeMillis() - startTime);
		return result;
	}
	/**
	 *
	 * 批量查询指定人员教育信息
	 */
	public DynamicObjectCollection listEduByPerson(Set<Long> personIds, String selectProps , QFilter qFilter,int batchCount) {
		long startTime = System.currentTimeMillis();

		int personIdSize = personIds.size();
		// Same threshold and filters as listAgeByPerson, with the caller's qFilter added to every
		// query on both the single and the batched path.
		if (personIdSize < BATCH_PERSON_ID_SIZE) {
			QFilter[] qFilters = new QFilter[] { new QFilter("person", QCP.in, personIds), IS_CURRENT_VERSION_QFILTER,
					DATA_STATUS_QFILTER, qFilter };
			DynamicObjectCollection dynamicObjectCollection = HRPI_EDU_HELPER.queryOriginalCollection(selectProps, qFilters);
			logger.warn("listEduByPerson return result size {} ,cost time :{}", dynamicObjectCollection.size(), System.currentTimeMillis() - startTime);
			return dynamicObjectCollection;
		}

		List<Long> perIdList = Lists.newArrayList(personIds);
		// Same rounding as listAgeByPerson. For 150,000 ids and batchCount 4, the size is 37,501,
		// giving batches of 37,501, 37,501, 37,501 and 37,497.
		int batchPersonIdSize = personIdSize / batchCount + 1;
		List<List<Long>> batchPersonIdList = Lists.partition(perIdList, batchPersonIdSize);
		List<CompletableFuture<DynamicObjectCollection>> completableFutureList = new ArrayList<>(batchPersonIdList.size());
		logger.warn("listEduByPerson batchPersonIdList.size():{},", batchPersonIdList.size());
		RequestContext requestContext =  RequestContext.getOrCreate();
		batchPersonIdList.forEach(personIdList -> {
			CompletableFuture<DynamicObjectCollection> completableFuture = CompletableFuture.supplyAsync(() -> {
				// Sets the caller's request context on the worker thread before the education
				// query runs.
				RequestContext.copyAndSet(requestContext);
				long startTimeBatch = System.currentTimeMillis();

				QFilter[] qFilters = new QFilter[] { new QFilter("person", QCP.in, personIdList), IS_CURRENT_VERSION_QFILTER,
						DATA_STATUS_QFILTER, qFilter };
				DynamicObjectCollection dynamicObjectCollection = HRPI_EDU_HELPER.queryOriginalCollection(selectProps, qFilters);
				logger.warn("listEduByPerson batch get cost time :{},personIdList.size:{},thread:{}.result.size:{}", System.currentTimeMillis() - startTimeBatch, personIdList.size(), Thread.currentThread().getName(), dynamicObjectCollection.size());
				return dynamicObjectCollection;
			}, executorService);
			completableFutureList.add(completableFuture);

		});
		// Waits for all education batches in submission order. A failure in any batch surfaces
		// here as a CompletionException.
		List<DynamicObjectCollection> collect =
				completableFutureList.stream().map(CompletableFuture::join).collect(Collectors.toList());

		DynamicObjectCollection result = new DynamicObjectCollection();
		collect.forEach(result::addAll);
		logger.warn("listEduByPerson return result size {} ,cost time :{},", result.size(), System.currentTimeMillis() - startTime);
		return result;
	}
	/**
	 * 批量查询员工字段分录信息
	 *
	 * @param employeeIds    员工id
	 * @param selectProps    查询字段
	 * @param attachEntityName 人员信息附属实体标识
	 * @return 查询结果
	 */
	public List<Map<String, Object>> listBatchPropEmployeeAttach(List<Long> employeeIds, String selectProps, String attachEntityName,int batchCount) {
		long startTime = System.currentTimeMillis();

		int empIdSize = employeeIds.size();
		// Below the threshold, the ids, select list and attach entity name go to the remote
		// employee service in one call. The result's size is read for logging before it is
		// returned.
		if (empIdSize < BATCH_EMPLOYEE_ID_SIZE) {
			List<Map<String, Object>> result = (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService(
					"hrpi", "IHRPIEmployeeService", "listBatchPropEmployeeAttachs",
					new Object[]{employeeIds, selectProps, attachEntityName});
			logger.warn("listBatchPropEmployeeAttach return result size {} ,cost time :{},", result.size(), System.currentTimeMillis() - startTime);
			return result;
		}
		// Lists.partition returns consecutive views over the caller's employeeIds rather than
		// copies, so that list must not be changed while the batches run. For 200,000 ids and
		// batchCount 2, the size is 100,001, giving batches of 100,001 and 99,999.
		int batchEmpIdSize = empIdSize / batchCount + 1;
		List<List<Long>> batchEmpIdList = Lists.partition(employeeIds, batchEmpIdSize);
		List<CompletableFuture<List<Map<String, Object>>>> completableFutureList = new ArrayList<>(batchEmpIdList.size());
		RequestContext requestContext =  RequestContext.getOrCreate();
		batchEmpIdList.forEach(empIdList -> {
			CompletableFuture<List<Map<String, Object>>> completableFuture = CompletableFuture.supplyAsync(() -> {
				// Each remote batch call runs on a pool thread under a copy of the caller's
				// request context.
				RequestContext.copyAndSet(requestContext);
				long startTimeBatch = System.currentTimeMillis();

				List<Map<String, Object>> result = (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService(
						"hrpi", "IHRPIEmployeeService", "listBatchPropEmployeeAttachs",
						new Object[]{empIdList, selectProps, attachEntityName});
				logger.warn("listBatchPropEmployeeAttach batch return result size {} ,cost time :{},thread:{}", result.size(), System.currentTimeMillis() - startTimeBatch, Thread.currentThread().getName());
				return result;
			}, executorService);
			completableFutureList.add(completableFuture);

		});
		// Blocks until every remote batch returns. A failed batch makes join throw, and the whole
		// call fails without partial results.
		List<List<Map<String, Object>>> collect =
				completableFutureList.stream().map(CompletableFuture::join).collect(Collectors.toList());

		// The per-batch lists are concatenated in batch order; the capacity of 10 is only a
		// starting size for the list.
		List<Map<String, Object>> result = new ArrayList<>(10);
		collect.forEach(result::addAll);
		logger.warn("listBatchPropPersonAttach return result size {} ,cost time :{},", result.size(), System.currentTimeMillis() - startTime);
		return result;
	}

    /**
     * 千人千图策略，多策略查询，参数policyNumber为策略编号集合
     */
    public DynamicObject[] queryPortraitPolicy(Set<String> policyNumber) {
        // A new helper for the policy entity is built on every call rather than kept as a shared
        // static one. Only the id is selected, for every policy whose number is in the given set.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("brm_policy_edit");
		return serviceHelper.queryOriginalArray("id", new QFilter[]{new QFilter("number", QCP.in, policyNumber)});
    }

    /**
     * 千人千图策略，单策略查询，参数number为策略编号
     */
    public DynamicObject queryPortraitPolicy(String number) {
        // Matches a single policy by exact number and reads only its id through queryOne.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("brm_policy_edit");
        QFilter numberFilter = new QFilter("number", QCP.equals, number);
        return serviceHelper.queryOne("id", new QFilter[]{numberFilter});
    }

    /**
     * 千人千图策略规则查询，参数policyNumbers为策略编号集合，ruleNumbers为规则编号集合
     */
    public DynamicObjectCollection queryPolicyRule(List<String> policyNumbers, List<String> ruleNumbers) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("brm_policy_edit");
        // Both filters apply together, so a row needs a policy number in policyNumbers and a rule
        // entry whose number is in ruleNumbers. The select list spans the policy header, its rule
        // entries and its BU entries.
        QFilter numberFilter = new QFilter("number", QCP.in, policyNumbers);
        QFilter ruleNumberFilter = new QFilter("entryrulelist.rulenumber", QCP.in, ruleNumbers);
		return serviceHelper.queryOriginalCollection("id,name,number,entryrulelist.id,entryrulelist.rulename,entryrulelist.rulenumber,"
                        + "entryrulelist.filtercondition,entryrulelist.filterresult,entrybulist.entitybu,description",
                new QFilter[]{numberFilter, ruleNumberFilter});
    }

    /**
     * 根据策略id查询策略
     */
    public DynamicObject queryPolicyById(long policyId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("brm_policy_edit");
        // Loads the policy by primary key, reading only its id and its BU entry fields.
        return serviceHelper.queryOriginalOne("id,entrybulist.id,entrybulist.entitybu", policyId);
    }

    /**
     * 删除策略
     */
    public int deletePolicy(List<Long> policyIds) {
        logger.info("ExternalApplicationService.deletePolicy(): the params is {}", SerializationUtils.toJsonString(policyIds));
        // Stays 0 when the remote call throws, so a failed call returns the same value as a
        // service result of 0. A null result fails the Integer-to-int unboxing inside the try and
        // is caught the same way.
        int response = 0;
        try {
            response = (Integer)HRMServiceHelper.invokeHRMPService(
                    "brm", "IBRMPolicyService", "deletePolicy", new Object[]{policyIds});
            logger.info("ExternalApplicationService.deletePolicy(): request is success, result is: {}", SerializationUtils.toJsonString(response));
        } catch (Exception exp) {
            logger.error("ExternalApplicationService.deletePolicy(): request is fail, error msg is: {}", exp.getMessage(), exp);
        }
        return response;
    }

    /**
     * 新增策略
     */
    public Map<String, Object> addPolicy(Map<String, Object> policyParamsMap) {
        logger.info("ExternalApplicationService.addPolicy(): the params is {}", SerializationUtils.toJsonString(policyParamsMap));
        // Returned as null if the remote call throws, including a ClassCastException when the
        // result is not a Map.
        Map<String, Object> result = null;
        try {
            result = (Map<String, Object>)HRMServiceHelper.invokeHRMPService(
                    "brm", "IBRMPolicyService", "addPolicy", new Object[]{policyParamsMap});
            logger.info("ExternalApplicationService.addPolicy(): request is success, result is: {}", SerializationUtils.toJsonString(result));
        } catch (Exception exp) {
            logger.error("ExternalApplicationService.addPolicy(): request is fail, error msg is: {}", exp.getMessage());
        }
        return result;
    }

    /**
     * 更新策略
     */
    public Map<String, Object> modifyPolicy(Map<String, Object> policyParamsMap) {
        logger.info("ExternalApplicationService.modifyPolicy(): the params is {}", SerializationUtils.toJsonString(policyParamsMap));
        // Same failure handling as addPolicy: any exception is logged by its message only, and
        // null is returned.
        Map<String, Object> result = null;
        try {
            result = (Map<String, Object>)HRMServiceHelper.invokeHRMPService(
                    "brm", "IBRMPolicyService", "modifyPolicy", new Object[]{policyParamsMap});
            logger.info("ExternalApplicationService.modifyPolicy(): request is success, result is: {}", SerializationUtils.toJsonString(result));
        } catch (Exception exp) {
            logger.error("ExternalApplicationService.modifyPolicy(): request is fail, error msg is: {}", exp.getMessage());
        }
        return result;
    }

    /**
     * 批量更新策略
     */
    public Map<String, Object> batchModifyPolicy(List<Map<String, Object>> policyParamsMapList) {
        logger.info("ExternalApplicationService.batchModifyPolicy(): the params is {}", SerializationUtils.toJsonString(policyParamsMapList));
        // The whole list is sent in one remote call. On any failure, null is returned rather than
        // a partial result.
        Map<String, Object> result = null;
        try {
            result = (Map<String, Object>)HRMServiceHelper.invokeHRMPService(
                    "brm", "IBRMPolicyService", "batchModifyPolicy", new Object[]{policyParamsMapList});
            logger.info("ExternalApplicationService.batchModifyPolicy(): request is success, result is: {}", SerializationUtils.toJsonString(result));
        } catch (Exception exp) {
            logger.error("ExternalApplicationService.batchModifyPolicy(): request is fail, error msg is: {}", exp.getMessage());
        }
        return result;
    }

    /**
     * 调用规则引擎
     */
    public Map<String, Object> callRuleEngine(Map<String, Object> requestMap) {
        // Unlike the policy methods, the request map is not logged; only the response is logged,
        // on success. Failures return null.
        Map<String, Object> responseMap = null;
        try {
            responseMap = (Map<String, Object>)HRMServiceHelper.invokeHRMPService(
                    "brm", "IBRMRuleService", "callRuleEngine", new Object[]{requestMap});
            logger.info("ExternalApplicationService.callRuleEngine(): request is success, result is: {}", SerializationUtils.toJsonString(responseMap));
        } catch (Exception exp) {
            logger.error("ExternalApplicationService.callRuleEngine(): request is fail, error msg is: {}", exp.getMessage());
        }
        return responseMap;
    }

    /**
     * 获取雇佣关系信息
     */
    public DynamicObject getEmpentrel(Long employeeId) {
        // Only the id entry of the returned map is used. If it is absent, the method returns null
        // without loading anything.
        Map<String, Object> empentrelInfo = (Map<String, Object>)HRMServiceHelper.invokeHRMPService(
				"hrpi", "IHRPIEmployeeService", "getEmpentrel",new Object[]{employeeId});
        Long empentrelId = (Long) empentrelInfo.get("id");
        if(empentrelId == null) {
            return null;
        }
        HRBaseServiceHelper hrpiEmpentrel = new HRBaseServiceHelper("hrpi_empentrel");

		// Loads the full hrpi_empentrel record for the id reported by the remote service.
		return hrpiEmpentrel.loadSingle(empentrelId);
    }

    /**
     * 获取任职经历信息
     * */
    public DynamicObject getEmpJob(Long employeeId) {
        // Filters on the employee id, current version set to true and business status 1, and
        // returns the single object loadDynamicObject yields. It builds its own filters instead of
        // using the shared version and data status filters.
        return HRPI_EMPJOBREL_HELPER.loadDynamicObject(
                new QFilter[]{new QFilter("employee.id", QCP.equals, employeeId),
                        new QFilter("iscurrentversion", QCP.equals, Boolean.TRUE),
                        new QFilter("businessstatus", QCP.equals, "1")});
    }

    /* 获取干部信息
     * */
    public DynamicObject getCadreInfo(Long employeeId) {
        // Asks the remote employee service for the hrpi_empcadre attachments of one employee. An
        // empty result returns null.
        List<Map<String, Object>> cadreInfo = (List<Map<String, Object>>)HRMServiceHelper.invokeHRMPService(
                "hrpi", "IHRPIEmployeeService", "listEmployeeAttachs", new Object[]{
                    employeeId, "hrpi_empcadre"
                    });
        if(CollectionUtils.isEmpty(cadreInfo)) {
            return null;
        }
        // Only the first attachment row is used. Its boid, not an id entry, is the key for loading
        // the cadre record.
        Long cadreInfoId = (Long) cadreInfo.get(0).get("boid");
        HRBaseServiceHelper cadreInfoHelper = new HRBaseServiceHelper("hrpi_empcadre");

		return cadreInfoHelper.loadSingle(cadreInfoId);
    }

    /**
     * 获取组织信息
     */
    public DynamicObject getBosOrg(Long bosOrgId, String fields) {
        HRBaseServiceHelper bosOrg = new HRBaseServiceHelper("bos_org");
        // A null or zero id skips the query and returns a newly generated empty org object, so
        // this branch never returns null. Otherwise only the requested fields are read for that
        // id.
        if(bosOrgId != null && bosOrgId != 0L) {
            return bosOrg.queryOne(fields, bosOrgId);
        }
		return bosOrg.generateEmptyDynamicObject();
    }

    /**
     * Passes the scene number and scheme id to the remote view service. Any failure is logged,
     * first by message and then by the exception itself, and is swallowed, so callers get no
     * signal either way.
     */
    public void deleteView(String sceneNumber, String strSchemeId) {
        logger.info("ExternalApplicationService.deleteView(): sceneNumber is {}, schemeId is {}", sceneNumber, strSchemeId);
        try {
            HRMServiceHelper.invokeHRMPService(
                    "hrti", "IHRTIService", "deleteViewSaveOne", new Object[]{sceneNumber, strSchemeId});
            logger.info("ExternalApplicationService.deleteView(): request is success");
        } catch (Exception exp) {
            logger.error("ExternalApplicationService.deleteView(): request is fail, error msg is: {}", exp.getMessage());
            logger.error(exp);
        }
    }

    /**
     * Sends one scheme number to the remote close-time view deletion. Failures are logged and
     * swallowed, like deleteView.
     */
    public void deleteScheme(String schemeNumber) {
        logger.info("ExternalApplicationService.deleteScheme(): schemeNumber is {}", schemeNumber);
        try {
            HRMServiceHelper.invokeHRMPService(
                    "hrti", "IHRTIService", "deleteViewBeforeClose", new Object[]{schemeNumber});
            logger.info("ExternalApplicationService.deleteScheme(): request is success");
        } catch (Exception exp) {
            logger.error("ExternalApplicationService.deleteScheme(): request is fail, error msg is: {}", exp.getMessage());
            logger.error(exp);
        }
    }

    /**
     * Sends all scheme numbers in a single remote call. A failure is logged and swallowed, with no
     * per-scheme outcome.
     */
    public void batchDeleteScheme(List<String> schemeNumbers) {
        logger.info("ExternalApplicationService.batchDeleteScheme(): schemeNumbers is {}", SerializationUtils.toJsonString(schemeNumbers));
        try {
            HRMServiceHelper.invokeHRMPService(
                    "hrti", "IHRTIService", "deleteViewByIds", new Object[]{schemeNumbers});
            logger.info("ExternalApplicationService.batchDeleteScheme(): request is success");
        } catch (Exception exp) {
            logger.error("ExternalApplicationService.batchDeleteScheme(): request is fail, error msg is: {}", exp.getMessage());
            logger.error(exp);
        }
    }

    /**
     * Returns the remote HRMServiceResult, or null when the call throws or the result cannot be
     * cast.
     */
    public HRMServiceResult getOpenPortraitSettingShowParameter(Map<String, Object> customParamMap) {
        logger.info("ExternalApplicationService.getOpenPortraitSettingShowParameter(): params is {}", SerializationUtils.toJsonString(customParamMap));
        HRMServiceResult result = null;
        try {
            result = (HRMServiceResult) HRMServiceHelper.invokeHRMPService(
                    "hrti", "IHRTIService", "configTalentPortrait", new Object[]{customParamMap});
            logger.info("ExternalApplicationService.batchDeleteScheme(): request is success, result is {}", SerializationUtils.toJsonString(result));
        } catch (Exception exp) {
            logger.error("ExternalApplicationService.getOpenPortraitSettingShowParameter(): request is fail, error msg is: {}", exp.getMessage());
            logger.error(exp);
        }
        return result;
    }

    /**
     * 获取职级主键列表
     * @param filters 过滤条件
     * @return 职级id列表
     */
    public List<Long> queryJobLevelIds(QFilter[] filters) {
		// Selects only id. Each row's id is read with getLong, in the order the query returns the
		// rows, and an empty result gives an empty list.
		DynamicObject[] dynamicObjects = HBJM_JOB_LEVEL_HELPER.query("id", filters);
		return Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 查询college
     * @param selectProperties 选属性
     * @param pk 主键
     * @return 单条college
     */
    public DynamicObject queryCollege(String selectProperties, Object pk) {
        // Delegates to the shared college helper, reading the given properties for the row with
        // primary key pk.
        return HBSS_COLLEGE_HELPER.queryOne(selectProperties,pk);
    }

    /**
     * 获取职等主键列表
     * @param filters 过滤条件
     * @return 职等id列表
     */
    public List<Long> queryJobGradeIds(QFilter[] filters) {
		DynamicObject[] dynamicObjects = HBJM_JOB_GRADE_HELPER.query("id", filters);
		return Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id")).collect(Collectors.toList());
	}

    /**
     * 查询劳动关系状态
     *
     * @return 劳动关系状态id列表
     */
    public List<Long> queryLaborRelStatus() {
        // Keeps rows that match all three conditions: labrelstatusprd.id equal to 1010, enable
        // equal to 1 and status equal to C. Only their ids are returned.
        DynamicObject[] dynamicObjects =
				HBSS_LABOR_REL_STATUS_HELPER.query("id",
						new QFilter[] {
								new QFilter("labrelstatusprd.id", QCP.equals, 1010L),
								new QFilter("enable", QCP.equals, "1"),
								new QFilter("status", QCP.equals, "C")
						});
		return Arrays.stream(dynamicObjects).map(dy -> dy.getLong("id")).collect(Collectors.toList());
	}

    /**
     * 获取指定权限项下的可管理行政组织
     *
	 * @return 行政组织id列表
	 */
	public Set<Long> getAdminOrgSetByPermItem(String appId, String entityNumber,
                                              String permItemId, String propKey) {
        // Reads the current user from the request context, so this must run on a thread that has a
        // RequestContext set.
        Long userId = RequestContext.get().getCurrUserId();
        AuthorizedOrgResult result = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService(
                "hrcs", "IHRCSBizDataPermissionService", "getAuthorizedAdminOrgsF7",
                new Object[]{userId, appId, entityNumber, permItemId, propKey});
		// Three outcomes: null when the user holds permission on all orgs, a new set of the
		// permitted org ids, or an empty set when the service lists none. Callers must treat null
		// differently from an empty set.
		if (result.isHasAllOrgPerm()) {
			// 拥有所有权限
			return  null;
        }
		List<Long> hasPermOrgs = result.getHasPermOrgs();
		if (hasPermOrgs != null) {
			return new HashSet<>(hasPermOrgs);
        }
		return new HashSet<>(16);
    }

}

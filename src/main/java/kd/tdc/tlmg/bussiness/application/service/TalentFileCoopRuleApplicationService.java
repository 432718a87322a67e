/*
 * Saves cooperation-relationship rules to the external rule engine and checks employees against
 * them. Saving follows the portrait flow: look up the policy by number, then create it with its
 * rule or modify it by adding or updating that rule. Enable, disable and delete find the engine
 * rules for a batch of configurations from their stored policy and rule numbers and send one
 * batch-modify request; delete sends each policy with enable set to "0". Matching gathers an
 * employee's records and builds a tlmg_cooprule request. It calls the engine and reads
 * match_result from the first rule result.
 */
package kd.tdc.tlmg.bussiness.application.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.RuleResult;
import kd.hr.hbp.common.model.ruleengine.SceneResult;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.bussiness.domain.DomainFactory;
import kd.tdc.tlmg.bussiness.domain.file.service.TalentFileCoopRuleDomainService;

/**
 * 合作关系规则应用服务类
 */
public class TalentFileCoopRuleApplicationService {

    private static final Log LOG = LogFactory.getLog(TalentFileCoopRuleApplicationService.class);

    /**
     * Resolved once when the class loads and shared by all instances; it builds the policy and
     * rule payloads and queries configurations.
     */
    private static final TalentFileCoopRuleDomainService coopRuleDomainService = DomainFactory
        .getService(TalentFileCoopRuleDomainService.class);

    /**
     * Shared gateway for policy lookup, add, modify and batch modify, for the employee record
     * lookups, and for the rule-engine call itself.
     */
    private static final ExternalApplicationService externalService = ServiceFactory
        .getService(ExternalApplicationService.class);

    /**
     * 保存合作关系规则到规则引擎
     * 
     * @param saveRuleParams 保存合作关系规则请求参数
     */
    public Map<String, Object> saveCoopRuleToRuleEngine(Map<String, Object> saveRuleParams) {
        // 策略编码
        String policyNumber = (String)saveRuleParams.get("policyNumber");
        // 查询合作关系策略
        DynamicObject coopPolicy = externalService.queryPortraitPolicy(policyNumber);
        // 策略不存在，调用新增策略接口
        if (HRObjectUtils.isEmpty(coopPolicy)) {
            // No policy exists under this number, so the policy and its rule are created in one
            // request.
            return addNewPolicy(saveRuleParams);
        } else {
            // 策略存在，调用修改策略接口
            long policyId = coopPolicy.getLong("id");
            // The policy exists, so only its id is passed on; modifyPolicy decides whether to add
            // or update the rule.
            return modifyPolicy(policyId, saveRuleParams);
        }
    }

    /**
     * 新增策略
     */
    private Map<String, Object> addNewPolicy(Map<String, Object> saveRuleParams) {
        // 构建新增策略参数
        Map<String, Object> policyParams = coopRuleDomainService.buildAddNewPolicyParams(saveRuleParams);
        // 构建新增规则参数
        List<Map<String, Object>> ruleParamList = coopRuleDomainService.buildAddNewRuleParams(saveRuleParams);
        // Rules are nested in the policy request under entryrulelist, so a single call carries
        // both.
        policyParams.put("entryrulelist", ruleParamList);
        // 请求规则引擎新增策略接口
        return externalService.addPolicy(policyParams);
    }

    /**
     * 修改策略
     */
    private Map<String, Object> modifyPolicy(long policyId, Map<String, Object> saveRuleParams) {
        // 构建修改策略参数
        Map<String, Object> policyParams = coopRuleDomainService.buildModifyPolicyParams(policyId, saveRuleParams);

        String policyNumber = (String)saveRuleParams.get("policyNumber");
        String ruleNumber = (String)saveRuleParams.get("ruleNumber");
        // 查询策略下的规则
        DynamicObject policyRule = queryCoopPolicyRule(policyNumber, ruleNumber);

        List<Map<String, Object>> ruleParamList;
        // The policy exists but holds no rule with this number, so a new rule is appended instead
        // of one being overwritten.
        if (HRObjectUtils.isEmpty(policyRule)) {
            // 构建新增规则参数
            ruleParamList = coopRuleDomainService.buildAddNewRuleParams(saveRuleParams);
        } else {
            // 构建修改规则参数
            long ruleId = policyRule.getLong("entryrulelist.id");
            // The entry id of the first matching rule tells the engine which row of the policy's
            // rule list to replace.
            ruleParamList = coopRuleDomainService.buildModifyRuleParams(ruleId, saveRuleParams);
        }

        policyParams.put("entryrulelist", ruleParamList);

        // 请求规则引擎修改策略接口
        return externalService.modifyPolicy(policyParams);
    }

    /**
     * 查询合作关系规则
     * 
     * @param policyNumber 策略过滤条件
     * @param ruleNumber 规则过滤条件
     */
    public DynamicObject queryCoopPolicyRule(String policyNumber, String ruleNumber) {
        // 请求合作关系规则接口
        DynamicObjectCollection coopPolicyRules =
            externalService.queryPolicyRule(Collections.singletonList(policyNumber), Collections.singletonList(ruleNumber));
        // Returns null when the engine finds nothing, and only the first element when several
        // rules match.
        if (CollectionUtils.isEmpty(coopPolicyRules)) {
            return null;
        }
        return coopPolicyRules.get(0);
    }

    /**
     * An empty array returns a new empty map and skips the engine call.
     */
    public Map<String, Object> deleteCoopConfigRule(DynamicObject[] dataEntities) {

        // 逻辑删除策略，请求修改策略接口，设置字段enable=0
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return Maps.newHashMap();
        }

        // 查询画像策略下的画像规则
        DynamicObjectCollection coopPolicyRules = listCoopRulePolicyRulesByListEntity(dataEntities);

        // 构建修改策略参数
        List<Map<String, Object>> deleteConfigPolicyMapList =
            coopRuleDomainService.buildDeleteConfigPolicyParams(coopPolicyRules);
        // The flag is set after the builder runs, so Map.put replaces any enable value the builder
        // wrote. The builder's list and maps must be mutable for this to work.
        deleteConfigPolicyMapList.forEach(map -> map.put("enable", "0"));
        // 请求规则引擎批量修改策略接口
        return externalService.batchModifyPolicy(deleteConfigPolicyMapList);
    }

    /**
     * 查询合作关系策略下的画像规则集合
     */
    public DynamicObjectCollection listCoopRulePolicyRulesByListEntity(DynamicObject[] dataEntities) {
        // Unlike the portrait service, the policy and rule numbers are read directly from the
        // entity properties "policynumber" and "rulenumber". Policy numbers are deduplicated; rule
        // numbers are not.
        Set<String> policyNumberSet = Arrays.stream(dataEntities)
            .map(dataEntity -> dataEntity.getString("policynumber")).collect(Collectors.toSet());
        // 画像规则
        List<String> ruleNumbers = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getString("rulenumber"))
            .collect(Collectors.toList());

        List<String> policyNumbers = new ArrayList<>(policyNumberSet);
        // 查询画像策略下对应的规则集合
        return externalService.queryPolicyRule(policyNumbers, ruleNumbers);
    }

    /**
     * 通过事件ID查询存在合作关系的人才档案合作规则信息
     */
    public DynamicObject[] queryTalentFileCoopConfigByEventId(long eventId) {
        return coopRuleDomainService.queryTalentFileCoopConfigByEventId(eventId);
    }

    /**
     * 获取policyNumber
     * 
     * @param createId 父业务场景创建ID
     * @param subEventNumber 子业务场景
     * @return policyNumber
     */
    public String getPolicyNumber(long createId, String subEventNumber) {
        // The number joins the creator id and the sub-event number with an underscore: createId
        // 1001 and "E01" give "1001_E01". A null sub-event number gives "1001_null", because
        // string concatenation renders null that way.
        return createId + "_" + subEventNumber;
    }

    /**
     * 查询合作关系规则配置
     * 
     * @param buId 业务单元
     * @param subEventNumber 子事件场景
     * @return 合作关系规则配置
     */
    public DynamicObject queryCoopRule(Long buId, String subEventNumber) {
        return coopRuleDomainService.queryCoopRule(buId, subEventNumber);
    }

    /**
     * 判断是否匹配合作关系配置
     * 
     * @param employeeId 人员信息-员工ID
     * @param empPosRel 任职经历
     * @param coopRule 合作关系规则配置
     * @return true:匹配 false:不匹配
     */
    public boolean getMatchResult(Long employeeId, DynamicObject empPosRel, DynamicObject coopRule) {

        // Three of the employee's records are fetched by employee id, while the position relation
        // comes from the caller. Any record that is null is later left out of the engine input.
        DynamicObject empentrel = externalService.getEmpentrel(employeeId);

        DynamicObject empJob = externalService.getEmpJob(employeeId);

        DynamicObject cadreInfo = externalService.getCadreInfo(employeeId);

        // 调用规则引擎
        return callRuleEngineMatchCoopRuleConfig(empentrel, empPosRel, empJob, cadreInfo, coopRule);
    }

    /**
     * 调用规则引擎
     */
    public boolean callRuleEngineMatchCoopRuleConfig(DynamicObject empentrel, DynamicObject empPosRel, DynamicObject empJob,
        DynamicObject cadreInfo, DynamicObject coopRule) {

        Map<String, Object> requestMap = constructRuleEngineParams(empentrel, empPosRel, empJob, cadreInfo, coopRule);

        if (CollectionUtils.isEmpty(requestMap)) {
            return Boolean.FALSE;
        }

        // 调用规则引擎
        Map<String, Object> responseMap = externalService.callRuleEngine(requestMap);
        // An empty engine response counts as no match and is not parsed.
        if (CollectionUtils.isEmpty(responseMap)) {
            return Boolean.FALSE;
        }
        // 解析responseMap
        SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(responseMap);
        // 走成功逻辑
        if (sceneResult.getResponseCode().equals("200")) {
            // 获取策略结果集合
            List<RuleResult> resultList = sceneResult.getPolicyResults().stream()
                .map(PolicyResult::getRuleResults).flatMap(Collection::stream).collect(Collectors.toList());

            // Rule results from all policies are flattened into one list, but only the first
            // decides. Boolean.parseBoolean returns true only for "true" in any letter case, so a
            // missing or different match_result gives false.
            if (!CollectionUtils.isEmpty(resultList)) {
                // 获取规则结果的匹配结果集合
                Map resultMap = resultList.get(0).getMatchResults();
                // 匹配结果 true or false
                return Boolean.parseBoolean((String)resultMap.get("match_result"));
            }
        } else {
            // Any response code other than "200" is thrown as an exception rather than returned as
            // false, so callers see engine failures as errors.
            throw new KDBizException("callRuleEngine error");
        }
        // Reached only when the response code is 200 but no rule results came back.
        return Boolean.FALSE;
    }

    /**
     * 构建调用规则引擎参数
     */
    private Map<String, Object> constructRuleEngineParams(DynamicObject empentrel, DynamicObject empPosRel,
        DynamicObject empJob, DynamicObject cadreInfo, DynamicObject coopRule) {
        Map<String, Object> requestMap = new HashMap<>(16);
        requestMap.put("bizApp", "tlmg");
        // The fixed app and scene numbers select which engine scene evaluates the request.
        requestMap.put("sceneNumber", "tlmg_cooprule");

        // 指定执行的策略
        String policyNumber = HRDyObjectPropUtil.getString(coopRule, "policynumber");
        // 查询画像策略
        DynamicObject portraitPolicy = externalService.queryPortraitPolicy(policyNumber);
        // If no policy is found for the rule's policy number, executePolicyIds is left out of the
        // request entirely.
        if (portraitPolicy != null) {
            Long policyId = portraitPolicy.getLong("id");
            requestMap.put("executePolicyIds", Collections.singletonList(policyId));
        }

        // The business unit sent is the number of the organisation that created the rule.
        String buNumber = HRDyObjectPropUtil.getString(coopRule, "createorg.number");
        requestMap.put("buNumber", buNumber);

        Map<String, Object> paramMap = Maps.newHashMap();

        // Only records that are present are added, keyed by their entity names, so a missing
        // record is absent from the map rather than sent as null.
        if (!Objects.isNull(empentrel)) {
            paramMap.put("hrpi_empentrel", empentrel);
        }
        if (!Objects.isNull(empPosRel)) {
            paramMap.put("hrpi_empposorgrel", empPosRel);
        }
        if (!Objects.isNull(empJob)) {
            paramMap.put("hrpi_empjobrel", empJob);
        }
        if (!Objects.isNull(cadreInfo)) {
            paramMap.put("hrpi_empcadre", cadreInfo);
        }

        requestMap.put("inputParams", paramMap);

        return requestMap;
    }

    /**
     * Enables the engine rules behind the given configurations in one batch request. An empty
     * array returns an empty map without calling the engine.
     */
    public Map<String, Object> enablePortraitConfigRule(DynamicObject[] dataEntities) {

        // 启用，请求批量修改策略接口
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return Maps.newHashMap();
        }

        // 查询合作关系策略下的画像规则
        DynamicObjectCollection coopRulePolicyRules = listCoopRulePolicyRulesByListEntity(dataEntities);

        // 构建修改策略参数
        List<Map<String, Object>> enableConfigPolicyMapList =
            coopRuleDomainService.buildEnableConfigPolicyParams(coopRulePolicyRules);
        // 请求规则引擎批量修改策略接口
        return externalService.batchModifyPolicy(enableConfigPolicyMapList);
    }

    /**
     * Same flow as enable, but it uses the disable payload builder.
     */
    public Map<String, Object> disableCoopRuleConfigRule(DynamicObject[] dataEntities) {

        // 禁用，请求批量修改策略接口
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return Maps.newHashMap();
        }

        // 查询画像策略下的画像规则
        DynamicObjectCollection coopRulePolicyRules = listCoopRulePolicyRulesByListEntity(dataEntities);

        // 构建修改策略参数
        List<Map<String, Object>> disableConfigPolicyList =
            coopRuleDomainService.buildDisableConfigPolicyParams(coopRulePolicyRules);
        // 请求规则引擎批量修改策略接口
        return externalService.batchModifyPolicy(disableConfigPolicyList);
    }
}

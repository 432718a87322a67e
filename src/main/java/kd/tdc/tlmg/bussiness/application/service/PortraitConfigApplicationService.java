/*
 * Connects portrait configuration records to an external rule engine. Each configuration's
 * business scene gives the number of an engine policy, and its rule number names a rule inside
 * that policy. Saving looks up the policy by number, then either creates it together with its rule
 * list or modifies it by adding or updating the one rule. If the scene has changed, the rule is
 * first removed from the old scene's policy. Enable, disable and delete each look up the engine
 * rules for a batch of configurations and send one batch-modify request whose payload the domain
 * service builds.
 */
package kd.tdc.tlmg.bussiness.application.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.bussiness.domain.DomainFactory;
import kd.tdc.tlmg.bussiness.domain.portraitconfig.service.PortraitConfigDomainService;

/**
 * 画像配置应用服务类
 */
public class PortraitConfigApplicationService {

    /**
     * Resolved once when the class loads and shared by all instances; it supplies policy names and
     * numbers, request-map builders and configuration queries.
     */
    private static final PortraitConfigDomainService configDomainService = DomainFactory
        .getService(PortraitConfigDomainService.class);

    /**
     * Shared gateway for every external call made here: policy add, modify, batch modify and
     * query, plus view and scheme deletion.
     */
    private static final ExternalApplicationService externalService = ServiceFactory
        .getService(ExternalApplicationService.class);

    /**
     * 构建policyName
     * 
     * @param bizSceneNumber 业务场景编码
     * @param bizSceneName 业务场景名称
     * @return policyName
     */
    public String buildPolicyName(String bizSceneNumber, String bizSceneName) {
        return configDomainService.getPolicyName(bizSceneNumber, bizSceneName);
    }

    /**
     * 构建policyNumber
     * 
     * @param bizSceneNumber 业务场景
     * @return policyNumber
     */
    public String buildPolicyNumber(String bizSceneNumber) {
        return configDomainService.getPolicyNumber(bizSceneNumber);
    }

    /**
     * 查询启用的画像配置
     * 
     * @param bizSceneNumbers 业务场景编码集合
     * @return 画像配置
     */
    public DynamicObjectCollection queryEnablePortraitConfig(List<String> bizSceneNumbers) {
        return configDomainService.queryEnablePortraitConfig(bizSceneNumbers);
    }

    /**
     * 校验配置规则条件是否重复
     * 
     * @param currentConfig 当前配置
     * @return 重复配置
     */
    public List<DynamicObject> validateRepeatRuleConditionConfig(DynamicObject currentConfig) {
        // 业务场景
        DynamicObject bizScene = currentConfig.getDynamicObject("bizscene");
        String bizSceneNumber = HRDyObjectPropUtil.getString(bizScene, "number");
        // 查询画像配置数据
        DynamicObjectCollection configCollection = queryEnablePortraitConfig(Collections.singletonList(bizSceneNumber));
        // 校验规则条件配置是否重复
        return validateRepeatRuleConditionConfig(currentConfig, configCollection);
    }

    /**
     * 校验配置规则条件是否重复
     * 
     * @param currentConfig 当前配置
     * @return 重复配置
     */
    public List<DynamicObject> validateRepeatRuleConditionConfig(DynamicObject currentConfig,
        DynamicObjectCollection configCollection) {

        // The one-argument overload loads the scene's configurations itself. A caller that already
        // holds that collection can call this overload directly and skip the second query.
        return configDomainService.validateRuleConditionRepeat(currentConfig, configCollection);
    }

    /**
     * 保存画像配置规则到规则引擎
     * 
     * @param saveRuleParams 保存画像规则请求参数
     */
    public Map<String, Object> savePortraitConfigRuleToRuleEngine(Map<String, Object> saveRuleParams) {

        // 主键ID
        String id = (String)saveRuleParams.get("id");
        // 基于画像配置主键，画像配置查询业务场景和画像规则信息
        DynamicObject dy = configDomainService.queryOneById("id,bizscene,rulenumber", Long.parseLong(id));
        // A null result means no configuration is stored under this id, so there is no earlier
        // rule to move. Long.parseLong above throws NumberFormatException if the id is null or not
        // numeric.
        if (!Objects.isNull(dy)) {
            // 判断业务场景是否变更
            boolean isBizSceneChange = !HRStringUtils.equals((String)saveRuleParams.get("bizSceneNumber"),
                dy.getString("bizscene.number"));
            // 业务场景变更，删除原画像规则
            if (isBizSceneChange) {
                // This must run before buildPolicy. The old policy number is derived from the
                // stored bizscene, so the rule is removed from the old scene's policy before it is
                // saved under the new one. The batch-modify response is discarded.
                this.deletePortraitConfigRule(new DynamicObject[] {dy});
            }
        }
        // 构建画像策略
        return buildPolicy(saveRuleParams);
    }

    /**
     * 构建画像策略
     * 
     * @param saveRuleParams 画像规则数据
     */
    private Map<String, Object> buildPolicy(Map<String, Object> saveRuleParams) {

        // 策略编码
        String policyNumber = (String)saveRuleParams.get("policyNumber");
        // 查询画像策略
        DynamicObject portraitPolicy = queryPortraitPolicy(policyNumber);
        // 画像策略不存在，调用新增策略接口
        if (HRObjectUtils.isEmpty(portraitPolicy)) {
            // No policy has this number yet, so the policy and its first rule are created in one
            // call.
            return addNewPolicy(saveRuleParams);
        } else {
            // 画像策略存在，调用修改策略接口
            long policyId = portraitPolicy.getLong("id");
            // The policy exists, so only its id is passed on; modifyPolicy then decides whether to
            // add or update the rule.
            return modifyPolicy(policyId, saveRuleParams);
        }
    }

    /**
     * 新增策略
     */
    private Map<String, Object> addNewPolicy(Map<String, Object> saveRuleParams) {

        // 构建新增策略参数
        Map<String, Object> policyParams = configDomainService.buildAddNewPolicyParams(saveRuleParams);
        // 构建新增规则参数
        List<Map<String, Object>> ruleParamList = configDomainService.buildAddNewRuleParams(saveRuleParams);
        // Rules travel inside the policy request under entryrulelist, so the engine receives the
        // policy and its rules in one payload.
        policyParams.put("entryrulelist", ruleParamList);
        // 请求规则引擎新增策略接口
        return externalService.addPolicy(policyParams);
    }

    /**
     * 修改策略
     */
    private Map<String, Object> modifyPolicy(long policyId, Map<String, Object> saveRuleParams) {

        // 构建修改策略参数
        Map<String, Object> policyParams = configDomainService.buildModifyPolicyParams(policyId, saveRuleParams);

        // Both numbers come from the request map. They must equal the numbers the engine already
        // holds for the existing rule to be found and updated.
        String policyNumber = (String)saveRuleParams.get("policyNumber");
        String ruleNumber = (String)saveRuleParams.get("ruleNumber");

        // 查询策略下的规则
        DynamicObject policyRule = queryPortraitPolicyRule(policyNumber, ruleNumber);

        List<Map<String, Object>> ruleParamList;
        // No matching rule was found in the existing policy, for example a new rule number under
        // an existing scene. A new rule is then appended to the policy instead of overwriting one.
        if (HRObjectUtils.isEmpty(policyRule)) {
            // 构建新增规则参数
            ruleParamList = configDomainService.buildAddNewRuleParams(saveRuleParams);
        } else {
            // 构建修改规则参数
            long ruleId = policyRule.getLong("entryrulelist.id");
            // The entry id of the first matching rule tells the engine which row of the policy's
            // rule list to overwrite.
            ruleParamList = configDomainService.buildModifyRuleParams(ruleId, saveRuleParams);
        }

        policyParams.put("entryrulelist", ruleParamList);

        // 请求规则引擎修改策略接口
        return externalService.modifyPolicy(policyParams);
    }

    /**
     * Disables the engine rules behind the given configurations in one batch request. An empty
     * array returns a new empty map and makes no engine call.
     */
    public Map<String, Object> disablePortraitConfigRule(DynamicObject[] dataEntities) {

        // 禁用，请求批量修改策略接口
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return Maps.newHashMap();
        }

        // 查询画像策略下的画像规则
        DynamicObjectCollection portraitPolicyRules = listPortraitPolicyRulesByListEntity(dataEntities);

        // 构建修改策略参数
        List<Map<String, Object>> disableConfigPolicyList =
            configDomainService.buildDisableConfigPolicyParams(portraitPolicyRules);
        // 请求规则引擎批量修改策略接口
        return externalService.batchModifyPolicy(disableConfigPolicyList);
    }

    /**
     * Same flow as disable; only the domain builder that shapes the batch payload differs.
     */
    public Map<String, Object> enablePortraitConfigRule(DynamicObject[] dataEntities) {

        // 启用，请求批量修改策略接口
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return Maps.newHashMap();
        }

        // 查询画像策略下的画像规则
        DynamicObjectCollection portraitPolicyRules = listPortraitPolicyRulesByListEntity(dataEntities);

        // 构建修改策略参数
        List<Map<String, Object>> enableConfigPolicyMapList =
            configDomainService.buildEnableConfigPolicyParams(portraitPolicyRules);
        // 请求规则引擎批量修改策略接口
        return externalService.batchModifyPolicy(enableConfigPolicyMapList);
    }

    /**
     * Deletion also goes through batchModifyPolicy, using the payload from
     * buildDeleteConfigPolicyParams. The save flow calls it when a configuration's scene changes.
     */
    public Map<String, Object> deletePortraitConfigRule(DynamicObject[] dataEntities) {

        // 删除策略规则
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return Maps.newHashMap();
        }

        // 查询画像策略下的画像规则
        DynamicObjectCollection portraitPolicyRules = listPortraitPolicyRulesByListEntity(dataEntities);

        // 构建删除策略参数
        List<Map<String, Object>> deleteConfigPolicyMapList =
            configDomainService.buildDeleteConfigPolicyParams(portraitPolicyRules);
        // 请求规则引擎批量修改策略接口
        return externalService.batchModifyPolicy(deleteConfigPolicyMapList);
    }

    /**
     * Looks up one rule by a single policy number and a single rule number. It returns null when
     * nothing matches, and only the first element when several do.
     */
    public DynamicObject queryPortraitPolicyRule(String policyNumber, String ruleNumber) {
        // 查询画像规则集合
        DynamicObjectCollection portraitPolicyRules =
            listPortraitPolicyRules(Collections.singletonList(policyNumber), Collections.singletonList(ruleNumber));
        if (CollectionUtils.isEmpty(portraitPolicyRules)) {
            return null;
        }
        return portraitPolicyRules.get(0);
    }

    /**
     * Each configuration yields a policy number from its scene and a rule number from rulenumber.
     * Policy numbers pass through a set: two configurations in one scene give one policy number
     * but two rule numbers. The set's order is unspecified, while rule numbers keep array order.
     * Both lists go to a single engine query.
     */
    public DynamicObjectCollection listPortraitPolicyRulesByListEntity(DynamicObject[] dataEntities) {
        // 画像策略
        Set<String> policyNumberSet = Arrays.stream(dataEntities).map(dataEntity -> {
            // 业务场景
            String sceneNumber =
                HRDyObjectPropUtil.getString(dataEntity.getDynamicObject("bizscene"), "number");
            // 构建policyNumber
            return configDomainService.getPolicyNumber(sceneNumber);
        }).collect(Collectors.toSet());

        // 画像规则
        List<String> ruleNumbers =
            Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getString("rulenumber")).collect(Collectors.toList());

        List<String> policyNumbers = new ArrayList<>(policyNumberSet);

        // 查询画像策略下对应的规则集合
        return listPortraitPolicyRules(policyNumbers, ruleNumbers);
    }

    /**
     * 查询画像规则
     * 
     * @param policyNumbers 策略编码集合
     * @param ruleNumbers 规则编码集合
     */
    public DynamicObjectCollection listPortraitPolicyRules(List<String> policyNumbers, List<String> ruleNumbers) {
        // 请求策略规则接口
        return externalService.queryPolicyRule(policyNumbers, ruleNumbers);
    }

    /**
     * 通过policyNumber编码查询画像策略
     * 
     * @param policyNumber 策略编码
     */
    public DynamicObject queryPortraitPolicy(String policyNumber) {
        // 请求画像策略编码接口
        return externalService.queryPortraitPolicy(policyNumber);
    }

    public boolean isExistsConfig(Long pkId) {
        return configDomainService.isExistsConfig(pkId);
    }

    public void deleteOthersExceptScheme(String sceneNumber, String strSchemeId) {
        externalService.deleteView(sceneNumber, strSchemeId);
    }

    public void deleteScheme(String schemeNumber) {
        externalService.deleteScheme(schemeNumber);
    }

    public void batchDeleteScheme(List<String> schemeNumbers) {
        externalService.batchDeleteScheme(schemeNumbers);
    }

    public HRMServiceResult getOpenPortraitSettingShowParameter(Map<String, Object> customParamMap) {
        return externalService.getOpenPortraitSettingShowParameter(customParamMap);
    }

    public DynamicObject[] queryConfigBySchemeIds(String selectFields, List<String> schemeIds) {
        return configDomainService.queryConfigBySchemeIds(selectFields, schemeIds);
    }
}

/*
 * Reads portrait configuration records from the tlmg_portraitconfig repository and builds the
 * nested map parameters that a policy save service takes. The query methods filter by business
 * scene, creating org and enable flag. validateRuleConditionRepeat parses each record's
 * ruleconditions_tag JSON into RuleConditionInfo, compares them through RuleConditionRepeatChecker
 * and maps the conflicts back to records. The build methods produce policy maps keyed by field
 * names such as "id", "name", "entrybulist" and "entryrulelist", with entries marked NEW, MODIFY
 * or DELETE. buildModifyPolicyParams is also the common step for the enable, disable and delete
 * builders, and it calls the external service once for each policy map it creates.
 */
package kd.tdc.tlmg.bussiness.domain.portraitconfig.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.bussiness.domain.portraitconfig.configcheck.RuleConditionRepeatChecker;
import kd.tdc.tlmg.common.constants.portraitconfig.ConfigRuleConstants;

@SuppressWarnings({"unchecked"})
public class PortraitConfigDomainService {
    // Single repository for the tlmg_portraitconfig entity, shared by all instances; every query
    // here goes through it.
    private static final HRBaseServiceHelper PORTRAIT_CONFIG_REPOSITORY = new HRBaseServiceHelper("tlmg_portraitconfig");
    // Resolved once when the class loads; only buildModifyPolicyParams uses it, to read a policy's
    // current applicable org.
    private static final ExternalApplicationService externalService = ServiceFactory.getService(ExternalApplicationService.class);

    /**
     * 是否已存在配置单据
     *
     * @param pkId 主键ID
     * @return 是否已存在配置单据
     */
    public boolean isExistsConfig(Long pkId) {
        return PORTRAIT_CONFIG_REPOSITORY.isExists(pkId);
    }

    /**
     * 根据配置ID查询配置
     *
     * @param selectFields 查询的字段
     * @param pkValue      主键值
     * @return 存在的配置
     */
    public DynamicObject queryOneById(String selectFields, long pkValue) {
        // selectFields is a comma-separated field list, in the same form as the literal lists
        // passed in the queries below.
        return PORTRAIT_CONFIG_REPOSITORY.queryOne(selectFields, pkValue);
    }

    // Both filters are passed together, so a record must be in one of the given scenes and have
    // enable equal to "1"; unlike the overload below, org is neither filtered nor selected.
    public DynamicObjectCollection queryEnablePortraitConfig(List<String> bizSceneNumbers) {
        QFilter sceneNumFilter = new QFilter("bizscene.number", "in", bizSceneNumbers);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // ruleconditions_tag is selected because validateRuleConditionRepeat parses it from these
        // rows.
        return PORTRAIT_CONFIG_REPOSITORY.queryOriginalCollection("id,number,name,bizscene.number,ruleconditions_tag",
                new QFilter[]{sceneNumFilter, enableFilter});
    }

    /**
     * 查询业务场景或创建组织下启用的画像配置
     *
     * @param bizSceneNumbers 综业务场景编码
     * @param orgIds          创建组织ID集合
     * @return 启用的配置
     */
    public DynamicObjectCollection queryEnablePortraitConfig(List<String> bizSceneNumbers, List<Long> orgIds) {
        QFilter sceneNumFilter = new QFilter("bizscene.number", "in", bizSceneNumbers);
        QFilter enableFilter = new QFilter("enable", "=", "1");

        QFilter orgIdFilter = new QFilter("org", "in", orgIds);
        // sceneNumFilter is extended in place with the org condition and the enable condition and
        // is the only filter passed to the query, so the scene, org and enable conditions all take
        // effect through it.
        sceneNumFilter.or(orgIdFilter).and(enableFilter);
        return PORTRAIT_CONFIG_REPOSITORY.queryOriginalCollection("id,org,number,name,bizscene.number,ruleconditions_tag",
                new QFilter[]{sceneNumFilter});
    }

    /**
     * 验证对应的配置规则是否已存在配置
     *
     * @param currentConfig   当前保存配置
     * @param configCollection 数据库中已存在的配置
     * @return 已存在的配置规则
     */
    public List<DynamicObject> validateRuleConditionRepeat(DynamicObject currentConfig,
                                                           DynamicObjectCollection configCollection) {
        // 过滤掉自身ID，自身ID允许重复
        Long billId = currentConfig.getLong("id");
        // This mutates the caller's collection: the record being saved (same id) and records with
        // an empty ruleconditions_tag are removed, and the returned conflicts are drawn only from
        // what remains.
        configCollection.removeIf(configObj -> billId.equals(configObj.getLong("id"))
                || HRStringUtils.isEmpty(configObj.getString("ruleconditions_tag")));
        // 需要额外保存和自定义对象的映射关系
        Map<Long, RuleConditionInfo> billIdToConditionMap = Maps.newHashMapWithExpectedSize(configCollection.size());

        // 当前单据转换成通用的ruleCondition格式
        String ruleConditionValue = currentConfig.getString("ruleconditions_tag");
        // The current record is parsed into the same RuleConditionInfo form as the stored ones so
        // the checker can compare like with like.
        RuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(
                ruleConditionValue, RuleConditionInfo.class);

        // 已存在的单据转换成通用的ruleCondition格式
        List<RuleConditionInfo> existRuleConditionInfoList = configCollection.stream()
                .map(configObj -> {
                    Long pkId = configObj.getLong("id");
                    String ruleConditionsValue = configObj.getString("ruleconditions_tag");
                    RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(
                            ruleConditionsValue, RuleConditionInfo.class);
                    // Records which id each parsed condition came from, because the checker
                    // returns conditions, not records.
                    billIdToConditionMap.put(pkId, conditionInfo);
                    return conditionInfo;
                }).collect(Collectors.toList());

        RuleConditionRepeatChecker conditionRepeatChecker = new RuleConditionRepeatChecker();
        // Returns the existing conditions that repeat the current one; an empty result means
        // nothing conflicts.
        List<RuleConditionInfo> conflictRuleConditionInfoList = conditionRepeatChecker.checkConditionIsRepeat(
                ruleConditionInfo, existRuleConditionInfoList);

        if (CollectionUtils.isEmpty(conflictRuleConditionInfoList)) {
            // Returns an empty mutable list rather than null.
            return new ArrayList<>(0);
        }

        List<Long> conflictBillIds = new ArrayList<>(conflictRuleConditionInfoList.size());
        // Each id whose parsed condition is contained (by equals) in the conflict list is kept;
        // e.g. if records 11 and 12 were parsed and only 12's condition comes back,
        // conflictBillIds is [12].
        billIdToConditionMap.forEach((k, v) -> {
            if (conflictRuleConditionInfoList.contains(v)) {
                conflictBillIds.add(k);
            }
        });

        // Returns the full records for the conflicting ids, in the order of the filtered
        // collection.
        return configCollection.stream()
                .filter(configObj -> conflictBillIds.contains(configObj.getLong("id")))
                .collect(Collectors.toList());
    }

    /**
     * 构建保存画像策略服务请求参数：禁用画像配置对应的策略规则
     *
     * @param portraitPolicyRules 待保存规则列表
     * @return 保存画像策略服务请求参数
     */
    public List<Map<String, Object>> buildDisableConfigPolicyParams(DynamicObjectCollection portraitPolicyRules) {
        return setEnableStatusPolicyParams(portraitPolicyRules, false);
    }

    /**
     * 构建保存画像策略服务请求参数：启用画像配置对应的策略规则
     *
     * @param portraitPolicyRules 待保存规则列表
     * @return 保存画像策略服务请求参数
     */
    public List<Map<String, Object>> buildEnableConfigPolicyParams(DynamicObjectCollection portraitPolicyRules) {
        return setEnableStatusPolicyParams(portraitPolicyRules, true);
    }

    // Each input row is one policy joined with one of its rules (the entryrulelist.* fields), so a
    // policy with three rules arrives as three rows and yields one map whose entryrulelist holds
    // three MODIFY entries, each with ruleenable set to isEnable.
    private List<Map<String, Object>> setEnableStatusPolicyParams(DynamicObjectCollection portraitPolicyRules, boolean isEnable) {
        // 待修改画像策略单据参数列表，每个键值对存储一个单据参数
        List<Map<String, Object>> modifyPolicyParamList = Lists.newArrayList();
        // Empty input returns an empty list at once, so no external lookup is made.
        if (portraitPolicyRules.isEmpty()) {
            return modifyPolicyParamList;
        }

        // 保存策略映射关系，存在一对多的情况
        Map<Long, Map<String, Object>> policyMap = Maps.newHashMap();
        for (DynamicObject portraitPolicyRule : portraitPolicyRules) {
            long policyId = portraitPolicyRule.getLong("id");
            String policyName = portraitPolicyRule.getString("name");
            String policyNumber = portraitPolicyRule.getString("number");
            long ruleId = portraitPolicyRule.getLong("entryrulelist.id");
            String ruleNumber = portraitPolicyRule.getString("entryrulelist.rulenumber");
            String ruleName = portraitPolicyRule.getString("entryrulelist.rulename");
            String conditionValue = portraitPolicyRule.getString("entryrulelist.filtercondition");
            String resultValue = portraitPolicyRule.getString("entryrulelist.filterresult");

            // 待保存的规则信息
            Map<String, Object> saveRuleParams = Maps.newHashMap();
            saveRuleParams.put("policyName", policyName);
            saveRuleParams.put("policyNumber", policyNumber);
            saveRuleParams.put("ruleNumber", ruleNumber);
            saveRuleParams.put("ruleName", ruleName);
            saveRuleParams.put("ruleConditionValue", conditionValue);
            saveRuleParams.put("ruleResultValue", resultValue);
            saveRuleParams.put("isRuleEnable", isEnable);

            // 构建整个策略参数
            Map<String, Object> modifyPolicyParams = policyMap.get(policyId);
            // 如果之前没保存过该策略
            if (CollectionUtils.isEmpty(modifyPolicyParams)) {
                // The first row of a policy creates its map through buildModifyPolicyParams, which
                // queries the external service; later rows reuse the cached map, so that lookup
                // runs once per distinct policy id.
                modifyPolicyParams = buildModifyPolicyParams(policyId, saveRuleParams);
                policyMap.put(policyId, modifyPolicyParams);
            }

            // The new rule's list comes first and earlier rules are appended after it, so the
            // rules come out in reverse row order: rows r1, r2 give [r1], then [r2, r1].
            List<Map<String, Object>> ruleParamList = buildModifyRuleParams(ruleId, saveRuleParams);
            // 之前已保存过规则信息
            List<Map<String, Object>> existsRuleParamList = (List<Map<String, Object>>) modifyPolicyParams.get("entryrulelist");
            if (!CollectionUtils.isEmpty(existsRuleParamList)) {
                ruleParamList.addAll(existsRuleParamList);
            }
            modifyPolicyParams.put("entryrulelist", ruleParamList);
        }
        // Policies are returned in HashMap iteration order, not in input order.
        modifyPolicyParamList.addAll(policyMap.values());
        return modifyPolicyParamList;
    }

    /**
     * 构建保存画像策略服务请求参数：新增画像策略单据参数
     *
     * @param saveRuleParams 画像规则条件和结果值的名称、编码
     * @return 新增画像策略单据参数
     */
    public Map<String, Object> buildAddNewPolicyParams(Map<String, Object> saveRuleParams) {
        // 根组织ID
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // 画像配置单据
        Map<String, Object> policyMap = new HashMap<>(16);
        // Name and number come from the caller's map; createbu is always the root org.
        String policyName = (String) saveRuleParams.get("policyName");
        String policyNumber = (String) saveRuleParams.get("policyNumber");
        policyMap.put("name", policyName);
        policyMap.put("number", policyNumber);
        policyMap.put("createbu", rootOrgId);
        // The same fixed application id and scene id are written in buildModifyPolicyParams, so
        // the two must be kept equal.
        policyMap.put("bizappid", "3RUB3VI5B+EF");
        policyMap.put("scene", Long.valueOf("1594293214154600448"));

        // 策略适用组织
        List<Map<String, Object>> entryBuList = new ArrayList<>(10);
        // One applicable-org entry for the root org with subordinates included, marked NEW; the
        // returned map has no entryrulelist key.
        Map<String, Object> buMap = new HashMap<>(16);
        buMap.put("entitybu", rootOrgId);
        buMap.put("containssub", true);
        // 修改状态，默认是新增
        buMap.put("modifystatus", ConfigRuleConstants.ModifyStatus.NEW.getNumber());
        entryBuList.add(buMap);
        policyMap.put("entrybulist", entryBuList);
        return policyMap;
    }

    /**
     * 构建保存画像策略服务请求参数：修改画像策略单据参数
     *
     * @param policyId       策略ID
     * @param saveRuleParams 画像规则条件和结果值的名称、编码
     * @return 修改画像策略单据参数
     */
    public Map<String, Object> buildModifyPolicyParams(Long policyId, Map<String, Object> saveRuleParams) {
        // These fields mirror buildAddNewPolicyParams, plus the id that selects the policy to
        // update.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        String policyName = (String) saveRuleParams.get("policyName");
        String policyNumber = (String) saveRuleParams.get("policyNumber");
        Map<String, Object> policyMap = new HashMap<>(16);
        policyMap.put("id", policyId);
        policyMap.put("name", policyName);
        policyMap.put("number", policyNumber);
        policyMap.put("createbu", rootOrgId);
        policyMap.put("bizappid", "3RUB3VI5B+EF");
        policyMap.put("scene", Long.valueOf("1594293214154600448"));

        // 查询策略原适用组织
        DynamicObject originPolicy = externalService.queryPolicyById(policyId);
        // When the policy is not found, no entrybulist key is written, so the save request leaves
        // the applicable orgs as they are.
        if (!Objects.isNull(originPolicy)) {
            long entityBu = originPolicy.getLong("entrybulist.entitybu");
            // The dotted path reads a single applicable-org entry; it is rewritten only when its
            // org differs from the root org, e.g. entitybu 200 with root 100 gives a MODIFY entry
            // for org 100.
            if (rootOrgId != entityBu) {
                // 策略适用组织和根组织不一致，才需要执行更新
                List<Map<String, Object>> entryBuList = new ArrayList<>(10);
                Map<String, Object> buMap = new HashMap<>(16);
                // Reusing the existing entry id makes the save change that entry instead of adding
                // a second one.
                buMap.put("id", originPolicy.get("entrybulist.id"));
                buMap.put("entitybu", rootOrgId);
                buMap.put("containssub", true);
                buMap.put("modifystatus", ConfigRuleConstants.ModifyStatus.MODIFY.getNumber());
                entryBuList.add(buMap);
                policyMap.put("entrybulist", entryBuList);
            }
        }

        return policyMap;
    }

    /**
     * 构建保存画像策略服务请求参数：删除画像配置同步的策略
     *
     * @param portraitPolicyRules 策略、规则列表
     * @return 删除的画像策略参数
     */
    public List<Map<String, Object>> buildDeleteConfigPolicyParams(DynamicObjectCollection portraitPolicyRules) {
        // 待修改画像策略单据参数列表，每个键值对存储一个单据参数
        List<Map<String, Object>> modifyPolicyParamList = Lists.newArrayList();
        if (portraitPolicyRules.isEmpty()) {
            return modifyPolicyParamList;
        }

        // Unlike the enable and disable builders, rows are not grouped: each row becomes its own
        // policy map with one DELETE rule, so a policy with two rules appears twice and is looked
        // up twice.
        for (DynamicObject portraitPolicyRule : portraitPolicyRules) {
            long policyId = portraitPolicyRule.getLong("id");
            String policyName = portraitPolicyRule.getString("name");
            String policyNumber = portraitPolicyRule.getString("number");
            Map<String, Object> saveRuleParams = Maps.newHashMap();
            saveRuleParams.put("policyName", policyName);
            saveRuleParams.put("policyNumber", policyNumber);

            // 构建整个策略参数
            Map<String, Object> modifyPolicyParams = buildModifyPolicyParams(policyId, saveRuleParams);
            List<Map<String, Object>> ruleParamList = buildDeleteRuleParams(portraitPolicyRule);
            modifyPolicyParams.put("entryrulelist", ruleParamList);
            modifyPolicyParamList.add(modifyPolicyParams);
        }
        return modifyPolicyParamList;
    }

    /**
     * 构建保存画像策略服务请求参数：新增画像规则参数
     *
     * @param saveRuleParams 保存的规则参数
     * @return 新增画像规则参数
     */
    public List<Map<String, Object>> buildAddNewRuleParams(Map<String, Object> saveRuleParams) {
        List<Map<String, Object>> ruleList = new ArrayList<>(10);
        // No id is set, since the rule does not exist yet; the result is a one-element list.
        Map<String, Object> ruleParam = buildCommonRuleParam(saveRuleParams);
        // 修改状态：新增
        ruleParam.put("modifystatus", ConfigRuleConstants.ModifyStatus.NEW.getNumber());
        ruleList.add(ruleParam);
        return ruleList;
    }

    /**
     * 构建保存画像策略服务请求参数：修改画像规则参数
     *
     * @param ruleId         规则ID
     * @param saveRuleParams 保存的规则参数
     * @return 修改画像规则参数
     */
    public List<Map<String, Object>> buildModifyRuleParams(long ruleId, Map<String, Object> saveRuleParams) {
        List<Map<String, Object>> entryRulelist = new ArrayList<>(10);

        Map<String, Object> entryRule = buildCommonRuleParam(saveRuleParams);
        // The id ties this entry to the existing rule row that the MODIFY status applies to.
        entryRule.put("id", ruleId);
        entryRule.put("modifystatus", ConfigRuleConstants.ModifyStatus.MODIFY.getNumber());
        entryRulelist.add(entryRule);
        return entryRulelist;
    }

    // Shared by the add and modify rule builders; it reads the keys that
    // setEnableStatusPolicyParams fills in.
    private Map<String, Object> buildCommonRuleParam(Map<String, Object> saveRuleParams) {
        String ruleNumber = (String) saveRuleParams.get("ruleNumber");
        String ruleName = (String) saveRuleParams.get("ruleName");
        String conditionValue = (String) saveRuleParams.get("ruleConditionValue");
        String resultValue = (String) saveRuleParams.get("ruleResultValue");
        // Casting to boolean unboxes the value, so a missing or null isRuleEnable throws
        // NullPointerException and a non-Boolean value throws ClassCastException.
        boolean isRuleEnable = (boolean) saveRuleParams.get("isRuleEnable");

        Map<String, Object> ruleParam = new HashMap<>(16);
        ruleParam.put("rulenumber", ruleNumber);
        ruleParam.put("rulename", ruleName);
        // 执行顺序默认1
        ruleParam.put("ruleorder", 1);
        // 规则条件
        ruleParam.put("filtercondition", conditionValue);
        // 规则结果
        ruleParam.put("filterresult", resultValue);
        // 是否启用
        ruleParam.put("ruleenable", isRuleEnable);
        return ruleParam;
    }

    /**
     * 构建保存画像策略服务请求参数：删除画像规则参数
     *
     * @param policyRule 画像策略规则
     * @return 删除画像规则参数
     */
    public List<Map<String, Object>> buildDeleteRuleParams(DynamicObject policyRule) {
        List<Map<String, Object>> entryRulelist = new ArrayList<>(10);
        long ruleId = policyRule.getLong("entryrulelist.id");
        // A delete entry carries only the rule id and its DELETE status, hence the expected size
        // of 2.
        Map<String, Object> deleteRuleMap = Maps.newHashMapWithExpectedSize(2);
        deleteRuleMap.put("id", ruleId);
        deleteRuleMap.put("modifystatus", ConfigRuleConstants.ModifyStatus.DELETE.getNumber());
        entryRulelist.add(deleteRuleMap);
        return entryRulelist;
    }

    /**
     * 获取策略的名称
     *
     * @param bizSceneNumber 业务场景编码
     * @param bizSceneName   业务场景名称
     * @return 策略的名称
     */
    public String getPolicyName(String bizSceneNumber, String bizSceneName) {
        // Number and name are joined directly; past 100 characters only the name part is replaced
        // by its String.hashCode in decimal (possibly negative, at most 11 characters), while the
        // number is kept in full.
        String policyName = bizSceneNumber + bizSceneName;
        // policyName长度超过100时，名称部分改用其哈希值
        if (policyName.length() > 100) {
            return bizSceneNumber + bizSceneName.hashCode();
        }
        return policyName;
    }

    /**
     * 获取策略编码
     *
     * @param bizSceneNumber 业务场景编码
     * @return 策略编码
     */
    public String getPolicyNumber(String bizSceneNumber) {
        // The prefix is 10 characters, so scene numbers longer than 50 characters switch to the
        // decimal hash of the number.
        String policyNumber = "tlmg_conf_" + bizSceneNumber;
        // 编码长度超过60时，改用业务场景编码的哈希值
        if (policyNumber.length() > 60) {
            return "tlmg_conf_" + bizSceneNumber.hashCode();
        }
        return policyNumber;
    }

    /**
     * 通过方案ids获取配置单
     *
     * @param selectFields 查询的字段
     * @param schemeIds    方案ID集合
     * @return 配置单
     */
    public DynamicObject[] queryConfigBySchemeIds(String selectFields, List<String> schemeIds) {
        // Matches strschemeid against the given string ids with "in" and returns the matching
        // records as an array.
        return PORTRAIT_CONFIG_REPOSITORY.queryOriginalArray(selectFields,new QFilter[]{new QFilter("strschemeid", "in", schemeIds)});
    }
}

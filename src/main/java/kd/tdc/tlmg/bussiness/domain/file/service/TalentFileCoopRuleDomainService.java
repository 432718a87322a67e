/*
 * Builds the nested map payloads that create, modify, enable, disable or delete cooperation-rule
 * policies, and queries the tlmg_cooprule and tlmg_coopconfig entities. A policy map holds name,
 * number, creating business unit, a fixed app id and scene, an optional entrybulist of business
 * units and an entryrulelist of rules, each entry tagged NEW, MODIFY or DELETE in modifystatus.
 * Every modify payload goes through buildModifyPolicyParams, which reads the existing policy from
 * the external service. Bulk builders take flattened rows with one rule per row; delete emits one
 * policy map per row, while enable and disable merge rows by policy id.
 */
package kd.tdc.tlmg.bussiness.domain.file.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDyObjectPropUtil;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.common.constants.portraitconfig.ConfigRuleConstants;

/**
 * @description 描述 人才档案合作规则配置业务类
 */
public class TalentFileCoopRuleDomainService {

    /**
     * Static, so both repositories are shared by every instance of this service.
     */
    private static final HRBaseServiceHelper TLMG_COOP_RULE_REPOSITORY = new HRBaseServiceHelper("tlmg_cooprule");
    private static final HRBaseServiceHelper TLMG_COOP_CONFIG_REPOSITORY = new HRBaseServiceHelper("tlmg_coopconfig");

    /**
     * Resolved once when the class loads; if that call throws, class initialization fails.
     */
    private static final ExternalApplicationService externalService = ServiceFactory.getService(ExternalApplicationService.class);

    /**
     * @description 描述 构建一个修改策略的请求参数
     */
    public Map<String, Object> buildModifyPolicyParams(Long policyId, Map<String, Object> saveRuleParams) {
        // createOrgId must be present as a Long: a missing key fails on unboxing with
        // NullPointerException, and another numeric type fails the cast.
        long createOrgId = (Long) saveRuleParams.get("createOrgId");
        String policyName = (String) saveRuleParams.get("policyName");
        String policyNumber = (String) saveRuleParams.get("policyNumber");

        Map<String, Object> policyMap = new HashMap<>(16);
        policyMap.put("id", policyId);
        policyMap.put("name", policyName);
        policyMap.put("number", policyNumber);
        policyMap.put("createbu", createOrgId);
        // The app id and scene are the same constants as in buildAddNewPolicyParams and must be
        // kept in step.
        policyMap.put("bizappid", "250E313JJAPH");
        policyMap.put("scene", Long.valueOf("1949336783489654784"));
        // getOrDefault substitutes a single space only when the key is absent; a key mapped to
        // null stays null.
        policyMap.put("description", saveRuleParams.getOrDefault("description", " "));

        //查询原策略
        DynamicObject originPolicy = externalService.queryPolicyById(policyId);
        //已存在的档案合作规则业务单元
        if (!Objects.isNull(originPolicy)) {
            // Only reached when the external service returns a policy; otherwise no entrybulist is
            // added.
            long entityBu = originPolicy.getLong("entrybulist.entitybu");
            //业务单元发生变化，则修改行政组织
            if (createOrgId != entityBu) {
                List<Map<String, Object>> entryBuList = new ArrayList<>(10);
                //新的行政组织
                Map<String, Object> buMap = new HashMap<>(16);
                buMap.put("id", originPolicy.get("entrybulist.id"));
                buMap.put("entitybu", createOrgId);
                buMap.put("containssub", Boolean.FALSE);
                buMap.put("modifystatus", ConfigRuleConstants.ModifyStatus.MODIFY.getNumber());
                entryBuList.add(buMap);
                policyMap.put("entrybulist", entryBuList);
            }
        }
        return policyMap;
    }

    /**
     * @param ruleId        :
     * @param saveRuleParams :
     * @return List<Map < String, Object>>
     * @description 描述 构建一条规则实体的参数
     */
    public List<Map<String, Object>> buildModifyRuleParams(long ruleId, Map<String, Object> saveRuleParams) {
        List<Map<String, Object>> entryRulelist = new ArrayList<>(10);

        // Common rule fields plus the existing rule id and MODIFY status; the list always holds
        // exactly this one rule.
        Map<String, Object> entryRule = this.buildCommonRuleParam(saveRuleParams);

        entryRule.put("id", ruleId);
        entryRule.put("modifystatus", ConfigRuleConstants.ModifyStatus.MODIFY.getNumber());
        entryRulelist.add(entryRule);

        return entryRulelist;
    }

    /**
     * @return Map<String, Object>
     * @description 描述 新建保存规则的请求参数
     */
    public Map<String, Object> buildAddNewPolicyParams(Map<String, Object> saveRuleParams) {
        // BU
        long createOrgId = (Long) saveRuleParams.get("createOrgId");
        String policyName = (String) saveRuleParams.get("policyName");
        String policyNumber = (String) saveRuleParams.get("policyNumber");

        Map<String, Object> policyMap = new HashMap<>(16);
        policyMap.put("name", policyName);
        policyMap.put("number", policyNumber);
        policyMap.put("createbu", createOrgId);
        policyMap.put("bizappid", "250E313JJAPH");
        policyMap.put("scene", Long.valueOf("1949336783489654784"));
        policyMap.put("description", saveRuleParams.getOrDefault("description", " "));

        //设置policy->entrybulist
        List<Map<String, Object>> entryBuList = new ArrayList<>(10);
        // A new policy gets exactly one business-unit entry, with no id, marked NEW and with
        // containssub false.
        Map<String, Object> buMap = new HashMap<>(16);
        buMap.put("entitybu", createOrgId);
        buMap.put("containssub", Boolean.FALSE);
        buMap.put("modifystatus", ConfigRuleConstants.ModifyStatus.NEW.getNumber());
        entryBuList.add(buMap);

        policyMap.put("entrybulist", entryBuList);

        return policyMap;
    }

    /**
     * @param saveRuleParams :
     * @return List<Map < String, Object>>
     * @description 描述 构建新建规则的实体参数
     */
    public List<Map<String, Object>> buildAddNewRuleParams(Map<String, Object> saveRuleParams) {
        List<Map<String, Object>> ruleList = new ArrayList<>(10);
        Map<String, Object> ruleParam = this.buildCommonRuleParam(saveRuleParams);

        // Same common fields as a modify, but no id and NEW status, so the entry describes a rule
        // to add.
        ruleParam.put("modifystatus", ConfigRuleConstants.ModifyStatus.NEW.getNumber());
        ruleList.add(ruleParam);
        return ruleList;
    }

    /**
     * @description 描述 根据入参构建规则实体的公共参数
     */
    private Map<String, Object> buildCommonRuleParam(Map<String, Object> saveRuleParams) {
        String ruleNumber = (String) saveRuleParams.get("ruleNumber");
        String ruleName = (String) saveRuleParams.get("ruleName");
        String conditionValue = (String) saveRuleParams.get("ruleConditionValue");
        String resultValue = (String) saveRuleParams.get("ruleResultValue");
        // isRuleEnable must be present as a Boolean; a missing key throws NullPointerException on
        // unboxing.
        boolean isRuleEnable = (Boolean) saveRuleParams.get("isRuleEnable");

        Map<String, Object> ruleParam = new HashMap<>(16);
        ruleParam.put("rulenumber", ruleNumber);
        ruleParam.put("rulename", ruleName);
        // ruleorder is always 1, so every rule built here claims the first position.
        ruleParam.put("ruleorder", 1);
        ruleParam.put("filtercondition", conditionValue);
        ruleParam.put("filterresult", resultValue);
        ruleParam.put("ruleenable", isRuleEnable);
        return ruleParam;
    }

    /**
     * @description 描述 构建删除规则的policy参数
     */
    public List<Map<String, Object>> buildDeleteConfigPolicyParams(DynamicObjectCollection coopRulePolicyRules) {
        List<Map<String, Object>> modifyPolicyParamList = Lists.newArrayList();
        // An empty collection returns an empty list and makes no external calls.
        if (coopRulePolicyRules.isEmpty()) {
            return modifyPolicyParamList;
        }

        for (DynamicObject coopRulePolicyRule : coopRulePolicyRules) {
            long policyId = coopRulePolicyRule.getLong("id");
            String policyName = coopRulePolicyRule.getString("name");
            String policyNumber = coopRulePolicyRule.getString("number");
            // Cast without a type check, unlike the enable/disable path, which maps a non-Long
            // value to 0.
            long entityBu = (Long) coopRulePolicyRule.get("entrybulist.entitybu");

            Map<String, Object> saveRuleParams = Maps.newHashMap();
            //策略名称
            saveRuleParams.put("policyName", policyName);
            //策略编码
            saveRuleParams.put("policyNumber", policyNumber);
            //创建组织
            saveRuleParams.put("createOrgId", entityBu);

            // One external policy query per row; rows sharing a policy id are not merged and yield
            // separate policy maps. No description is passed, so the payload's description is a
            // single space.
            Map<String, Object> modifyPolicyParams = buildModifyPolicyParams(policyId, saveRuleParams);

            List<Map<String, Object>> ruleParamList = buildDeleteRuleParams(coopRulePolicyRule);
            // The rule list holds only the delete entry for this row's rule.
            modifyPolicyParams.put("entryrulelist", ruleParamList);
            modifyPolicyParamList.add(modifyPolicyParams);
        }

        return modifyPolicyParamList;
    }

    /**
     * @param policyRule :
     * @return List<Map < String, Object>>
     * @description 描述 构建删除的rule参数
     */
    public List<Map<String, Object>> buildDeleteRuleParams(DynamicObject policyRule) {
        List<Map<String, Object>> entryRuleList = new ArrayList<>(10);
        // Reads one rule id from the flattened row; each row names a single rule.
        long ruleId = policyRule.getLong("entryrulelist.id");

        // A delete entry carries only the rule id and DELETE status, so no rule fields are sent.
        Map<String, Object> deleteRuleMap = Maps.newHashMapWithExpectedSize(2);
        deleteRuleMap.put("id", ruleId);
        deleteRuleMap.put("modifystatus", ConfigRuleConstants.ModifyStatus.DELETE.getNumber());
        entryRuleList.add(deleteRuleMap);

        return entryRuleList;
    }

    /**
     * @param eventId :
     * @return DynamicObject[]
     * @description 描述 查询事件下的所有合作配置
     */
    public DynamicObject[] queryTalentFileCoopConfigByEventId(long eventId) {
        // Returns configs whose subevent equals eventId, with the five listed fields, ordered by
        // executeseq and then displayseq.
        return TLMG_COOP_CONFIG_REPOSITORY.query("subevent,coopactivity,executeseq,ismust,precondition",
                new QFilter[]{new QFilter("subevent", "=", Long.valueOf(eventId))},
                "executeseq,displayseq asc");
    }

    /**
     * @param buId     :
     * @param msgSubNo :
     * @return DynamicObject
     * @description 描述 获取已启用合作规则配置
     */
    public DynamicObject queryCoopRule(Long buId, String msgSubNo) {
        // All five filters must match: current version, enabled, status C, created by buId, and a
        // subevent whose msgsubno equals msgSubNo.
        return TLMG_COOP_RULE_REPOSITORY.loadDynamicObject(new QFilter[]{
                new QFilter("iscurrentversion", "=", "1"),
                new QFilter("enable", "=", "1"),
                new QFilter("status", "=", "C"),
                new QFilter("createorg", "=", buId),
                new QFilter("subevent.msgsubno", "=", msgSubNo)
        });
    }


    /**
     * @param coopRulePolicyRules :
     * @return List<Map<String, Object>>
     * @description 描述 构建启用规则的policy参数
     */
    public List<Map<String, Object>> buildEnableConfigPolicyParams(DynamicObjectCollection coopRulePolicyRules) {
        // Rebuilds every rule of the given rows with ruleenable true and MODIFY status.
        return setEnableStatusPolicyParams(coopRulePolicyRules, true);
    }

    /**
     * @description 描述 将所有实体的启用状态设置为 isEnable
     */
    private List<Map<String, Object>> setEnableStatusPolicyParams(DynamicObjectCollection coopRulePolicyRules, boolean isEnable) {
        List<Map<String, Object>> modifyPolicyParamList = Lists.newArrayList();
        if (coopRulePolicyRules.isEmpty()) {
            return modifyPolicyParamList;
        }
        // Groups payloads by policy id; since it is a HashMap, the output order of policies need
        // not follow the input rows.
        Map<Long, Map<String, Object>> policyMap = Maps.newHashMap();
        for (DynamicObject coopRulePolicyRule : coopRulePolicyRules) {
            long policyId = coopRulePolicyRule.getLong("id");
            String policyName = coopRulePolicyRule.getString("name");
            String policyNumber = coopRulePolicyRule.getString("number");
            long ruleId = coopRulePolicyRule.getLong("entryrulelist.id");
            String ruleNumber = coopRulePolicyRule.getString("entryrulelist.rulenumber");
            String ruleName = coopRulePolicyRule.getString("entryrulelist.rulename");
            String conditionValue = coopRulePolicyRule.getString("entryrulelist.filtercondition");
            String resultValue = coopRulePolicyRule.getString("entryrulelist.filterresult");
            Object entityBu = coopRulePolicyRule.get("entrybulist.entitybu");
            // Any non-Long value, including null, becomes 0 and is then compared against the
            // stored business unit in buildModifyPolicyParams.
            long entityBuId = entityBu instanceof Long ? (Long) entityBu : 0L;

            Map<String, Object> saveRuleParams = Maps.newHashMap();
            //策略名称
            saveRuleParams.put("policyName", policyName);
            //编码
            saveRuleParams.put("policyNumber", policyNumber);
            //规则编码
            saveRuleParams.put("ruleNumber", ruleNumber);
            //规则名称
            saveRuleParams.put("ruleName", ruleName);
            //过滤条件-条件
            saveRuleParams.put("ruleConditionValue", conditionValue);
            //过滤条件-结果
            saveRuleParams.put("ruleResultValue", resultValue);
            //规则是否有效
            saveRuleParams.put("isRuleEnable", isEnable);
            //创建组织
            saveRuleParams.put("createOrgId", entityBuId);
            // 设置描述
            saveRuleParams.put("description", HRDyObjectPropUtil.getString(coopRulePolicyRule, "description"));

            //查询已存在的policy参数
            Map<String, Object> modifyPolicyParams = policyMap.get(policyId);
            // Only the first row of each policy id builds the policy map and queries the external
            // service; later rows reuse it, so policy name, number, unit and description come from
            // that first row.
            if (CollectionUtils.isEmpty(modifyPolicyParams)) {
                modifyPolicyParams = buildModifyPolicyParams(policyId, saveRuleParams);
                policyMap.put(policyId, modifyPolicyParams);
            }

            // Each rule is rebuilt with its stored number, name and filters, changing only
            // ruleenable.
            List<Map<String, Object>> ruleParamList = buildModifyRuleParams(ruleId, saveRuleParams);
            List<Map<String, Object>> existsRuleParamList = (List<Map<String, Object>>) modifyPolicyParams.get("entryrulelist");
            if (!CollectionUtils.isEmpty(existsRuleParamList)) {
                // The new entry goes first and earlier ones follow, so rows r1, r2, r3 of one
                // policy end as [r3, r2, r1].
                ruleParamList.addAll(existsRuleParamList);
            }
            modifyPolicyParams.put("entryrulelist", ruleParamList);

        }

        // One map per distinct policy id, each carrying all of its rows' rules.
        modifyPolicyParamList.addAll(policyMap.values());

        return modifyPolicyParamList;
    }

    /**
     * @param coopRulePolicyRules :
     * @return List<Map<String, Object>>
     * @description 描述 构建禁用规则的policy参数
     */
    public List<Map<String, Object>> buildDisableConfigPolicyParams(DynamicObjectCollection coopRulePolicyRules) {
        // Same as enabling, with ruleenable false on every rule.
        return setEnableStatusPolicyParams(coopRulePolicyRules, false);
    }

}

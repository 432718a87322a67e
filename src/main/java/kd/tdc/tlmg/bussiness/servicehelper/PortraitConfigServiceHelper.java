/*
 * Chooses which portrait view configuration applies to an employee in a business scene.
 * matchPortraitSchemeId first checks that the scene and an approved configuration exist. It then
 * gathers the employee's employment relation, cadre data and extension-plugin inputs, wraps them
 * with the app, scene, policy id and root organisation number, and sends them to the rule engine.
 * The config_number of the first rule result is returned. The two application services are fetched
 * once in the static initialiser and shared by every call. The class also builds open parameters
 * for the talent file form and looks up stored scheme ids.
 */
package kd.tdc.tlmg.bussiness.servicehelper;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.ruleengine.PolicyResult;
import kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils;
import kd.hr.hbp.common.model.ruleengine.RuleResult;
import kd.hr.hbp.common.model.ruleengine.SceneResult;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.sdk.tdc.tala.portrait.ITalentPortraitService;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;

/**
 * 画像视图配置帮助类
 */
public class PortraitConfigServiceHelper {

    private static final Log LOG = LogFactory.getLog(PortraitConfigServiceHelper.class);
    private static final ExternalApplicationService externalService;
    private static final PortraitConfigApplicationService configApplicationService;

    /**
     * One helper reads portrait configurations and the other reads business scene configurations;
     * both are used by the existence checks before any rule engine call.
     */
    private static final HRBaseServiceHelper PORTRAIT_CONFIG_HELPER = new HRBaseServiceHelper("tlmg_portraitconfig");
    private static final HRBaseServiceHelper CONFIG_SCENE_HELPER = new HRBaseServiceHelper("tlmg_confbizscene");


    static {
        externalService = ServiceFactory.getService(ExternalApplicationService.class);
        configApplicationService = ServiceFactory.getService(PortraitConfigApplicationService.class);
    }


    /**
     * 获取画像视图方案id
     *
     * @param customParam (sceneNumber, employee)
     * @return 画像视图方案
     */
    public static HRMServiceResult matchPortraitSchemeId(Map<String, Object> customParam) {
        // The scene number also names the rule policy, as buildPolicyNumber gives it.
        String bizSceneNumber = (String) customParam.get("sceneNumber");
        // 1.校验[业务场景配置]中是否存在
        boolean isExistScene = isExistScene(bizSceneNumber);
        // The three failure branches return the same localized message, so a caller cannot tell
        // which step failed; only the first two leave a log line saying which check failed.
        if (!isExistScene) {
            LOG.info("getPortraitConfigSchemeId#isExistScene:false");
            return HRMServiceResult.fail(ResManager.loadKDString("未匹配到视图，请到画像视图配置检查。", "PortraitConfigServiceHelper_0",
                    "tdc-tlmg-business", new Object[0]));
        }
        // 2. 校验[画像视图配置]中是否存在已审核的配置
        boolean isExistAuditConfig = isExistAuditConfig(bizSceneNumber);
        if (!isExistAuditConfig) {
            LOG.info("getPortraitConfigSchemeId#isExistAuditConfig:false");
            return HRMServiceResult.fail(ResManager.loadKDString("未匹配到视图，请到画像视图配置检查。", "PortraitConfigServiceHelper_0",
                    "tdc-tlmg-business", new Object[0]));
        }
        // 3. 判断人员属性后匹配画像视图配置
        Map<String, Object> inputParamMap = buildInputParam(customParam);
        // 调用规则最小执行单元
        List<RuleResult> ruleResultList = callRuleEngineMatchPortraitConfig(inputParamMap, bizSceneNumber);
        // The list is empty when the engine returns nothing or answers with a code other than 200.
        if (CollectionUtils.isEmpty(ruleResultList)) {
            return HRMServiceResult.fail(ResManager.loadKDString("未匹配到视图，请到画像视图配置检查。", "PortraitConfigServiceHelper_0",
                    "tdc-tlmg-business", new Object[0]));
        }
        // Each rule result's match map is read at key config_number. When several rules match,
        // only the first in engine order is used, so results [A, B] return A's number.
        List<String> configNumberList =
                ruleResultList.stream().map(RuleResult::getMatchResults).map(matchResult -> matchResult.get("config_number")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(configNumberList)) {
            return HRMServiceResult.fail(ResManager.loadKDString("未匹配到视图，请到画像视图配置检查。", "PortraitConfigServiceHelper_0",
                    "tdc-tlmg-business", new Object[0]));
        }
        return HRMServiceResult.success(configNumberList.get(0));
    }

    private static Map<String, Object> buildInputParam(Map<String, Object> customParam) {
        Map<String, Object> inputParamMap = Maps.newHashMap();
        // The employee value must be a Long because it is cast directly. Each lookup below adds
        // its entry only when a record is found, so the input map may lack either key.
        Long employeeId = (Long) customParam.get("employee");
        DynamicObject empentrel = externalService.getEmpentrel(employeeId);
        if (!Objects.isNull(empentrel)) {
            inputParamMap.put("hrpi_empentrel", empentrel);
        }
        DynamicObject cadreInfo = externalService.getCadreInfo(employeeId);
        if (!Objects.isNull(cadreInfo)) {
            inputParamMap.put("hrpi_empcadre", cadreInfo);
        }

        // 获取人才画像服务扩展插件
        HRPluginProxy<ITalentPortraitService> pluginProxy = HRPlugInProxyFactory.create(null, ITalentPortraitService.class, "kd.sdk.tdc.tala.portrait.ITalentPortraitService", null);
        // The proxy collects one result per registered ITalentPortraitService extension, and each
        // plugin may add its own input values derived from the caller's parameters.
        List<Map<String, Object>> resultList = pluginProxy.callAfter(plugin -> {
            if (plugin != null) {
                return plugin.getExtendedInputParam(customParam);
            }
            return null;
        });

        LOG.info("extendedInputParam:{}", resultList);
        // Non-empty plugin maps are merged in list order with putAll. A plugin key equal to
        // hrpi_empentrel, hrpi_empcadre or an earlier plugin's key replaces that value.
        if (HRCollUtil.isNotEmpty(resultList)) {
            resultList.stream().filter(resultMap -> !CollectionUtils.isEmpty(resultMap)).collect(Collectors.toList()).forEach(inputParamMap::putAll);
        }
        return inputParamMap;
    }

    /**
     * 根据方案获取画像视图方案id
     *
     * @param schemeIdsStr 方案id字符串
     * @return 画像视图方案
     */
    public static List<String> getPortraitConfigSchemeIds(List<String> schemeIdsStr) {
        // Only ids that have a stored configuration come back. distinct keeps first-seen order, so
        // records with strschemeid 1, 1, 2 give [1, 2].
        DynamicObject[] dys = configApplicationService.queryConfigBySchemeIds("strschemeid", schemeIdsStr);
        return Arrays.stream(dys).map(item -> item.getString("strschemeid")).distinct().collect(Collectors.toList());
    }

    private static List<RuleResult> callRuleEngineMatchPortraitConfig(Map<String, Object> inputParamMap, String bizSceneNumber) {
        // Starting with an empty list means every early exit returns a non-null empty result,
        // which callers treat as no match.
        List<RuleResult> ruleResultList = new ArrayList<>(16);
        Map<String, Object> requestMap = constructRuleEngineParams(inputParamMap, bizSceneNumber);
        if (CollectionUtils.isEmpty(requestMap)) {
            return ruleResultList;
        }
        Map<String, Object> responseMap = externalService.callRuleEngine(requestMap);
        if (CollectionUtils.isEmpty(responseMap)) {
            return ruleResultList;
        }
        // Only a response code of exactly "200" is read; any other code leaves the list empty.
        // Rule results from every policy are flattened into one list in policy order, and that
        // order decides which config number wins.
        SceneResult sceneResult = RuleEngineResponseUtils.transferToSceneResult(responseMap);
        if (sceneResult.getResponseCode().equals("200")) {
            ruleResultList = sceneResult.getPolicyResults().stream().map(PolicyResult::getRuleResults).flatMap(Collection::stream).collect(Collectors.toList());
        }
        LOG.info("getPortraitConfigSchemeIds###responseMap:{},ruleResultList:{}", responseMap, ruleResultList);
        return ruleResultList;
    }

    private static Map<String, Object> constructRuleEngineParams(Map<String, Object> inputParamMap, String bizSceneNumber) {
        Map<String, Object> requestMap = new HashMap<>(16);
        // The engine scene is the fixed portrait configuration scene; the business scene only
        // selects which policy is requested.
        requestMap.put("bizApp", "tala");
        requestMap.put("sceneNumber", "tlmg_portraitconfig");
        // Example: scene "abc" gives policy number "tlmg_conf_abc"; past the length limit the
        // number is hashed, as when the policy was saved.
        String policyNumber = configApplicationService.buildPolicyNumber(bizSceneNumber);
        DynamicObject portraitPolicy = externalService.queryPortraitPolicy(policyNumber);
        // When no policy has this number, executePolicyIds is left out of the request rather than
        // sent empty.
        if (portraitPolicy != null) {
            Long policyId = portraitPolicy.getLong("id");
            requestMap.put("executePolicyIds", Collections.singletonList(policyId));
        }
        // The business unit number sent is the root organisation's number, read through the
        // external service.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        DynamicObject bosOrg = externalService.getBosOrg(rootOrgId, "number");
        requestMap.put("buNumber", bosOrg.getString("number"));
        requestMap.put("inputParams", inputParamMap);
        return requestMap;
    }


    /**
     * 显示人才信息表单
     *
     * @param paramMap (talentfile, source)
     * @return 表单参数
     */
    public static HRMServiceResult showTalentForm(Map<String, Object> paramMap) {
        LOG.info("paramMap:{}", paramMap);
        // talentfile must be a Long because it is cast directly; it becomes the primary key of the
        // record to show.
        Long talentfileId = (Long) paramMap.get("talentfile");
        String source = (String) paramMap.get("source");
        // Nothing is opened here: the caller receives these parameters and uses them to show the
        // talent file record in a new main tab, with source passed through as a custom parameter.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("tlmg_talentfile");
        showParameter.setCustomParam("source", source);
        showParameter.setPkId(talentfileId);
        return HRMServiceResult.success(showParameter);
    }


    public static boolean isExistScene(String sceneNumber) {
        // True when at least one business scene configuration has this number.
        return CONFIG_SCENE_HELPER.isExists(new QFilter[]{new QFilter("number", "=", sceneNumber)});
    }

    public static boolean isExistAuditConfig(String sceneNumber) {
        // All three filters must hold: the configuration belongs to this scene by number, enable
        // equals 1 and status equals C.
        return PORTRAIT_CONFIG_HELPER.isExists(new QFilter[]{new QFilter("bizscene.number", "=", sceneNumber), new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")});
    }

    /**
     * 已废弃
     */
    @Deprecated
    public static String getPortraitConfigSchemeId(Long employeeId, String bizSceneNumber) {
        // 1.校验[业务场景配置]中是否存在
        boolean isExistScene = isExistScene(bizSceneNumber);
        // Same steps as matchPortraitSchemeId, but each no-match case returns an empty string. The
        // input comes from the two employee records only, with no extension-plugin parameters.
        if (!isExistScene) {
            LOG.info("getPortraitConfigSchemeId#isExistScene:false");
            return "";
        }

        // 2. 校验[画像视图配置]中是否存在已审核的配置
        boolean isExistAuditConfig = isExistAuditConfig(bizSceneNumber);
        if (!isExistAuditConfig) {
            LOG.info("getPortraitConfigSchemeId#isExistAuditConfig:false");
            return "";
        }

        // 3. 判断人员属性后匹配画像视图配置
        Map<String, Object> inputParamMap = Maps.newHashMapWithExpectedSize(2);
        DynamicObject empentrel = externalService.getEmpentrel(employeeId);
        if (!Objects.isNull(empentrel)) {
            inputParamMap.put("hrpi_empentrel", empentrel);
        }
        DynamicObject cadreInfo = externalService.getCadreInfo(employeeId);
        if (!Objects.isNull(cadreInfo)) {
            inputParamMap.put("hrpi_empcadre", cadreInfo);
        }

        List<RuleResult> ruleResultList = callRuleEngineMatchPortraitConfig(inputParamMap, bizSceneNumber);
        if (CollectionUtils.isEmpty(ruleResultList)) {
            return "";
        }
        List<String> configNumberList = ruleResultList.stream().map(RuleResult::getMatchResults).map(matchResult -> matchResult.get("config_number")).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(configNumberList)) {
            return "";
        }
        // As in matchPortraitSchemeId, the first rule result in engine order decides the returned
        // config number.
        return configNumberList.get(0);
    }


}

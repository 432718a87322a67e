/*
 * Finds which existing rule conditions overlap a new one. Each existing rule is checked against
 * the new rule in turn. A check validates both rules, splits each expression string into
 * sub-expression groups and maps each condition name to its ConditionInfo. It then groups each
 * sub-expression by parameter and compares every group pair. A pair overlaps when each parameter
 * present on both sides is judged overlapping, either by a built-in type comparator from
 * RuleConditionComparatorFactory or by an extension plugin. One overlapping pair marks the
 * existing rule as a repeat.
 */
package kd.tdc.tlmg.bussiness.domain.portraitconfig.configcheck;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.tdc.tala.portrait.IRuleConditionComparator;
import kd.tdc.tdcs.common.util.LogicExpressionParserUtils;

/**
 * <p>规则条件重复性校验</p>
 * <p>举例，存在条件:数值>3 and 数值<5 ，1<=数值<=5等，
 * 这些条件在同一维度下匹配结果是重复的,而 数值<3 and 数值>5，数值=1 或者3<=数值<=5且7<=数值<=9等，这些配置是没有重复的 </p>
 */
public class RuleConditionRepeatChecker {

    private static final Log LOG = LogFactory.getLog(RuleConditionRepeatChecker.class);


    /**
     * existConditionInfoList must not be null, because its size is read first. The returned
     * repeats keep their input order, and the list is empty when nothing overlaps.
     */
    public List<RuleConditionInfo> checkConditionIsRepeat(RuleConditionInfo newConditionInfo, List<RuleConditionInfo> existConditionInfoList) {
        List<RuleConditionInfo> conflictConditionInfoList = Lists.newArrayListWithCapacity(existConditionInfoList.size());
        for (RuleConditionInfo existConditionInfo : existConditionInfoList) {
            if (checkIsRepeat(newConditionInfo, existConditionInfo)) {
                conflictConditionInfoList.add(existConditionInfo);
            }
        }

        return conflictConditionInfoList;
    }


    /**
     * <p>校验新条件，是否和当前已有的重复</p>
     * <p>校验逻辑说明，存在条件:数值>3 and 数值<5 ，1<=数值<=5等，
     * 这些条件在同一维度下匹配结果是重复的,而 数值<3 and 数值>5，数值=1 或者3<=数值<=5且7<=数值<=9等，这些配置是没有重复的 </p>
     *
     * @param newConditionInfo   新规则条件
     * @param existConditionInfo 已存在规则条件
     * @return {@code boolean }
     */
    private boolean checkIsRepeat(RuleConditionInfo newConditionInfo, RuleConditionInfo existConditionInfo) {
        if (!validateConditionInfo(newConditionInfo, existConditionInfo)) {
            return false;
        }

        List<List<String>> firstSubExpressionList = getSubExpressionList(newConditionInfo);
        List<List<String>> secondSubExpressionList = getSubExpressionList(existConditionInfo);

        // A parse failure leaves an empty group list, so a malformed expression is reported as not
        // repeating rather than raising an error.
        if (CollectionUtils.isEmpty(firstSubExpressionList) || CollectionUtils.isEmpty(secondSubExpressionList)) {
            return false;
        }

        return conditionExpressionComparator(newConditionInfo, existConditionInfo, firstSubExpressionList, secondSubExpressionList);
    }


    private List<List<String>> getSubExpressionList(RuleConditionInfo ruleConditionInfo) {
        List<List<String>> subExpressionList = Lists.newArrayList();
        String conditionExpressStr = ruleConditionInfo.getConditionExpressStr();

        //如果只有一个条件，直接比较即可
        if (ruleConditionInfo.getConditionExpressList().size() == 1) {
            subExpressionList.add(Collections.singletonList(conditionExpressStr));
            return subExpressionList;
        }
        try {
            // AND OR 规则解析
            subExpressionList = LogicExpressionParserUtils.parse(conditionExpressStr);
        } catch (Exception exp) {
            // subExpressionList is still the empty list built above, so callers see an empty
            // result after an error.
            LOG.error("RuleConditionRepeatChecker.checkIsRepeat: parse error, the condition express is {}, the error msg is {}", conditionExpressStr, exp.getMessage(), exp);
        }

        return subExpressionList;
    }


    private boolean validateConditionInfo(RuleConditionInfo newConditionInfo, RuleConditionInfo existConditionInfo) {
        if (HRObjectUtils.isEmpty(newConditionInfo) || HRObjectUtils.isEmpty(existConditionInfo)) {
            return false;
        }

        if (HRStringUtils.isEmpty(newConditionInfo.getConditionExpressStr()) ||
                HRStringUtils.isEmpty(existConditionInfo.getConditionExpressStr())) {
            return false;
        }

        return true;
    }


    private boolean conditionExpressionComparator(RuleConditionInfo newConditionInfo, RuleConditionInfo existConditionInfo, List<List<String>> firstSubExpressionList, List<List<String>> secondSubExpressionList) {
        Map<String, ConditionInfo> firstConditionNameMap = parseToConditionNameMap(newConditionInfo);
        Map<String, ConditionInfo> secondConditionNameMap = parseToConditionNameMap(existConditionInfo);

        List<Map<String, List<String>>> firstParamSubExpressionList = groupByParamSubExpression(firstSubExpressionList, firstConditionNameMap);
        List<Map<String, List<String>>> secondParamSubExpressionList = groupByParamSubExpression(secondSubExpressionList, secondConditionNameMap);

        // 把两个表达式组 组合1:N个比较，只要有一个公共子表达式判定的比较结果是冲突的，那我们就认为这两个配置重复的。
        for (Map<String, List<String>> fSubExpressionParamMap : firstParamSubExpressionList) {
            for (Map<String, List<String>> sSubExpressionParamMap : secondParamSubExpressionList) {
                if (compareSubExpressionConflict(fSubExpressionParamMap, firstConditionNameMap, sSubExpressionParamMap, secondConditionNameMap)) {
                    return true;
                }
            }
        }

        return false;
    }


    private boolean compareSubExpressionConflict(Map<String, List<String>> firstParamSubExpressionMap, Map<String, ConditionInfo> firstConditionNameMap,
                                                 Map<String, List<String>> secondParamSubExpressionMap, Map<String, ConditionInfo> secondConditionNameMap) {
        // Starts as true, so two groups with no shared parameter count as overlapping. For
        // example, a group using only param A against one using only param B runs no comparison
        // and returns true.
        boolean isExpressionConflict = true;

        for (Map.Entry<String, List<String>> fParamMapEntry : firstParamSubExpressionMap.entrySet()) {
            List<String> secondExpressionConditionNameList = secondParamSubExpressionMap.get(fParamMapEntry.getKey());
            if (CollectionUtils.isEmpty(secondExpressionConditionNameList)) {
                continue;//另一方没有这个参数的话，直接跳过不用判断
            }

            List<String> firstExpressionConditionNameList = fParamMapEntry.getValue();
            // 同一参数名的条件类型相同，按参数类型选择比较器进行比较。
            boolean isConflict = compareRuleConditionByParamType(firstExpressionConditionNameList, firstConditionNameMap, secondExpressionConditionNameList, secondConditionNameMap);
            if (!isConflict) {
                isExpressionConflict = false;
                break;
            }
        }

        return isExpressionConflict;
    }


    private boolean compareRuleConditionByParamType(List<String> firstExpressionConditionNameList, Map<String, ConditionInfo> firstConditionNameMap,
                                                    List<String> secondExpressionConditionNameList, Map<String, ConditionInfo> secondConditionNameMap) throws KDBizException {

        // Groups built by groupingBy are never empty, so the first entry always exists. Its type
        // stands for the whole list.
        ConditionInfo conditionInfo = firstConditionNameMap.get(firstExpressionConditionNameList.get(0));
        String paramType = conditionInfo.getParamType();
        IRuleConditionCommonComparator ruleConditionComparator = RuleConditionComparatorFactory.getRuleConditionComparator(paramType);
        // An AtomicBoolean is used because the plugin lambda below needs a mutable holder that is
        // effectively final.
        AtomicBoolean isConflict = new AtomicBoolean(false);
        // 判断是否是通用的比较器，如果不是通用比较器，那么就用自定义比较器进行比较，没有扩展的比较器就报错
        if (ruleConditionComparator != null) {
            isConflict.set(ruleConditionComparator.compare(firstExpressionConditionNameList,
                    firstConditionNameMap, secondExpressionConditionNameList, secondConditionNameMap));
        } else {
            // 通用比较器无法满足的情况下，就用扩展插件的方式来进行比较。
            HRPluginProxy<IRuleConditionComparator> pluginProxy = HRPlugInProxyFactory.create(null, IRuleConditionComparator.class,
                    "kd.sdk.tdc.tala.portrait.IRuleConditionComparator", null);
            AtomicBoolean isConfig = new AtomicBoolean(false);
            pluginProxy.callAfter(plugin -> {
                if (plugin != null) {
                    ParamTypeEnum typeEnum = ParamTypeEnum.getEnum(paramType);
                    Boolean compareResult = plugin.compare(typeEnum, firstExpressionConditionNameList,
                            firstConditionNameMap, secondExpressionConditionNameList, secondConditionNameMap);
                    // A null result from the plugin leaves isConfig false, which is handled the
                    // same way as having no plugin at all.
                    if (!Objects.isNull(compareResult)) {
                        isConfig.set(true);
                        isConflict.set(compareResult);
                    }
                }
                return isConflict.get();
            });

            if (!isConfig.get()) {
                LOG.info("compareRuleConditionByParamType,no-config-comparator-plugin,paramType:{}", paramType);
                // The KDBizException is not caught here or in the callers, so one parameter type
                // with no comparator aborts the whole checkConditionIsRepeat call.
                throw new KDBizException(ResManager.loadKDString("未配置对应参数类型校验器，请参考扩展接口文档。", "RuleConditionRepeatChecker_0", "tdc-tlmg-business", new Object[0]));
            }
        }

        return isConflict.get();
    }


    /**
     * Turns each sub-expression's name list into a map from parameter to the names that use it.
     * Every name must be a key of conditionNameMap, and the capacity of 10 is only an initial
     * size.
     */
    private List<Map<String, List<String>>> groupByParamSubExpression(List<List<String>> subExpressionList, Map<String, ConditionInfo> conditionNameMap) {
        // 按照参数字段分组
        return subExpressionList.stream()
                .map(expressionList -> expressionList.stream()
                        .collect(Collectors.groupingBy(expression -> conditionNameMap.get(expression).getParam())))
                .collect(Collectors.toCollection(() -> new ArrayList<>(10)));
    }


    /**
     * If two conditions share a name, the later one in getConditionList replaces the earlier one.
     */
    private Map<String, ConditionInfo> parseToConditionNameMap(RuleConditionInfo conditionInfo) {
        Map<String, ConditionInfo> conditionMap = new HashMap<>(16);
        List<ConditionInfo> conditionList = conditionInfo.getConditionList();
        for (ConditionInfo info : conditionList) {
            conditionMap.put(info.getName(), info);
        }

        return conditionMap;
    }
}

package kd.tdc.tlmg.bussiness.domain.portraitconfig.configcheck;

import java.util.List;
import java.util.Map;

import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;

/**
 * <p>规则条件通用比较器</p>
 */
public interface IRuleConditionCommonComparator {

    /**
     * 比较同一参数下两组条件是否冲突（可同时满足）
     *
     * @return true：冲突 false：不冲突
     */
    boolean compare(List<String> firstExpressionList, Map<String, ConditionInfo> firstConditionNameMap,
                    List<String> secondExpressionList, Map<String, ConditionInfo> secondConditionNameMap);
}

// Stand-in for the host platform's kd.sdk.tdc.tala.portrait.IRuleConditionComparator: extension point comparing conditions of one parameter type.
package kd.sdk.tdc.tala.portrait;

import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;

import java.util.List;
import java.util.Map;

public interface IRuleConditionComparator {

    /**
     * Whether the first conditions (names, looked up in the first map) and the second conditions
     * can hold together; null when this plugin does not handle the type.
     */
    Boolean compare(ParamTypeEnum paramType,
                    List<String> firstExpressionList, Map<String, ConditionInfo> firstConditionNameMap,
                    List<String> secondExpressionList, Map<String, ConditionInfo> secondConditionNameMap);
}

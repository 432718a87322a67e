/*
 * Returns a new comparator on each call, chosen by the ParamTypeEnum for paramType. BOOLEAN gets
 * the boolean comparator, and DYNAMICOBJECT and MUL_DYNAMICOBJECT share the dynamic-object one.
 * Any other type yields null, and RuleConditionRepeatChecker treats null as a signal to ask an
 * extension plugin instead.
 */
package kd.tdc.tlmg.bussiness.domain.portraitconfig.configcheck;

import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.tdc.tlmg.bussiness.domain.portraitconfig.comparator.RuleBooleanComparator;
import kd.tdc.tlmg.bussiness.domain.portraitconfig.comparator.RuleDynamicObjectComparator;

/**
 * <p>规则条件比较器工厂</p>
 */
public class RuleConditionComparatorFactory {

    public static IRuleConditionCommonComparator getRuleConditionComparator(String paramType) {
        ParamTypeEnum typeEnum = ParamTypeEnum.getEnum(paramType);
        IRuleConditionCommonComparator comparator = null;
        switch (typeEnum) {
            case BOOLEAN:
                comparator = new RuleBooleanComparator();
                break;
            case MUL_DYNAMICOBJECT:
            case DYNAMICOBJECT:
                comparator = new RuleDynamicObjectComparator();
                break;
            default:
                break;

        }

        return comparator;
    }
}

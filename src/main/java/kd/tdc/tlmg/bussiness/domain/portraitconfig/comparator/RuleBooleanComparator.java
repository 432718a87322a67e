/*
 * Decides whether two sets of boolean-parameter conditions on the same parameter can both match,
 * with true meaning they overlap. compare takes each first-side condition and passes it to
 * equalCompare or notEqualCompare by its operator. Those helpers then check it against every
 * second-side condition. One pair that cannot match together makes the whole result false.
 * Operators other than EQUAL and NOT_EQUAL count as overlapping, and values are compared as plain
 * strings.
 */
package kd.tdc.tlmg.bussiness.domain.portraitconfig.comparator;

import java.util.List;
import java.util.Map;

import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.tdc.tlmg.bussiness.domain.portraitconfig.configcheck.IRuleConditionCommonComparator;

/**
 * <p>规则布尔比较器</p>
 */
public class RuleBooleanComparator implements IRuleConditionCommonComparator {

    /**
     * Every name in each list must be a key of the map that goes with it. The result is true only
     * when each first condition overlaps with all of the second conditions.
     */
    @Override
    public boolean compare(List<String> firstExpressionList, Map<String, ConditionInfo> firstConditionNameMap,
                           List<String> secondExpressionList, Map<String, ConditionInfo> secondConditionNameMap) {
        for (String subExpression : firstExpressionList) {
            ConditionInfo conditionInfo = firstConditionNameMap.get(subExpression);
            String operators = conditionInfo.getOperators();
            String value = conditionInfo.getValue();
            // Starts as true, so an operator the switch does not handle leaves the pair counted as
            // overlapping.
            boolean isConflict = true;
            switch (RuleOperatorEnum.getEnum(operators)) {
                case EQUAL:
                    isConflict = equalCompare(value, secondExpressionList, secondConditionNameMap);
                    break;
                case NOT_EQUAL:
                    isConflict = notEqualCompare(value, secondExpressionList, secondConditionNameMap);
                    break;
                default:
                    break;
            }

            if (!isConflict) {
                return false;
            }
        }
        return true;
    }


    /**
     * A first-side EQUAL fixes one value. A second EQUAL must hold the same value and a second
     * NOT_EQUAL a different one. For example, EQUAL "true" against EQUAL "false" returns false.
     */
    private boolean equalCompare(String firstValue, List<String> secondExpressionList, Map<String, ConditionInfo> secondConditionNameMap) {
        for (String subExpression : secondExpressionList) {
            ConditionInfo conditionInfo = secondConditionNameMap.get(subExpression);
            String operators = conditionInfo.getOperators();
            String value = conditionInfo.getValue();
            boolean isConflict = true;
            switch (RuleOperatorEnum.getEnum(operators)) {
                case EQUAL:
                    if (!firstValue.equals(value)) {
                        isConflict = false;
                    }
                    break;
                case NOT_EQUAL:
                    if (firstValue.equals(value)) {
                        isConflict = false;
                    }
                    break;
                default:
                    break;
            }

            if (!isConflict) {
                return false;
            }
        }

        return true;
    }


    /**
     * Only a second-side EQUAL with the same value breaks the overlap. For example, NOT_EQUAL
     * "true" against EQUAL "true" returns false, while any second NOT_EQUAL counts as overlapping.
     */
    private boolean notEqualCompare(String firstValue, List<String> secondExpressionList, Map<String, ConditionInfo> secondConditionNameMap) {
        for (String subExpression : secondExpressionList) {
            ConditionInfo conditionInfo = secondConditionNameMap.get(subExpression);
            String operators = conditionInfo.getOperators();
            String value = conditionInfo.getValue();
            boolean isConflict = true;
            switch (RuleOperatorEnum.getEnum(operators)) {
                case EQUAL:
                    if (firstValue.equals(value)) {
                        isConflict = false;
                    }
                    break;
                default:
                    break;
            }

            if (!isConflict) {
                return false;
            }
        }

        return true;
    }
}

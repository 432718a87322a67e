/*
 * Decides whether two sets of dynamic-object conditions on the same parameter can both match, with
 * true meaning they overlap. Values are strings, and IN and NOT_IN values are comma-separated item
 * lists. compare passes each first-side condition, by its operator, to one of six helpers. Each
 * helper checks that condition against every second-side condition and returns false at the first
 * pair that cannot match together. Operators that a switch does not handle count as overlapping,
 * so only the listed operator pairs can break an overlap.
 */
package kd.tdc.tlmg.bussiness.domain.portraitconfig.comparator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.tdc.tlmg.bussiness.domain.portraitconfig.configcheck.IRuleConditionCommonComparator;

/**
 * <p>动态单据比较器</p>
 */
public class RuleDynamicObjectComparator implements IRuleConditionCommonComparator {

    @Override
    public boolean compare(List<String> firstExpressionList, Map<String, ConditionInfo> firstConditionNameMap,
                           List<String> secondExpressionList, Map<String, ConditionInfo> secondConditionNameMap) {

        for (String subExpression : firstExpressionList) {
            ConditionInfo conditionInfo = firstConditionNameMap.get(subExpression);
            String operators = conditionInfo.getOperators();
            String value = conditionInfo.getValue();
            // Starts as true, so a first-side operator outside the six cases never stops the
            // result from being true.
            boolean isConflict = true;
            switch (RuleOperatorEnum.getEnum(operators)) {
                case IN:
                    // 一旦有不冲突的就认为是不冲突，所有条件下都是冲突才认为是冲突。
                    isConflict = inCompare(value, secondExpressionList, secondConditionNameMap);
                    break;
                case NOT_IN:
                    isConflict = isNotInCompare(value, secondExpressionList, secondConditionNameMap);
                    break;
                case EQUAL:
                    isConflict = equalCompare(value, secondExpressionList, secondConditionNameMap);
                    break;
                case NOT_EQUAL:
                    isConflict = notEqualCompare(value, secondExpressionList, secondConditionNameMap);
                    break;
                case IS_NULL:
                    isConflict = isNullCompare(secondExpressionList, secondConditionNameMap);
                    break;
                case IS_NOT_NULL:
                    isConflict = isNotNullCompare(secondExpressionList, secondConditionNameMap);
                    break;
                default:
                    break;
            }
            if (!isConflict) {
                return false;//只有两者间所有的比较都是冲突的，我们才认为是冲突的
            }
        }

        return true;
    }


    /**
     * The first side is an IN list with comma-separated items. Values are matched as whole items,
     * never as substrings.
     */
    private boolean inCompare(String firstValue, List<String> secondExpressionList, Map<String, ConditionInfo> secondConditionNameMap) {
        // Items are kept exactly as split, so spaces next to commas stay part of an item. A value
        // with no comma gives a one-item array.
        String[] firstValues = firstValue.split(",");
        for (String subExpression : secondExpressionList) {
            ConditionInfo conditionInfo = secondConditionNameMap.get(subExpression);
            String operators = conditionInfo.getOperators();
            String value = conditionInfo.getValue();

            boolean isConflict = true;
            switch (RuleOperatorEnum.getEnum(operators)) {
                case IN:
                    // IN against IN conflicts when any first item is an item of the second value.
                    // For example, "1,2" against "2,3" conflicts through "2".
                    isConflict = Arrays.stream(firstValues).anyMatch(Arrays.asList(value.split(","))::contains);
                    break;
                // IN against NOT_IN overlaps when at least one first item is not excluded. For
                // example, "1,3" against NOT_IN "1" overlaps through "3", while "1,2" against
                // NOT_IN "1,2" does not.
                case NOT_IN:
                    String[] values = value.split(",");
                    isConflict = Arrays.stream(firstValues).anyMatch(fValue -> !Arrays.asList(values).contains(fValue));
                    break;
                case EQUAL:
                    // 比较值包含的情况下，报冲突，否则认为不冲突。
                    if (!Arrays.asList(firstValues).contains(value)) {
                        isConflict = false;
                    }
                    break;
                // Only a one-item list equal to the excluded value fails to overlap. For example,
                // "5" against NOT_EQUAL "5" gives false, but "5,6" still overlaps through "6".
                case NOT_EQUAL:
                    if (firstValues.length == 1 && firstValue.equals(value)) {
                        isConflict = false;
                    }
                    break;
                // A list of values and a null check cannot both match, so IS_NULL never overlaps.
                // IS_NOT_NULL falls to the default and does overlap.
                case IS_NULL:
                    isConflict = false;
                    break;
                default:
                    break;
            }
            if (!isConflict) {
                return false;//只有两者间所有的比较都是冲突的，我们才认为是冲突的
            }
        }

        return true;
    }

    /**
     * The first side excludes a comma-separated list of items. Only IN and EQUAL on the second
     * side can break the overlap, and other second operators always count as overlapping.
     */
    private boolean isNotInCompare(String firstValue, List<String> secondExpressionList, Map<String, ConditionInfo> secondConditionNameMap) {
        String[] firstValues = firstValue.split(",");
        for (String subExpression : secondExpressionList) {
            ConditionInfo conditionInfo = secondConditionNameMap.get(subExpression);
            String operators = conditionInfo.getOperators();
            String value = conditionInfo.getValue();
            boolean isConflict = true;
            switch (RuleOperatorEnum.getEnum(operators)) {
                case IN:
                    // 比较值中有不在排除范围内的值时，报冲突，否则认为不冲突。
                    String[] values = value.split(",");
                    // For example, NOT_IN "1,2" against IN "2,3" overlaps because "3" is not
                    // excluded, while against IN "1,2" it does not.
                    isConflict = Arrays.stream(values).anyMatch(val -> !Arrays.asList(firstValues).contains(val));
                    break;
                case EQUAL:
                    // 比较值包含的情况下，不冲突，否则认为冲突。
                    if (Arrays.asList(firstValues).contains(value)) {
                        isConflict = false;
                    }
                    break;
                default:
                    break;
            }

            if (!isConflict) {
                return false;//只有两者间所有的比较都是冲突的，我们才认为是冲突的
            }
        }

        return true;
    }


    /**
     * The first side is a single value with no split. It is matched as a whole item against IN and
     * NOT_IN lists and as a whole string against EQUAL and NOT_EQUAL.
     */
    private boolean equalCompare(String firstValue, List<String> secondExpressionList, Map<String, ConditionInfo> secondConditionNameMap) {
        for (String subExpression : secondExpressionList) {
            ConditionInfo conditionInfo = secondConditionNameMap.get(subExpression);
            String operators = conditionInfo.getOperators();
            String value = conditionInfo.getValue();
            boolean isConflict = true;
            switch (RuleOperatorEnum.getEnum(operators)) {
                case IN:
                    // 第一个值在第二个值包含的情况下，报冲突，否则认为不冲突。
                    if (!Arrays.asList(value.split(",")).contains(firstValue)) {
                        isConflict = false;
                    }
                    break;
                case NOT_IN:
                    // For example, EQUAL "2" against NOT_IN "1,2" cannot match, because the NOT_IN
                    // excludes "2".
                    if (Arrays.asList(value.split(",")).contains(firstValue)) {
                        isConflict = false;
                    }
                    break;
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
                case IS_NULL:
                    isConflict = false;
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
     * The first side excludes one value. Only a second condition that can match nothing but that
     * value breaks the overlap.
     */
    private boolean notEqualCompare(String firstValue, List<String> secondExpressionList, Map<String, ConditionInfo> secondConditionNameMap) {
        for (String subExpression : secondExpressionList) {
            ConditionInfo conditionInfo = secondConditionNameMap.get(subExpression);
            String operators = conditionInfo.getOperators();
            String value = conditionInfo.getValue();
            boolean isConflict = true;

            switch (RuleOperatorEnum.getEnum(operators)) {
                case IN:
                    // IN "5" against NOT_EQUAL "5" gives false, while IN "5,6" still overlaps
                    // through "6".
                    String[] values = value.split(",");
                    if (values.length == 1 && value.equals(firstValue)) {
                        isConflict = false;
                    }
                    break;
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


    /**
     * A first-side IS_NULL cannot match together with IN, EQUAL or IS_NOT_NULL. Against NOT_IN,
     * NOT_EQUAL or another IS_NULL it is treated as overlapping.
     */
    private boolean isNullCompare(List<String> secondExpressionList, Map<String, ConditionInfo> secondConditionNameMap) {
        for (String subExpression : secondExpressionList) {
            ConditionInfo conditionInfo = secondConditionNameMap.get(subExpression);
            String operators = conditionInfo.getOperators();
            boolean isConflict = true;
            switch (RuleOperatorEnum.getEnum(operators)) {
                case IN:
                case EQUAL:
                case IS_NOT_NULL:
                    isConflict = false;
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
     * A first-side IS_NOT_NULL fails to overlap only with IS_NULL. Every other second-side
     * operator counts as overlapping.
     */
    private boolean isNotNullCompare(List<String> secondExpressionList, Map<String, ConditionInfo> secondConditionNameMap) {
        for (String subExpression : secondExpressionList) {
            ConditionInfo conditionInfo = secondConditionNameMap.get(subExpression);
            String operators = conditionInfo.getOperators();
            boolean isConflict = true;
            switch (RuleOperatorEnum.getEnum(operators)) {
                case IS_NULL:
                    isConflict = false;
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

// Stand-in for the host platform's kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum: the operators of a rule condition.
package kd.bos.ext.hr.ruleengine.enums;

public enum RuleOperatorEnum {
    EQUAL("="),
    NOT_EQUAL("!="),
    IN("in"),
    NOT_IN("not in"),
    IS_NULL("is null"),
    IS_NOT_NULL("is not null"),
    GREATER(">"),
    LESS("<");

    private final String operator;

    RuleOperatorEnum(String operator) {
        this.operator = operator;
    }

    /** The constant whose operator text is {@code operator}; null when there is none. */
    public static RuleOperatorEnum getEnum(String operator) {
        for (RuleOperatorEnum value : values()) {
            if (value.operator.equals(operator)) {
                return value;
            }
        }
        return null;
    }
}

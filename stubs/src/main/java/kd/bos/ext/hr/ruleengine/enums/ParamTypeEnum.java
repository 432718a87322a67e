// Stand-in for the host platform's kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum: the parameter types of a rule condition.
package kd.bos.ext.hr.ruleengine.enums;

/** TEXT, NUMBER and DATE have no built-in comparator in the sources; they go to extension plugins. */
public enum ParamTypeEnum {
    BOOLEAN("boolean"),
    DYNAMICOBJECT("dynamicobject"),
    MUL_DYNAMICOBJECT("muldynamicobject"),
    TEXT("text"),
    NUMBER("number"),
    DATE("date");

    private final String type;

    ParamTypeEnum(String type) {
        this.type = type;
    }

    /** The constant whose type text is {@code type}; null when there is none. */
    public static ParamTypeEnum getEnum(String type) {
        for (ParamTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}

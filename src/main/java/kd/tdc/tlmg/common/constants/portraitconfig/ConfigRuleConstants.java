/*
 * Holds rule strategy constants. The private constructor stops instances, and ModifyStatus gives
 * each entry change state its stored text.
 */
package kd.tdc.tlmg.common.constants.portraitconfig;

/**
 * 规则引擎策略配置常量
 */
public final class ConfigRuleConstants {

    private ConfigRuleConstants() {
    }

    /**
     * 策略分录的修改状态：新增、修改、删除
     */
    public enum ModifyStatus {
        NEW("new"),
        MODIFY("modify"),
        DELETE("delete");

        private final String number;

        ModifyStatus(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}

/*
 * Error codes for expiring a talent file, each pairing a fixed string number with a message
 * localized through MultiLangEnumBridge when read. Callers pass a stored number to getDescByNumber
 * to get its message.
 */
package kd.tdc.tlmg.bussiness.domain.file.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.tdc.tdcs.common.util.MultiLangEnumBridge;

/**
 * @description 描述 失效人才档案的错误枚举
 */
public enum ExpireTalentFileErrorEnum {
    /**
     * These first two entries reuse the InsertTalentFileErrorEnum resource keys, so their
     * localized text is shared with that enum.
     */
    SYSTEM_ERROR("system_error", new MultiLangEnumBridge("系统异常。", "InsertTalentFileErrorEnum_0", "tdc-tlmg-business")),
    DLOCK_OCCUPY("dlock_occurpy", new MultiLangEnumBridge("锁被占用。", "InsertTalentFileErrorEnum_1", "tdc-tlmg-business")),
    NO_EFFECT("no_effect", new MultiLangEnumBridge("该员工无生效中的人才档案，不可操作失效。", "ExpireTalentFileErrorEnum_0", "tdc-tlmg-business")),
    UNDER_WAY("under_way", new MultiLangEnumBridge("该员工当前有在途的人才管理业务，请先完成或终止相关业务后再重试。", "ExpireTalentFileErrorEnum_1", "tdc-tlmg-business"));
    private final String number;
    private final MultiLangEnumBridge bridge;

    ExpireTalentFileErrorEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    public String getNumber() {
        return number;
    }

    public String getDesc() {
        return bridge.getLoadKDString();
    }

    /**
     * @param number :
     * @return String
     * @description 描述 根据code获取名称
     */
    public static String getDescByNumber(String number) {
        for (ExpireTalentFileErrorEnum value : ExpireTalentFileErrorEnum.values()) {
            if (StringUtils.equals(value.getNumber(), number)) {
                return value.getDesc();
            }
        }
        // An unmatched number yields an empty string rather than an exception.
        return "";
    }
}

/*
 * Error codes for creating a talent file, each a fixed string number paired with a message
 * localized through MultiLangEnumBridge at read time. getDescByNumber turns a stored number back
 * into display text.
 */
package kd.tdc.tlmg.bussiness.domain.file.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.tdc.tdcs.common.util.MultiLangEnumBridge;

/**
 * @description 描述 初始化人才档案的错误枚举
 */
public enum InsertTalentFileErrorEnum {
    /**
     * SYSTEM_ERROR and DLOCK_OCCUPY use the same numbers and resource keys as in
     * ExpireTalentFileErrorEnum.
     */
    SYSTEM_ERROR("system_error",new MultiLangEnumBridge("系统异常。","InsertTalentFileErrorEnum_0","tdc-tlmg-business")),
    DLOCK_OCCUPY("dlock_occurpy",new MultiLangEnumBridge("锁被占用。","InsertTalentFileErrorEnum_1","tdc-tlmg-business")),
    FILE_EXIST("file_exist",new MultiLangEnumBridge("已有生效中的人才档案，不可重复创建。","InsertTalentFileErrorEnum_2","tdc-tlmg-business")),
    BU_IS_ZERO("bu_is_zero",new MultiLangEnumBridge("未获取到人才管理组织信息，请前往HR通用服务-员工管理关系策略，检查相关行政组织是否已配置/初始化对应的人才管理业务类型。","InsertTalentFileErrorEnum_3","tdc-tlmg-business")),
    /**
     * These two codes differ in number but share resource key InsertTalentFileErrorEnum_4, so both
     * show the same text.
     */
    EMPPOSORGREL_IS_NULL("empposorgrel_is_null",new MultiLangEnumBridge("该员工已离职。","InsertTalentFileErrorEnum_4","tdc-tlmg-business")),
    EMPINFO_IS_NULL("empinfo_is_null",new MultiLangEnumBridge("该员工已离职。","InsertTalentFileErrorEnum_4","tdc-tlmg-business")),
    CERT_FORBIDDEN("cert_forbidden",new MultiLangEnumBridge("许可占用数量已超出购买数量上限，系统功能限制使用，请联系系统管理员补充许可购买数量。","InsertTalentFileErrorEnum_5","tdc-tlmg-business")),
    CERT_NOTEXIST("cert_notexist",new MultiLangEnumBridge("该员工无许可。","InsertTalentFileErrorEnum_6","tdc-tlmg-business")),
    PID_NOTEXIST("pid_notexist",new MultiLangEnumBridge("该员工无消费许可所必须的pid。","InsertTalentFileErrorEnum_7","tdc-tlmg-business")),
    CERT_NOTEXCEPT("cert_notexcept",new MultiLangEnumBridge("许可异常。","InsertTalentFileErrorEnum_8","tdc-tlmg-business"));
    private final String number;
    private final MultiLangEnumBridge bridge;

    InsertTalentFileErrorEnum(String number, MultiLangEnumBridge bridge) {
        this.number = number;
        this.bridge = bridge;
    }

    /**
     * The number, not the enum constant name, is the value matched by getDescByNumber.
     */
    public String getNumber() {
        return number;
    }

    public String getDesc() {
        return bridge.getLoadKDString();
    }

    /**
     * @description 描述 根据code获取名称
     * @param number :
     * @return String
     */
    public static String getDescByNumber(String number) {
        // Linear scan over all constants; the first equal number wins, and an unmatched number
        // returns an empty string.
        for (InsertTalentFileErrorEnum value : InsertTalentFileErrorEnum.values()) {
            if (StringUtils.equals(value.getNumber(), number)) {
                return value.getDesc();
            }
        }
        return "";
    }
}

// Stand-in for the host platform's kd.tdc.tdcs.common.perchange.ChangeTypeEnum: the personnel change types, by number.
package kd.tdc.tdcs.common.perchange;

public enum ChangeTypeEnum {
    HIRE_PEOPLE_ON_BOARD(1010L),
    INTRA_COMPANY_TRANSFER(1020L),
    CROSS_COMPANY_TRANSFER(1030L),
    PART_TIME_JOB(1040L),
    PART_TIME_TERMINATION(1050L),
    TURNOVER(1060L);

    private final long number;

    ChangeTypeEnum(long number) {
        this.number = number;
    }

    public long getNumber() {
        return number;
    }

    /** The change type with this number; null for any other number. */
    public static ChangeTypeEnum getEnumByNumber(long number) {
        for (ChangeTypeEnum value : values()) {
            if (value.number == number) {
                return value;
            }
        }
        return null;
    }
}

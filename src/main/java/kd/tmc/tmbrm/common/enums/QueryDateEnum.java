/*
 * Maps the query date options to their stored strings and back.
 */
package kd.tmc.tmbrm.common.enums;

/**
 * 查询日期：本年、上年、自定义
 */
public enum QueryDateEnum {

    CURRYEAR("curryear"),
    LASTYEAR("lastyear"),
    CUSTOM("custom");

    private final String value;

    QueryDateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The option whose value this is, or null.
     */
    public static QueryDateEnum getEnumByValue(String value) {
        // Compares the stored value against the argument, so a null or unknown value returns null
        // instead of throwing.
        for (QueryDateEnum queryDateEnum : values()) {
            if (queryDateEnum.value.equals(value)) {
                return queryDateEnum;
            }
        }
        return null;
    }
}

/*
 * Maps the evaluation date options this, last and custom to the strings the filter stores.
 */
package kd.tmc.tmbrm.common.enums;

/**
 * 评价日期：本年、上年、自定义
 */
public enum EvaluationDateEnum {

    THIS("this"),
    LAST("last"),
    CUSTOM("custom");

    private final String value;

    EvaluationDateEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

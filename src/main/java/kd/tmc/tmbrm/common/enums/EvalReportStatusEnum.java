/*
 * Holds the single status value checked, read through getValue as a plain string.
 */
package kd.tmc.tmbrm.common.enums;

/**
 * 评价报告状态
 */
public enum EvalReportStatusEnum {

    CHECKED("checked");

    private final String value;

    EvalReportStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

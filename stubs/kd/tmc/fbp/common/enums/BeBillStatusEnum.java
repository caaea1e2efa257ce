// Stand-in for the treasury base: statuses of bills sent to a bank.
package kd.tmc.fbp.common.enums;

public enum BeBillStatusEnum {
    TS("TS");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

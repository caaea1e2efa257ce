// Stand-in for the treasury base: kinds of deposit investment.
package kd.tmc.fbp.common.enums;

public enum InvestTypeEnum {
    notice("notice"), fixed("fixed"), structure("structure"), huge("huge");

    private final String value;

    InvestTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

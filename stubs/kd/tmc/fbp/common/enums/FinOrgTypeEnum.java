// Stand-in for the treasury base: kinds of financial institution.
package kd.tmc.fbp.common.enums;

public enum FinOrgTypeEnum {
    BANK("FI-014");

    private final String number;

    FinOrgTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}

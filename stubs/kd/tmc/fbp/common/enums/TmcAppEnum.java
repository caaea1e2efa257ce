// Stand-in for the treasury base: the treasury applications.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    TMBRM("tmbrm");

    private final String value;

    TmcAppEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}

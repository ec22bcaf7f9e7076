package kd.scm.common.enums;

/**
 * Bill status.
 * toString() gives the code, so call sites may store the constant itself.
 */
public enum BillStatusEnum {
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getVal() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}

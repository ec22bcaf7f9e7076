package kd.scm.common.enums;

/**
 * Supplier confirmation status of an improvement bill (confirmstatus).
 * toString() gives the code, so call sites may store the constant itself.
 */
public enum SrmImproveConfirmStatusEnum {
    TODO("A");

    private final String value;

    SrmImproveConfirmStatusEnum(String value) {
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

package kd.scm.common.enums;

/**
 * Audit status of supplier bills (auditstatus).
 * toString() gives the code, so call sites may store the constant itself.
 */
public enum SrmSupplierStatusEnum {
    INITIAL("A"),
    SUBMIT("B"),
    AUDIT("C"),
    APTITUDE("E"),
    SUCCESS("Z");

    private final String value;

    SrmSupplierStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}

package kd.scm.common.enums;

/**
 * Supplier confirmation status of an assessment bill (confirmstatus).
 * toString() gives the code, so call sites may store the constant itself.
 */
public enum SrmExamineConfirmStatusEnum {
    TODO("A");

    private final String value;

    SrmExamineConfirmStatusEnum(String value) {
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

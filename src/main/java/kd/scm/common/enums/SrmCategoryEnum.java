package kd.scm.common.enums;

/**
 * Status of a supplier category row (srm_supcategory.auditstatus).
 * toString() gives the code, so call sites may store the constant itself.
 */
public enum SrmCategoryEnum {
    VALID("1");

    private final String value;

    SrmCategoryEnum(String value) {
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

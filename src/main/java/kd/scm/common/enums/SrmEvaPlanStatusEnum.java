package kd.scm.common.enums;

/**
 * Business status of an evaluation plan (bizstatus).
 * toString() gives the code, so call sites may store the constant itself.
 */
public enum SrmEvaPlanStatusEnum {
    TOBESTART("A"),
    TOBEPUSH("B"),
    TOBESCORE("C");

    private final String value;

    SrmEvaPlanStatusEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}

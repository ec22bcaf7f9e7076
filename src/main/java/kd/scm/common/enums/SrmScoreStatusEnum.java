package kd.scm.common.enums;

/**
 * Status of a score task (srm_score bizstatus / cfmstatus).
 * toString() gives the code, so call sites may store the constant itself.
 */
public enum SrmScoreStatusEnum {
    TOBESTART("A"),
    TOBESCORE("B"),
    ENDED("Z");

    private final String value;

    SrmScoreStatusEnum(String value) {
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

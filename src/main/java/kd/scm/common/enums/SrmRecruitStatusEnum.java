package kd.scm.common.enums;

/**
 * Business status of a recruitment bill (bizstatus).
 * toString() gives the code, so call sites may store the constant itself.
 */
public enum SrmRecruitStatusEnum {
    TOBEPUBLISHED("A"),
    RECRUITING("B");

    private final String value;

    SrmRecruitStatusEnum(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}

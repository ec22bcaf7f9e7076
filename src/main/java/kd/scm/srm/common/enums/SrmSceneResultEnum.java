/*
 * Enum of site inspection results; its constant carries a stored code string that both getVal and
 * toString return.
 */
package kd.scm.srm.common.enums;

/**
 * 现场考察结果
 */
public enum SrmSceneResultEnum {
    /** 需整改复核 */
    RECTIFICATION_REVIEW("4");

    private final String val;

    SrmSceneResultEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    @Override
    public String toString() {
        return val;
    }
}

/*
 * Immutable pair of a success flag and a message, which automatic scoring returns to report
 * success or the reason for a failure.
 */
package kd.scm.srm.common.formula;

/**
 * 自动评分公式执行结果
 */
public class SrmAutoFormulaResp {
    private final Boolean success;
    private final String message;

    public SrmAutoFormulaResp(Boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}

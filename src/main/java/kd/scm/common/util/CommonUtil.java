package kd.scm.common.util;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;

/**
 * Small shared helpers: failing on an unsuccessful operation result, tolerant number parsing.
 */
public class CommonUtil {

    /** Throws the result's messages when the operation did not succeed. */
    public static void check(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(errorText(result));
        }
    }

    /** Blank text (or "null") gives 0. */
    public static long parseLong(String text) {
        if (text == null || text.trim().isEmpty() || "null".equals(text.trim())) {
            return 0L;
        }
        return Long.parseLong(text.trim());
    }

    /** The result's message followed by its error and validation messages, one a line. */
    static String errorText(OperationResult result) {
        StringBuilder text = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (text.indexOf(info.getMessage()) < 0) {
                text.append(text.length() > 0 ? "\n" : "").append(info.getMessage());
            }
        }
        return text.toString();
    }
}

// Stand-in for the host platform: the outcome of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return infos;
    }

    public void addInfo(Object pk, String text) {
        infos.add(new IOperateInfo() {
            public String getMessage() {
                return text;
            }

            public Object getPkValue() {
                return pk;
            }

            @Override
            public String toString() {
                return text;
            }
        });
    }

    @Override
    public String toString() {
        return "success=" + success + ", message=" + message + ", successPkIds=" + successPkIds + ", errors=" + infos;
    }
}

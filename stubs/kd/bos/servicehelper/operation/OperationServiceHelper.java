// Stand-in for the host platform: runs an operation on records.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String opKey, String entity, Object[] items, OperateOption option) {
        return Operations.execute(opKey, entity, items, option);
    }
}

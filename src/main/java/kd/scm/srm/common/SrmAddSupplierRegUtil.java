/*
 * Pushes the selected issued-RFI rows through the platform conversion rules into supplier
 * registration bills and saves them in one call. A failed conversion becomes a business exception
 * that aborts the caller's operation.
 */
package kd.scm.srm.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 询价RFI发布：按转换规则生成供应商注册单（adm_supplierreg）
 */
public class SrmAddSupplierRegUtil {
    public static void addSupplierReg(DynamicObject[] rfiBills, ListSelectedRowCollection selected) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("srm_issuerfi");
        pushArgs.setTargetEntityNumber("adm_supplierreg");
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selected);
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(pushArgs);
        // Only the overall success flag is checked, and the result's message becomes the exception
        // text.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }
}

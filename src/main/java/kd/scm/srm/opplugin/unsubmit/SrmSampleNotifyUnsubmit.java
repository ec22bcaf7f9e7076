/*
 * Un-submit operation plugin for sample notification bills: it requests the audit status field
 * and, before the operation transaction, sets each bill's audit status to the INITIAL value of the
 * supplier status enum.
 */
package kd.scm.srm.opplugin.unsubmit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.enums.SrmSupplierStatusEnum;

/**
 *
 * @description: 寄样通知单反提交插件
 */
public class SrmSampleNotifyUnsubmit extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // auditstatus is loaded so that the pre-transaction step can overwrite it.
        e.getFieldKeys().add("auditstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] datacoll = e.getDataEntities();
        for (DynamicObject data : datacoll) {
                // Applies to every entity passed in, whatever its current status.
                data.set("auditstatus", SrmSupplierStatusEnum.INITIAL.getValue());
        }
    }

}

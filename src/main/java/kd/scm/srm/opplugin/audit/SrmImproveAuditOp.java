/*
 * Before the transaction, sets the confirmation status of each bill that passed validation back to
 * the to-do value. The status field is first added to the loaded properties so that this write has
 * a loaded field to set.
 */
package kd.scm.srm.opplugin.audit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.enums.SrmImproveConfirmStatusEnum;

/**
 *  <p>整改复核提交
 *  </p>
 */
public class SrmImproveAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Without this key the bill may be loaded without confirmstatus, and the write in the
        // transaction hook would have no property to set.
        fieldKeys.add("confirmstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // Only entities that passed validation are reached here, so rejected bills keep their
            // current status.
            dynamicObject.set("confirmstatus", SrmImproveConfirmStatusEnum.TODO.getVal());
        }
    }

}

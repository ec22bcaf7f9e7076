/*
 * Operation plugin for sending urge messages on evaluation plans in batch: it loads fid and
 * billstatus and registers SrmEvaplanBatchSendUrgeMessageValidator.
 */
package kd.scm.srm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.srm.opplugin.validator.SrmEvaplanBatchSendUrgeMessageValidator;

public class SrmEvaplanBatchSendUrgeMessageOp extends AbstractOperationServicePlugIn {
//评估计划批量发送催办消息

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These two fields are loaded onto the entities the operation processes.
        e.getFieldKeys().add("fid");
        e.getFieldKeys().add("billstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrmEvaplanBatchSendUrgeMessageValidator());
    }

}

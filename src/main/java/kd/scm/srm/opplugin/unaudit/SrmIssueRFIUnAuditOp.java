/*
 * Un-audit plugin for RFI issue bills. It loads haveconfirm and sets it to N on each bill at the
 * start of the operation transaction, so the reset is saved with the un-audit.
 */
package kd.scm.srm.opplugin.unaudit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * description:RFI发布反审核
 */
public class SrmIssueRFIUnAuditOp extends AbstractOperationServicePlugIn {
    private static Log logger = LogFactory.getLog(SrmIssueRFIUnAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // haveconfirm must be loaded because the transaction step rewrites it.
        e.getFieldKeys().add("haveconfirm");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Every bill handed to the transaction is reset to N without checking its current
        // haveconfirm value.
        for (DynamicObject data : e.getDataEntities()) {
            data.set("haveconfirm", "N");
        }
    }
}

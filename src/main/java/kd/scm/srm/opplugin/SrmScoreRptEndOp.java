/*
 * Termination operation for score reports: it only adds cfmstatus to the loaded fields, and its
 * transaction hook does nothing.
 */
package kd.scm.srm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 评估报告-终止
 */
public class SrmScoreRptEndOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("cfmstatus");
    }

    /**
     * Left empty, so termination runs no extra steps inside the transaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}

/*
 * Runs SrmIndexUpgradeService.indexDataUpgrade before the operation transaction starts. The
 * selected bills are never read, so the upgrade runs the same way whatever is selected.
 */
package kd.scm.srm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.srm.opplugin.upgrade.SrmIndexUpgradeService;

public class SrmIndexUpgradeOp extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        SrmIndexUpgradeService service= new SrmIndexUpgradeService();
        service.indexDataUpgrade();
    }
}

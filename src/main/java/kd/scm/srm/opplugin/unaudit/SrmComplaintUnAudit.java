/*
 * Un-audit operation plugin for complaint bills. It loads four status fields on each bill. Before
 * the operation transaction, it writes fixed status codes into them, chosen by the bill's extended
 * entity name. The handle form and the manage form each reset their own set of statuses.
 */
package kd.scm.srm.opplugin.unaudit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class SrmComplaintUnAudit extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds these four keys so the fields are loaded with each bill, since the step before the
        // transaction writes them.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("complaintstatus");
        fieldKeys.add("managebillstatus");
        fieldKeys.add("handlecomplaintstatus");
        fieldKeys.add("managecomplaintstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // billEntityType is the inherited entity type of the operated bills, so its name is read
        // once for the whole batch.
        String extendName = billEntityType.getExtendName();
        for (DynamicObject dataEntity : dataEntities) {
            // For srm_complainthandle all four statuses are rewritten, and for srm_complaintmanage
            // only the manage and complaint statuses go to A. Any other entity name leaves the
            // bills unchanged.
            if ("srm_complainthandle".equals(extendName)) {
                dataEntity.set("complaintstatus", "B");
                dataEntity.set("managebillstatus", "C");
                dataEntity.set("managecomplaintstatus", "B");
                dataEntity.set("handlecomplaintstatus", "A");
            } else if ("srm_complaintmanage".equals(extendName)) {
                dataEntity.set("managecomplaintstatus", "A");
                dataEntity.set("complaintstatus", "A");
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}

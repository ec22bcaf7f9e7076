/*
 * Un-audit plugin for scene examination bills. After the transaction work, each bill's linked
 * srm_mobileinspect records, found through sceneno.id, get billstatus A and are saved. The bill
 * itself is then saved, with auditstatus set to E when at least one mobile record existed.
 */
package kd.scm.srm.opplugin.unaudit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SrmSceneExamUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded onto each bill, which setMobileInspectStatus later saves as a
        // whole.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("biztype");
        fieldKeys.add("auditopinion");
        fieldKeys.add("auditstatus");
        fieldKeys.add("supplier");
        fieldKeys.add("aptitudeno");
        fieldKeys.add("org");
        fieldKeys.add("material");
        fieldKeys.add("inspectstaff");
        fieldKeys.add("entryentity.category");
        fieldKeys.add("inspectentryentity.isleader");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Bills are handled one at a time, so each bill costs its own load and two saves.
        for (DynamicObject data : dataEntities) {
            setMobileInspectStatus(data);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

    }

    /**
     * 回写移动端考察单状态
     * @param data
     */
    private void setMobileInspectStatus(DynamicObject data) {
        Object pkValue = data.getPkValue();
        // Bills whose key is null or whose key text is "0" are skipped entirely, so nothing is
        // loaded or saved for them.
        if (pkValue != null && !pkValue.toString().equals("0")) {
            // Loads only id and billstatus of each mobile inspection whose sceneno points at this
            // bill.
            DynamicObject[] mobileinspects = BusinessDataServiceHelper.load("srm_mobileinspect",
                    "id,billstatus", new QFilter[]{ new QFilter("sceneno.id", "=", pkValue) });
            for (DynamicObject mobileinspect : mobileinspects) {
                mobileinspect.set("billstatus", "A");
            }
            // This save runs even when no mobile records were found, and the bill save below runs
            // in both cases.
            SaveServiceHelper.save(mobileinspects);
            // auditstatus becomes E only when at least one mobile record was reset. With none, the
            // bill is saved with its auditstatus unchanged.
            if (mobileinspects.length > 0) {
                data.set("auditstatus", "E");
            }
            SaveServiceHelper.save(new DynamicObject[] {data });
        }
    }
}

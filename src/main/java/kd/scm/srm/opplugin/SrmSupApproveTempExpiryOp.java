/*
 * Handles expiry of temporary supplier approvals: each bill's remaining days are reset to zero,
 * and every supplier the bills reference is moved back to the potential lifecycle status. Supplier
 * ids are gathered into a set first, so srm_supplier is loaded and updated in one batch within the
 * operation's transaction.
 */
package kd.scm.srm.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;

public class SrmSupApproveTempExpiryOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 预加载字段
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("remaindate");
        e.getFieldKeys().add("tempstatus");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("bdsupplier");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dyns = e.getDataEntities();
        Set<Long> supplierIdSet = new HashSet<>(16);
        for (DynamicObject dyn : dyns) {
            long supplierId = dyn.getLong("supplier.id");
            supplierIdSet.add(supplierId);
            // Only the remaining-day count is reset here; tempstatus, though preloaded, keeps its
            // value.
            dyn.set("remaindate", 0);
        }
        DynamicObject[] srm_suppliers = BusinessDataServiceHelper.load("srm_supplier", "id,supplier_status",
                new QFilter[]{new QFilter("id", "in", supplierIdSet)});
        for (DynamicObject srm_supplier : srm_suppliers) {
            // Unlike the temporary audit, which sets the temporary status, this returns each
            // supplier to potential.
            srm_supplier.set("supplier_status", SupplierLifeCycleConstant.SUPSTATUS_POTENTIAL);
        }
        SaveServiceHelper.update(srm_suppliers);
    }
}

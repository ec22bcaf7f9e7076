/*
 * Puts suppliers into the temporary state when their temporary approval bills are audited. Inside
 * the operation's transaction, each bill is marked with temp status B and given its remaining days
 * until expiry. The referenced srm_supplier records are then loaded together and saved with the
 * temporary lifecycle status.
 */
package kd.scm.srm.opplugin;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.common.util.DateUtil;
import kd.scm.srm.opplugin.validator.SrmSupApproveTempAuditValidator;

public class SrmSupApproveTempAuditOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 预加载字段
        e.getFieldKeys().add("tempstatus");
        e.getFieldKeys().add("expirydate");
        e.getFieldKeys().add("remaindate");
        e.getFieldKeys().add("bdsupplier");
        e.getFieldKeys().add("supplier");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加校验器
        e.addValidator(new SrmSupApproveTempAuditValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dyns = e.getDataEntities();
        // Formatting to yyyy-MM-dd and parsing back drops the time of day, so today is midnight
        // and the day count below is not skewed by the current hour.
        Date today = DateUtil.string2date(DateUtil.date2str(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");
        // A set, so bills that share a supplier cause that supplier to be loaded and updated only
        // once.
        Set<Long> supplierIdSet = new HashSet<>(16);
        for (DynamicObject dyn : dyns) {
            long supplierId = dyn.getLong("supplier.id");
            supplierIdSet.add(supplierId);
            setDynamicObjectValue(dyn, today);
        }
        DynamicObject[] srm_suppliers = BusinessDataServiceHelper.load("srm_supplier", "id,supplier_status",
                new QFilter[]{new QFilter("id", "in", supplierIdSet)});
        for (DynamicObject srm_supplier : srm_suppliers) {
            srm_supplier.set("supplier_status", SupplierLifeCycleConstant.SUPSTATUS_TEMP);
        }
        SaveServiceHelper.update(srm_suppliers);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

    }

    private void setDynamicObjectValue(DynamicObject dyn, Date today) {
        dyn.set("tempstatus", "B");
        Date expirydate = dyn.getDate("expirydate");
        if (expirydate != null) {
            // The millisecond difference is divided by 86,400,000 and truncated: an expiry two
            // days after today gives 172,800,000 / 86,400,000 = 2, and a past expiry gives a
            // negative count.
            int days = (int) ((expirydate.getTime() - today.getTime()) / (1000 * 3600 * 24));
            dyn.set("remaindate", days);
        }
    }
}

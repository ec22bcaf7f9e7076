/*
 * Un-audit plugin for scheme index bills. It loads auditor and auditdate and clears both to null
 * on each bill that passed validation before the operation transaction, so an un-audited bill no
 * longer records who audited it or when.
 */
package kd.scm.srm.opplugin.unaudit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class SrmSchemeIndexUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Both fields must be loaded so the nulls set below are written back with the un-audit.
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        super.beforeExecuteOperationTransaction(e);
        // Bills rejected by validation are left out and keep their auditor and audit date.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        // 设置审核人和审核日期为null
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            dynamicObject.set("auditor", null);
            dynamicObject.set("auditdate", null);
        }
    }
}

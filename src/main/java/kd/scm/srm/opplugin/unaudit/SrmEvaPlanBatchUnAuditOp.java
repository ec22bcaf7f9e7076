/*
 * Batch un-audit plugin for evaluation plans. It loads bizstatus and, at the start of the
 * operation transaction, sets each bill's bizstatus to the to-be-started value of
 * SrmEvaPlanStatusEnum, so the change is saved together with the un-audit.
 */
package kd.scm.srm.opplugin.unaudit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;

public class SrmEvaPlanBatchUnAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> keys = e.getFieldKeys();
        keys.add("bizstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The array is copied into a list only to loop over it, and every bill handed to the
        // transaction is updated.
        List<DynamicObject> dataEntityList = CollectionUtils.arrayToList(dataEntities);
        for (DynamicObject obj : dataEntityList) {
            obj.set("bizstatus", SrmEvaPlanStatusEnum.TOBESTART);
        }
    }
}

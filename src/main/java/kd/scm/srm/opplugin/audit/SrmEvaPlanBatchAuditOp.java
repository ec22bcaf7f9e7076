/*
 * Batch evaluation plan audit plugin that, inside the audit transaction, sets bizstatus of each
 * bill in the operation to the to-be-pushed status. onPreparePropertys adds bizstatus so the field
 * is loaded on the data packages that are changed here.
 */
package kd.scm.srm.opplugin.audit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;

/**
 * @functiondescription:批量评估计划审核插件
 */
public class SrmEvaPlanBatchAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> keys = e.getFieldKeys();
        keys.add("bizstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> dataEntityList = CollectionUtils.arrayToList(dataEntities);
        // No check or lookup comes first, so every bill passed in gets the same status.
        for (DynamicObject obj : dataEntityList) {
            obj.set("bizstatus", SrmEvaPlanStatusEnum.TOBEPUSH);
        }
    }
}

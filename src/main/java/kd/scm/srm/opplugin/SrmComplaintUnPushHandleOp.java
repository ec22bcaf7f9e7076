/*
 * Reverses the push to handling, returning assigned, in-progress complaints to pending. The
 * validator reads each complaint's billstatus and managecomplaintstatus from the database and
 * passes only billstatus D with managecomplaintstatus B, the state the push operation leaves. At
 * transaction end, the unpushhandle operation sets the manage, complaint and bill statuses to A,
 * clears both handling statuses and updates all entities.
 */
package kd.scm.srm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 描述：投诉撤销下达，处理中转回待处理
 */

public class SrmComplaintUnPushHandleOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("complaintstatus");
        fieldKeys.add("billstatus");
        fieldKeys.add("handlestatus");
        fieldKeys.add("handlecomplaintstatus");
        fieldKeys.add("managecomplaintstatus");
        fieldKeys.add("dealback");
        fieldKeys.add("billstatus");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The key is checked per entity; under other operation keys the entities are updated
            // as loaded.
            if ("unpushhandle".equals(operationKey)) {
                dataEntity.set("managecomplaintstatus", "A");
                dataEntity.set("complaintstatus", "A");
                dataEntity.set("billstatus", "A");
                dataEntity.set("handlecomplaintstatus", null);
                dataEntity.set("handlestatus", null);
            }
        }
        SaveServiceHelper.update(dataEntities);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // One query runs per selected complaint and reads the stored values rather
                    // than the form's, so a status changed by another user since loading is seen.
                    DynamicObject complaint = QueryServiceHelper.queryOne("srm_complaintmanage", "id,billstatus,managecomplaintstatus",
                            new QFilter[]{new QFilter("id", "=", dataEntity.getBillPkId())});
                    String billstatus = complaint.getString("billstatus");
                    String managecomplaintstatus = complaint.getString("managecomplaintstatus");
                    // Both conditions must hold: for example, billstatus D with
                    // managecomplaintstatus A fails, and so does billstatus A with B.
                    if(!("D".equals(billstatus) && "B".equals(managecomplaintstatus))){
                        this.addMessage(dataEntity, ResManager.loadKDString("只有单据状态为已指派，业务状态为处理中的投诉支持撤销下达。",
                                "SrmComplaintUnPushHandleOp_0", "scm-srm-opplugin", new Object[0]));
                    }
                }
            }
        });
    }
}

/*
 * Un-submit operation plugin for category change bills. It loads the initiator and audit status
 * fields and resets every bill's audit status to "A" when the operation transaction begins. At
 * transaction end it sets audit status "D" and bill status "C" again for each bill whose initiator
 * is "1" and that a workflow still holds, then saves all bills. The begin step has to come first,
 * because the end step only overrides that reset for bills still in a process.
 */
package kd.scm.srm.opplugin.unsubmit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * @description: 品类变更反提交插件
 */
public class SrmCategorychgUnsubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Both fields must be in the loaded set: endOperationTransaction reads initiator, and both
        // transaction hooks write auditstatus.
        e.getFieldKeys().add("initiator");
        e.getFieldKeys().add("auditstatus");


    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

    }



    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // Every bill is reset here, with no check of its current status.
        DynamicObject[] datacoll = e.getDataEntities();
        for(DynamicObject data : datacoll)
        {
            data.set("auditstatus","A");//未提交
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] datacoll = e.getDataEntities();
        for(DynamicObject data : datacoll) {
            String initiator = data.getString("initiator");
            Object id = data.getPkValue();
            // Both conditions are required, so a bill with any initiator other than "1" stays at
            // "A" even while a workflow runs for it; the workflow check takes the primary key as
            // text.
            if ( "1".equals(initiator) && WorkflowServiceHelper.inProcess(id.toString()) ){
                    data.set("auditstatus" , "D");//审批中,已提交
                    data.set("billstatus" , "C");//流程审批中
            }
        }
        // The whole array is saved, including bills left at "A", so the reset made in
        // beginOperationTransaction is persisted by this call as well.
        SaveServiceHelper.save(datacoll);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

    }
}

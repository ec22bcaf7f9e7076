/*
 * Audit operation plugin for complaint bills that sets their status codes before the audit
 * transaction runs. onPreparePropertys loads the status and cause-assessment fields, and
 * beforeExecuteOperationTransaction writes the new codes into them on each bill.
 */
package kd.scm.srm.opplugin.audit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class SrmComplaintAudit extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("complaintstatus");
        fieldKeys.add("managebillstatus");
        fieldKeys.add("handlecomplaintstatus");
        fieldKeys.add("managecomplaintstatus");
        fieldKeys.add("precomments");
        fieldKeys.add("managecomplaintstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The extend name decides whether the handling-bill branch runs; on any other entity only
        // the cause-assessment check below applies.
        String extendName=this.billEntityType.getExtendName();
        for (DynamicObject dataEntity : dataEntities) {
        	if ("srm_complainthandle".equals(extendName)) {
        		dataEntity.set("managecomplaintstatus","D" );//申诉-投诉处理
                dataEntity.set("handlecomplaintstatus","C" );//投诉处理-已执行
                dataEntity.set("complaintstatus","C" );//投诉-已执行
         	   	}
            // This check runs for every bill, also after the handling branch. On a handling bill
            // with assessment B, the same codes D and C are written again with no change.
            String precomments = dataEntity.getString("precomments");//原因评估
            if ("B".equals(precomments)) {
                dataEntity.set("managecomplaintstatus","D" );//投诉处理
                dataEntity.set("complaintstatus","C" );//投诉详情
            }
        }
    }

    /**
     * Adds nothing beyond the base class behaviour.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }
}

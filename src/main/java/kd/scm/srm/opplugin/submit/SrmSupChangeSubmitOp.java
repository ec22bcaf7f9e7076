/*
 * Submits a supplier change bill and adds SrmSupChangeValidator. It loads the change entry, the
 * confirmation status and the changed-picture entry. Before the transaction it resets the
 * confirmation status of each bill to "A".
 */
package kd.scm.srm.opplugin.submit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.srm.opplugin.validator.SrmSupChangeValidator;

/**
 *供应商变更-提交
 */
public class SrmSupChangeSubmitOp extends AbstractOperationServicePlugIn{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // 供应商变更业务单据
        fieldKeys.add("entryentity");
        // 档案确认状态
        fieldKeys.add("cfmstatus");

        // 供应商变更活动表单
        // 变更后图形
        fieldKeys.add("picchangedentry");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // This runs before the transaction starts, so the reset is in place when the transaction
        // begins. Every passed entity is reset, whatever status it held.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //默认 未确认 “A”
            dataEntity.set("cfmstatus","A");

        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrmSupChangeValidator());
    }
}

/*
 * Removes the score bills of evaluation plans when their push is undone. A validator is registered
 * for the operation. Inside the transaction, every score bill whose taskbillid equals a plan's id
 * is deleted through the deletedata operation of srm_score.
 */
package kd.scm.srm.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.srm.opplugin.validator.SrmEvaPlanUnPushValidator;

/**
 * 评估计划撤消下推
 */
public final class SrmEvaPlanUnPushOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("bizstatus");
        e.getFieldKeys().add("groupevaplanno");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject rowData : dataEntities) {
            // 根据评估评分任务单id获取评估评分单
            long id = rowData.getLong("id");
            DynamicObject[] srm_score = BusinessDataServiceHelper.load("srm_score",
                "id,billno,taskbillid,billstatus,bizstatus",
                new QFilter[]{new QFilter("taskbillid", "=", id)});
            // 删除评估评分单
            OperateOption option = OperateOption.create();
            // The delete gets the ignoreValidation, ishasright and skipCheckDataPermission
            // variables, and a copy of the option is passed on.
            option.setVariableValue("ignoreValidation", String.valueOf(Boolean.TRUE));
            option.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            option.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
            OperationResult operationResult = OperationServiceHelper.executeOperate("deletedata", "srm_score", srm_score,
                option.copy());
            // A failed delete throws with the operation's message, so the plans after it in this
            // batch are not processed.
            if (!operationResult.isSuccess()) {
                throw new KDException(operationResult.getMessage());
            }
        }
    }

    /**
     * 添加校验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrmEvaPlanUnPushValidator());
    }
}

/*
 * Fills in the review suggestion and then runs the confirm or reject operation on srm_review for
 * each selected bill, depending on whether the running operation is confirmreview or rejectreview.
 * When the transaction begins, each bill's suggestion is set to the localized agree or reject
 * text. When the transaction ends, the matching confirm or reject operation runs by primary key,
 * one bill at a time. Any other operation key leaves the bills untouched in both phases.
 */
package kd.scm.srm.opplugin;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class SrmScorerptworkflowOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 预加载字段
        List<String> fieldKeys = e.getFieldKeys();
        // Loaded because beginOperationTransaction writes this field on every bill for the two
        // review keys.
        fieldKeys.add("suggestion");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] srm_reviews = e.getDataEntities();
        String key = e.getOperationKey();
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        for (DynamicObject bill : srm_reviews) {
            // The two keys are exclusive, so each bill gets at most one text; for other keys the
            // suggestion keeps its loaded value.
            if (StringUtils.equals(key, "confirmreview")) {
                bill.set("suggestion",
                        ResManager.loadResFormat(ResManager.loadKDString("同意","SrmScorerptworkflowOp_0", "scm-srm-opplugin", new Object[0]),"SrmScorerptworkflowOp_0", "scm-srm-opplugin", new Object[0])
                );
            }
            if (StringUtils.equals(key, "rejectreview")) {
                bill.set("suggestion",
                        ResManager.loadResFormat(ResManager.loadKDString("驳回","SrmScorerptworkflowOp_1", "scm-srm-opplugin", new Object[0]),"SrmScorerptworkflowOp_1", "scm-srm-opplugin", new Object[0])
                );
            }
        }

    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] col =  e.getDataEntities();
        OperateOption option = OperateOption.create();
        // The same option object, carrying isStrict as the string false, is shared by every
        // confirm and reject call below.
        option.setVariableValue("isStrict", String.valueOf(false));
        for (DynamicObject bill : col) {
            // Stays null for operation keys other than the two review keys, so the failure check
            // below never fires for them.
            OperationResult result = null;
            if (StringUtils.equals(key, "confirmreview")) {
                // Each call carries a single primary key, so each bill's result is checked before
                // the next bill starts.
                result = OperationServiceHelper.executeOperate("confirm", "srm_review",
                        new Object[]{bill.getPkValue()}, option);
            }
            if (StringUtils.equals(key, "rejectreview")) {
                result = OperationServiceHelper.executeOperate("reject", "srm_review",
                        new Object[]{bill.getPkValue()}, option);
            }
            // 执行操作异常
            if (result != null && !result.isSuccess()) {
                // A failed confirm or reject throws, so the bills after it in the loop are not
                // processed and the result's message is raised.
                throw new KDException(
                        new ErrorCode("review error", result.getMessage()));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    /**
     * Adds no validators, so this plugin places no checks of its own on the bills.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}

/*
 * Handles supplier-approval submission. It lists the header and material-entry fields to load and
 * adds SrmSupApproveValidator as its only validator. Inside the transaction it sets each bill's
 * audit status to submitted. After the transaction it records audit info on every bill, but only
 * when the operation key is "submit".
 */
package kd.scm.srm.opplugin.submit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.opplugin.validator.SrmSupApproveValidator;

public class SrmSupApproveSubmitOp  extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Entry sub-fields such as category, material, sampleno, tryno and categorystatus are
        // listed so they are loaded with the bill; a field left out of this list is not loaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("biztype");
        fieldKeys.add("auditopinion");
        fieldKeys.add("auditstatus");
        fieldKeys.add("supplier");
        fieldKeys.add("org");
        fieldKeys.add("aptitudeno");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.category");
        fieldKeys.add("entryentity.material");
        fieldKeys.add("entryentity.sampleno");
        fieldKeys.add("entryentity.tryno");
        fieldKeys.add("entryentity.categorystatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Every data entity handed to the transaction gets the submitted status, with no filter on
        // validation results.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject obj : dataEntities) {
            obj.set("auditstatus", SrmSupplierStatusEnum.SUBMIT);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 获取当前操作
        String operationKey = e.getOperationKey();
        // The key check keeps audit info from being written when this plugin is bound to another
        // operation. Each bill in the batch is recorded separately.
        if(StringUtils.equals(operationKey, "submit")) {
            DynamicObject[] Objs = e.getDataEntities();
            for (DynamicObject obj : Objs) {
                SrmCommonUtil.recordAuditInfo(obj);
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrmSupApproveValidator());
    }
}

/*
 * Submits a supplier quit bill, with SrmSupQuitValidator supplying the checks. It loads the
 * supplier and org with their ids and names, plus the quit-org entries. Bills that passed
 * validation are marked submitted before the transaction. After the transaction, audit info is
 * recorded on each returned bill when the operation key is "submit".
 */
package kd.scm.srm.opplugin.submit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.opplugin.validator.SrmSupQuitValidator;

public class SrmSupQuitSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("biztype");
        fieldKeys.add("auditopinion");
        fieldKeys.add("auditstatus");
        fieldKeys.add("supplier");
        // The id and name sub-fields are listed explicitly so they are loaded along with the
        // supplier and org references.
        fieldKeys.add("supplier.id");
        fieldKeys.add("supplier.name");
        fieldKeys.add("org");
        fieldKeys.add("org.id");
        fieldKeys.add("org.name");
        fieldKeys.add("entryentity");
        fieldKeys.add("entryentity.quitorg");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only entities that passed validation are marked; a rejected bill keeps its previous
        // audit status. This differs from the approval submit plugin, which marks every entity.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            obj.set("auditstatus", SrmSupplierStatusEnum.SUBMIT);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 获取当前操作
        String operationKey = e.getOperationKey();
        // Audit info is written only for the "submit" key, so the same plugin bound to other
        // operations leaves it untouched.
        if (StringUtils.equals(operationKey, "submit")) {
            DynamicObject[] Objs = e.getDataEntities();
            for (DynamicObject obj : Objs) {
                // 变更“auditTime”审批时间、“auditName”审批人属性
                SrmCommonUtil.recordAuditInfo(obj);
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrmSupQuitValidator());
    }
}

/*
 * Checks supplier exit bills before audit. A bill is rejected when SrmBillVerifyUtil.quitOrgValid
 * fails for it, with the supplier and purchasing organization names filled into the message. It is
 * rejected separately when its exit organization rows are not valid for the bill's scope.
 */
package kd.scm.srm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.srm.common.SrmBillVerifyUtil;

/**
 * Both checks run for every bill, so one bill can receive both messages.
 */
public class SrmSupQuitAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {// 循环退出单集合
            String scope = rowDataEntity.getDataEntity().getString("scope");
            DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            // These names are read only to fill %1 and %2 in the first message.
            String supplier_name = rowDataEntity.getDataEntity().getString("supplier.name");
            String org_name = rowDataEntity.getDataEntity().getString("org.name");
            // 若已被整体退出
            if (!SrmBillVerifyUtil.quitOrgValid(rowDataEntity.getDataEntity())) {
                addErrorMessage(rowDataEntity,
                        ResManager.loadResFormat(ResManager.loadKDString("供应商(%1)，采购组织(%2)已经被整体退出，不允许再次审核。",
                                "SrmSupQuitAuditValidator_01", "scm-srm-opplugin", new Object[0]),
                                "SrmSupQuitAuditValidator_01", "scm-srm-opplugin",
                                new Object[] { supplier_name, org_name }));
            }
            // 校验部分退出时录入的退出组织
            if (!SrmBillVerifyUtil.verifyQuitOrgEntry("srm_supquit",rows, scope)) {
                addErrorMessage(rowDataEntity, ResManager.loadKDString("部分退出时，请录入有效退出组织 。",
                        "SrmSupQuitAuditValidator_02", "scm-srm-opplugin", new Object[0]));
            }
        }
    }
}

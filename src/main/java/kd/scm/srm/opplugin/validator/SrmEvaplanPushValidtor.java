/*
 * Lets a plan be pushed only when its bill status equals the audited value and its plan status
 * equals the to-be-pushed status; any other bill gets an error.
 */
package kd.scm.srm.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;

/**
 * @Description 操作校验器
 */
public class SrmEvaplanPushValidtor extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            // 只有单据状态为已审核且计划状态为待下达才能下达
            String billstatus = rowDataEntity.getDataEntity().getString("billstatus");
            String bizstatus = rowDataEntity.getDataEntity().getString("bizstatus");
            // Bill status is compared with the enum's getVal(), while plan status is compared with
            // the enum constant's toString().
            if (!BillStatusEnum.AUDIT.getVal().equals(billstatus) || !SrmEvaPlanStatusEnum.TOBEPUSH.toString().equals(bizstatus)){
                this.addErrorMessage(rowDataEntity,
                        ResManager.loadKDString("只有单据状态为“已审核”且计划状态为“待下达”的计划才能下达。", "SrmEvaplanPushValidtor_0", "scm-srm-opplugin"));
            }
        }
    }
}

/*
 * Adds an error to each entity whose credit number and enterprise name
 * SrmCommonUtil.isBlackEnterpirse reports as blacklisted. The call always passes 0L as its first
 * argument.
 */
package kd.scm.srm.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.SrmCommonUtil;

/**
 * 逻辑检查类
 */
public class SrmUserValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity rowDataEntity : dataEntities) {
            String creditno = rowDataEntity.getDataEntity().getString("creditno");
            String enterprise = rowDataEntity.getDataEntity().getString("enterprise");
            if (SrmCommonUtil.isBlackEnterpirse(0L, creditno, enterprise)) {
                // The text is loaded, then formatted with the credit number. A null credit number
                // is shown as an empty string.
                this.addErrorMessage(rowDataEntity,
                        ResManager.loadResFormat(ResManager.loadKDString("企业 (%1) 已被纳入黑名单，不允许审核。\n", "SrmUserValidator_0", "scm-srm-opplugin", new Object[0]), "SrmUserValidator_0",
                                "scm-srm-opplugin", creditno == null ? "" : creditno));
            }
        }
    }

}

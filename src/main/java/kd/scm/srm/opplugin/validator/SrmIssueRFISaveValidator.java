/*
 * Adds the localized invalid-field message to each data entity whose certifiapply reference is
 * null; entities that have the reference set pass without a message.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * description: 校验供应商认证申请字段
 *
 */
public class SrmIssueRFISaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            // Objects.isNull tests only the reference itself, so any set reference is accepted
            // whatever it points to.
            if (Objects.isNull(data.getDynamicObject("certifiapply"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("“供应商认证申请”字段无效。", "SrmIssueRFISaveValidator_0", "scm-srm-opplugin", new Object[0]));
            }
        }
    }
}

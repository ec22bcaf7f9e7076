/*
 * Checks two rules for each data entity and reports each failure separately, so one entity can get
 * both messages. At least one row of entryentity must have required ticked, and linkman must pass
 * ValidateMatchUtil.isName255.
 */
package kd.scm.srm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.ValidateMatchUtil;

public class SrmIssueRFIValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
            // The flag starts false, so an empty entryentity fails the rule; the loop stops at the
            // first ticked row.
            Boolean atLeastOne = Boolean.FALSE;
            for (DynamicObject row : entryentity) {
                if (row.getBoolean("required")) {
                    atLeastOne = Boolean.TRUE;
                    break;
                }
            }
            if (!atLeastOne) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("至少勾选一个RFI配置。", "SrmIssueRFIValidator_0", "scm-srm-opplugin", new Object[0]));
            }
            String linkman = data.getString("linkman");
            if (!ValidateMatchUtil.isName255(linkman)) {
                // The template's %1 is filled with the linkman value itself, so the user sees
                // which value was rejected.
                this.addErrorMessage(extendedDataEntity, ResManager.loadResFormat(ResManager.loadKDString("%1 不是有效的联系人。", "SrmIssueRFIValidator_1", "scm-srm-opplugin", new Object[0]), "SrmIssueRFIValidator_1", "scm-srm-opplugin", new Object[]{linkman}));
            }
        }
    }
}

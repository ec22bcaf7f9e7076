/*
 * Registers SrmAccessNodeDisableValidator on the access node disable operation, so the selected
 * nodes go through that validator before the disable proceeds.
 */
package kd.scm.srm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scm.srm.opplugin.validator.SrmAccessNodeDisableValidator;

/**
 * 功能描述：准入节点禁用操作插件
 */
public class SrmAccessNodeDisableOp extends AbstractOperationServicePlugIn {

    public SrmAccessNodeDisableOp() {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrmAccessNodeDisableValidator());
    }

}

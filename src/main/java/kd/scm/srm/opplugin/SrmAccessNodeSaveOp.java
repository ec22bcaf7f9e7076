/*
 * Registers SrmAccessNodeEnableValidator on the access node save operation, the same validator the
 * enable operation uses, after loading mandatory, status and number.
 */
package kd.scm.srm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.srm.opplugin.validator.SrmAccessNodeEnableValidator;

/**
 * 功能描述：准入节点保存
 */
public class SrmAccessNodeSaveOp extends AbstractOperationServicePlugIn {

    public SrmAccessNodeSaveOp() {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Unlike the enable operation, this list has mandatory but neither name nor bizobject.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("mandatory");
        fieldKeys.add("status");
        fieldKeys.add("number");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrmAccessNodeEnableValidator());
    }
}

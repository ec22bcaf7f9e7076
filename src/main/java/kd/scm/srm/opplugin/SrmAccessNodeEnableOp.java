/*
 * Prepares the access node enable operation by loading the name, bizobject, number and status
 * fields and registering SrmAccessNodeEnableValidator to check the selected nodes.
 */
package kd.scm.srm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.srm.opplugin.validator.SrmAccessNodeEnableValidator;

/**
 * 功能描述：准入节点启用
 */
public class SrmAccessNodeEnableOp extends AbstractOperationServicePlugIn {

    public SrmAccessNodeEnableOp() {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Keys added here join the set of fields loaded onto the entities the operation and its
        // validator receive.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("name");
        fieldKeys.add("bizobject");
        fieldKeys.add("number");
        fieldKeys.add("status");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrmAccessNodeEnableValidator());
    }
}

/*
 * Disable operation for index categories: it loads longnumber into the selected bills and
 * registers SrmIndexClassDisableValidator, so the validator can read that field before anything is
 * disabled.
 */
package kd.scm.srm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.srm.opplugin.validator.SrmIndexClassDisableValidator;

/**
 * desc: 指标类别禁用
 *
 */
public class SrmIndexClassDisableOp extends AbstractOperationServicePlugIn {

    /**
     * @param e PreparePropertysEventArgs
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("longnumber");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrmIndexClassDisableValidator());
    }
}

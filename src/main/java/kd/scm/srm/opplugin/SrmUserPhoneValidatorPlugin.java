/*
 * Adds SrmUserPhoneValidator to the operation. It also has the phone field loaded with each record
 * so the validator can read it.
 */
package kd.scm.srm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.srm.opplugin.validator.SrmUserPhoneValidator;

/**
 *    新增【注册用户】手机号唯一性校验
 */
public class SrmUserPhoneValidatorPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("phone");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SrmUserPhoneValidator());
    }
}

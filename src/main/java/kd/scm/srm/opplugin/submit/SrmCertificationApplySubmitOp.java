/*
 * Runs the submit operation for a certification application. It loads three fields and registers
 * SrmCertificationApplySubValidator by adding it to the validator list.
 */
package kd.scm.srm.opplugin.submit;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.srm.opplugin.validator.SrmCertificationApplySubValidator;

/**
 * 申请提交插件
 *
 */
public class SrmCertificationApplySubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // "isleader", "categoryentity" and "org" are loaded so that the registered validator can
        // read them.
        e.getFieldKeys().add("isleader");
        e.getFieldKeys().add("categoryentity");
        e.getFieldKeys().add("org");
    }

    /**
     * 注册服务端校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new SrmCertificationApplySubValidator());
    }
}

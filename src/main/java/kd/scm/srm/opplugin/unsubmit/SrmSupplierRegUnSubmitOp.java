/*
 * Un-submit operation plugin for supplier certification that changes no data itself; it adds the
 * listed supplier fields to the loaded set and registers SrmSupplierRegUnAuditValidator to check
 * the bills.
 */
package kd.scm.srm.opplugin.unsubmit;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.srm.opplugin.validator.SrmSupplierRegUnAuditValidator;

/**
 * @description:供应商认证反提交操作插件
 *
 */
public class SrmSupplierRegUnSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // None of these fields is read in this class.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("name");
        fieldKeys.add("org");
        fieldKeys.add("auditstatus");
        fieldKeys.add("supplier");
        fieldKeys.add("email");
        fieldKeys.add("phone");
        fieldKeys.add("status");
        fieldKeys.add("bizpartner");


    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        e.addValidator(new SrmSupplierRegUnAuditValidator());
    }

}

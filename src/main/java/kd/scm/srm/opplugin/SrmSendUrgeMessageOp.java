/*
 * Registers the urge-message validator for this operation and preloads the id, bill status and
 * cansumcalculate fields, so they are loaded on the entities that the operation and its validator
 * receive.
 */
package kd.scm.srm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.srm.opplugin.validator.SrmSendUrgeMessageValidator;

/**
 * 操作插件
 */
public final class SrmSendUrgeMessageOp extends AbstractOperationServicePlugIn {


    @Override

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 预加载字段
        e.getFieldKeys().add("fid");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("cansumcalculate");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrmSendUrgeMessageValidator());
    }
}

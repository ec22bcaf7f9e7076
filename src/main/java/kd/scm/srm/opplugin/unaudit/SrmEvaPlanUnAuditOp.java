/*
 * Single un-audit plugin for evaluation plans. It loads bizstatus and, before the transaction,
 * puts each bill that passed validation back to the to-be-started status.
 */
package kd.scm.srm.opplugin.unaudit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;

/**
 * 计划反审核插件
 *
 */
public class SrmEvaPlanUnAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads bizstatus onto each bill, because the step below writes it.
        e.getFieldKeys().add("bizstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //设置业务状态为待开始
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            dynamicObject.set("bizstatus", SrmEvaPlanStatusEnum.TOBESTART);
        }
    }

}

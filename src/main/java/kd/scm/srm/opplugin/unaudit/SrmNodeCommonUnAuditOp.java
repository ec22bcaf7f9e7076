/*
 * Un-audit plugin shared by the node bills of the advanced admission flow, active only when
 * SrmCommonUtil.enableNewAccessFlow() is true. At the start of the transaction, it resets each
 * bill's admission-approval node through FlowNodeServiceUtil.setAptitudeNodeStatus with false. At
 * the end of the transaction, it resets the supplier-approval node for the whole batch. Both steps
 * read the entity name of the first bill only and treat the batch as one bill type.
 */
package kd.scm.srm.opplugin.unaudit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.opplugin.util.FlowNodeServiceUtil;

/**
 * 高级准入相关节点单据 反审核插件
 */
public class SrmNodeCommonUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // billdate, aptitudeno and billno are loaded so they are present on the bills passed to
        // FlowNodeServiceUtil.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billdate");
        fieldKeys.add("aptitudeno");
        fieldKeys.add("billno");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 过滤高级准入开关开启时
        if (SrmCommonUtil.enableNewAccessFlow()) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // Only the first bill's type name is read, and it decides the skip for the whole
            // batch.
            String entityKey = dataEntities[0].getDynamicObjectType().getName();
            // 供应商准入审批单 跳过
            if ("srm_aptitudeexam".equals(entityKey)) {
                return;
            }
            // 遍历单据
            for (DynamicObject obj : e.getDataEntities()) {
                // 反审核 供应商准入审批单节点
                FlowNodeServiceUtil.setAptitudeNodeStatus(obj, false);
            }

        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 过滤高级准入开关
        if (SrmCommonUtil.enableNewAccessFlow()) {
            // The supplier-approval reset is called once with the whole array, not per bill, after
            // the batch's transaction work.
            DynamicObject[] dataEntities = e.getDataEntities();
            String entityKey = dataEntities[0].getDynamicObjectType().getName();
            // 供应商准入审批单/供应商审核表 直接返回
            if ("srm_aptitudeexam".equals(entityKey) || "srm_supapprove".equals(entityKey)) {
                return;
            }
            // 反审核 供应商审核表节点
            FlowNodeServiceUtil.setSupapproveNodeStatus(dataEntities, false);
        }
    }

}

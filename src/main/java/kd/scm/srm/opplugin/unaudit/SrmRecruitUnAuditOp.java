/*
 * Un-audit plugin for supplier recruitment bills. Before the transaction, it looks for an
 * srm_supplier record whose recruitno equals each validated bill's number. If one exists, the
 * operation is cancelled with a message naming that bill. Otherwise the bill's bizstatus is set
 * back to to-be-published.
 */
package kd.scm.srm.opplugin.unaudit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.enums.SrmRecruitStatusEnum;
import kd.scm.common.util.QueryRecordUtil;

public class SrmRecruitUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // bizstatus is loaded because bills that pass the supplier check have it rewritten.
        fieldKeys.add("bizstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject recruitObj = extendedDataEntity.getDataEntity();

            String billNo = recruitObj.getString("billno");
            // A non-null result means an srm_supplier row with this recruitno was found.
            DynamicObject regsupObj = QueryRecordUtil.queryRecordSet("srm_supplier", "id", "recruitno", billNo, null, null,
                    null, null, null, null, null, "queryOne", null);
            if (regsupObj != null) {
                // The message fills %1 with the bill number, or with an empty string when billno
                // is null.
                e.setCancelMessage(ResManager
                        .loadResFormat(
                                ResManager.loadKDString("该招募单(%1) 已有供应商报名注册，不允许反审核。", "SrmRecruitUnAuditOp_0", "scm-srm-opplugin",
                                        new Object[0]),
                                "SrmRecruitUnAuditOp_0", "scm-srm-opplugin", new Object[] {billNo == null ? "" : billNo}));
                // Cancelling stops the whole operation, not just this bill. The loop also returns
                // at the first match, so later bills are neither checked nor updated.
                e.cancel = true;
                return;
            }
            // This line is reached only when no supplier matched this bill number.
            recruitObj.set("bizstatus", SrmRecruitStatusEnum.TOBEPUBLISHED);
        }
    }
}

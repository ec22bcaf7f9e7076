/*
 * Returns a supplier registration. It loads the source bill by the id and key in the context and
 * resets the audit and bill status to "A". It also sets the lifecycle status to the registration
 * stage and stamps the current user and time as auditor. No result map is built here, so failures
 * surface only as exceptions.
 */
package kd.scm.srm.opplugin.action.returnsupreg;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;
import kd.scm.common.util.SrmCommonUtil;

/**
 * @description 供应商注册单退回--更新单据状态
 */
public class SrmRegSupReturnUpdateStatusAction extends AbstractPurDataHandleAction {

    @Override
    public void doExecute() {
        String sourceBillId = this.context.getInputArgs().getSourceBillId();
        String sourceBillkey = this.context.getInputArgs().getSourceBillkey();
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourceBillId, sourceBillkey);
        sourceBill.set("auditstatus", "A");
        sourceBill.set("status", "A");
        sourceBill.set("supplier_status", SupplierLifeCycleConstant.SUPSTATUS_REGISTER);
        sourceBill.set("auditor", RequestContext.get().getCurrUserId());
        sourceBill.set("auditdate", TimeServiceHelper.now());
        // Called before the save.
        SrmCommonUtil.recordAuditInfo(sourceBill);
        SaveServiceHelper.save(new DynamicObject[]{sourceBill});
    }

}

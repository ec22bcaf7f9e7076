/*
 * Marks a source bill as audited and then runs its "sendmsg" operation. The bill is loaded by the
 * supplier id and the bill key from the context, while sendmsg is run on the context's source bill
 * id. Any exception in either step is caught and becomes a failure map that carries the message,
 * which doExecute turns into throwException.
 */
package kd.scm.srm.opplugin.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;
import kd.scm.common.util.SrmCommonUtil;

public class SrmSupplierRegUpdateBillStatusAction extends AbstractPurDataHandleAction {

    private Log log = LogFactory.getLog(getClass().getName());

    @Override
    public void doExecute() {
        resultMap = this.updateStatus();
        if (!((boolean) resultMap.get("succed"))) {
            throwException();
        }
    }


    /**
     * "succed" is set to true before any work. Only the catch block flips it, so if the save
     * succeeds and sendmsg then throws, the result is failure even though the save has already
     * happened.
     */
    private Map<String, Object> updateStatus() {
        Map<String, Object> resultMap = new HashMap<>(2);
        try {
            Long supId = this.context.getInputArgs().getSupId();
            String sourceBillkey = this.context.getInputArgs().getSourceBillkey();
            resultMap.put("succed", Boolean.TRUE);
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(supId, sourceBillkey);
            // Sets the audit status, bill status, potential lifecycle status, current user as
            // auditor and server time as audit date. recordAuditInfo then runs before the save.
            sourceBill.set("auditstatus", SrmSupplierStatusEnum.AUDIT.getValue());
            sourceBill.set("status", BillStatusEnum.AUDIT.getVal());
            sourceBill.set("supplier_status", SupplierLifeCycleConstant.SUPSTATUS_POTENTIAL);
            sourceBill.set("auditor", RequestContext.get().getCurrUserId());
            sourceBill.set("auditdate", TimeServiceHelper.now());
            SrmCommonUtil.recordAuditInfo(sourceBill);
            SaveServiceHelper.save(new DynamicObject[]{sourceBill});

            // A default option with nothing set is passed to the operation.
            OperateOption option = OperateOption.create();
            OperationServiceHelper.executeOperate("sendmsg", this.context.getInputArgs().getSourceBillkey(),
                    new Object[]{this.context.getInputArgs().getSourceBillId()}, option);
        } catch (Exception e) {
            log.info(e.getMessage());
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", e.getMessage());
        }
        return resultMap;
    }

}

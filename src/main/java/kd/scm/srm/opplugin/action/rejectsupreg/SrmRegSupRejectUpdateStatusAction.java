/*
 * Rejects a supplier registration. It loads srm_supplierreg by the context's supplier id, writes
 * fixed audit and bill status codes, and puts the lifecycle status back to the registration stage
 * before saving. Any exception is caught and returned as a failure map with its message, and
 * doExecute then calls throwException.
 */
package kd.scm.srm.opplugin.action.rejectsupreg;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.constant.SupplierLifeCycleConstant;
import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;
import kd.scm.common.util.SrmCommonUtil;

public class SrmRegSupRejectUpdateStatusAction extends AbstractPurDataHandleAction {

    private Log log = LogFactory.getLog(getClass().getName());

    @Override
    public void doExecute() {
        resultMap = this.updateStatus();
        if (!((boolean) resultMap.get("succed"))) {
            throwException();
        }
    }


    private Map<String, Object> updateStatus() {
        Map<String, Object> resultMap = new HashMap<>(2);
        try {
            Long supId = this.context.getInputArgs().getSupId();
            // Preset to true so that only an exception can turn the result into a failure.
            resultMap.put("succed", Boolean.TRUE);
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(supId, "srm_supplierreg");
            // Literal status codes are written here instead of the enum values the approval step
            // uses.
            sourceBill.set("auditstatus", "D");
            sourceBill.set("status", "C");
            sourceBill.set("supplier_status", SupplierLifeCycleConstant.SUPSTATUS_REGISTER);
            SaveServiceHelper.save(new DynamicObject[]{sourceBill});
            // Runs after the save.
            SrmCommonUtil.recordAuditInfo(sourceBill);
        } catch (Exception e) {
            log.info(e.getMessage());
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", e.getMessage());
        }
        return resultMap;
    }

}

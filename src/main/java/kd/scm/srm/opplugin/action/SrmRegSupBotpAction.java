/*
 * Approves one step of a supplier registration. It loads the srm_supplierreg record for the
 * supplier id in the context and writes a matching srm_supplier base-data record. Next it pushes a
 * qualification review bill from the registration, but only when no review bill already points at
 * this supplier. Last, it tries to send the registration email. The returned map's "succed" flag
 * decides whether doExecute calls throwException, and an email failure is only logged.
 */
package kd.scm.srm.opplugin.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;
import kd.scm.common.util.BOTPUtil;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.SupplierUtil;

/**
 * @description 供应商注册--下推资质审查单并发送注册邮件
 */
public class SrmRegSupBotpAction extends AbstractPurDataHandleAction {

    private static final Log log = LogFactory.getLog(SrmRegSupBotpAction.class);

    @Override
    public void doExecute() {
        Long supId = this.context.getInputArgs().getSupId();
        // The inherited resultMap field takes whichever map botp returns: its own preset success
        // map, or the map from pushBill when a push happened.
        resultMap = botp(supId);
        if (!((boolean) resultMap.get("succed"))) {
            throwException();
        }
    }

    private Map<String, Object> botp(long supId) {
        // BOTP（下推资质审查单）
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(supId, "srm_supplierreg");
        // Starts as success and stays that way when the push is skipped, so an existing review
        // bill counts as success.
        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("succed", true);

        long supplierId = (Long) obj.getPkValue();
        // 维护供应商的基础数据和控制策略
        this.SaveBaseCtrlData(obj);

        // Queries one srm_aptitudeexam whose supplier field equals the registration's id. A hit
        // skips the push, so running this step again does not create a second review bill.
        DynamicObject aptitudeExam = QueryRecordUtil.queryRecordSet("srm_aptitudeexam", "id", "supplier", supplierId, null,
                null, null, null, null, null, null, "queryOne", null);
        if (aptitudeExam == null) {
            // srm业务参数
            Map<String, Boolean> paraMap = SrmCommonUtil.getSrmParameter();
            Map<String, Object> defValue = new HashMap<>();

            defValue.put("ispurorg", paraMap.get("ispurorg"));
            defValue.put("iscategory", paraMap.get("iscategory"));
            // The push result replaces the map, so a failed push sets "succed" to false. The two
            // SRM parameter flags go in as default values for the new bill.
            resultMap = BOTPUtil.pushBill("srm_supplierreg", "srm_aptitudeexam", obj, defValue);
        }
        // 发供应商注册邮件
        try {
            // Runs whether the push was skipped, succeeded or failed.
            SupplierUtil.srmSupplierSendEmail(obj);
        } catch (Exception e1) {
            log.warn("SrmSupplierRegAuditOp send email is fail e" + e1.toString());
        }
        return resultMap;
    }

    /**
     * Builds an srm_supplier object in memory whose id and masterid both equal the registration's
     * id, with useorg taken from createorg.
     */
    private void SaveBaseCtrlData(DynamicObject obj) {
        DynamicObject supplierObj = BusinessDataServiceHelper.newDynamicObject("srm_supplier");
        supplierObj.set("id", obj.getPkValue());
        supplierObj.set("masterid", obj.getPkValue());
        supplierObj.set("org", obj.get("org"));
        supplierObj.set("createorg", obj.get("createorg"));
        supplierObj.set("useorg", obj.get("createorg"));
        supplierObj.set("ctrlstrategy", obj.get("ctrlstrategy"));
        // The delete handler runs before the add handler, and both get the registration's
        // createorg id.
        BaseDataServiceHelper.baseDataDeleteHandler(supplierObj, obj.getLong("createorg_id"));
        BaseDataServiceHelper.baseDataAddnewHandler(supplierObj, obj.getLong("createorg_id"));
    }

}

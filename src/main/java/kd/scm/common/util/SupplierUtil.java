package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.erp.ErpSyncServiceHelper;

/**
 * Supplier services: the registration e-mail, and the supplier sync to the external ERP (EAS).
 */
public class SupplierUtil {

    /** Tells the registrant by e-mail (the bill's email) that the registration was approved. */
    public static void srmSupplierSendEmail(DynamicObject regBill) {
        String email = regBill.getString("email");
        if (email == null || email.trim().isEmpty()) {
            return;
        }
        String title = ResManager.loadKDString("供应商注册通知", "SupplierUtil_0", "scm-common");
        String content = ResManager.loadResFormat(ResManager.loadKDString("%1，您好！您的供应商注册资料已审核通过。", "SupplierUtil_1", "scm-common"),
                "SupplierUtil_1", "scm-common", regBill.getString("name"));
        MessageUtil.sendEmail(Collections.singletonList(email.trim()), content, title);
    }

    /** Creates the suppliers in EAS; "succed" is the text "true"/"false", "number" the first supplier's EAS number. */
    public static Map<String, Object> synCreateEasSupplier(List<DynamicObject> suppliers) {
        return syn("create", suppliers);
    }

    /** Disables the suppliers in EAS; "succed" is the text "true"/"false". */
    public static Map<String, Object> synDisableEasSupplier(List<DynamicObject> suppliers) {
        return syn("disable", suppliers);
    }

    private static Map<String, Object> syn(String action, List<DynamicObject> suppliers) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject supplier : suppliers) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String field : new String[] {"number", "name", "societycreditcode"}) {
                row.put(field, supplier.getDynamicObjectType().getProperty(field) == null ? null : supplier.getString(field));
            }
            rows.add(row);
        }
        Map<String, Object> answer = ErpSyncServiceHelper.syncSuppliers("EAS", action, rows);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("succed", String.valueOf(answer.get("success")));
        result.put("message", answer.get("message"));
        List<?> numbers = (List<?>) answer.get("numbers");
        result.put("number", numbers.isEmpty() ? null : numbers.get(0));
        return result;
    }
}

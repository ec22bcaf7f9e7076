// Stand-in for the host's integration service to an external ERP: keeps the ERP's supplier list in memory and records each sync.
package kd.bos.servicehelper.erp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ErpSyncServiceHelper {
    /** system -> supplier number -> supplier as the ERP holds it */
    private static final Map<String, Map<String, Map<String, Object>>> SUPPLIERS = new LinkedHashMap<>();
    private static final List<Map<String, Object>> RECORDS = new ArrayList<>();

    /**
     * Action "create" adds or updates the suppliers (maps with number, name, societycreditcode) as
     * enabled, "disable" disables known ones. Answers success, message and the numbers handled;
     * a supplier without a number, or an unknown one to disable, fails the whole call.
     */
    public static synchronized Map<String, Object> syncSuppliers(String system, String action, List<Map<String, Object>> suppliers) {
        Map<String, Map<String, Object>> known = SUPPLIERS.computeIfAbsent(system, k -> new LinkedHashMap<>());
        List<Object> numbers = new ArrayList<>();
        String message = null;
        for (Map<String, Object> supplier : suppliers) {
            Object number = supplier.get("number");
            if (number == null || number.toString().trim().isEmpty()) {
                message = "Supplier " + supplier.get("name") + " has no number";
            } else if ("disable".equals(action) && !known.containsKey(number.toString())) {
                message = "Supplier " + number + " is unknown to " + system;
            }
            numbers.add(number);
        }
        if (message == null) {
            for (Map<String, Object> supplier : suppliers) {
                Map<String, Object> held = known.computeIfAbsent(supplier.get("number").toString(), k -> new LinkedHashMap<>());
                held.putAll(supplier);
                held.put("enable", !"disable".equals(action));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", message == null);
        result.put("message", message);
        result.put("numbers", numbers);
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("system", system);
        record.put("action", action);
        record.put("suppliers", new ArrayList<>(suppliers));
        record.putAll(result);
        RECORDS.add(record);
        return result;
    }

    /** Every sync so far, oldest first; the list itself, so it can be cleared. */
    public static List<Map<String, Object>> getRecords() {
        return RECORDS;
    }
}

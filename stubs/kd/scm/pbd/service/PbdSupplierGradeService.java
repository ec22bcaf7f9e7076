// Stand-in for the pbd application's supplier grade service: writes the grades it is given to the master suppliers (bd_supplier).
package kd.scm.pbd.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PbdSupplierGradeService {
    private static final String[] FIELDS = {"evagrade", "category", "useorg", "createorg", "datetimefrom", "datetimeto", "sourcetype", "source"};

    /** Each model sets the grade row of its supplier for (category, use org): evagrade_id, bdsupplier_id, category_id, useorg_id... */
    public HashMap<String, Object> synchroSupplierGrade(List<Map<String, Object>> models) {
        HashMap<String, Object> result = new HashMap<>(2);
        List<DynamicObject> suppliers = new ArrayList<>();
        StringBuilder message = new StringBuilder();
        for (Map<String, Object> model : models) {
            Object supplierId = model.get("bdsupplier_id");
            DynamicObject supplier = suppliers.stream().filter(s -> String.valueOf(s.getPkValue()).equals(String.valueOf(supplierId)))
                .findFirst().orElse(BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier"));
            if (supplier == null) {
                message.append("Supplier ").append(supplierId).append(" does not exist. ");
                continue;
            }
            DynamicObject row = null;
            for (DynamicObject r : supplier.getDynamicObjectCollection("entry_grade")) {
                if (r.getLong("category") == toLong(model.get("category_id")) && r.getLong("useorg") == toLong(model.get("useorg_id"))) {
                    row = r;
                }
            }
            row = row == null ? supplier.getDynamicObjectCollection("entry_grade").addNew() : row;
            for (String field : FIELDS) {
                Object value = model.containsKey(field + "_id") ? model.get(field + "_id") : model.get(field);
                row.set(field, value);
            }
            if (!suppliers.contains(supplier)) {
                suppliers.add(supplier);
            }
        }
        if (message.length() == 0) {
            SaveServiceHelper.save(suppliers.toArray(new DynamicObject[0]));
        }
        result.put("success", message.length() == 0);
        result.put("message", message.length() == 0 ? null : message.toString().trim());
        return result;
    }

    private static long toLong(Object value) {
        return value == null ? 0L : Long.parseLong(value.toString());
    }
}

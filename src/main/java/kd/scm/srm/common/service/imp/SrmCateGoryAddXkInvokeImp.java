/*
 * Turns supplier category library records into XK request maps that hold numbers, type and dates,
 * and sends them as an add. The static send helper is reused for disable and keeps records by
 * whether auditstatus is 1.
 */
package kd.scm.srm.common.service.imp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import outside.PurchasingSystems;

/**
 * 供应商品类库有效行（auditstatus 为 1）新增到XK
 */
public class SrmCateGoryAddXkInvokeImp {
    public void invoke(List<DynamicObject> selected) {
        send("add", selected, true);
    }

    /** 按是否有效筛选品类库行，按编码转成XK的请求后发送 */
    static void send(String action, List<DynamicObject> selected, boolean valid) {
        // A null auditstatus does not equal 1, so such records go to the disable call and not to
        // the add.
        List<Map<String, Object>> rows = selected.stream().filter(d -> valid == "1".equals(d.getString("auditstatus")))
                .map(d -> {
                    Map<String, Object> req = new HashMap<>(8);
                    req.put("supplier", d.getString("supplier.number"));
                    req.put("org", d.getString("org.number"));
                    req.put("material", d.getString("material.number"));
                    req.put("materialsort", d.getString("category.number"));
                    req.put("type", d.getString("categorytype"));
                    req.put("effectdate", d.getDate("effectdate"));
                    req.put("expirydate", d.getDate("expirydate"));
                    return req;
                }).collect(Collectors.toList());
        // When no record passes the filter, no call is made.
        if (!rows.isEmpty()) {
            PurchasingSystems.send("XK", action, rows);
        }
    }
}

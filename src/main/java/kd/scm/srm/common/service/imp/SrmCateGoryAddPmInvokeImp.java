/*
 * Sends category library requests to CQ as an add. The static send helper is also used by the
 * disable and date-update classes: it keeps requests by whether sourcelistentryid is set and makes
 * no call when none are left.
 */
package kd.scm.srm.common.service.imp;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import outside.PurchasingSystems;

/**
 * 供应商品类库有效行新增到CQ货源清单（尚无货源清单分录的行）
 */
public class SrmCateGoryAddPmInvokeImp {
    public void invoke(List<Map<String, Object>> reqs) {
        send("add", reqs, false);
    }

    /** 按是否已有货源清单分录筛选请求后发送到CQ */
    static void send(String action, List<Map<String, Object>> reqs, boolean hasEntry) {
        List<Map<String, Object>> rows = reqs.stream().filter(r -> hasEntry == (r.get("sourcelistentryid") != null))
                .collect(Collectors.toList());
        if (!rows.isEmpty()) {
            PurchasingSystems.send("CQ", action, rows);
        }
    }
}

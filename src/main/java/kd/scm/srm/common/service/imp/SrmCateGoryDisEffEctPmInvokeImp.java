package kd.scm.srm.common.service.imp;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import outside.PurchasingSystems;

/**
 * 供应商品类库失效行使CQ货源清单分录失效（已有货源清单分录的行）
 */
public class SrmCateGoryDisEffEctPmInvokeImp {
    public void invoke(List<Map<String, Object>> reqs) {
        List<Map<String, Object>> rows = reqs.stream().filter(r -> r.get("sourcelistentryid") != null).collect(Collectors.toList());
        if (!rows.isEmpty()) {
            PurchasingSystems.send("CQ", "disable", rows);
        }
    }
}

package kd.scm.srm.common.service.imp;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import outside.PurchasingSystems;

/**
 * 供应商品类库有效行更新CQ货源清单分录的有效期（已有货源清单分录的行）
 */
public class SrmCateGoryUpdateDatePmInvokeImp {
    public void invoke(List<Map<String, Object>> reqs) {
        List<Map<String, Object>> rows = reqs.stream().filter(r -> r.get("sourcelistentryid") != null).collect(Collectors.toList());
        if (!rows.isEmpty()) {
            PurchasingSystems.send("CQ", "updatedate", rows);
        }
    }
}

/*
 * Sends updatedate requests to CQ only for requests that already have a source list entry id.
 */
package kd.scm.srm.common.service.imp;

import java.util.List;
import java.util.Map;

/**
 * 供应商品类库有效行更新CQ货源清单分录的有效期（已有货源清单分录的行）
 */
public class SrmCateGoryUpdateDatePmInvokeImp {
    public void invoke(List<Map<String, Object>> reqs) {
        SrmCateGoryAddPmInvokeImp.send("updatedate", reqs, true);
    }
}

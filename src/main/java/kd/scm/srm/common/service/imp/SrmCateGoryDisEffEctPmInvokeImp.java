/*
 * Sends disable requests to CQ only for requests that already carry a source list entry id.
 */
package kd.scm.srm.common.service.imp;

import java.util.List;
import java.util.Map;

/**
 * 供应商品类库失效行使CQ货源清单分录失效（已有货源清单分录的行）
 */
public class SrmCateGoryDisEffEctPmInvokeImp {
    public void invoke(List<Map<String, Object>> reqs) {
        SrmCateGoryAddPmInvokeImp.send("disable", reqs, true);
    }
}

/*
 * Passes every update request to CQ without filtering, and unlike its sibling classes it calls
 * send even for an empty list.
 */
package kd.scm.srm.common.service.imp;

import java.util.List;
import java.util.Map;

import outside.PurchasingSystems;

/**
 * 供应商品类库变更行同步到CQ货源清单
 */
public class SrmCateGoryUpdatePmInvokeImp {
    public void invoke(List<Map<String, Object>> modifyReq) {
        PurchasingSystems.send("CQ", "update", modifyReq);
    }
}

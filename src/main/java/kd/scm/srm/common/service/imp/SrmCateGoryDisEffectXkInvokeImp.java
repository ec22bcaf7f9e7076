/*
 * Sends XK disable requests for records whose auditstatus is anything other than 1, including
 * null.
 */
package kd.scm.srm.common.service.imp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应商品类库失效行（auditstatus 不为 1）在XK失效
 */
public class SrmCateGoryDisEffectXkInvokeImp {
    public void invoke(List<DynamicObject> selected) {
        SrmCateGoryAddXkInvokeImp.send("disable", selected, false);
    }
}

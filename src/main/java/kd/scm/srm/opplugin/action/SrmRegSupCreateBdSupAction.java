/*
 * Makes a base-data supplier from the registration with the context's supplier id, through
 * SrmApproveUtil.BecomeSupplier. A false "succed" flag triggers throwException.
 */
package kd.scm.srm.opplugin.action;

import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;
import kd.scm.srm.common.SrmApproveUtil;

/**
 * @description 供应商注册--创建基础资料供应商
 */
public class SrmRegSupCreateBdSupAction extends AbstractPurDataHandleAction {

    @Override
    public void doExecute() {
        Long supId = this.context.getInputArgs().getSupId();
        resultMap = SrmApproveUtil.BecomeSupplier(supId);
        if (!((boolean) resultMap.get("succed"))) {
            throwException();
        }
    }

}

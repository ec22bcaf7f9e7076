/*
 * Return step that deletes the base-data supplier for the context's supplier id, through
 * SrmApproveUtil.deleteBdSupplier. A false "succed" flag makes doExecute call throwException.
 */
package kd.scm.srm.opplugin.action.returnsupreg;

import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;
import kd.scm.srm.common.SrmApproveUtil;

/**
 * @description 供应商注册单退回--删除基础资料供应商
 */
public class SrmRegSupReturnDeleteBdSupplierAction extends AbstractPurDataHandleAction {

    @Override
    public void doExecute() {
        Long supId = this.context.getInputArgs().getSupId();
        resultMap = SrmApproveUtil.deleteBdSupplier(supId);
        if (!((boolean) resultMap.get("succed"))) {
            throwException();
        }
    }

}

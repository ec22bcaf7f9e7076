/*
 * Grants permissions to the supplier user of the registration with the context's supplier id,
 * through SrmApproveUtil.getSupPerssion. If the returned map's "succed" flag is false, doExecute
 * calls throwException.
 */
package kd.scm.srm.opplugin.action;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;
import kd.scm.srm.common.SrmApproveUtil;

/**
 * @description 供应商注册--供应商用户权限处理
 */
public class SrmRegSupGetPerssionAction extends AbstractPurDataHandleAction {

    private static final Log log = LogFactory.getLog(SrmRegSupGetPerssionAction.class);

    @Override
    public void doExecute() {
        Long supId = this.context.getInputArgs().getSupId();
        resultMap = SrmApproveUtil.getSupPerssion(supId);
        if (!((boolean) resultMap.get("succed"))) {
            throwException();
        }
    }

}

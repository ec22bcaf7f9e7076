/*
 * Return step that removes the user permissions for the context's supplier id, through
 * SrmApproveUtil.deleteUserPerssion. A false "succed" flag triggers throwException.
 */
package kd.scm.srm.opplugin.action.returnsupreg;

import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;
import kd.scm.srm.common.SrmApproveUtil;

public class SrmRegSupReturnDeleteUserPerssion extends AbstractPurDataHandleAction {

    @Override
    public void doExecute() {
        Long supId = this.context.getInputArgs().getSupId();
        resultMap = SrmApproveUtil.deleteUserPerssion(supId);
        if (!((boolean) resultMap.get("succed"))) {
            throwException();
        }
    }

}

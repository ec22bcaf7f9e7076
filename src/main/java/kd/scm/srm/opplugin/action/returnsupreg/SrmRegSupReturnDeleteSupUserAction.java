/*
 * Return step that deletes the supplier user for the context's supplier id, through
 * SrmApproveUtil.deleteSupUser. A false "succed" flag triggers throwException.
 */
package kd.scm.srm.opplugin.action.returnsupreg;

import kd.scm.common.helper.datahandle.AbstractPurDataHandleAction;
import kd.scm.srm.common.SrmApproveUtil;

public class SrmRegSupReturnDeleteSupUserAction extends AbstractPurDataHandleAction {

    @Override
    public void doExecute() {
        Long supId = this.context.getInputArgs().getSupId();
        resultMap = SrmApproveUtil.deleteSupUser(supId);
        if (!((boolean) resultMap.get("succed"))) {
            throwException();
        }
    }

}

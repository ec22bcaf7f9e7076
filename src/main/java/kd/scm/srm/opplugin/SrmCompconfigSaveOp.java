/*
 * Blocks saving a supplier portal configuration when the current user holds the given permission
 * item on srm_compconfig in no organization.
 */
package kd.scm.srm.opplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 
 * 描述：无供应商门户配置修改权限的用户不可保存供应商门户配置
 * 
 */
public class SrmCompconfigSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        long currUserId = RequestContext.get().getCurrUserId();
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(currUserId, null, "srm_compconfig", "4715a0df000000ac");
        // Saving is allowed when the user has the permission in at least one organization or in
        // all of them. Only an empty list that is also not all-org ends in an exception, which
        // aborts the whole save.
        if (CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs()) && !hasPermOrgResult.hasAllOrgPerm()) {
            throw new KDBizException(ResManager.loadResFormat(
                    ResManager.loadKDString("无供应商门户配置“修改”权限。", "SrmCompconfigSaveOp_1", "scm-srm-opplugin", new Object[0]),
                    "SrmCompconfigSaveOp_0", "scm-srm-opplugin", new Object[0]));
        }
    }
}

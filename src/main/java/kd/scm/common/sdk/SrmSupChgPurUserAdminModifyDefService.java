package kd.scm.common.sdk;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scm.srm.extpoint.ISrmSupChgPurUserAdminModifyService;

/**
 * Default of the extension point SCM_SRM_SRMSUPCHGPURUSERAADMINMODIFY_EXT: the supplier's users are
 * left as they are; only a registered extension changes them (see SrmSupChgCfmAgreeOp.processPurUser).
 */
public class SrmSupChgPurUserAdminModifyDefService implements ISrmSupChgPurUserAdminModifyService {

    @Override
    public void changePurUser(DynamicObject changeBill, Object bizpartnerPk, String paramchguser, String oldLinkman,
            String oldPhone, String newLinkman, String newPhone) {
    }
}

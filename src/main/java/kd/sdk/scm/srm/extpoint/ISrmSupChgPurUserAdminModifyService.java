package kd.sdk.scm.srm.extpoint;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Extension point: changes the supplier's admin user when a supplier change takes effect.
 */
public interface ISrmSupChgPurUserAdminModifyService {
    void changePurUser(DynamicObject changeBill, Object bizpartnerPk, String paramchguser, String oldLinkman,
            String oldPhone, String newLinkman, String newPhone);
}

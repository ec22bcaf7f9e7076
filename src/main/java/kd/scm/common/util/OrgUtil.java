package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Purchase organisations (org view "02") and the current user's rights on them.
 */
public class OrgUtil {
    /** 查看 permission item */
    private static final String VIEW_PERM_ITEM = "view";

    /** Ids of the purchase orgs on which the current user may view the entity (all of the view for an all-org right). */
    public static List<Long> getAllPurViewPermissionOrgs(String entity) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "02", entity, VIEW_PERM_ITEM);
        if (!perm.hasAllOrgPerm()) {
            return new ArrayList<>(perm.getHasPermOrgs());
        }
        return OrgUnitServiceHelper.getAllSubordinateOrgs("02", Collections.singletonList(OrgUnitServiceHelper.getRootOrgId()), true);
    }
}

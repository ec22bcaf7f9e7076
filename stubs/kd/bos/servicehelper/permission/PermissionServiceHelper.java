// Stand-in for the host platform: permissions from the stored perm_userperm records (user, org - empty for all orgs -, entity, permitem).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceHelper {
    private static final String PERM = "perm_userperm";

    /** 1 when the user holds the entity's permission item on the org (or on all orgs), else 0. */
    public static int checkPermission(Long userId, long orgId, String appId, String entity, String permItem) {
        // The appId argument is ignored in this stub, so a grant counts for any application, while
        // the platform checks the permission item within the given application.
        for (DynamicObject grant : grants(userId, entity, permItem)) {
            if (grant.getLong("org") == 0L || grant.getLong("org") == orgId) {
                return 1;
            }
        }
        return 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, Object view, String entity, String permItem) {
        // The view argument is ignored in this stub, so the orgs are not limited to one org view
        // as they are on the platform.
        boolean all = false;
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject grant : grants(userId, entity, permItem)) {
            all |= grant.getLong("org") == 0L;
            orgs.add(grant.getLong("org"));
        }
        orgs.remove(0L);
        return new HasPermOrgResult(all, orgs);
    }

    /** Each rule {old entity, old item, new entity, new item, scheme}: who holds the old item gets the new one too. */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rules, StringBuilder info) {
        for (Object[] rule : rules) {
            if (rule.length < 4) {
                continue;
            }
            int added = 0;
            for (DynamicObject old : QueryServiceHelper.query(PERM, "user,org", new QFilter[] {new QFilter("entity", "=", rule[0])
                .and("permitem", "=", rule[1])})) {
                QFilter same = new QFilter("user", "=", old.getLong("user")).and("org", "=", old.getLong("org"))
                    .and("entity", "=", rule[2]).and("permitem", "=", rule[3]);
                if (!QueryServiceHelper.exists(PERM, new QFilter[] {same})) {
                    DynamicObject grant = BusinessDataServiceHelper.newDynamicObject(PERM);
                    grant.set("user", old.getLong("user"));
                    grant.set("org", old.getLong("org"));
                    grant.set("entity", rule[2]);
                    grant.set("permitem", rule[3]);
                    SaveServiceHelper.save(new DynamicObject[] {grant});
                    added++;
                }
            }
            info.append(rule[2]).append('/').append(rule[3]).append(": ").append(added).append(" granted. ");
        }
        return new PermResult(true);
    }

    private static List<DynamicObject> grants(long userId, String entity, String permItem) {
        return QueryServiceHelper.query(PERM, "org", new QFilter[] {new QFilter("user", "=", userId)
            .and("entity", "=", entity).and("permitem", "=", permItem)});
    }
}

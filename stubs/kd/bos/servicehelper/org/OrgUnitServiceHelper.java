// Stand-in for the host platform: the org tree of each org view, from the stored bos_org_structure records (org, parent, level, view).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** The org at the top of the trees (its structure row has no parent). */
    public static long getRootOrgId() {
        DynamicObject root = QueryServiceHelper.queryOne("bos_org_structure", "org", new QFilter[] {new QFilter("parent", "=", 0L)});
        return root == null ? 0L : root.getLong("org");
    }

    public static List<Long> getAllSubordinateOrgs(String view, List<Long> orgs, boolean includeSelf) {
        Map<Long, Long> parents = parents(view);
        List<Long> result = new ArrayList<>();
        if (includeSelf) {
            result.addAll(orgs);
        }
        for (Long org : parents.keySet()) {
            if (!result.contains(org) && superiors(parents, org).stream().anyMatch(orgs::contains)) {
                result.add(org);
            }
        }
        return result;
    }

    /** The superiors of the org in the view, nearest first, without the org itself. */
    public static List<Long> getAllSuperiorOrgs(String view, Long orgId) {
        return superiors(parents(view), orgId);
    }

    private static List<Long> superiors(Map<Long, Long> parents, Long orgId) {
        List<Long> result = new ArrayList<>();
        for (Long up = parents.get(orgId); up != null && up != 0L && !result.contains(up); up = parents.get(up)) {
            result.add(up);
        }
        return result;
    }

    /** The orgs at that level of the view (the stand-in keeps no disabled or virtual orgs, so the two flags select nothing more). */
    public static List<Long> getOrgByLevel(String view, int level, boolean includeDisabled, boolean includeVirtual) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject row : rows(view)) {
            if (row.getInt("level") == level) {
                result.add(row.getLong("org"));
            }
        }
        return result;
    }

    public static boolean isParentOrg(String view, long parentOrg, long orgId) {
        return getAllSuperiorOrgs(view, orgId).contains(parentOrg);
    }

    private static List<DynamicObject> rows(String view) {
        return QueryServiceHelper.query("bos_org_structure", "org,parent,level", new QFilter[] {new QFilter("view.number", "=", view)});
    }

    private static Map<Long, Long> parents(String view) {
        Map<Long, Long> parents = new HashMap<>();
        for (DynamicObject row : rows(view)) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        return parents;
    }
}

// Stand-in for the host platform: basedata control strategies (stored bd_ctrlstrategy records: org, entity, ctrlstrategy) and use-org registration.
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /** "<entity>#<id>" -> the orgs registered as creating/using the basedata record. */
    private static final Map<String, Set<Object>> USE_ORGS = new ConcurrentHashMap<>();

    /** The control strategy of the basedata entity for the org; null when the org sets none. */
    public static String getBdCtrlStrgy(String entity, String orgId) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_ctrlstrategy", "ctrlstrategy",
            new QFilter[] {new QFilter("entity", "=", entity).and("org", "=", Long.parseLong(orgId))});
        return row == null ? null : row.getString("ctrlstrategy");
    }

    public static void baseDataAddnewHandler(DynamicObject obj, Object orgId) {
        USE_ORGS.computeIfAbsent(key(obj), k -> new LinkedHashSet<>()).add(orgId);
    }

    public static void baseDataDeleteHandler(DynamicObject obj, Object orgId) {
        Set<Object> orgs = USE_ORGS.get(key(obj));
        if (orgs != null) {
            orgs.remove(orgId);
        }
    }

    private static String key(DynamicObject obj) {
        return obj.getDataEntityType().getName() + "#" + obj.getPkValue();
    }
}

// Stand-in for the host platform: basedata control strategies (stored bd_ctrlstrategy records: org, entity, ctrlstrategy); no use-org register is kept, as nothing reads one.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /** The control strategy of the basedata entity for the org; null when the org sets none. */
    public static String getBdCtrlStrgy(String entity, String orgId) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_ctrlstrategy", "ctrlstrategy",
            new QFilter[] {new QFilter("entity", "=", entity).and("org", "=", Long.parseLong(orgId))});
        return row == null ? null : row.getString("ctrlstrategy");
    }

    public static void baseDataAddnewHandler(DynamicObject obj, Object orgId) {
    }

    public static void baseDataDeleteHandler(DynamicObject obj, Object orgId) {
    }
}

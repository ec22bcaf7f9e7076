package kd.scm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds the first record of an entity whose given fields equal the given values.
 */
public class QueryRecordUtil {

    /**
     * Up to four field/value pairs (a null field is skipped) and an optional extra filter are
     * and-ed. mode "queryOne" gives a flat query row of the selected fields, "loadOne" a loaded
     * record, "loadBill" the complete record whatever the selection. Null when nothing matches.
     */
    public static DynamicObject queryRecordSet(String entity, String selectFields, String field1, Object value1,
            String field2, Object value2, String field3, Object value3, String field4, Object value4,
            String orderBy, String mode, QFilter extFilter) {
        List<QFilter> filters = new ArrayList<>();
        String[] fields = {field1, field2, field3, field4};
        Object[] values = {value1, value2, value3, value4};
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null) {
                filters.add(new QFilter(fields[i], "=", values[i]));
            }
        }
        if (extFilter != null) {
            filters.add(extFilter);
        }
        QFilter[] filterArray = filters.toArray(new QFilter[0]);
        if ("loadOne".equals(mode)) {
            DynamicObject[] objs = BusinessDataServiceHelper.load(entity, selectFields, filterArray, orderBy, 1);
            return objs.length == 0 ? null : objs[0];
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "loadBill".equals(mode) ? "id" : selectFields,
                filterArray, orderBy);
        if (rows.isEmpty()) {
            return null;
        }
        return "loadBill".equals(mode) ? BusinessDataServiceHelper.loadSingle(rows.get(0).get("id"), entity) : rows.get(0);
    }
}

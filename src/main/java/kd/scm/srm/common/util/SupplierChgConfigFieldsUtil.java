/*
 * Reads srm_supchgconfig rows into maps from change field to supplier field. Non-attachment rows
 * go into a one-to-many map; attachment rows, optionally only those that need to take effect, go
 * into a one-to-one map.
 */
package kd.scm.srm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商变更字段配置（srm_supchgconfig：变更字段 chgfield → 供应商字段 supfield，isattach 附件字段，iseffect 需要生效）
 */
public class SupplierChgConfigFieldsUtil {
    /**
     * 注册供应商字段 → 需同步的主数据供应商字段
     */
    public static Map<String, ArrayList<String>> getChgFieldsMap() {
        Map<String, ArrayList<String>> fieldsMap = new HashMap<>(16);
        for (DynamicObject row : query(new QFilter("isattach", "=", Boolean.FALSE))) {
            // A change field configured several times collects every supplier field in its list;
            // for example, rows (name, name1) and (name, name2) give name → [name1, name2].
            fieldsMap.computeIfAbsent(row.getString("chgfield"), k -> new ArrayList<>(4)).add(row.getString("supfield"));
        }
        return fieldsMap;
    }

    /**
     * 变更单附件字段 → 供应商附件字段；onlyEffect 为 true 时只取需要生效的
     */
    public static Map<String, String> getChgAttachFieldsMap(boolean onlyEffect) {
        QFilter filter = new QFilter("isattach", "=", Boolean.TRUE);
        if (onlyEffect) {
            filter.and("iseffect", "=", Boolean.TRUE);
        }
        Map<String, String> fieldsMap = new HashMap<>(8);
        for (DynamicObject row : query(filter)) {
            // Here a repeated change field keeps only the supplier field of the last row read.
            fieldsMap.put(row.getString("chgfield"), row.getString("supfield"));
        }
        return fieldsMap;
    }

    private static Iterable<DynamicObject> query(QFilter filter) {
        return QueryServiceHelper.query("srm_supchgconfig", "chgfield,supfield", new QFilter[]{filter});
    }
}

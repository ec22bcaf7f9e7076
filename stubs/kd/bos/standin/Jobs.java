// Stand-in for the host platform: the host's import and upgrade jobs, around the project's IImportPlugin and IUpgradeService.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Jobs {
    private Jobs() {
    }

    /**
     * Imports rows into the entity: the plug-in checks each row (beforeImportData), the accepted rows are saved as records
     * (a reference given as {"number": ...} or {"name": ...} is looked up; "x_id" keys give ids), then afterImportData gets their ids.
     */
    public static List<ImportLogger.ImportLog> runImport(String entity, String pluginClass, List<Map<String, Object>> rows) {
        Host.init();
        IImportPlugin plugin = TypesContainer.createInstance(Host.className(pluginClass));
        List<ImportLogger.ImportLog> logs = new ArrayList<>();
        List<Object> pkIds = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> data = new LinkedHashMap<>(row);
            if (!plugin.beforeImportData(data, new HashMap<>(), logs)) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
            for (Map.Entry<String, Object> e : data.entrySet()) {
                String key = e.getKey();
                DynamicProperty p = record.getDataEntityType().getProperty(key);
                if (p != null && !data.containsKey(key + "_id")) {
                    record.set(key, e.getValue() instanceof Map ? lookup((BasedataProp) p, (Map<?, ?>) e.getValue()) : e.getValue());
                }
            }
            for (Map.Entry<String, Object> e : data.entrySet()) {
                String key = e.getKey();
                if (key.endsWith("_id") && record.getDataEntityType().getProperty(key.substring(0, key.length() - 3)) instanceof BasedataProp) {
                    record.set(key, e.getValue());
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {record});
            pkIds.add(record.getPkValue());
        }
        plugin.afterImportData(pkIds, logs);
        return logs;
    }

    private static Object lookup(BasedataProp p, Map<?, ?> keys) {
        Map.Entry<?, ?> key = keys.entrySet().iterator().next();
        DynamicObject found = QueryServiceHelper.queryOne(p.getBaseEntityId(), "id",
            new QFilter[] {new QFilter(String.valueOf(key.getKey()), "=", key.getValue())});
        return found == null ? null : found.get("id");
    }

    /** Runs an upgrade service around the application's upgrade SQL (the stand-in ships no script of its own), on db key "scm",
     *  with the parameters (pur_updateparamconfig) kept in step with the table t_pur_updateparamconfig that the SQL switches. */
    public static List<UpgradeResult> runUpgrade(String serviceClass) {
        Host.init();
        IUpgradeService service = TypesContainer.createInstance(Host.className(serviceClass));
        List<UpgradeResult> results = new ArrayList<>();
        DBRoute route = new DBRoute("scm");
        for (DynamicObject param : BusinessDataServiceHelper.load("pur_updateparamconfig", "paramkey,paramvalue", null)) {
            DB.execute(route, "UPDATE t_pur_updateparamconfig SET fparamvalue = ? WHERE fparamkey = ?",
                new Object[] {param.getString("paramvalue"), param.getString("paramkey")});
        }
        for (int step = 0; step < 2; step++) {
            try {
                // The cloud id, app id, db key and script name are fixed values here, unlike the
                // host, which passes those of the application being upgraded.
                UpgradeResult r = step == 0 ? service.beforeExecuteSqlWithResult("1.0", "0", "scm", "srm_upgrade.sql")
                    : service.afterExecuteSqlWithResult("1.0", "0", "scm", "srm_upgrade.sql");
                if (r != null) {
                    results.add(r);
                }
            } catch (RuntimeException e) {
                UpgradeResult failed = new UpgradeResult();
                failed.setSuccess(false);
                failed.setErrorInfo(e.getMessage());
                results.add(failed);
                break;
            }
        }
        try (DataSet rows = DB.queryDataSet("params", route, "SELECT fparamkey, fparamvalue FROM t_pur_updateparamconfig", null)) {
            rows.forEach(row -> {
                DynamicObject param = BusinessDataServiceHelper.loadSingle("pur_updateparamconfig", "paramvalue",
                    new QFilter[] {new QFilter("paramkey", "=", row.getString("fparamkey"))});
                if (param == null) {
                    param = BusinessDataServiceHelper.newDynamicObject("pur_updateparamconfig");
                    param.set("paramkey", row.getString("fparamkey"));
                }
                param.set("paramvalue", row.getString("fparamvalue"));
                SaveServiceHelper.save(new DynamicObject[] {param});
            });
        }
        return results;
    }
}

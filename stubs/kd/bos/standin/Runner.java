// Stand-in for the host platform: the start. Loads the settings, the preset data and a JSON data file (records, and
// rows of database tables), runs the operations, upgrades and imports it names in order and prints each result, the
// records of the entities involved, the tables named, and the outbox and what other systems received as JSON.
package kd.bos.standin;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.erp.ErpSyncServiceHelper;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import outside.PurchasingSystems;

public final class Runner {
    private Runner() {
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
                .setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        Map<String, Object> file = mapper.readValue(new File(args[0]), Map.class);
        Host.init();
        if (file.get("user") != null) {
            RequestContext.get().setUserId(((Number) file.get("user")).longValue());
        }
        Map<String, Object> data = (Map<String, Object>) file.getOrDefault("data", Map.of());
        Host.loadRecords(data);
        DBRoute route = new DBRoute("scm");
        Map<String, List<Map<String, Object>>> tables = (Map<String, List<Map<String, Object>>>) file.getOrDefault("tables", Map.of());
        tables.forEach((table, rows) -> rows.forEach(row -> DB.execute(route, "INSERT INTO " + table + " (" + String.join(", ", row.keySet())
                + ") VALUES (" + String.join(", ", Collections.nCopies(row.size(), "?")) + ")", row.values().toArray())));
        Set<String> involved = new LinkedHashSet<>(data.keySet());
        String before = mapper.writeValueAsString(Host.dump(Host.entities()));
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> step : (List<Map<String, Object>>) file.getOrDefault("run", List.of())) {
            Map<String, Object> printed = new LinkedHashMap<>(step);
            results.add(printed);
            if (step.containsKey("upgrade")) {
                printed.put("results", Jobs.runUpgrade((String) step.get("upgrade")).stream().map(Object::toString).toArray());
                continue;
            }
            String entity = (String) step.get("entity");
            involved.add(entity);
            if (step.containsKey("import")) {
                printed.put("logs", Jobs.runImport(entity, (String) step.get("import"), (List<Map<String, Object>>) step.get("rows"))
                        .stream().map(Object::toString).toArray());
                continue;
            }
            OperateOption option = OperateOption.create();
            ((Map<String, Object>) step.getOrDefault("option", Map.of())).forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
            OperationResult result = OperationServiceHelper.executeOperate((String) step.get("operation"), entity,
                    ((List<Object>) step.get("ids")).toArray(), option);
            ThreadPools.awaitAll();
            printed.put("success", result.isSuccess());
            printed.put("message", result.getMessage());
            printed.put("successPkIds", result.getSuccessPkIds());
            printed.put("errors", result.getAllErrorOrValidateInfo().stream().map(i -> i.getMessage()).toArray());
        }
        Map<String, Object> beforeStores = mapper.readValue(before, Map.class);
        Map<String, Object> afterStores = mapper.readValue(mapper.writeValueAsString(Host.dump(Host.entities())), Map.class);
        afterStores.forEach((entity, records) -> {
            if (!records.equals(beforeStores.get(entity))) {
                involved.add(entity);
            }
        });
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("results", results);
        out.put("records", Host.dump(involved));
        Map<String, Object> tablesAfter = new LinkedHashMap<>();
        for (String table : tables.keySet()) {
            List<Object> rows = new ArrayList<>();
            try (DataSet ds = DB.queryDataSet("runner", route, "SELECT * FROM " + table + " ORDER BY 1", null)) {
                ds.forEach(row -> rows.add(((Rows) row).values()));
            }
            tablesAfter.put(table, rows);
        }
        out.put("tables", tablesAfter);
        out.put("outbox", MessageCenterServiceHelper.getOutbox());
        Map<String, Object> systems = new LinkedHashMap<>();
        for (String system : List.of("CQ", "XK")) {
            systems.put(system, PurchasingSystems.inbox(system));
        }
        systems.put("ERP", ErpSyncServiceHelper.getRecords());
        out.put("other systems", systems);
        System.out.println(mapper.writeValueAsString(out));
    }
}

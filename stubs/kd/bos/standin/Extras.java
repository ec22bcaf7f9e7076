// Stand-in for the host platform: the host's services beyond the core (convert, dispatch, events...), joined to the core here.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.pbd.service.PbdSupplierGradeService;
import kd.scm.srm.common.autoeva.SrmAutoEvaTplPushService;
import kd.scm.pbd.service.PurDataHandleService;

public final class Extras {
    private Extras() {
    }

    /** Called once by Host.init() after the settings and preset data are loaded. */
    static void init() {
        DispatchServiceHelper.register("scm", "pbd", "PurDataHandleService", new PurDataHandleService());
        DispatchServiceHelper.register("bd", "pbd", "PbdSupplierGradeService", new PbdSupplierGradeService());
        DispatchServiceHelper.register("scm", "srm", "SrmAutoEvaTplPushService", new SrmAutoEvaTplPushService());
    }

    /** Called when an operation rolled back: the work it handed to other services is dropped. */
    static void afterRollback(String entity, List<Object> pkIds) {
        PurDataHandleService.dropPending(entity, pkIds);
    }

    /** Called after an operation committed, with the ids of the bills it handled. */
    static void afterOperation(String entity, String opKey, List<Object> pkIds) {
        if (pkIds.isEmpty()) {
            return;
        }
        PurDataHandleService.runPending(entity, pkIds);
        String eventNumber = entity + "." + opKey;
        List<String> keys = new ArrayList<>();
        pkIds.forEach(pk -> keys.add(String.valueOf(pk)));
        for (DynamicObject sub : QueryServiceHelper.query("evt_subscription", "id,event,serviceconfig",
            new QFilter[] {new QFilter("eventnumber", "=", eventNumber)})) {
            String handler = null;
            try {
                // serviceconfig: {"type":"class","value":"{\"appid\":...,\"class\":\"<handler class>\"}"}
                ObjectMapper json = new ObjectMapper();
                Map<?, ?> config = json.readValue(sub.getString("serviceconfig"), Map.class);
                handler = (String) json.readValue((String) config.get("value"), Map.class).get("class");
                IEventServicePlugin plugin = (IEventServicePlugin) Class.forName(handler).getDeclaredConstructor().newInstance();
                plugin.handleEvent(new EntityEvent(sub.getLong("event"), eventNumber, entity, keys));
            } catch (Exception e) {
                // The event service runs after the commit: a failing subscriber only reaches the log.
                LogFactory.getLog(Extras.class).error("Event " + eventNumber + " -> " + handler + ": " + e, e);
            }
        }
    }

    /** The standard effect of an operation type the core doesn't know; false when nobody handles it. */
    static boolean effect(String opType, String entity, String opKey, DynamicObject[] bills, OperateOption option) {
        if (!"push".equals(opType)) {
            return false;
        }
        // A push operation keeps the bills as they are and runs each convert rule that names it (convert.txt, op=).
        for (DynamicObject bill : bills) {
            Host.store(bill);
        }
        for (String target : ConvertServiceHelper.operationTargets(entity, opKey)) {
            PushArgs args = new PushArgs();
            args.setSourceEntityNumber(entity);
            args.setTargetEntityNumber(target);
            List<ListSelectedRow> rows = new ArrayList<>();
            for (DynamicObject bill : bills) {
                rows.add(new ListSelectedRow(bill.getPkValue()));
            }
            args.setSelectedRows(rows);
            ConvertOperationResult result = ConvertServiceHelper.pushAndSave(args);
            if (!result.isSuccess()) {
                StringBuilder msg = new StringBuilder();
                for (SourceBillReport report : result.getBillReports()) {
                    msg.append(report.getFailMessage());
                }
                throw new KDBizException(result.getMessage() != null ? result.getMessage() : msg.toString());
            }
        }
        return true;
    }
}

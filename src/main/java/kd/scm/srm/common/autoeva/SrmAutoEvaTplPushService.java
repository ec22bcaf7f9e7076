package kd.scm.srm.common.autoeva;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BOTPUtil;

/**
 * Runs automatic evaluation templates (dispatch service "SrmAutoEvaTplPushService"): the template's latest enabled
 * version is converted into the bill its pushtype names (an evaluation plan), and each run is written to the
 * execution log srm_autoevalog (execstatus "A" done, "B" failed), whose rows SrmAutoEvaLogRetryOp runs again.
 */
public class SrmAutoEvaTplPushService {
    private static final Log log = LogFactory.getLog(SrmAutoEvaTplPushService.class);

    /** A timed run (exectype "1"); a retry runs the same way. */
    public void regularPush(Date execDate, Long tplId, boolean retry) {
        push(tplId, null, execDate);
    }

    /** A run for each bill whose operation triggered the template (exectype "2"). */
    public void opPush(List<String> sourceBillIds, Long tplId, Date execDate) {
        for (String sourceBillId : sourceBillIds) {
            push(tplId, sourceBillId, execDate);
        }
    }

    private void push(Long tplId, String sourceBillId, Date execDate) {
        DynamicObject tpl = QueryServiceHelper.queryOne("srm_autoevatpl", "id,pushtype", new QFilter("id", "=", tplId).toArray());
        DynamicObject version = null;
        for (DynamicObject row : QueryServiceHelper.query("srm_autoevatpl_ver", "id,version",
                new QFilter[] {new QFilter("tplid", "=", String.valueOf(tplId)), new QFilter("enable", "=", "1")})) {
            if (version == null || row.getInt("version") > version.getInt("version")) {
                version = row;
            }
        }
        String message;
        if (tpl == null || version == null) {
            message = ResManager.loadKDString("评估模板没有启用的版本。", "SrmAutoEvaTplPushService_0", "scm-srm-common");
        } else {
            Map<String, Object> result = BOTPUtil.pushBill("srm_autoevatpl_ver", tpl.getString("pushtype"),
                    BusinessDataServiceHelper.loadSingle(version.get("id"), "srm_autoevatpl_ver"), Collections.emptyMap());
            message = (Boolean) result.get("succed") ? null : String.valueOf(result.get("message"));
        }
        if (message != null) {
            log.info("SrmAutoEvaTplPushService " + tplId + ": " + message);
        }
        DynamicObject execLog = BusinessDataServiceHelper.newDynamicObject("srm_autoevalog");
        execLog.set("tplid", String.valueOf(tplId));
        execLog.set("exectplversion", version == null ? null : version.getString("id"));
        execLog.set("execdate", execDate);
        execLog.set("sourcebillid", sourceBillId);
        execLog.set("execstatus", message == null ? "A" : "B");
        SaveServiceHelper.save(new DynamicObject[] {execLog});
    }
}

package kd.scm.common.util;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.srm.opplugin.validator.SrmEvaPlanValidator;

/**
 * Shared helpers of the SRM bills: keys, parameters, audit records, entry checks, saving and
 * automatic audit. Helpers answer with a map holding "succed" and "message".
 */
public class SrmCommonUtil {

    /** The primary key as a long; 0 for a null object or key. */
    public static long getPkValue(DynamicObject obj) {
        Object pk = obj == null ? null : obj.getPkValue();
        return pk == null ? 0L : Long.parseLong(String.valueOf(pk));
    }

    /** 新准入流程（高级准入）开关 */
    public static boolean enableNewAccessFlow() {
        return isParamOn("enableNewAccessFlow");
    }

    /** The SRM parameters ispurorg (寻源组织), iscategory (品类) and isuseeas (同步EAS), always all three. */
    public static Map<String, Boolean> getSrmParameter() {
        Map<String, Boolean> params = new HashMap<>(4);
        for (String key : new String[] {"ispurorg", "iscategory", "isuseeas"}) {
            params.put(key, isParamOn(key));
        }
        return params;
    }

    /** A parameter row of pur_updateparamconfig is on when its value is "Y"; a missing row is off. */
    static boolean isParamOn(String key) {
        DynamicObject config = QueryServiceHelper.queryOne("pur_updateparamconfig", "paramvalue",
                new QFilter[] {new QFilter("paramkey", "=", key)});
        return config != null && "Y".equals(config.getString("paramvalue"));
    }

    /** Stores an audit record (srm_auditinfo): the bill, its status and opinion, who (auditname) and when (audittime). */
    public static void recordAuditInfo(DynamicObject bill) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("srm_auditinfo");
        record.set("billtype", bill.getDynamicObjectType().getName());
        record.set("billid", bill.getPkValue());
        for (String field : new String[] {"auditstatus", "auditopinion"}) {
            if (bill.getDynamicObjectType().getProperty(field) != null) {
                record.set(field, bill.getString(field));
            }
        }
        record.set("auditname", RequestContext.get().getCurrUserId());
        record.set("audittime", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * Fails when two rows share the values of the given keys (null keys are left out; references
     * compare by id). Rows whose keys are all blank are skipped. A single key is
     * SrmEvaPlanValidator.isRepeatForEntry; the message has the same form.
     */
    public static Map<String, Object> isRepeatForEntry(DynamicObjectCollection rows, String key1, String key2, String key3) {
        if (rows == null) {
            rows = new DynamicObjectCollection();
        }
        if (key2 == null && key3 == null) {
            return SrmEvaPlanValidator.isRepeatForEntry(rows, key1);
        }
        Map<String, Object> resultMap = result(true, "");
        Map<String, Integer> countMap = new HashMap<>();
        StringBuilder message = new StringBuilder();
        int i = 1;
        for (DynamicObject row : rows) {
            StringBuilder key = new StringBuilder();
            boolean blank = true;
            for (String name : new String[] {key1, key2, key3}) {
                String value = name == null ? null : row.getString(name);
                blank &= value == null || value.trim().isEmpty();
                key.append(value == null ? "" : value.trim()).append('|');
            }
            if (blank) {
                continue;
            }
            if (countMap.merge(key.toString(), 1, Integer::sum) > 1) {
                message.append(MessageFormat.format(ResManager.loadKDString("第{0}行", "SrmEvaPlanValidator_13", "scm-srm-opplugin"), String.valueOf(i)));
            }
            ++i;
        }
        if (message.length() > 0) {
            resultMap = result(false, ResManager.loadKDString("行数据重复，请检查：", "SrmEvaPlanValidator_15", "scm-srm-opplugin") + "\n" + message);
        }
        return resultMap;
    }

    /** Saves the records through the entity's save operation; a failure gives succed false and its messages. */
    public static Map<String, Object> saveDynamicObject(String entity, DynamicObject... objs) {
        try {
            OperationResult result = SaveServiceHelper.saveOperate(entity, objs, OperateOption.create());
            return result(result.isSuccess(), result.isSuccess() ? "" : CommonUtil.errorText(result));
        } catch (RuntimeException e) {
            return result(false, String.valueOf(e.getMessage()));
        }
    }

    /** Submits and audits the record directly (no validation, permission checks or workflow). */
    public static Map<String, Object> autoAuditOp(String entity, long id) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));
        OperationResult result = OperationServiceHelper.executeOperate("submit", entity, new Object[] {id}, option);
        if (result.isSuccess()) {
            result = OperationServiceHelper.executeOperate("audit", entity, new Object[] {id}, option);
        }
        return result(result.isSuccess(), result.isSuccess() ? "" : CommonUtil.errorText(result));
    }

    /** The sub-value of an import cell given as a map (e.g. {"name": ...}); null when absent. */
    public static String getImportDataValue(Map<String, Object> data, String field, String subKey) {
        Object cell = data.get(field);
        Object value = cell instanceof Map ? ((Map<?, ?>) cell).get(subKey) : null;
        return value == null ? null : value.toString();
    }

    /** Whether an audited enterprise black-list record (other than id) has this credit code or name. */
    public static boolean isBlackEnterpirse(long id, String creditCode, String name) {
        QFilter match = null;
        if (creditCode != null && !creditCode.trim().isEmpty()) {
            match = new QFilter("number", "=", creditCode);
        }
        if (name != null && !name.trim().isEmpty()) {
            match = match == null ? new QFilter("name", "=", name) : match.or("name", "=", name);
        }
        if (match == null) {
            return false;
        }
        return QueryServiceHelper.exists("srm_blackenterprise", new QFilter[] {new QFilter("blacktype", "=", "1")
                .and("auditstatus", "=", "C").and("id", "!=", id).and(match)});
    }

    /** Exactly one row of the entry must have the flag set. */
    public static Map<String, Object> haveLeader(ExtendedDataEntity dataEntity, String flagField, String entryKey) {
        int leaders = SrmCommonValidator.countTrue(dataEntity.getDataEntity().getDynamicObjectCollection(entryKey), flagField);
        if (leaders == 1) {
            return result(true, "");
        }
        return result(false, leaders == 0
                ? ResManager.loadKDString("请指定一位组长。", "SrmCommonUtil_0", "scm-common")
                : ResManager.loadKDString("只能指定一位组长。", "SrmCommonUtil_1", "scm-common"));
    }

    static Map<String, Object> result(boolean succed, String message) {
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("succed", succed);
        resultMap.put("message", message);
        return resultMap;
    }
}

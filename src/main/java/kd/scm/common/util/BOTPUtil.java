package kd.scm.common.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Conversion (push) of a bill to another entity.
 */
public class BOTPUtil {

    /**
     * Pushes the source bill to the target entity, sets the default values (field to value) on the
     * targets and saves them through the target's save operation, without its validators (a draft
     * for its user to complete). Answers succed, message and billid (the id of the first target).
     */
    public static Map<String, Object> pushBill(String srcEntity, String tgtEntity, DynamicObject srcBill, Map<String, Object> defaultValues) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(tgtEntity);
        pushArgs.setBuildConvReport(true);
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(srcBill.getPkValue());
        pushArgs.setSelectedRows(Collections.singletonList(row));
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        if (!result.isSuccess()) {
            StringBuilder message = new StringBuilder();
            result.getBillReports().forEach(report -> message.append(report.getFailMessage()));
            if (message.length() == 0) {
                message.append(ResManager.loadKDString("botp出现异常。", "BOTPUtil_0", "scm-common"));
            }
            return SrmCommonUtil.result(false, message.toString());
        }
        List<DynamicObject> targets = result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
                EntityMetadataCache.getDataEntityType(tgtEntity));
        for (DynamicObject target : targets) {
            defaultValues.forEach(target::set);
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        OperationResult saved = SaveServiceHelper.saveOperate(tgtEntity, targets.toArray(new DynamicObject[0]), option);
        if (!saved.isSuccess() || targets.isEmpty()) {
            return SrmCommonUtil.result(false, CommonUtil.errorText(saved));
        }
        Map<String, Object> resultMap = SrmCommonUtil.result(true, "");
        resultMap.put("billid", SrmCommonUtil.getPkValue(targets.get(0)));
        return resultMap;
    }
}

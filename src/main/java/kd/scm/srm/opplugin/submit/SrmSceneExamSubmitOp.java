/*
 * Prepares a scene-exam bill for submission. It lists the header and entry fields to load and
 * registers SrmSceneExamValidator. Inside the transaction it marks each bill as submitted and
 * removes duplicate material-list rows. After the operation it records audit info per row through
 * the base class hook.
 */
package kd.scm.srm.opplugin.submit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.opplugin.validator.SrmSceneExamValidator;

public class SrmSceneExamSubmitOp extends AbstractSrmSubmitOpPlugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The platform loads only the keys listed here, so any field read later by this plugin or
        // its validator has to appear in this list.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("biztype");
        // 审批意见
        fieldKeys.add("auditopinion");
        fieldKeys.add("auditstatus");
        fieldKeys.add("supplier");
        fieldKeys.add("aptitudeno");
        fieldKeys.add("org");
        fieldKeys.add("material");
        fieldKeys.add("inspectstaff");
        // 物料分组
        fieldKeys.add("entryentity.category");
        // 组长
        fieldKeys.add("inspectentryentity.isleader");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject obj : e.getDataEntities()) {
            obj.set("auditstatus", SrmSupplierStatusEnum.SUBMIT);
            // 实体“entryentity”（现场考核物料清单）、物料分组，检查下整单是否存在重复，如存在只保留其中一条
            DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
            Map<String, Integer> hasMap = new HashMap<String, Integer>(32);
            List<Integer> delIndexList = new ArrayList<Integer>(32);
            int index = 0;
            for (DynamicObject rowDyo : entryentity) {
                // The key joins the category id and the material id, and a row with neither gets
                // the empty key. Example: rows (C1,M1), (C1,M2), (C1,M1) give the keys C1M1, C1M2
                // and C1M1, so index 2 is marked for removal.
                String key = "";
                DynamicObject category = rowDyo.getDynamicObject("category");
                DynamicObject material = rowDyo.getDynamicObject("material");
                if (category != null) {
                    key += category.getString("id");
                }
                if (material != null) {
                    key += material.getString("id");
                }
                // Only the first row with a given key is kept, and the positions of later rows
                // with that key are recorded. The stored map value is never read; only the
                // presence of the key matters.
                if (hasMap.containsKey(key)) {
                    delIndexList.add(index);
                } else {
                    hasMap.put(key, 1);
                }
                index++;
            }
            // Removing from the highest recorded index down keeps the lower indexes valid. Going
            // upward would shift rows: with marks [1,3], removing 1 first would make the second
            // removal hit what was originally row 4.
            for (int i = delIndexList.size() - 1; i >= 0; i--) {
                index = delIndexList.get(i);
                entryentity.remove(index);
            }
        }
    }

    @Override
    protected void afterExecuteOperationTransactionWhenAptitudenoNoNull(AfterOperationArgs e, DynamicObject rowDynamicObject) {
        // The base class handling runs first. Audit info is then recorded for this row only when
        // the operation key is "submit", so other operations routed through this plugin skip it.
        super.afterExecuteOperationTransactionWhenAptitudenoNoNull(e, rowDynamicObject);
        // 获取当前操作
        String operationKey = e.getOperationKey();
        if(StringUtils.equals(operationKey, "submit")) {
            SrmCommonUtil.recordAuditInfo(rowDynamicObject);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrmSceneExamValidator());
    }
}

/*
 * Audit operation plugin for an evaluation plan that, inside the audit transaction, rebuilds the
 * plan's detail records from its evaluation scheme and marks the plan as waiting to be pushed. For
 * each bill, beginOperationTransaction calls setIndexAndScorerEntry, which reads the scheme's
 * index rows and deletes the bill's old srm_evaplan_detail records. It then creates one detail
 * record per index with its matched scorers and saves them. A failed result map stops the whole
 * audit with its message, so bizstatus is set only on bills whose details were built.
 */
package kd.scm.srm.opplugin.audit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.SrmEvaPlanStatusEnum;
import kd.scm.common.util.SrmCommonUtil;

/**
 * @功能描述：评估计划审核插件
 */
public class SrmEvaPlanAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> keys = e.getFieldKeys();
        keys.add("bizstatus");
        keys.add("scheme");
        keys.add("entry_scorer");
        keys.add("entry_scorer.indexclass");
        keys.add("entry_scorer.scorerweight");
        keys.add("entry_scorer.scorer");
        keys.add("entry_index");
        keys.add("entry_detail");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> dataEntityList = CollectionUtils.arrayToList(dataEntities);
        for (DynamicObject obj : dataEntityList) {
            // The map carries a succed flag and, on failure, a message; the first failing bill
            // throws and stops the loop.
            Map<String, Object> resultMap = setIndexAndScorerEntry(obj);// 根据评估方案生成指标和评分人信息
            if (!(boolean) resultMap.get("succed")) {
                throw new KDBizException(resultMap.get("message").toString());
            }
            obj.set("bizstatus", SrmEvaPlanStatusEnum.TOBEPUSH);
        }
    }

    /**
     * 设置指标信息和评分人信息到评估立项分录中
     * 
     * @param obj
     */
    private Map<String, Object> setIndexAndScorerEntry(DynamicObject obj) {
        // Defaults to success. Every early return sets FALSE with a localized message, and the
        // final save replaces the whole map with its own result.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("succed", Boolean.TRUE);

        long billId = SrmCommonUtil.getPkValue(obj);
        long schemeId = SrmCommonUtil.getPkValue(obj.getDynamicObject("scheme"));
        // A zero key means the plan has no scheme. The check comes before any delete, so a
        // rejected bill keeps its old details.
        if (schemeId == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("评估方案为空", "SrmEvaPlanAuditOp_0", "scm-srm-opplugin", new Object[0]));
            return resultMap;
        }

        DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "srm_scheme");
        if (schemeObj == null) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("评估方案无效。", "SrmEvaPlanAuditOp_1", "scm-srm-opplugin", new Object[0]));
            return resultMap;
        }
        DynamicObjectCollection indexRows = schemeObj.getDynamicObjectCollection("entryentity");
        if (indexRows == null || indexRows.size() == 0) {
            resultMap.put("succed", Boolean.FALSE);
            resultMap.put("message", ResManager.loadKDString("请填写评估方案的指标分录。", "SrmEvaPlanAuditOp_2", "scm-srm-opplugin", new Object[0]));
            return resultMap;
        }

        // The plan's scorer rows are read once here and matched against every index below.
        DynamicObjectCollection scorerRows = obj.getDynamicObjectCollection("entry_scorer");// 评委信息分录

        // Old details of this bill are removed first, so auditing the same plan again does not
        // leave duplicate index records.
        DeleteServiceHelper.delete("srm_evaplan_detail", new QFilter[] {new QFilter("billid", "=", billId)});

        // 「评估方案」存在，将「指标分录」的「指标ID」、「指标权重」填写到「评估指标及评分人」
        List<DynamicObject> newindexObjs = new ArrayList<>();
        // Detail records are numbered 1, 2, 3 in the order of the scheme's index rows.
        int indexSeq = 1;
        for (DynamicObject indexRow : indexRows) {
            DynamicObject row = ORMUtil.newDynamicObject("srm_evaplan_detail");
            EntryProp scorerProp = (EntryProp) row.getDataEntityType().getProperties().get("entryentity");
            EntryType scorerType = (EntryType) scorerProp.getItemType();

            // Both the index class and the index type are taken, since a scorer row can match
            // either of them.
            long indexClassId = (Long) indexRow.getDynamicObject("index.indexclass").getPkValue();
            long indexTypeId = (Long) indexRow.getDynamicObject("index.indextype").getPkValue();
            String indexScoretype = indexRow.getString("index.scoretype");

            row.set("billid", billId);
            row.set("fseq", indexSeq++);
            row.set("index", indexRow.getDynamicObject("index").getPkValue());
            row.set("weight", indexRow.getBigDecimal("weight"));

            int scorerSeq = 1;
            DynamicObjectCollection subRows = row.getDynamicObjectCollection("entryentity");

            // Score type 9 gets one scorer row with no scorer and weight 100; every other type
            // gets one row per matching scorer of the plan.
            if ("9".equals(indexScoretype)) {// 非量化指标，添加一条
                if (StringUtils.isNotEmpty(indexScoretype)) {
                    DynamicObject subRow = new DynamicObject(scorerType);
                    subRow.set("seq", scorerSeq++);
                    subRow.set("scorer", null);
                    subRow.set("scorerweight", new BigDecimal(100));
                    subRows.add(subRow);
                }
            } else {
                for (DynamicObject scorerRow : scorerRows) {
                    long classId = (Long) scorerRow.getDynamicObject("indexclass").getPkValue();// 根据指标分类匹配
                    // Example: with index class 10, index type 20 and scorer rows whose index
                    // classes are 10, 30 and 20, two sub-rows are created. They get seq 1 and 2
                    // and take the first and third scorers with their weights. With no match, the
                    // index keeps an empty scorer list.
                    if (indexClassId == classId || indexTypeId == classId) {
                        DynamicObject subRow = new DynamicObject(scorerType);
                        subRow.set("seq", scorerSeq++);
                        subRow.set("scorer", scorerRow.getDynamicObject("scorer").getPkValue());
                        subRow.set("scorerweight", scorerRow.getBigDecimal("scorerweight"));
                        subRows.add(subRow);
                    }
                }
            }
            newindexObjs.add(row);
        }

        if (newindexObjs != null && newindexObjs.size() > 0) {
            // The save helper's map is returned in place of the current one, so its content
            // decides whether the caller throws.
            resultMap = SrmCommonUtil.saveDynamicObject("srm_evaplan_detail", newindexObjs.toArray(new DynamicObject[0]));
        }
        return resultMap;
    }
}

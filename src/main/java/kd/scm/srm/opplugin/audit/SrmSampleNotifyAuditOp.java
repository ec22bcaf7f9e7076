/*
 * Audits sample-notification bills and copies their sample requirements into the sample-inspection
 * bills of the qualification review each bill references. Before the transaction, a batch is
 * cancelled when two selected bills reference the same review name; otherwise each bill is marked
 * audited with confirmation status "A". At the end of the transaction, updateAptitudeExam keys
 * each bill's id, remark and category-grouped entry rows by review id. It then drops reviews not
 * flagged for sampling or already sampled, and rebuilds and saves the entries of the matching
 * sample bills. onPreparePropertys loads every field these two steps read.
 */
package kd.scm.srm.opplugin.audit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.srm.opplugin.validator.SrmAptitudeNoValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 送样通知单操作插件
 */
public class SrmSampleNotifyAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Adds each field read later to the load list so the data entities carry header, entry and
     * status values. The header keys are guarded against duplicates; the entry fields, remark and
     * cfmstatus are added unconditionally.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        if (!fieldKeys.contains("biztype")) {
            e.getFieldKeys().add("biztype");
        }
        if (!fieldKeys.contains("auditstatus")) {
            e.getFieldKeys().add("auditstatus");
        }
        if (!fieldKeys.contains("auditopinion")) {
            e.getFieldKeys().add("auditopinion");
        }
        if (!fieldKeys.contains("supplier")) {
            e.getFieldKeys().add("supplier");
        }
        if (!fieldKeys.contains("aptitudeno")) {
            e.getFieldKeys().add("aptitudeno");
        }
        if (!fieldKeys.contains("billno")) {
            e.getFieldKeys().add("billno");
        }
        e.getFieldKeys().add("entryentity.category");
        e.getFieldKeys().add("entryentity.material");
        e.getFieldKeys().add("entryentity.unit");
        e.getFieldKeys().add("entryentity.qty");
        e.getFieldKeys().add("entryentity.senddate");
        e.getFieldKeys().add("entryentity.receiver");
        e.getFieldKeys().add("entryentity.phone");
        e.getFieldKeys().add("entryentity.address");
        e.getFieldKeys().add("remark");
        e.getFieldKeys().add("cfmstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities  = e.getValidExtDataEntities();
        int size = e.getValidExtDataEntities().size();
        // The duplicate check runs only for batches of two or more, since a single bill cannot
        // clash with itself.
        if (size>1) {
            String aptitudeEntityName = EntityMetadataCache.getDataEntityType("srm_aptitudeexam").getDisplayName().getLocaleValue();
            String entityName = billEntityType.getDisplayName().getLocaleValue();
            Map<String, StringBuilder> aptitudeofbill = new HashMap<>(size);
            List<String> uniqueAptitude = new ArrayList<>(size);
            Set<String> errorAptitude = new HashSet<>(size);
            // Bills without a review are skipped. The first bill for a review name starts its
            // bill-number list; each later one is appended and flags the name. Example: N1 and N2
            // on review Q1 and N3 on Q2 give Q1 -> "N1、N2", Q2 -> "N3", with only Q1 flagged.
            for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
                String billNo = extendedDataEntity.getBillNo();
                DynamicObject aptitudeDynamicObject = extendedDataEntity.getDataEntity().getDynamicObject("aptitudeno");
                if (Objects.isNull(aptitudeDynamicObject)) {
                    continue;
                }
                String aptitudeName = aptitudeDynamicObject.getString("name");
                if (uniqueAptitude.contains(aptitudeName)) {
                    aptitudeofbill.get(aptitudeName).append('、').append(billNo);
                    errorAptitude.add(aptitudeName);
                } else {
                    uniqueAptitude.add(aptitudeName);
                    aptitudeofbill.put(aptitudeName,new StringBuilder().append(billNo));
                }
            }
            // Cancels only when at least one review name was flagged. A smaller unique count alone
            // can come from skipped bills with no review.
            if (uniqueAptitude.size() < size && errorAptitude.isEmpty() != true) {
                StringBuilder message = new StringBuilder(
                    ResManager.loadResFormat(
                        ResManager.loadKDString("存在同一资质审查单号对应的多行数据，请重新勾选数据。", "SrmSampleNotifyAuditOp_0", "scm-srm-opplugin", new Object[0]), "SrmSceneExamAuditOp_0", "scm-srm-opplugin",
                        new Object[0]));
                for (String aptitudeName : errorAptitude) {
                    // Builds one segment per flagged name: review display name, the name, then the
                    // bill display name followed by its joined bill numbers, e.g. "…：Q1->…N1、N2；".
                    message.append(aptitudeEntityName).append('：').append(aptitudeName).append("->").append(entityName).append(aptitudeofbill.get(aptitudeName)).append('；');
                }
                e.setCancel(true);
                e.setCancelMessage(message.append("").toString());
            }
        }
        // Status values are written only for an uncancelled batch, before the transaction persists
        // the bills.
        if (e.isCancel() != true) {
            for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
                DynamicObject obj = extendedDataEntity.getDataEntity();
                obj.set("auditstatus", SrmSupplierStatusEnum.AUDIT.getValue());
                obj.set("cfmstatus", "A");
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the review-number validator so bills failing it are left out of the valid
        // entities used above.
        e.addValidator(new SrmAptitudeNoValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs after the bills are saved inside the transaction, so the sample-bill updates share
        // that transaction.
        updateAptitudeExam(e.getDataEntities(), null);
    }

    private void updateAptitudeExam(DynamicObject[] objects, String billType) {
        List<Long> aptitudeIds = new ArrayList<>(objects.length);
        // Capacity is the bill count divided by the default load factor, e.g. 3 bills give 4, so
        // the map need not resize.
        Map<Long, Long> mapAptitudeOfNotify = new HashMap<>((int) (objects.length / 0.75));
        Map<Long, String> mapAptitudeOfNotifyRemark = new HashMap<>((int) (objects.length / 0.75));
        Map<Long, Map<Long, List<DynamicObject>>> mapAptitudeOfCategoryEntry = new HashMap<>((int) (objects.length / 0.75));
        for (DynamicObject object : objects) {
            DynamicObject dynamicObject = object.getDynamicObject("aptitudeno");
            if (Objects.isNull(dynamicObject)) {
                continue;
            }
            // If two bills share a review id, the id is listed twice and the later bill's id,
            // remark and rows overwrite the earlier ones in the maps.
            Long aptitudeId = dynamicObject.getLong("id");
            aptitudeIds.add(aptitudeId);
            mapAptitudeOfNotify.put(aptitudeId, object.getLong("id"));
            mapAptitudeOfNotifyRemark.put(aptitudeId, object.getString("remark"));
            // 送样要求单据体数据分类
            DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
            Map<Long, List<DynamicObject>> mapAptitudeOfCategory = new HashMap<>();
            // Groups entry rows by category id. Rows within a category keep the bill's row order.
            for (DynamicObject row : entryentity) {
                Long category = row.getLong("category_id");
                if (!mapAptitudeOfCategory.containsKey(category)) {
                    List<DynamicObject> materialEntry = new ArrayList<>();
                    materialEntry.add(row);
                    mapAptitudeOfCategory.put(category, materialEntry);
                } else {
                    mapAptitudeOfCategory.get(category).add(row);
                }
            }
            mapAptitudeOfCategoryEntry.put(aptitudeId, mapAptitudeOfCategory);
        }
        // Nothing to update when no bill references a review, so both queries are skipped.
        if (CollectionUtils.isEmpty(aptitudeIds)) {
            return;
        }
        // Built from the id list now, before the sampling-flag pass below edits that list.
        QFilter qFilter = new QFilter("aptitudeno", "in", aptitudeIds);

        // 过滤掉非抽样、已经抽过样本的资质审查单
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "srm_aptitudeexam",
            "id,issample,hassample", new QFilter[] {new QFilter("id", "in", aptitudeIds)}, "id")) {
            dataSet.forEach((aptitudeRow) -> {
                boolean hasSample = aptitudeRow.getBoolean("hassample");
                boolean isSample = aptitudeRow.getBoolean("issample");
                // Keeps only reviews marked for sampling that have not yet been sampled, by
                // removing the rest from the id list.
                if (!isSample || hasSample) {
                    aptitudeIds.remove(aptitudeRow.getLong("id"));
                }
            });
        }
        // 查找对应资质审查单下待更新的样本单
        List<Long> samplePkIds = new ArrayList<>();
        // Selects sample bills whose review is in the filter and whose bill status is "A" or that
        // have an entry row with material 0.
        try (DataSet sampleDataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "srm_sampleexam", "id", new QFilter[] {
            // 单据状态为A，或检测材料entryentity.material为0
            qFilter.and(new QFilter("billstatus", "=", "A")
                .or(new QFilter("entryentity.material", "=", 0)))}, "id")) {
            sampleDataSet.forEach((sampleRow) -> samplePkIds.add(sampleRow.getLong("id")));
        }
        DynamicObject[] sampleExam = BusinessDataServiceHelper.load(samplePkIds.toArray(),
            EntityMetadataCache.getDataEntityType("srm_sampleexam"));
        for (DynamicObject sample : sampleExam) {
            DynamicObject aptitudeObject = sample.getDynamicObject("aptitudeno");
            if (Objects.isNull(aptitudeObject)) {
                continue;
            }
            Long aptitudeId = aptitudeObject.getLong("id");
            // 清空单据体
            DynamicObjectCollection entryentity = sample.getDynamicObjectCollection("entryentity");
            // Existing rows are cleared so the rebuilt entry holds only the notification's rows.
            entryentity.clear();
            // 关联送样通知单及备注
            sample.set("notifyno_id", mapAptitudeOfNotify.get(aptitudeId));
            sample.set("remark", mapAptitudeOfNotifyRemark.get(aptitudeId));
            // 依次添加每个分类
            Map<Long, List<DynamicObject>> mapAptitudeOfCategory = mapAptitudeOfCategoryEntry.get(aptitudeId);
            // Category groups follow HashMap iteration order, so the rebuilt entry's groups may
            // differ in order from the bill. Rows inside a group keep their order.
            for (Entry<Long, List<DynamicObject>> entry : mapAptitudeOfCategory.entrySet()) {
                Long key = entry.getKey();
                List<DynamicObject> materialEntry = entry.getValue();
                for (DynamicObject row : materialEntry) {
                    DynamicObject newRow = (DynamicObject) entryentity.getDynamicObjectType().createInstance();
                    newRow.set("category_id", key);
                    newRow.set("material_id", row.getLong("material_id"));
                    newRow.set("unit_id", row.getLong("unit_id"));
                    newRow.set("qty", row.getBigDecimal("qty"));
                    newRow.set("senddate", row.getDate("senddate"));
                    newRow.set("receiver", row.getString("receiver"));
                    newRow.set("phone", row.getString("phone"));
                    newRow.set("address", row.getString("address"));
                    // Each copied row starts with test result "1". All other copied fields come
                    // from the notification row.
                    newRow.set("testresult", "1");
                    entryentity.add(newRow);
                }
            }
        }
        // Saves every loaded sample bill in one call; an empty id list loads and saves nothing.
        SaveServiceHelper.save(sampleExam);
    }
}

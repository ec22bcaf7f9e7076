/*
 * Handles the submission of material review bills. Before the transaction, the batch is cancelled
 * if two or more bills point at the same aptitude review, and the message lists the clashing bill
 * numbers. Inside the transaction, each bill that has an aptitude review gets a check on whether
 * its review steps are finished. It then updates the aptitude or flow node status, moves the
 * supplier to the aptitude stage unless it already succeeded, and marks the bill audited; in the
 * new access flow, finished bills are then pushed down. After the transaction, for the "audit"
 * key, audit info is recorded and draft srm_supapprove bills are refreshed with sample review
 * results.
 */
package kd.scm.srm.opplugin.audit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillEditUtil;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;
import kd.scm.srm.opplugin.util.FlowNodeServiceUtil;
import kd.scm.srm.opplugin.validator.SrmAptitudeNoValidator;
import kd.scm.srm.service.AbstractSrmIsNodeCompleted;
import kd.scm.srm.service.SrmMaterialExamIsNodeCompleted;

import org.apache.commons.collections.CollectionUtils;

/** 物料复核提交
 * */
public class SrmMaterialExamAuditOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The contains checks keep these five keys from being added twice to the shared field
        // list.
        if (!fieldKeys.contains("biztype")){
            e.getFieldKeys().add("biztype");
        }
        if (!fieldKeys.contains("auditstatus")){
            e.getFieldKeys().add("auditstatus");
        }
        if (!fieldKeys.contains("auditopinion")){
            e.getFieldKeys().add("auditopinion");
        }
        if (!fieldKeys.contains("supplier")){
            e.getFieldKeys().add("supplier");
        }
        if (!fieldKeys.contains("aptitudeno")){
            e.getFieldKeys().add("aptitudeno");
        }
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("tryresult");
        e.getFieldKeys().add("entryentity.category");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        int size = e.getValidExtDataEntities().size();
        // A single bill cannot clash with itself, so the duplicate check runs only for two or more
        // valid bills.
        if (size > 1){
            String aptitudeEntityName = EntityMetadataCache.getDataEntityType("srm_aptitudeexam")
                    .getDisplayName().getLocaleValue();
            // The display names of the aptitude review entity and of this bill's entity both
            // appear in the cancel message.
            String entityName = billEntityType.getDisplayName().getLocaleValue();

            Map<String,StringBuilder> aptitudeOfNumber = new HashMap<>(size);

            List<String> uniqueAptitude = new ArrayList<>(size);
            Set<String> errorAptitude = new HashSet<>(size);
            for (ExtendedDataEntity extendedDataEntity : validExtDataEntities){
                String billNo = extendedDataEntity.getBillNo();
                DynamicObject aptitudeDynamicObject =  extendedDataEntity.getDataEntity().getDynamicObject("aptitudeno");
                // Bills without an aptitude review are skipped here but still count in size.
                if (Objects.isNull(aptitudeDynamicObject)){
                    continue;
                }
                String aptitudeName = aptitudeDynamicObject.getString("name");
                // For the second and later bills with the same aptitude name, the bill number is
                // appended to the first bill's builder after the character with code 12289, and
                // the name is flagged as an error.
                if (uniqueAptitude.contains(aptitudeName)){
                    aptitudeOfNumber.get(aptitudeName).append((char) 12289).append(billNo);
                    errorAptitude.add(aptitudeName);
                    continue;
                }
                uniqueAptitude.add(aptitudeName);
                aptitudeOfNumber.put(aptitudeName,new StringBuilder().append(billNo));
            }

            // 判断是否存在相同的记录
            if (uniqueAptitude.size() < size && !errorAptitude.isEmpty()){
                StringBuilder message = new StringBuilder(ResManager.loadResFormat(ResManager.loadKDString(
                        "存在同一资质审查单号对应的多行数据，请重新勾选数据。", "SrmMaterialExamAuditOp_1","scm-srm-opplugin",new Object[0])
                        ,"SrmMaterialExamAuditOp_0", "scm-srm-opplugin",new Object[0]));
                // Each clashing aptitude adds one segment: the aptitude entity name, the aptitude
                // name, an arrow, this entity's name, the joined bill numbers, and a separator.
                for (String aptitudeName : errorAptitude){
                    message.append(aptitudeEntityName).append('：').append(aptitudeName).append("->").append(entityName)
                            .append(aptitudeOfNumber.get(aptitudeName)).append('；');
                }
                // Cancelling stops the whole batch, not only the clashing bills.
                e.setCancel(true);
                e.setCancelMessage(message.toString());
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        List<Long> idList = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject obj : e.getDataEntities()) {
            // Bills without an aptitude review skip all status handling and are only marked
            // audited.
            if (Objects.isNull(obj.getDynamicObject("aptitudeno"))) {
                obj.set("auditstatus", SrmSupplierStatusEnum.AUDIT);
            } else {
                String bizType = obj.getString("biztype");
                // The id passed to the step checks is read as a Long from the aptitude's number
                // field.
                Long aptitudeId = obj.getDynamicObject("aptitudeno").getLong("number");
                AbstractSrmIsNodeCompleted isNodeCompleted = new SrmMaterialExamIsNodeCompleted();
                DynamicObject org = obj.getDynamicObject("org");
                Boolean finished = false;
                // When the org has category config on, the supplier's category steps are checked
                // only if the sample result is "1", and finished stays false otherwise. Without
                // the config, completion is checked by this material exam bill's id.
                if (SrmCategoryConfigUtil.isCategory(org)) {//物料品类参数启用后，判断是否供应商全部的品类步骤已完成
                    String tryresult = obj.getString("tryresult");
                    String billNo = obj.getString("billno");
                    if (tryresult.equals("1")){//只有样品复核成功时才需要判断是否全部完成。
                        finished = isNodeCompleted.isStepCompleted(aptitudeId, new String[]{billNo});
                    }
                } else {
                    long billId = Long.parseLong(obj.getPkValue().toString());
                    finished = isNodeCompleted.isStepCompletedWhenUnUseCategoryParam("srm_materialexam", billId);
                }
                Map<String, Object> resultMap;
                // In the new access flow, the flow node status is set and finished bills are
                // queued for pushdown. Otherwise, the older aptitude status helper is used with
                // the bill's business type.
                if (enableNewAccessFlow){
                    resultMap = FlowNodeServiceUtil.setAptitudeNodeStatus(obj,finished);
                    if (finished){
                        idList.add(obj.getLong("id"));
                    }
                } else {
                    resultMap = SrmBillEditUtil.setAptitudeStatus(bizType, obj, finished);
                }

                // A null map, a missing "succed" entry, or false all count as failure, and the
                // message is empty when no map came back. Throwing here stops the loop, so the
                // remaining bills and the pushdown are not processed.
                if (resultMap == null || resultMap.get("succed") == null || !((Boolean) resultMap.get("succed"))) {
                    String message = resultMap == null ? "" : (String) resultMap.get("message");
                    throw new KDBizException(ResManager.loadResFormat(ResManager.loadKDString("审核操作失败，错误原因：%1",
                            "SrmMaterialExamAuditOp_0","scm-srm-opplugin",new Object[0]), "SrmMaterialExamAuditOp_0",
                            "scm-srm-opplugin", new Object[] { message }));
                }

                long supplierId = SrmCommonUtil.getPkValue(obj.getDynamicObject("supplier"));
                DynamicObject supplierObj = QueryRecordUtil.queryRecordSet("srm_supplier",
                        "auditstatus", "id", supplierId, null, null, null, null, null, null, null, "loadBill", null);
                // A supplier already in SUCCESS status keeps it; any other status is moved to
                // APTITUDE and saved at once.
                if (supplierObj != null && !supplierObj.getString("auditstatus").equals(SrmSupplierStatusEnum.SUCCESS.getValue())) {
                    supplierObj.set("auditstatus", SrmSupplierStatusEnum.APTITUDE.getValue());
                    SaveServiceHelper.save(new DynamicObject[] { supplierObj });
                }
                // Reached only after the status update succeeded, so a failed update never marks
                // the bill audited.
                obj.set("auditstatus", SrmSupplierStatusEnum.AUDIT);
            }
        }
        // The pushdown runs once for the whole batch after the loop, and only for bills that were
        // finished under the new access flow.
        if (!idList.isEmpty()){
            // 资质审核通过时下推单据
            OperateOption option = OperateOption.create();
            // isStrict set to false and ishasright set to true are passed as variables to the
            // pushbill operation on srm_materialexam.
            option.setVariableValue("isStrict","false");
            option.setVariableValue("ishasright", String.valueOf(true));
            OperationServiceHelper.executeOperate("pushbill","srm_materialexam",idList.toArray(),option);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject obj : e.getDataEntities()) {
            if (Objects.isNull(obj.getDynamicObject("aptitudeno")))
                continue;
        }
        String operationKey = e.getOperationKey();
        // Only the "audit" operation key triggers the audit info, the node update and the approval
        // bill refresh.
        if (StringUtils.equals(operationKey, "audit")) {
            DynamicObject[] objs = e.getDataEntities();
            for (DynamicObject obj : objs) {
                if (Objects.nonNull(obj.getDynamicObject("aptitudeno"))){
                    // Audit info is recorded only for bills linked to an aptitude review.
                    SrmCommonUtil.recordAuditInfo(obj);
                }
            }

            if (SrmCommonUtil.enableNewAccessFlow()){
                FlowNodeServiceUtil.setSupapproveNodeStatus(e.getDataEntities(),true);
            }
            // Refreshes the sample review results on draft supplier approval bills linked to these
            // bills' aptitude reviews.
            updateAptitudeExam(e.getDataEntities(), "srm_supapprove");
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrmAptitudeNoValidator());
    }

    /**
     * Collects the aptitude review ids of the given bills and loads the draft bills of billType
     * (billstatus "A") linked to them. Each entry row's tryresult and tryno_id are then set from
     * audited material exam bills with the same aptitude, matched by category or by material.
     */
    private void updateAptitudeExam(DynamicObject[] objects, String billType) {
        List<Long> aptitudeIds = new ArrayList<>(objects.length);
        for (DynamicObject bill : objects) {
            DynamicObject dynamicObject = bill.getDynamicObject("aptitudeno");
            if (!Objects.isNull(dynamicObject)){
                Long aptitudeId = dynamicObject.getLong("id");
                aptitudeIds.add(aptitudeId);
            }
        }

        // Returns early when no bill has an aptitude review, so no queries run with an empty id
        // list.
        if (CollectionUtils.isEmpty(aptitudeIds)) {
            return;
        }

        QFilter qFilter = new QFilter("aptitudeno", "in", aptitudeIds);

        // 获取当前资质审核是否是样品复核送审后的
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                "srm_aptitudeexam", "id,isapprove,hasapprove",
                new QFilter[]{new QFilter("id", "in", aptitudeIds)}, "id")) {

            dataSet.forEach(aptitudeRow -> {
                boolean hasSample = aptitudeRow.getBoolean("hasapprove");
                boolean isSample = aptitudeRow.getBoolean("isapprove");
                // Ids whose aptitude review is not isapprove, or is already hasapprove, are
                // removed from aptitudeIds.
                if (!isSample || hasSample){
                    aptitudeIds.remove(aptitudeRow.getLong("id"));
                }
            });
        }
        List<Long> approvePkIds = new ArrayList<>();
        try(DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), billType, "id",
                new QFilter[] { qFilter.and(new QFilter("billstatus", "=","A")) },
                "id")){
            dataSet.forEach(approveRow -> approvePkIds.add(approveRow.getLong("id")));
        }
        DynamicObject[] supplierapprove = BusinessDataServiceHelper.load(approvePkIds.toArray(),
                EntityMetadataCache.getDataEntityType(billType));

        for (DynamicObject bill : supplierapprove) {
            Long aptitudeId = bill.getDynamicObject("aptitudeno").getLong("id");
            // Queried once per approval bill: material exam bills with bill status AUDIT, audit
            // status AUDIT, and aptitudeno.number equal to this bill's aptitude id. Each result
            // row carries one entry's category id and material id plus the bill's tryresult.
            DynamicObjectCollection materialObjs = QueryServiceHelper
                    .query("srm_materialexam",
                            "id,entryentity.category.id,entryentity.material.id,tryresult",
                            new QFilter[] {
                                    new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()).and(new QFilter("aptitudeno.number", "=", aptitudeId)).and(new QFilter("auditstatus", "=", SrmSupplierStatusEnum.AUDIT.getValue())) });
            DynamicObjectCollection approveentryentity = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : approveentryentity) {
                DynamicObject category = row.getDynamicObject("category");
                if (category != null) {
                    long categoryId = category.getLong("id");
                    // The material id stays 0 when the row has no material, so in material mode
                    // only result rows whose material id also reads 0 can match.
                    long materialId = 0;
                    if (row.getDynamicObject("material") != null){
                        materialId = row.getDynamicObject("material").getLong("id");
                    }
                    String categoryType = row.getString("categorytype");
                    DynamicObject materialObj = null;
                    // "3" is kept when no material exam row matches; "2" is used when matches
                    // exist but none has tryresult "1"; "1" is used as soon as any match has "1".
                    // Example: matching rows with tryresult "2" and then "1" give "2" at the first
                    // row and "1" at the second, and tryno_id then points at the second row.
                    String materialObjTryresult="3";
                    for (DynamicObject tmpObj : materialObjs) {
                        String tryresult = tmpObj.getString("tryresult");
                        // Category type "B" matches on category id; any other type matches on
                        // material id.
                        if (categoryType.equals("B")) {//根据物品品类更新样品复核结果
                            Long curcategoryId = tmpObj.getLong("entryentity.category.id");
                            if (curcategoryId != categoryId) {
                                continue;
                            } else {
                                if (!tryresult.equals("1")) {
                                    if (materialObj == null) {
                                        materialObj = tmpObj;//第一次找到不是1的值，放入materialObj中
                                        materialObjTryresult = "2";
                                    }
                                    continue;
                                } else {
                                    materialObj = tmpObj;//找到样品复核结果为1的值，跳出循环
                                    materialObjTryresult = "1";
                                    break;
                                }
                            }
                        } else {//物料品类更新样品复核结果
                            Long curmaterialId = tmpObj.getLong("entryentity.material.id");
                            if (curmaterialId != materialId) {
                                continue;
                            }
                            if (!tryresult.equals("1")) {
                                if (materialObj == null) {
                                    materialObj = tmpObj;//第一次找到不是1的值，放入materialObj中
                                    materialObjTryresult = "2";
                                }
                                continue;
                            } else {
                                materialObj = tmpObj;//找到样品复核结果为1的值，跳出循环
                                materialObjTryresult = "1";
                                break;
                            }
                        }
                    }
                    // tryresult is written for every row that has a category, while tryno_id is
                    // written only when some material exam row matched.
                    row.set("tryresult", materialObjTryresult);
                    if (materialObj != null) {
                        row.set("tryno_id", materialObj.getString("id"));
                    }
                }
            }
        }
        // All loaded approval bills are saved in one call, including bills where no row changed.
        SaveServiceHelper.save(supplierapprove);
    }
}

/*
 * Runs the audit operation on srm_sceneexam bills. Before the transaction it cancels the whole
 * batch when two or more selected rows point to aptitude exams with the same name. Inside the
 * transaction it sets each row to audited and, for rows with an aptitude exam, updates either the
 * flow-node or the aptitude status and moves the supplier's status. It then runs pushbill for rows
 * whose flow finished. After the transaction it records audit info, pushes rectification-review
 * rows to srm_improve and writes the new ids back, and links draft srm_supapprove bills to the
 * reviewed bill.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillEditUtil;
import kd.scm.srm.common.enums.SrmSceneResultEnum;
import kd.scm.srm.opplugin.util.FlowNodeServiceUtil;
import kd.scm.srm.opplugin.validator.SrmAptitudeNoValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * srm_sceneexam的审核操作
 *
 */
public class SrmSceneExamAuditOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(SrmSceneExamAuditOp.class);

    /**
     * Makes sure every field read later in this plugin is loaded with the data entities; the first
     * seven are added only if missing, while entryentity.category and billno are added without a
     * check.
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
        if (!fieldKeys.contains("org")) {
            e.getFieldKeys().add("org");
        }
        if (!fieldKeys.contains("sceneresult")) {
            e.getFieldKeys().add("sceneresult");
        }
        e.getFieldKeys().add("entryentity.category");
        e.getFieldKeys().add("billno");
    }

    /**
     * 在开始操作事务之前,校验所选数据的资质审查单号是否唯一
     *
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // size counts every valid row, including rows without an aptitude exam, which the loop
        // below skips.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        int size = e.getValidExtDataEntities().size();
        //仅需一行数据以上进行资质审查单号唯一校验
        if (size > 1) {
            String aptitudeEntityName = EntityMetadataCache.getDataEntityType("srm_aptitudeexam").getDisplayName().getLocaleValue();
            String entityName = billEntityType.getDisplayName().getLocaleValue();
            // aptitudeOfNumber maps an aptitude name to the bill numbers that use it,
            // uniqueAptitude holds each name once in first-seen order, and errorAptitude holds the
            // names seen more than once.
            Map<String, StringBuilder> aptitudeOfNumber = new HashMap<>(size);
            List<String> uniqueAptitude = new ArrayList<>(size);
            Set<String> errorAptitude = new HashSet<>(size);
            for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
                //提示信息中需要单号进行提示
                String billNo = extendedDataEntity.getBillNo();
                DynamicObject aptitudeDynamicObject = extendedDataEntity.getDataEntity().getDynamicObject("aptitudeno");
                // A row without an aptitude exam takes no part in the uniqueness check.
                if (Objects.isNull(aptitudeDynamicObject)) {
                    continue;
                }
                String aptitudeName = aptitudeDynamicObject.getString("name");
                // Example: bills B1 and B2 both use aptitude name X; B1 adds X and maps it to
                // "B1", then B2 finds X, the entry becomes "B1、B2" and X goes into errorAptitude.
                if (uniqueAptitude.contains(aptitudeName)) {
                    aptitudeOfNumber.get(aptitudeName).append('、').append(billNo);
                    errorAptitude.add(aptitudeName);
                } else {
                    uniqueAptitude.add(aptitudeName);
                    aptitudeOfNumber.put(aptitudeName, new StringBuilder().append(billNo));
                }
            }
            // Skipped rows alone can make uniqueAptitude smaller than size, so a non-empty
            // errorAptitude is what actually signals a duplicate.
            if (uniqueAptitude.size() < size && !errorAptitude.isEmpty()) {
                //存在同一资质审查单号对应的多行数据，请重新勾选数据。
                StringBuilder message = new StringBuilder(ResManager.loadResFormat(ResManager.loadKDString("存在同一资质审查单号对应的多行数据，请重新勾选数据。", "SrmSceneExamAuditOp_1", "scm-srm-opplugin", new Object[0]), "SrmSceneExamAuditOp_0", "scm-srm-opplugin", new Object[0]));
                for (String aptitudeName : errorAptitude) {
                    // Each duplicated name adds one segment such as "<aptitude entity>：X-><bill
                    // entity>B1、B2；".
                    message.append(aptitudeEntityName).append('：').append(aptitudeName).append("->").append(entityName).append(aptitudeOfNumber.get(aptitudeName)).append('；');
                }
                // Cancelling here stops the operation for all selected rows, not only the
                // duplicated ones.
                e.setCancel(true);
                e.setCancelMessage(message.toString());
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The switch is read once and applies to every row in this batch.
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        List<Long> idList = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject obj : e.getDataEntities()) {
            // Rows without an aptitude exam are only marked as audited; no status, supplier or
            // push work is done for them.
            if (Objects.isNull(obj.getDynamicObject("aptitudeno"))) {
                obj.set("auditstatus", SrmSupplierStatusEnum.AUDIT);
            } else {
                Map<String, Object> resultMap = new HashMap<>(2);
                String bizType = obj.getString("biztype");
                String sceneresult = obj.getString("sceneresult");
                boolean finished = true;
                // A rectification-review result leaves finished false, so the node is marked
                // audited but the flow is not completed and the row is not pushed.
                if (StringUtils.isNotEmpty(sceneresult) && SrmSceneResultEnum.RECTIFICATION_REVIEW.getVal().equals(sceneresult)) {
                    // 需整改复核的场景，审核之后，流程节点状态为已审核，但是审批流不完成
                    finished = false;
                }
                //如果启用新的业务流程，再走新的流程节点，仅仅进行流程节点的状态设置即可。
                if (enableNewAccessFlow) {
                    // On the new flow only finished rows are collected, and the pushbill operation
                    // after the loop runs for them together.
                    resultMap = FlowNodeServiceUtil.setAptitudeNodeStatus(obj, finished);
                    //如果流程完成，则记录需下推的数据
                    if (finished) {
                        idList.add(obj.getLong("id"));
                    }
                } else {
                    resultMap = SrmBillEditUtil.setAptitudeStatus(bizType, obj, finished);
                }
                // Any missing result, missing "succed" flag or false flag throws, which aborts the
                // transaction for the whole batch; the reason text is empty when no map came back.
                if (resultMap == null || resultMap.get("succed") == null || !(boolean) resultMap.get("succed"))
                {
                    String message = resultMap == null ? "" : (String) resultMap.get("message");
                    throw new KDBizException(ResManager.loadResFormat(ResManager.loadKDString("审核操作失败，错误原因：%1", "SrmSceneExamAuditOp_0", "scm-srm-opplugin", new Object[0]), "SrmSceneExamAuditOp_0", "scm-srm-opplugin", new Object[] {message}));
                }
                long supplierId = SrmCommonUtil.getPkValue(obj.getDynamicObject("supplier"));
                // Loads only the supplier's auditstatus, so just that field is changed and saved.
                DynamicObject supplierObj = QueryRecordUtil.queryRecordSet("srm_supplier", "auditstatus", "id", supplierId, null, null, null, null, null, null, null, "loadBill", null);
                // A supplier already in SUCCESS status keeps it; any other status is moved to
                // APTITUDE and saved at once.
                if (supplierObj != null && !supplierObj.getString("auditstatus").equals(SrmSupplierStatusEnum.SUCCESS.getValue())) {
                    supplierObj.set("auditstatus", SrmSupplierStatusEnum.APTITUDE.getValue());
                    SaveServiceHelper.save(new DynamicObject[] {supplierObj});
                }
                obj.set("auditstatus", SrmSupplierStatusEnum.AUDIT);
            }
        }
        // idList can only be non-empty when the new flow is on, because ids are added only in that
        // branch.
        if (!idList.isEmpty()) {
            OperateOption option = OperateOption.create();
            // The push runs with isStrict set to false and ishasright set to true.
            option.setVariableValue("isStrict", "false");
            option.setVariableValue("ishasright", String.valueOf(true));
            OperationServiceHelper.executeOperate("pushbill", "srm_sceneexam", idList.toArray(), option);
        }

    }

    /**
     * The audit-info, push and link steps run only for the "audit" operation key, even if this
     * plugin is bound to other operations.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        //审核操作
        if (StringUtils.equals(operationKey, "audit")) {
            DynamicObject[] objs = e.getDataEntities();
            for (DynamicObject obj : objs) {
                // Audit info is recorded only for rows that have an aptitude exam, matching the
                // rows whose status was changed in the transaction.
                if (Objects.nonNull(obj.getDynamicObject("aptitudeno"))) {
                    SrmCommonUtil.recordAuditInfo(obj);
                }
            }

            pushImprove(objs);
            // srm_supapprove is passed as the bill type whose draft rows get linked to this bill.
            updateAptitudeExam(e.getDataEntities(), "srm_supapprove");
            //如果启用新的业务流程，再走新的流程节点，仅仅进行流程节点的状态设置即可。
            if (SrmCommonUtil.enableNewAccessFlow()) {
                FlowNodeServiceUtil.setSupapproveNodeStatus(objs, true);
            }
        }
    }

    /**
     * Registers the aptitude-number validator, which runs before the transaction hooks above.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //添加校验器：用于校验资质审查单号
        e.addValidator(new SrmAptitudeNoValidator());
    }

    /**
     * 现场评审下推改善单
     *
     * @param dynCol
     * @return
     */
    public ConvertOperationResult pushImprove(DynamicObject[] dynCol) {
        // Push arguments are prepared even when no row qualifies; the push only runs if at least
        // one row was selected.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("srm_sceneexam");
        pushArgs.setTargetEntityNumber("srm_improve");
        pushArgs.setBuildConvReport(false);

        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        //现场评审结果为需要整改复核
        for (DynamicObject dyn : dynCol) {
            // Only rows whose site-review result is rectification review are selected for the push
            // to srm_improve.
            if (StringUtils.equals(SrmSceneResultEnum.RECTIFICATION_REVIEW.getVal(), dyn.getString("sceneresult"))) {
                ListSelectedRow row = new ListSelectedRow(Long.valueOf(dyn.getLong("id")));
                selectedRowList.add(row);
            }
        }
        // The method returns null when no row qualifies or when an exception is thrown before the
        // push returns.
        ConvertOperationResult result = null;
        if (selectedRowList.size() > 0) {
            pushArgs.setSelectedRows(selectedRowList);
            try {
                result = ConvertServiceHelper.push(pushArgs);
                MainEntityType mainType = EntityMetadataCache.getDataEntityType("srm_improve");
                if (result.isSuccess()) {
                    // Push output is loaded as srm_improve objects and saved through the save
                    // operation with rights and strict checks relaxed.
                    List<DynamicObject> targetData = result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, mainType);
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", String.valueOf(true));
                    option.setVariableValue("isStrict", String.valueOf(false));
                    OperationResult saveResult = OperationServiceHelper.executeOperate("save", "srm_improve", targetData.toArray(new DynamicObject[targetData.size()]), option);
                    // A null save message is taken as success; either way the ids are then written
                    // back to the source bills.
                    log.info((saveResult.getMessage() == null) ? "@@改善单保存成功" : "@@改善单保存失败" + saveResult.getMessage());
                    //下推即将结束之时回写改善单号
                    writeBackScene(targetData);
                } else {
                    log.info("@@下推发生了异常，异常原因：" + result.getMessage());
                }
            } catch (Exception e) {
                // Failures are only logged and not rethrown, so the audit itself is not rolled
                // back by a failed push.
                log.error("@@现场评审下推改善单失败:" + result + e.getMessage());
            }
        }
        return result;
    }

    /**
     * 现场评审回写改善单号
     *
     * @param targetDatas
     */
    public void writeBackScene(List<DynamicObject> targetDatas) {
        // The array is sized to the target list, so every improvement bill produces exactly one
        // source bill to save.
        DynamicObject[] needUpdateDyns = new DynamicObject[targetDatas.size()];
        int index = 0;
        for (DynamicObject targetData : targetDatas) {
            // Loads the source srm_sceneexam through the target's srcbillid so the improvement
            // bill's id can be stored on it.
            DynamicObject sceneDyn = BusinessDataServiceHelper.loadSingle(targetData.getString("srcbillid"), "srm_sceneexam");
            //设置改善单号
            sceneDyn.set("improvebillno", targetData.getPkValue());
            needUpdateDyns[index++] = sceneDyn;
        }
        // All updated source bills are saved in one call after the loop.
        SaveServiceHelper.save(needUpdateDyns);
    }

    /**
     * srm_sceneexam的数据审核通过后，将billType单据的sceneno字段赋值为srm_sceneexam的id
     *
     * @param objects
     * @param billType
     */
    private void updateAptitudeExam(DynamicObject[] objects, String billType) {
        // aptitudeIds lists the aptitude exam of each bill, and mapAptitudeOfScene maps that
        // aptitude id to the bill's own id; if two bills share an aptitude, the later bill's id
        // wins.
        List<Long> aptitudeIds = new ArrayList<>(objects.length);
        Map<Long, Long> mapAptitudeOfScene = new HashMap<>((int) (objects.length / 0.75));
        for (DynamicObject bill : objects) {
            DynamicObject dynamicObject = bill.getDynamicObject("aptitudeno");
            if(!Objects.isNull(dynamicObject)){
                Long aptitudeId = dynamicObject.getLong("id");
                aptitudeIds.add(aptitudeId);
                Long pkId = bill.getLong("id");
                mapAptitudeOfScene.put(aptitudeId, pkId);
            }
        }
        // Nothing to link when no bill has an aptitude exam.
        if (CollectionUtils.isEmpty(aptitudeIds)) {
            return;
        }
        QFilter qFilter = new QFilter("aptitudeno", "in", aptitudeIds);
        //排除isapprove为否或hasapprove为是的资质审查单
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "srm_aptitudeexam", "id,isapprove,hasapprove", new QFilter[]{new QFilter("id", "in", aptitudeIds)}, "id")) {
            // Each aptitude exam whose isapprove is false or whose hasapprove is true is removed
            // from aptitudeIds.
            dataSet.forEach(row -> {
                boolean hasSample = row.getBoolean("hasapprove");
                boolean isSample = row.getBoolean("isapprove");
                if (!isSample || hasSample) {
                    aptitudeIds.remove(row.getLong("id"));
                }
            });
        }

        List<Long> approvePkIds = new ArrayList<>();
        //给暂存状态单据的sceneno字段赋值
        try (DataSet approveDataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), billType, "id", new QFilter[]{qFilter.and(new QFilter("billstatus", "=", "A"))}, "id")) {
            approveDataSet.forEach(row -> approvePkIds.add(row.getLong("id")));
        }
        DynamicObject[] supplierapprove = BusinessDataServiceHelper.load(approvePkIds.toArray(), EntityMetadataCache.getDataEntityType(billType));
        for (DynamicObject bill : supplierapprove) {
            // Each loaded bill's aptitude id finds the reviewed bill's id, which is stored in
            // sceneno_id before all bills are saved together.
            Long aptitudeId = bill.getDynamicObject("aptitudeno").getLong("id");
            Long sceneId = mapAptitudeOfScene.get(aptitudeId);
            bill.set("sceneno_id", sceneId);
        }
        SaveServiceHelper.save(supplierapprove);
    }
}

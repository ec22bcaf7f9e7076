/*
 * Runs the supplier admission audit. Before the transaction, each valid bill is checked for its
 * ids and against the blacklist, then passed through a chain of update helpers; each helper
 * returns a map with a "succed" flag and a "message". The first failure stops the chain for that
 * bill and cancels the operation with that message. When the whole chain succeeds, the registered
 * supplier is marked successful and the bill's audit status is set. At the end of the transaction,
 * and only for the "audit" key, each supplier is turned into a formal supplier and the enable
 * status of all of them is updated in one call.
 */
package kd.scm.srm.opplugin.audit;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.QueryRecordUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmApproveUtil;
import kd.scm.srm.common.SrmBillEditUtil;
import kd.scm.srm.common.SrmCategoryLibUtil;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;
import kd.scm.srm.opplugin.util.FlowNodeServiceUtil;
import kd.scm.srm.opplugin.validator.SrmAptitudeNoValidator;
import kd.scm.srm.service.AbstractSrmIsNodeCompleted;
import kd.scm.srm.service.SrmSupApproveIsNodeCompleted;

/**
 * 供应商准入审核操作插件
 */
public class SrmSupApproveAuditOp extends AbstractOperationServicePlugIn {
    protected Log log = LogFactory.getLog(getClass());

    /**
     * Loads the fields read later: biztype, supplier, aptitudeno, org, billno and createtime. The
     * first six are added only when absent, and the rest are added without a check.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();

        if (!fieldKeys.contains("biztype")) {
            e.getFieldKeys().add("biztype");
        }
        if (! fieldKeys.contains("auditstatus")) {
            e.getFieldKeys().add("auditstatus");
        }
        if (! fieldKeys.contains("auditopinion")) {
            e.getFieldKeys().add("auditopinion");
        }
        if (! fieldKeys.contains("supplier")) {
            e.getFieldKeys().add("supplier");
        }
        if (! fieldKeys.contains("aptitudeno")) {
            e.getFieldKeys().add("aptitudeno");
        }
        if (! fieldKeys.contains("org")) {
            e.getFieldKeys().add("org");
        }
        // createtime is read only when the entity type declares it; see the guard in
        // beforeExecuteOperationTransaction.
        e.getFieldKeys().add("createtime");
        e.getFieldKeys().add("category");
        e.getFieldKeys().add("entryentity");
        //按组织判断准入节点是否完成时使用
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("testresult");
        //更新导入的供应商与准入的协同关联
        e.getFieldKeys().add("aptitudeno.issuppcolla");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        // Read once before the loop so that every bill in the batch follows the same flow mode.
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            Long supplierId = obj.getLong("supplier_id");
            DynamicObject srmSupplier=obj.getDynamicObject("supplier");
            String name=srmSupplier.getString("name");
            String societyCreditCode = srmSupplier.getString("societycreditcode");
            Map<String,Object> resultMap = null;
            boolean succed = true;
            long billId = SrmCommonUtil.getPkValue(obj);
            String bizType = obj.getString("biztype");
            // A zero bill id or supplier id means that value is not set. This uses return, not
            // continue, so the bills after the first bad one are not processed at all.
            if (billId == 0 || bizType == null || "".equals(bizType.trim()) || supplierId == 0) {
                e.setCancelMessage(ResManager.loadKDString("审批操作失败，单据ID、业务类型和供应商不能为空。", "SrmSupApproveAuditOp_0", "scm-srm-opplugin", new Object[0]));
                e.cancel = true;
                return;
            }
            // The blacklist check takes the supplier's credit code and name, with 0L as the first
            // argument.
            if(SrmCommonUtil.isBlackEnterpirse(0L,societyCreditCode,name)) {
                e.setCancelMessage(ResManager.loadKDString("该供应商名称或信用代码已被纳入黑名单，不允许生效。", "SrmSupApproveAuditOp_2", "scm-srm-opplugin", new Object[0]));
                e.cancel = true;
                return;
            }
            // aptitudeId is read from the "number" property of aptitudeno. It is later used as the
            // key for isStepCompleted and for loadSingle of srm_aptitudeexam.
            Long aptitudeId = obj.getDynamicObject("aptitudeno").getLong("number");
            Boolean isMallIn = obj.getBoolean("aptitudeno.isshopmall");
            Boolean issuppcolla = obj.getBoolean("aptitudeno.issuppcolla");
            Date createTime = null;
            // When the property is missing, createTime stays null and is passed as null to
            // updateSupplierStatus.
            if(obj.getDataEntityType().getProperties().get("createtime")!=null)
                createTime = obj.getDate("createtime");

            //更新引入的供应商数据是否为协同导入的供应商
            SrmApproveUtil.updateBdSupplierIssuppcolla(obj.getLong("aptitudeno_id"),srmSupplier.getLong("supplier_id"));

            String orgnumber = obj.getString("org.number");
            // Chain order: supplier status, then supplier user, then category library, then
            // business partner name. Each step runs only if the previous one succeeded. resultMap
            // keeps the last step that ran, so its message is the one reported when the chain
            // fails.
            resultMap = SrmApproveUtil.updateSupplierStatus(supplierId, isMallIn, createTime, orgnumber);
            succed = (Boolean)resultMap.get("succed");
            if(succed) {
                resultMap = SrmApproveUtil.updateSupplierUser(supplierId, issuppcolla);
                succed = (Boolean)resultMap.get("succed");
            }
            if(succed) {
                resultMap = SrmCategoryLibUtil.addToCategoryLib("srm_supapprove", billId);
                succed = (Boolean)resultMap.get("succed");
            }
            if(succed) {
                //更新业务伙伴中的供应商名称
                resultMap = SrmApproveUtil.updateBillBizpartner(supplierId,name);
                succed = (Boolean)resultMap.get("succed");
            }
            //组织启用分类配置时，判断准入节点是否已完成
            DynamicObject org = obj.getDynamicObject("org");
            // When the org has no category config, finished stays true and the aptitude node is
            // treated as complete.
            Boolean finished = true;
            if (SrmCategoryConfigUtil.isCategory(org)) {
                String billNo = obj.getString("billno");
                AbstractSrmIsNodeCompleted isNodeCompleted = new SrmSupApproveIsNodeCompleted();
                // Completion is checked for this bill only, by passing its bill number as a
                // one-element array.
                finished = isNodeCompleted.isStepCompleted(aptitudeId, new String[]{billNo});
            }
            if(succed) {
                // In the new flow, the node status is set through FlowNodeServiceUtil; when the
                // node is finished, the aptitude exam is also loaded, set to audit status "E" and
                // saved. The old flow delegates to SrmBillEditUtil with the business type.
                if (enableNewAccessFlow) {
                    resultMap = FlowNodeServiceUtil.setAptitudeNodeStatus(obj, finished);
                    if (finished) {
                        DynamicObject aptitudeObj = BusinessDataServiceHelper.loadSingle(aptitudeId, "srm_aptitudeexam");
                        aptitudeObj.set("auditstatus", "E");
                        SrmCommonUtil.saveDynamicObject("srm_aptitudeexam", aptitudeObj);
                    }
                } else {
                    resultMap = SrmBillEditUtil.setAptitudeStatus(bizType, obj, finished);
                }
                succed = (Boolean) resultMap.get("succed");

            }
            if(succed) {//生效单状态更新
                // The supplier is saved only when its status differs from SUCCESS, which avoids a
                // redundant save.
                DynamicObject supplierObj = QueryRecordUtil.queryRecordSet("srm_supplier", "auditstatus", "id", supplierId, null, null, null, null, null, null, null, "loadBill", null);
                if (supplierObj != null && ! supplierObj.getString("auditstatus").equals(SrmSupplierStatusEnum.SUCCESS.getValue())) {
                    supplierObj.set("auditstatus", SrmSupplierStatusEnum.SUCCESS.getValue());
                    SaveServiceHelper.save(new DynamicObject[] {
                            supplierObj
                    });
                }
                // This changes only the loaded bill object.
                obj.set("auditstatus", SrmSupplierStatusEnum.AUDIT.getValue());
            } else {
                // The %1 placeholder receives the message of the last step run in the chain.
                e.setCancelMessage(ResManager.loadResFormat(ResManager.loadKDString("审核操作失败，错误原因：%1", "SrmSupApproveAuditOp_1", "scm-srm-opplugin", new Object[0]), "SrmSupApproveAuditOp_1", "scm-srm-opplugin", new Object[] {
                        resultMap.get("message")
                }));
                e.cancel = true;
                // The loop moves on to the next bill, but e.cancel stays true for the whole
                // operation.
                continue;
            }
        }
    }

    /**
     * Does nothing for operation keys other than "audit".
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        if (StringUtils.equals(operationKey, "audit")) {
            DynamicObject[] dataEntities = e.getDataEntities();
            List<Long> srmSupplierPkIds = new ArrayList<>(dataEntities.length);
            for (DynamicObject obj : dataEntities) {
                Long supplierId = obj.getLong("supplier_id");
                DynamicObject aptitudeObj = obj.getDynamicObject("aptitudeno");

                // 成为正式供应商
                DynamicObject regSupplier = BusinessDataServiceHelper.loadSingle(supplierId, "srm_supplier");
                // Passes the freshly loaded srm_supplier record, the bill's aptitude object and
                // the bill itself.
                SrmApproveUtil.BecomeFormalSupplier(regSupplier, aptitudeObj, obj);
                SrmCommonUtil.recordAuditInfo(obj);
                srmSupplierPkIds.add(obj.getLong("supplier_id"));
            }
            // Called once after the loop with the supplier ids of every bill.
            SrmApproveUtil.updateSupplierEnableStatus(srmSupplierPkIds);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject obj : e.getDataEntities()) {
            DynamicObject aptitudeno = obj.getDynamicObject("aptitudeno");
            if (Objects.isNull(aptitudeno)) {
                continue;
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Adds the aptitude number validator to this operation.
        e.addValidator(new SrmAptitudeNoValidator());
    }
}

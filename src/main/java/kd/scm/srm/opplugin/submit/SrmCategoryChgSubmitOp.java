/*
 * Runs the submit operation for a supplier category-change bill. It loads the header fields and
 * each entry row's category, status, material and linked supplier-category data, then registers
 * SrmCategoryChgValidator. Before the transaction, entities that passed validation get the submit
 * audit status. After the transaction, audit info is recorded per entity when the key is "submit".
 */
package kd.scm.srm.opplugin.submit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.opplugin.validator.SrmCategoryChgValidator;

/**
 * The hooks below run in framework order: prepare fields, add validators, stamp status on valid
 * entities, then record audit info after the transaction.
 */
public class SrmCategoryChgSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The last path, "entryentity.supcategory.auditstatus", reaches through each entry row's
        // supcategory reference so that the referenced record's audit status is loaded as well.
        List<String> fieldKeys = e.getFieldKeys();
        // 业务单据单据类型
        fieldKeys.add("biztype");
        //审批意见
        fieldKeys.add("auditopinion");
        //审核状态
        fieldKeys.add("auditstatus");

        //供应商
        fieldKeys.add("supplier");

        //控制策略中心（组织）
        fieldKeys.add("org");

        /*物料类别*/
        fieldKeys.add("entryentity.category");
        /*当前状态*/
        fieldKeys.add("entryentity.categorystatus_old");
        /*目前准入物料*/
        fieldKeys.add("entryentity.material");
        /*物料类型*/
        fieldKeys.add("entryentity.categorytype");
        /*录入审批单找*/
        fieldKeys.add("entryentity.supcategory");
        /*审核状态*/
        fieldKeys.add("entryentity.supcategory.auditstatus");


    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Rejected entities are absent from this list and keep their old audit status.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity :
                validExtDataEntities) {
                DynamicObject obj = extendedDataEntity.getDataEntity() ;
                obj.set("auditstatus",SrmSupplierStatusEnum.SUBMIT);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // A null or different operation key makes StringUtils.equals return false, so audit
        // recording is skipped.
        if (StringUtils.equals(operationKey, "submit")) {
            DynamicObject[] objs = e.getDataEntities();
            for (DynamicObject obj : objs) {
                // This is called for each data entity once the transaction has completed.
                SrmCommonUtil.recordAuditInfo(obj);

            }

        }
    }

    /**
     * 注册服务端校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // This validator decides which entities reach the status stamping in
        // beforeExecuteOperationTransaction.
        e.addValidator(new SrmCategoryChgValidator());
    }

}

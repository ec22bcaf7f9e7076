/*
 * Runs the submit operation for an aptitude-exam bill. The prepare step lists the header and entry
 * fields that the two registered validators and the hooks read. Before the transaction, the submit
 * audit status is stamped on every entity that passed validation. After the transaction, audit
 * info is recorded for each entity, but only when the operation key is "submit".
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
import kd.scm.srm.opplugin.validator.SrmAptitudeExamLifeCycleValidator;
import kd.scm.srm.opplugin.validator.SrmAptitudeExamValidator;

/**
 * @Description 提交操作：资质审核
 */
public class SrmAptitudeExamSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The fields added here are the properties loaded onto the operated entities. A field the
        // validators or hooks read but that is not listed may be missing from the loaded data.
        List<String> fieldKeys = e.getFieldKeys();
        // 业务单据单据类型
        fieldKeys.add("biztype");
        // 审批意见
        fieldKeys.add("auditopinion");
        // 审核状态
        fieldKeys.add("auditstatus");
        // 适用供应商
        fieldKeys.add("supplier");
        //控制策略中心（组织）
        fieldKeys.add("org");
        /*供应商类型标识*/
        fieldKeys.add("entertype");
        // 适应物料类别
        fieldKeys.add("material");
        //资质信息-有效期
        fieldKeys.add("entryentity.category");
        fieldKeys.add("entryentity.effectdate");
        fieldKeys.add("entryentity.expirydate");
        fieldKeys.add("examcategory");
        //供应商评价相关内容
        fieldKeys.add("evafactorconfig");
        fieldKeys.add("assesscontent");
        fieldKeys.add("issatisfied");
        fieldKeys.add("target");
        fieldKeys.add("examremark");

        fieldKeys.add("categorytype");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only the entities that passed the registered validators are in this list, so rejected
        // bills keep their previous audit status.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity :
                validExtDataEntities) {
                DynamicObject obj = extendedDataEntity.getDataEntity() ;
                // The enum constant itself is assigned to "auditstatus" rather than a string code.
                obj.set("auditstatus",SrmSupplierStatusEnum.SUBMIT);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // StringUtils.equals returns false for a null key, so audit info is recorded only for the
        // exact key "submit". If this plugin is bound to any other operation key, nothing happens
        // here.
        if (StringUtils.equals(operationKey, "submit")) {
            DynamicObject[] Objs = e.getDataEntities();
            for (DynamicObject obj : Objs) {
                // This is called once per entity, after the transaction has finished.
                SrmCommonUtil.recordAuditInfo(obj);

            }

        }
    }

    /**
     * 注册服务端校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Both validators are registered in this order and run before
        // beforeExecuteOperationTransaction, which is why that step sees only entities that passed
        // both.
        e.addValidator(new SrmAptitudeExamValidator());
        e.addValidator(new SrmAptitudeExamLifeCycleValidator());
    }
}

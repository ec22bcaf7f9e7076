/*
 * Runs the submit operation for a blacklist-person bill. It loads the header fields plus the
 * person and related-party entry fields, then registers SrmBlackPersonValidator. Before the
 * transaction, every entity that passed validation is set to the submit audit status. It has no
 * after-transaction step.
 */
package kd.scm.srm.opplugin.submit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.srm.opplugin.validator.SrmBlackPersonValidator;

/**
 * @Description 黑名单提交插件：纳入黑名单
 */
public class SrmBlackPersonSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The two entry groups are listed as "entryentity_e.*" and "entryentity_p.*" paths so that
        // the row fields of both entry tables are loaded with the bill.
        List<String> fieldKeys = e.getFieldKeys();
        /*审批意见*/
        fieldKeys.add("auditopinion");
        /*审核状态*/
        fieldKeys.add("auditstatus");
        /*编码*/
        fieldKeys.add("number");
        /*名称*/
        fieldKeys.add("name");
        /*人员编码*/
        fieldKeys.add("entryentity_e.enumber");
        /*人员名称*/
        fieldKeys.add("entryentity_e.ename");
        /*关联方编码*/
        fieldKeys.add("entryentity_p.pnumber");
        /*关联方名称*/
        fieldKeys.add("entryentity_p.pname");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only validated entities are in this list, so a bill the validator rejects is never
        // marked as submitted.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity :
                validExtDataEntities) {
                DynamicObject obj = extendedDataEntity.getDataEntity() ;
                obj.set("auditstatus",SrmSupplierStatusEnum.SUBMIT);
        }
    }

    /**
     * 注册服务端校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // This validator runs before beforeExecuteOperationTransaction and filters the entities
        // that step receives.
        e.addValidator(new SrmBlackPersonValidator());
    }
}

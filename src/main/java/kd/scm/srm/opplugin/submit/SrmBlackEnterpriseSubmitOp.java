/*
 * Runs the submit operation for a blacklist-enterprise bill. It loads the header fields plus the
 * enterprise and related-person entry fields, then registers SrmBlackEnterpriseValidator. Before
 * the transaction, each entity that passed validation is marked with the submit audit status. No
 * after-transaction step is defined.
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
import kd.scm.srm.opplugin.validator.SrmBlackEnterpriseValidator;

/**
 * @Description 黑名单企业提交
 */
public class SrmBlackEnterpriseSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // "blacktype" at the end is added through e.getFieldKeys(), which is the same list held in
        // fieldKeys, so it joins the same loaded set.
        List<String> fieldKeys = e.getFieldKeys();
        /*审批意见*/
        fieldKeys.add("auditopinion");
        /*审核状态*/
        fieldKeys.add("auditstatus");
        /*编码*/
        fieldKeys.add("number");
        /*企业编码*/
        fieldKeys.add("entryentity_e.enumber");
        /*企业名称*/
        fieldKeys.add("entryentity_e.ename");
        /*关联人编码*/
        fieldKeys.add("entryentity_p.pnumber");
        /*关联人名称*/
        fieldKeys.add("entryentity_p.pname");
        /*名单种类*/
        e.getFieldKeys().add("blacktype");


    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Entities rejected by the validator are not in this list and keep their audit status
        // unchanged.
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
        // This validator's result decides which entities appear in the valid list used by
        // beforeExecuteOperationTransaction.
        e.addValidator(new SrmBlackEnterpriseValidator());
    }
}

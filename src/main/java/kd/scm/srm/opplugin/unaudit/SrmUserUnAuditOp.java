/*
 * Un-audits users and removes the supplier registrations tied to them by credit number. Before the
 * transaction, each valid user is checked for a registration with a matching societycreditcode
 * whose auditstatus is not INITIAL. One such registration cancels the whole operation, with a
 * message that names its number. After the transaction body, endOperationTransaction deletes the
 * srm_supplierreg rows that match the credit numbers of the processed users. onPreparePropertys
 * makes sure creditno is loaded for both hooks.
 */
package kd.scm.srm.opplugin.unaudit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.enums.SrmSupplierStatusEnum;

/**
 * <pre>
 *     用户反审核
 * </pre>
 *
 */
public class SrmUserUnAuditOp extends AbstractOperationServicePlugIn {



    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // creditno is the only extra field needed; both hooks match registrations on it through
        // societycreditcode.
        fieldKeys.add("creditno");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject userObj = extendedDataEntity.getDataEntity();
            String creditno = userObj.getString("creditno");
            // 通过信用代码判定该用户是否存在已提交的注册表单，存在则不允许反审核
            DynamicObject regsupObj=
                    QueryServiceHelper.queryOne("srm_supplierreg", "id,number,auditstatus",
                        new QFilter[] {new QFilter("societycreditcode", "=", creditno).and(
                            new QFilter("auditstatus", "!=", SrmSupplierStatusEnum.INITIAL.getValue()))});
            // The first blocking registration cancels the entire operation and ends the loop, so
            // none of the selected users are un-audited, including users who have no such
            // registration.
            if (regsupObj != null) {
                // The inner loadKDString provides a format string with %1, and loadResFormat fills
                // it with the registration number.
                e.setCancelMessage(ResManager.loadResFormat(ResManager.loadKDString("该用户已有提交的注册资料审批流程：%1，不允许反审核，请先删除下游单据。", "SrmUserUnAuditOp_1", "scm-srm-opplugin", new Object[0]),
                    "SrmUserUnAuditOp_0", "scm-srm-opplugin",new Object[] {regsupObj.get("number").toString()}));
                e.cancel = true;
                return;
            }

        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] Objs = e.getDataEntities();
        // 10 is only the starting capacity; the list grows with the entity count, and duplicate
        // credit numbers are kept.
        List<String> creditnoList = new ArrayList<>(10);
        for (DynamicObject obj : Objs) {
            String creditno = obj.getString("creditno");
            creditnoList.add(creditno);
        }
        // One delete call covers every collected credit number. Its filter has no auditstatus
        // condition, so a matching registration is removed whatever its state.
        DeleteServiceHelper.delete("srm_supplierreg", new QFilter[] {new QFilter("societycreditcode", "in", creditnoList)});
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }
}

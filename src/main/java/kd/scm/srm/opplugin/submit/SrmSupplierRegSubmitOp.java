/*
 * Submits a supplier registration bill. It loads the header plus the aptitude, link, bank, scope
 * and stock entries, and registers three validators. Bills that passed validation are marked
 * submitted before the transaction. After a "submit" operation, audit info is recorded on each
 * bill.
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
import kd.scm.common.validator.SupplierCheckAuditOrgIsQuitOrgValidator;
import kd.scm.srm.opplugin.validator.SrmSupplierRegSubmitValidator;
import kd.scm.srm.opplugin.validator.SrmSupplierRegValidator;

public class SrmSupplierRegSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The fields are grouped by entry: aptitude name and dates; contact name, mobile, email
        // and default flag; bank account, name, bank, currency and default flag; scope province;
        // listing and registration dates; and stock ratio. Only the listed fields are loaded for
        // the operation.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("biztype");
        fieldKeys.add("auditopinion");
        fieldKeys.add("auditstatus");
        fieldKeys.add("name");
        fieldKeys.add("societycreditcode");
        fieldKeys.add("phone");
        fieldKeys.add("linkman");
        fieldKeys.add("org");
        fieldKeys.add("curr");


        // 基础信息
        fieldKeys.add("entry_aptitude.aptitudename");
        fieldKeys.add("entry_aptitude.issuedate");
        fieldKeys.add("entry_aptitude.dateto");
        fieldKeys.add("entry_aptitude.checkdate");
        fieldKeys.add("entry_link.name1");
        fieldKeys.add("entry_link.mobile1");
        fieldKeys.add("entry_link.email1");
        fieldKeys.add("entry_link.isdefault_link");
        fieldKeys.add("entry_bank.account");
        fieldKeys.add("entry_bank.accountname");
        fieldKeys.add("entry_bank.bank");
        fieldKeys.add("entry_bank.acccurr");
        fieldKeys.add("entry_bank.isdefault");
        fieldKeys.add("scopeentity");
        fieldKeys.add("scopeentity.province");

        fieldKeys.add("listeddate");
        fieldKeys.add("regdate");
        fieldKeys.add("regstockentry");
        fieldKeys.add("regstockentry.stockratio");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // getValidExtDataEntities returns only the bills that passed the validators, so a rejected
        // bill keeps its previous audit status.
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
            DynamicObject obj = extendedDataEntity.getDataEntity();
            obj.set("auditstatus", SrmSupplierStatusEnum.SUBMIT);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 获取当前操作
        String operationKey = e.getOperationKey();
        // The key check ties the audit record to submission. Each bill in the returned batch is
        // recorded one at a time.
        if (StringUtils.equals(operationKey, "submit")) {
            DynamicObject[] Objs = e.getDataEntities();
            for (DynamicObject obj : Objs) {
                SrmCommonUtil.recordAuditInfo(obj);
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The three validators are attached to the same operation in this order:
        // SrmSupplierRegValidator, then SrmSupplierRegSubmitValidator, then
        // SupplierCheckAuditOrgIsQuitOrgValidator.
        e.addValidator(new SrmSupplierRegValidator());
        e.addValidator(new SrmSupplierRegSubmitValidator());
        e.addValidator(new SupplierCheckAuditOrgIsQuitOrgValidator());
    }
}

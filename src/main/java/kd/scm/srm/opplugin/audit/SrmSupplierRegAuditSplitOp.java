/*
 * Hands each audited supplier registration bill to the pbd data handling service as a JSON
 * argument. The task config is chosen by the bill's origin: "1" uses srmsupregaudit, and any other
 * origin uses srmsupregaudit2. The two validators are registered for the same operation.
 */
package kd.scm.srm.opplugin.audit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.datahandle.PurDataHandleArgs;
import kd.scm.srm.opplugin.validator.SrmSupplierRegAuditSplitValidator;
import kd.scm.srm.opplugin.validator.SrmSupplierRegValidator;

public class SrmSupplierRegAuditSplitOp extends AbstractOperationServicePlugIn {
    /**
     * origin is read in beginOperationTransaction, and executeresult is named as the result field
     * passed to the dispatched service.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // 基本信息
        fieldKeys.add("biztype");
        fieldKeys.add("auditstatus");
        fieldKeys.add("auditopinion");
        fieldKeys.add("name");
        fieldKeys.add("societycreditcode");
        fieldKeys.add("phone");
        fieldKeys.add("linkman");
        fieldKeys.add("email");
        fieldKeys.add("org");
        fieldKeys.add("curr");
        fieldKeys.add("ctrlstrategy");
        fieldKeys.add("createorg");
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
        fieldKeys.add("certifiapply");
        fieldKeys.add("issuerfiid");
        fieldKeys.add("executeresult");
        fieldKeys.add("origin");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Both configs are queried once for the whole batch, not once per bill.
        DynamicObject[] dataEntities = e.getDataEntities();
        // Both task configs are looked up by number. When srmsupregaudit is not found, no bill is
        // dispatched; when srmsupregaudit2 is not found, no bill of another origin is.
        DynamicObject config = QueryServiceHelper.queryOne("pbd_srmdatasetting", "id",
                new QFilter[]{new QFilter("number", "=", "srmsupregaudit")});
        DynamicObject config2 = QueryServiceHelper.queryOne("pbd_srmdatasetting", "id",
                new QFilter[]{new QFilter("number", "=", "srmsupregaudit2")});
        if (config != null) {
            Long configId = config.getLong("id");
            Long configId2 = config2 == null ? null : config2.getLong("id");
            for (DynamicObject data : dataEntities) {
                String origin = data.getString("origin");
                // A bill with an origin other than "1" is skipped only when the second config is
                // missing.
                if (!origin.equals("1") && configId2 == null) {
                    continue;
                }
                PurDataHandleArgs purDataHandleArgs = new PurDataHandleArgs();
                // For example, a bill with origin "1" gets source type srmsupplierregaudit and
                // configId; a bill with origin "2" gets srmsupplierregaudit2 and configId2.
                if (origin.equals("1")) {
                    purDataHandleArgs.setSourceBillType("srmsupplierregaudit");
                    purDataHandleArgs.setTaskConfigId(configId);
                } else {
                    purDataHandleArgs.setSourceBillType("srmsupplierregaudit2");
                    purDataHandleArgs.setTaskConfigId(configId2);
                }
                // The bill's primary key is used as the supplier id, parsed to a long, and also as
                // the source bill id string.
                purDataHandleArgs.setSupId(Long.parseLong(data.getPkValue().toString()));
                purDataHandleArgs.setSourceBillId(data.getPkValue().toString());
                purDataHandleArgs.setSourceBillResultFiled("executeresult");
                purDataHandleArgs.setSourceBillkey("srm_supplierreg");
                String args = SerializationUtils.toJsonString(purDataHandleArgs);
                // One service call per bill, made inside the transaction callback.
                doDispatchService(args);
            }
        }
    }

    private void doDispatchService(String args) {
        // Calls PurDataHandleService.doPurDataHandle in the scm/pbd application, with the JSON
        // string as its only argument.
        DispatchServiceHelper.invokeBizService("scm", "pbd", "PurDataHandleService", "doPurDataHandle", new Object[]{args});
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Adds the registration validator, then the split audit validator.
        SrmSupplierRegValidator validator = new SrmSupplierRegValidator();
        e.addValidator(validator);
        SrmSupplierRegAuditSplitValidator splitValidator = new SrmSupplierRegAuditSplitValidator();
        e.addValidator(splitValidator);
    }
}

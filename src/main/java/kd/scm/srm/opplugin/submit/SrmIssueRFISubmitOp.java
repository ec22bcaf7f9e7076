/*
 * Submit plugin for issuing an RFI. It loads the requirement, content, supplier contact and mail
 * validity fields and registers two validators. Before the transaction it replaces each bill's
 * mail validity date with the result of DateUtil.formatEndDate applied to it.
 */
package kd.scm.srm.opplugin.submit;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.DateUtil;
import kd.scm.srm.opplugin.validator.SrmIssueRFIDataValidator;
import kd.scm.srm.opplugin.validator.SrmIssueRFIValidator;

public class SrmIssueRFISubmitOp extends AbstractOperationServicePlugIn {


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 处理截止日期
        for (final DynamicObject bill : e.getDataEntities()) {
            Date mailvalidity = bill.getDate("mailvalidity");
            // A null date is left as it is; only a bill with a deadline set is rewritten.
            if(Objects.nonNull(mailvalidity)){
               bill.set("mailvalidity", DateUtil.formatEndDate(mailvalidity));
            }

        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("required");
        e.getFieldKeys().add("rficontent");
        e.getFieldKeys().add("suppliername");
        // 供应商联系人
        e.getFieldKeys().add("linkman");
        // 供应商联系人邮箱
        e.getFieldKeys().add("email");
        // 供应商联系人电话
        e.getFieldKeys().add("phone");
        // Mail validity must be in this list, or getDate in beforeExecuteOperationTransaction
        // would not see the stored value.
        e.getFieldKeys().add("mailvalidity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
         // SrmIssueRFIDataValidator is added before SrmIssueRFIValidator, straight into the
         // event's validator list.
         e.getValidators().add(new SrmIssueRFIDataValidator());
        e.getValidators().add(new SrmIssueRFIValidator());
    }
}

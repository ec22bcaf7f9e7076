/*
 * Save plugin for issuing prequalification (RFI) forms. It requests certifiapply and mailvalidity,
 * then, before the transaction, replaces each bill's mail validity date with the result of
 * DateUtil.formatEndDate, which the method's Javadoc describes as the end of that day. No
 * validators are registered.
 */
package kd.scm.srm.opplugin;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.util.DateUtil;

/**
 * desc: 发布资质预审调查表单保存操作插件
 *
 */
public class SrmIssueRFISaveOp  extends AbstractOperationServicePlugIn {
    

    /**
     * 将邮件有效期设置为当天的结束时间
     * @param e BeforeOperationArgs
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            Date mailvalidity = bill.getDate("mailvalidity");
            // A bill without a mail validity date keeps its empty value; formatEndDate is called
            // only when the value is non-null.
            if (Objects.nonNull(mailvalidity)) {
                bill.set("mailvalidity", DateUtil.formatEndDate(mailvalidity));
            }
        }
    }

    /**
     * @param e PreparePropertysEventArgs
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("certifiapply");
        e.getFieldKeys().add("mailvalidity");
    }

    /**
     * @param e AddValidatorsEventArgs
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

    }
}

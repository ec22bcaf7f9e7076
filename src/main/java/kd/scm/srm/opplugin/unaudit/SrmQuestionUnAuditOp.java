/*
 * Un-audit plugin for supplier questionnaires. Bills first pass SrmQuestionUnAuditValidator. At
 * the end of the transaction, the plugin finds the adm_questioncomp records whose srcsupquestionid
 * matches one of the bills' ids and runs their delete operation. If the delete reports failure,
 * the collected messages are logged and thrown as KDBizException, so the un-audit fails with that
 * text. If no such records exist, it returns without doing anything.
 */
package kd.scm.srm.opplugin.unaudit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.srm.opplugin.validator.SrmQuestionUnAuditValidator;

public class SrmQuestionUnAuditOp extends AbstractOperationServicePlugIn {

    protected Log log = LogFactory.getLog(getClass());

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the entry rows and their supdealstatus so these values are present on the bills
        // during the operation.
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.supdealstatus");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // Primary keys are turned into strings before going into the in-filter, so bills 101 and
        // 102 give ["101", "102"].
        List<Object> pkIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            pkIds.add(dataEntity.getPkValue().toString());
        }

        // 删除
        OperateOption operateOption = OperateOption.create();
        // These variables ride on the delete call below: ishasright and skipCheckDataPermission
        // are set to true, and isStrict is set to false.
        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
        operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
        operateOption.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));

        // 删除由当前问卷生成的问卷整改
        DynamicObjectCollection questionComps = QueryServiceHelper.query("adm_questioncomp", "id",
                new QFilter[] {new QFilter("srcsupquestionid", "in", pkIds)});
        // With no generated rectification records there is nothing to delete, so the method ends
        // here.
        if (CollectionUtils.isEmpty(questionComps)) {
            return;
        }

        // Collecting into a set drops duplicate ids before the delete, so rows carrying ids 7, 7
        // and 9 leave ids holding 7 and 9.
        Object[] ids =
                questionComps.stream().map(x -> x.get("id")).collect(Collectors.toSet()).toArray();
        OperationResult operationResult = OperationServiceHelper.executeOperate("delete",
                "adm_questioncomp", ids, operateOption);
        // A null result counts as success, and only an explicit failure leads to the exception.
        if (Objects.nonNull(operationResult) && !operationResult.isSuccess()) {
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            // Each non-empty failure message is appended with a newline, so messages "a" and ""
            // give "a\n". With no messages at all, the exception carries an empty text.
            StringBuilder message = new StringBuilder(12);
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                    String failMessage = iOperateInfo.getMessage();
                    if (!StringUtils.isEmpty(failMessage)) {
                        message.append(failMessage).append('\n');
                    }
                }
            }
            log.info(message.toString());
            throw new KDBizException(message.toString());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers SrmQuestionUnAuditValidator so bills must pass it before the transaction steps
        // above run.
        e.addValidator(new SrmQuestionUnAuditValidator());
    }

}

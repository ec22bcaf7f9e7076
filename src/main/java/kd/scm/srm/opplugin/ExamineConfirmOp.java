/*
 * Stamps bills in the qualification review confirmation with the current user as approver and the
 * current time as approval date, before the operation's transaction runs. onPreparePropertys adds
 * approver, approvedate and auditopinion to the loaded fields so the later set calls have
 * properties to write to.
 */
package kd.scm.srm.opplugin;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 *  资格审查确认：记录审批人和审批日期
 *
 */
public class ExamineConfirmOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("approver");
		fieldKeys.add("approvedate");
		fieldKeys.add("auditopinion");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		WorkflowServiceHelper
				.getToHandleTasksMessage(Long.parseLong(RequestContext.get().getUserId()), 0);
		// Only entities that passed validation are stamped; rejected ones keep their previous
		// approver and date.
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", String.valueOf(true));// 是否有编辑权限
		option.setVariableValue("isStrict", String.valueOf(false));
		for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
			DynamicObject bill = extendedDataEntity.getDataEntity();
			// Every bill in one call gets the same user id string, while each gets its own new
			// Date taken as the loop reaches it.
			bill.set("approver", RequestContext.get().getUserId());
			bill.set("approvedate", new Date());
		}
		
	}
	
	

}

/*
 * Submit plugin for complaint handling. Before the submit transaction, each bill's handling status
 * is set to B. If no handler is set, the handler is filled with the current user, loaded as a
 * bos_user record.
 */
package kd.scm.srm.opplugin.submit;

import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 客诉处理：提交操作插件类
 */
public class SrmHandleComplaintSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Fields left off this list are not loaded onto the operation's entities, so the later get
		// and set calls on these keys rely on it.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("handlecomplaintstatus");
		fieldKeys.add("managebillstatus");
		fieldKeys.add("complaintstatus");
		fieldKeys.add("managecomplaintstatus");
		fieldKeys.add("dealuser");
		fieldKeys.add("dealuser.id");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for(DynamicObject dataEntity : dataEntities){
			// The status is overwritten on every submit, whatever value the bill held before.
			dataEntity.set("handlecomplaintstatus", "B");
			DynamicObject dealuser = dataEntity.getDynamicObject("dealuser");
			if(Objects.isNull(dealuser)){
				// The request context's user id is converted to Long and loaded as a full bos_user
				// object, because the reference field takes a DynamicObject rather than an id.
				DynamicObject currentUser = BusinessDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()), "bos_user");
				dataEntity.set("dealuser", currentUser);
			}
		}
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}
}

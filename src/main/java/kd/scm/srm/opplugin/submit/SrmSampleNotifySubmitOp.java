/*
 * Submit plugin for sample notification bills. It loads the supplier, organization, aptitude and
 * entry material and date fields and registers SrmSampleNotifyValidator. Before the transaction it
 * marks every bill that passed validation with auditstatus SUBMIT. It extends
 * AbstractOperationServicePlugIn directly and records no audit info after the transaction.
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
import kd.scm.srm.opplugin.validator.SrmSampleNotifyValidator;

/**
 * ：样品通知单：提交操作插件类
 */
public class SrmSampleNotifySubmitOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("biztype");
		fieldKeys.add("auditopinion");
		fieldKeys.add("auditstatus");
		fieldKeys.add("supplier");
		fieldKeys.add("org");
		fieldKeys.add("aptitudeno");
		fieldKeys.add("entryentity.category");
		fieldKeys.add("entryentity.material");
		fieldKeys.add("entryentity.senddate");
		fieldKeys.add("entryentity.arrivaldate");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Bills that failed validation are left out of this list, so their audit status does not
		// change.
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		for(ExtendedDataEntity extendedDataEntity : validExtDataEntities){
			DynamicObject obj = extendedDataEntity.getDataEntity();
			obj.set("auditstatus", SrmSupplierStatusEnum.SUBMIT);
		}
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// This is the only validator registered for the notification submit.
		e.addValidator(new SrmSampleNotifyValidator());
	}
    
}

/*
 * Submit plugin for material admission bills, built on AbstractSrmSubmitOpPlugin.
 * SrmMaterialExamValidator checks the bills. Entities that pass have auditstatus set to SUBMIT
 * before the transaction. After it, the base class's per-row hook is extended to record audit
 * info, but only when the operation key is submit.
 */
package kd.scm.srm.opplugin.submit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.enums.SrmSupplierStatusEnum;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.opplugin.validator.SrmMaterialExamValidator;

/**
 * H物料准入：提交操作插件类
 */
public class SrmMaterialExamSubmitOp extends AbstractSrmSubmitOpPlugin {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("biztype");
		fieldKeys.add("auditopinion");
		fieldKeys.add("auditstatus");
		fieldKeys.add("aptitudeno");
		fieldKeys.add("supplier");
		fieldKeys.add("org");
		fieldKeys.add("entryentity.category");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Only the validated extended entities are updated, so bills rejected by the validator
		// keep their earlier audit status.
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		for(ExtendedDataEntity extendedDataEntity : validExtDataEntities){
			DynamicObject obj = extendedDataEntity.getDataEntity();
			obj.set("auditstatus", SrmSupplierStatusEnum.SUBMIT);
		}
	}
	
	@Override
	protected void afterExecuteOperationTransactionWhenAptitudenoNoNull(AfterOperationArgs e, DynamicObject rowDynamicObject) {
		// The base hook runs first, then the audit record is written. Any other operation key
		// bound to this plugin skips the recording.
		super.afterExecuteOperationTransactionWhenAptitudenoNoNull(e, rowDynamicObject);
		String operationKey = e.getOperationKey();
		if (StringUtils.equals(operationKey, "submit")) {
			SrmCommonUtil.recordAuditInfo(rowDynamicObject);
		}
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SrmMaterialExamValidator());
	}
    
}

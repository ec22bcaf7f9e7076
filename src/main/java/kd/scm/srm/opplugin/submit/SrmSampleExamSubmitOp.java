/*
 * Submit plugin for sample assessment bills, built on AbstractSrmSubmitOpPlugin. Two validators
 * check the bills, and entities that pass have auditstatus set to SUBMIT before the transaction.
 * After the transaction, the base class's per-row hook is extended to record audit info for the
 * submit operation. The requested keys, including the entry dates and notifyno, are loaded for the
 * validators and the base class.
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
import kd.scm.srm.opplugin.validator.SrmSampleExamSubmitValidator;
import kd.scm.srm.opplugin.validator.SrmSampleExamValidator;

/**
 * H样品考核：提交操作插件类
 */
public class SrmSampleExamSubmitOp extends AbstractSrmSubmitOpPlugin {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("biztype");
		fieldKeys.add("auditopinion");
		fieldKeys.add("auditstatus");
		fieldKeys.add("supplier");
		fieldKeys.add("aptitudeno");
		fieldKeys.add("org");
		fieldKeys.add("entryentity.category");
		fieldKeys.add("entryentity.material");
		fieldKeys.add("entryentity.senddate");
		fieldKeys.add("entryentity.arrivaldate");
		fieldKeys.add("entryentity.testdate");
		fieldKeys.add("notifyno");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// Only entities that passed both validators are in this list, so rejected bills keep their
		// previous audit status.
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		for(ExtendedDataEntity extendedDataEntity : validExtDataEntities){
			DynamicObject obj = extendedDataEntity.getDataEntity();
			obj.set("auditstatus", SrmSupplierStatusEnum.SUBMIT);
		}
	}
	
	@Override
	protected void afterExecuteOperationTransactionWhenAptitudenoNoNull(AfterOperationArgs e, DynamicObject rowDynamicObject) {
		// The base behaviour runs first. The audit record is then written only for the submit key,
		// and other operation keys skip it.
		super.afterExecuteOperationTransactionWhenAptitudenoNoNull(e, rowDynamicObject);
		String operationKey = e.getOperationKey();
		if (StringUtils.equals(operationKey, "submit")) {
			SrmCommonUtil.recordAuditInfo(rowDynamicObject);
		}
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// SrmSampleExamValidator is registered before SrmSampleExamSubmitValidator.
		e.addValidator(new SrmSampleExamValidator());
		e.addValidator(new SrmSampleExamSubmitValidator());
	}
}

/*
 * Before the audit transaction runs, sets bizstatus to the RECRUITING enum value on every entity
 * that passed validation. onPreparePropertys adds the field so that it is loaded and can be
 * written.
 */
package kd.scm.srm.opplugin.audit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.enums.SrmRecruitStatusEnum;

public class SrmRecruitAuditOp extends AbstractOperationServicePlugIn{
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e){
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("bizstatus");
	}
	
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
		for (ExtendedDataEntity extendedDataEntity : validExtDataEntities) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			dynamicObject.set("bizstatus", SrmRecruitStatusEnum.RECRUITING);
		}
	}
	
}

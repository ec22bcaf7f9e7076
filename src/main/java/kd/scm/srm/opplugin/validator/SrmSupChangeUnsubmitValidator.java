/*
 * Blocks withdrawing the submission of a change bill whose origin is "1" unless a workflow is
 * currently running for that bill; bills with any other origin are not checked here.
 */
package kd.scm.srm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 变更单撤销提交校验器
 */
public class SrmSupChangeUnsubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject dyo = data.getDataEntity();
			String initiator = dyo.getString("origin");
			Object id = dyo.getPkValue();
			// The origin test comes first, so the workflow service is queried only for bills with
			// origin "1".
			if ("1".equals(initiator) && !WorkflowServiceHelper.inProcess(id.toString())) {
				addErrorMessage(data, ResManager.loadResFormat(
						ResManager.loadKDString("不允许撤销发起方为“供应商”的数据。", "SrmSupChangeUnsubmitValidator_0",
								"scm-srm-opplugin", new Object[0]),
						"SrmSupChangeUnsubmitValidator_0", "scm-srm-opplugin", new Object[0]));
			}
		}
	}
}

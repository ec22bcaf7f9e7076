/*
 * Rejects the unsubmit of each bill whose initiator field is "1" unless WorkflowServiceHelper
 * reports a workflow in process for the bill's primary key, so such bills can be withdrawn only
 * while in a running process.
 */
package kd.scm.srm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 采购品类变更 撤销Validator
 */
public class SrmCategorychgUnsubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject dyo = data.getDataEntity();
			String initiator = dyo.getString("initiator");

			// The primary key is passed as a string to the workflow check; any other initiator
			// value passes without it.
			Object id = dyo.getPkValue();
			// 单据发起方：供应商时 不允许操作
			if ("1".equals(initiator) && !WorkflowServiceHelper.inProcess(id.toString())) {
				addErrorMessage(data, ResManager.loadResFormat(
						ResManager.loadKDString("不允许撤销发起方为“供应商”的数据。", "SrmCategorychgUnsubmitValidator_0", "scm-srm-opplugin"),
						"SrmCategorychgUnsubmitValidator_0", "scm-srm-opplugin", new Object[0]));
			}

		}
	}

}

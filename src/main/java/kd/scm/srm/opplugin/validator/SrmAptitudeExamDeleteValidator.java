/*
 * Allows deletion only of aptitude exam rows whose type is "1"; a null type or any other value
 * adds an error and blocks the row.
 */
package kd.scm.srm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SrmAptitudeExamDeleteValidator extends AbstractValidator {

	public void validate() {
		ExtendedDataEntity[] data = getDataEntities();
		for (ExtendedDataEntity dataEntity : data) {
			DynamicObject dyo = dataEntity.getDataEntity();
			String type = dyo.getString("type");
			if (type == null || !type.equals("1")) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("非公开注册供应商不允许删除。",
						"SrmAptitudeExamDeleteValidator_0", "scm-srm-opplugin", new Object[] {}));
			}
		}
	}

}

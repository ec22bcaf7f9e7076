/*
 * Runs the shared check SrmCommonValidator.supRegValidator on every row and adds its message as an
 * error for each row whose result map has "succed" false.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.scm.common.util.SrmCommonValidator;
import kd.scm.common.validators.DealErrorInfoValidator;

/**
 * 协同注册校验器
 */
public class SrmSupplierRegValidator extends DealErrorInfoValidator {

	public void validate() {
		for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
			Map<String, Object> resultMap =SrmCommonValidator.supRegValidator(rowDataEntity);
			if(!(Boolean) resultMap.get("succed")) {
				this.addErrorMessage(rowDataEntity, String.valueOf(resultMap.get("message")) );
			}
		}
	}

}

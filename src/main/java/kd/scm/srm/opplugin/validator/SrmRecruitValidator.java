/*
 * Checks each entity against two rules and can report both. A non-blank phone must pass either the
 * exact mobile check or the landline check, and enddate must come strictly after billdate.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.ValidateMatchUtil;

/**
 * 校验联系电话格式及报名截止时间
 */
public class SrmRecruitValidator extends AbstractValidator {

	@Override
	public void validate() {

		for(ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			String phone = rowDataEntity.getDataEntity().getString("phone");
			// A blank phone is allowed; a value is rejected only when both pattern checks fail.
			if (StringUtils.isNotBlank(phone) && !ValidateMatchUtil.isMobileExact(phone) && !ValidateMatchUtil.isTel(phone))
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("填写的联系电话格式有误，请正确填写您的手机号码或固定电话。", "SrmRecruitValidator_0", "scm-srm-opplugin", new Object[0]));

			Date billDate = rowDataEntity.getDataEntity().getDate("billdate");
			Date endDate = rowDataEntity.getDataEntity().getDate("enddate");
			// after is strict, so an end time equal to the bill date is rejected.
			if (!endDate.after(billDate)){
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("报名截止时间须大于发布时间。", "SrmRecruitValidator_1", "scm-srm-opplugin", new Object[0]));
			}
		}
	}
}

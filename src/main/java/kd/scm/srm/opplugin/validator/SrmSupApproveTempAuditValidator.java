/*
 * Rejects temporary-admission bills whose expiry date is not at least one whole day after today's
 * date; bills with no expiry date are skipped.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.DateUtil;

/**
 * 准入临时生效校验类
 */
public class SrmSupApproveTempAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Formatting and re-parsing with "yyyy-MM-dd" drops the time of day, which gives today at
		// midnight.
		Date today = DateUtil.string2date(DateUtil.date2str(new Date(), "yyyy-MM-dd"), "yyyy-MM-dd");

		for (final ExtendedDataEntity rowData : dataEntities) {
			final DynamicObject dyo = rowData.getDataEntity();
			Date expirydate = dyo.getDate("expirydate");
			if (expirydate != null) {
				// Integer division counts whole days: an expiry of tomorrow at 00:00 gives
				// 86,400,000 / 86,400,000 = 1 and passes, while today at 18:00 gives 0 and is
				// rejected.
				int days = (int) ((expirydate.getTime() - today.getTime()) / (1000 * 60 * 60 * 24));
				if (days <= 0) {
					addErrorMessage(rowData,
							ResManager.loadKDString("失效日期需要大于单据当前日期。", "SrmSupApproveTempAuditValidator_0",
									"scm-srm-opplugin", new Object[0]));
				}
			}
		}
	}

}

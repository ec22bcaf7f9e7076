/*
 * Blocks disabling index classes that still have enabled, audited srm_index records. It also
 * blocks disabling a class whose long number is a prefix of one already blocked in the same batch.
 * The first pass must finish collecting blocked long numbers before the second pass compares every
 * other bill against them.
 */
package kd.scm.srm.opplugin.validator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 指标类别禁用校验器。
 */
public class SrmIndexClassDisableValidator extends AbstractValidator {

	private static final String ENABLE_VAL = "1";

	@Override
	public void validate() {
		// Built once and ANDed into each bill's own indexclass filter.
		QFilter commonFilter = new QFilter("enable", QCP.equals, ENABLE_VAL);
		commonFilter.and("status", QCP.equals, BillStatusEnum.AUDIT.getVal());
		// Used as a set: the key and the value are both the blocked bill's long number.
		Map<String, String> unDisableLongNumber = new HashMap<String, String>(8);
		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			QFilter pkFilter = new QFilter("indexclass", QCP.equals, rowDataEntity.getBillPkId());
			pkFilter.and(commonFilter);
			boolean isExist = QueryServiceHelper.exists("srm_index", new QFilter[] { pkFilter });
			if (isExist) {
				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("有启用的评估指标,不能禁用。", "SrmIndexClassDisableValidator_0", "scm-srm-opplugin", new Object[0]));
				String longNumber = rowDataEntity.getDataEntity().getString("longnumber");
				unDisableLongNumber.put(longNumber, longNumber);
			}
		}
		// Bills already blocked are skipped. Each other bill is reported if any blocked long
		// number starts with its own; for example, a blocked "01.02" blocks "01" in the same
		// batch.
		loop: for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			String longNumber = rowDataEntity.getDataEntity().getString("longnumber");
			if (null == unDisableLongNumber.get(longNumber)) {
				Iterator iterator = unDisableLongNumber.keySet().iterator();
				String number;
				do {

					if (!iterator.hasNext()) {
						// No blocked number matched, so this bill passes and the labelled continue
						// moves on to the next bill.
						continue loop;
					}

					number = (String) iterator.next();
				} while (!number.startsWith(longNumber));

				this.addErrorMessage(rowDataEntity, ResManager.loadKDString("下级节点禁用失败，上级节点无法禁用。", "SrmIndexClassDisableValidator_1", "scm-srm-opplugin", new Object[0]));
			}
		}

	}
}

/*
 * Checks each supplier certification bill: its member entry must mark at least one row as leader,
 * and when SrmCategoryConfigUtil reports the bill's org as category-configured, its category entry
 * must have at least one row.
 */
package kd.scm.srm.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.srm.common.util.SrmCategoryConfigUtil;

/**
 * @Description 供应商认证参评小组校验器
 */
public class SrmCertificationApplySubValidator extends AbstractValidator {
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject bill = extendedDataEntity.getDataEntity();
			DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("memberentity");
			// Only the count of leader rows is used; more than one leader is not rejected, so the
			// error fires only when no row has isleader set.
			List<Long> leader = new ArrayList<>();
			for (DynamicObject row : entryentity) {
				if (row.getBoolean("isleader")) {
					leader.add(row.getLong("id"));
				}
			}
			if (leader.size() < 1) {
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("需设置一位组长。", "SrmCertificationApplySubValidator_2", "scm-srm-opplugin"));
			}

			// 品类配置采购组织，则不能为空。
			DynamicObject org = extendedDataEntity.getDataEntity()
					.getDynamicObject("org");
			// The category entry is read only when this check is true; for other orgs an empty
			// category entry passes.
			Boolean isCategory = SrmCategoryConfigUtil.isCategory(org);
			if(isCategory) {
				DynamicObjectCollection categoryentity = extendedDataEntity.getDataEntity().getDynamicObjectCollection("categoryentity");
				if(CollectionUtils.isEmpty(categoryentity)) {
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("品类信息不能为空。", "SrmCertificationApplySubValidator_1", "scm-srm-opplugin"));
				}
			}
		}
	}
}

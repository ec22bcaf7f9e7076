/*
 * Validates sample notice bills, with or without a linked aptitude review. Both hooks require at
 * least one entry row, reject duplicate category/material rows, and check the supplier for
 * srm_samplenotify. When an aptitude id is present, the bill also gets aptitude number
 * verification through SrmBillVerifyUtil and a check of the entry send dates. Each failed check
 * adds an error and the remaining checks still run.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.SrmCommonValidator;
import kd.scm.srm.common.SrmBillVerifyUtil;

public class SrmSampleNotifyValidator extends AbstractSrmAptitudeNoValidator {

	@Override
	protected void validWhenAptitudeIdIsNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
		// The base class checks run before this notice-specific list.
		super.validWhenAptitudeIdIsNull(aptitudeId, rowDataEntity);
		DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
		long supplierId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("supplier"));
		// An empty or null entry adds an error but does not return early, so the duplicate and
		// supplier checks still run.
		if(rows==null||rows.size()==0) {
			this.addErrorMessage(rowDataEntity, ResManager.loadKDString("送样物料不能为空，请录入。", "SrmSampleNotifyValidator_0", "scm-srm-opplugin", new Object[0]));
		}
		Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rows, "category", "material", null);
		if(!(boolean)resultMap.get("succed")) {
			this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
		}
		if(!SrmBillVerifyUtil.verifySupplierId("srm_samplenotify", supplierId)) {
			this.addErrorMessage(rowDataEntity, ResManager.loadKDString("供应商不存在、未审核或被禁用，请重新录入。", "SrmSampleNotifyValidator_1", "scm-srm-opplugin", new Object[0]));
		}
	}

	@Override
	protected void validWhenAptitudeIdNoNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
		// Repeats the entry, duplicate and supplier checks of the other hook, since a bill takes
		// one path or the other.
		DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
		long supplierId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("supplier"));
		if(rows==null||rows.size()==0) {
			this.addErrorMessage(rowDataEntity, ResManager.loadKDString("送样物料不能为空，请录入。", "SrmSampleNotifyValidator_0", "scm-srm-opplugin", new Object[0]));
		}
		Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rows, "category", "material", null);
		if(!(boolean)resultMap.get("succed")) {
			this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
		}
		if(!SrmBillVerifyUtil.verifySupplierId("srm_samplenotify", supplierId)) {
			this.addErrorMessage(rowDataEntity, ResManager.loadKDString("供应商不存在、未审核或被禁用，请重新录入。", "SrmSampleNotifyValidator_1", "scm-srm-opplugin", new Object[0]));
		}
		// The aptitude check always uses SrmBillVerifyUtil here, with no new access flow switch.
		resultMap = SrmBillVerifyUtil.verifyAptitudeNo("srm_samplenotify", aptitudeId);
		if (!(Boolean)resultMap.get("succed")) {
			this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
		}

		// 批量发送样品校验
		resultMap = SrmCommonValidator.sampleDateValidator(rows, "senddate");
		if (!(Boolean) resultMap.get("succed")) {
			this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
		}
	}

}

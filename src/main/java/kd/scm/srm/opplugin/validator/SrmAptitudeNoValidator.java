/*
 * Keeps the base aptitude-number checks and adds one more when an aptitude id is present. It maps
 * the bill's biztype to a form key and verifies the aptitude number against that form.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;
import kd.scm.srm.opplugin.util.FlowNodeServiceUtil;

public class SrmAptitudeNoValidator extends AbstractSrmAptitudeNoValidator {

	@Override
	protected void validWhenAptitudeIdIsNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
		super.validWhenAptitudeIdIsNull(aptitudeId, rowDataEntity);

	}

	@Override
	protected void validWhenAptitudeIdNoNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
		super.validWhenAptitudeIdNoNull(aptitudeId, rowDataEntity);
		String billName = null;
		String bizType = rowDataEntity.getDataEntity().getString("biztype");
		// Business types "5", "4", "B", "3" and "6" map to form keys; any other value leaves
		// billName null and skips the extra check.
		switch (bizType) {
		case "5":
			billName = "srm_materialexam";
			break;
		case "4":
			billName = "srm_sampleexam";
			break;
		case "B":
			billName = "srm_samplenotify";
			break;
		case "3":
			billName = "srm_sceneexam";
			break;
		case "6":
			billName = "srm_supapprove";
			break;
		default:
		}
		if (billName != null) {
			Map<String, Object> resultMap;
			// 启用新准入流程时，送样通知单不使用新逻辑
			boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
			// The flow-node check, which also receives the bill itself, is used only when the new
			// access flow is enabled. The sample-notify type "B" always takes the older bill-based
			// check.
			if (enableNewAccessFlow && !"srm_samplenotify".equals(billName)) {
				resultMap = FlowNodeServiceUtil.verifyAptitudeNo(billName, aptitudeId,
						rowDataEntity.getDataEntity());
			} else {
				resultMap = SrmBillVerifyUtil.verifyAptitudeNo(billName, aptitudeId);
			}
			if (!(boolean) resultMap.get("succed")) {
				this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
			}
		}
	}

}

/*
 * Validates supplier admission bills on submit. Each bill with an aptitude record goes through
 * four independent checks. No two entry rows may share category and material; the supplier must
 * pass the existence check; the aptitude record must be valid; and the rows must fit the
 * aptitude's sample and material flags. Which aptitude check runs depends on whether the new
 * access flow is enabled, and each failure adds its own message.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;
import kd.scm.srm.opplugin.util.FlowNodeServiceUtil;

/**
 * 供应商准入提交操作校验器
 * 
 */
public class SrmSupApproveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {// 循环准入单集合
            DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            // The supplier id is read before the aptitude test, so it is computed even for bills
            // skipped below.
            long supplierId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("supplier")); // 准入的供应商ID
            DynamicObject aptitudeNo = rowDataEntity.getDataEntity().getDynamicObject("aptitudeno");
            // A bill without an aptitude record skips every check below, including the duplicate
            // and supplier checks.
            if (aptitudeNo == null) {
                continue;
            }
            long aptitudeId = SrmCommonUtil.getPkValue(aptitudeNo);
            boolean issample = aptitudeNo.getBoolean("issample");
            boolean ismaterial = aptitudeNo.getBoolean("ismaterial");

            // 校验条目相同的行
            Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rows, "category", "material",
                null);
            if (!(boolean) resultMap.get("succed")) {
                this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
            }

            // 校验供应商状态、准入资质
            if (!SrmBillVerifyUtil.verifySupplierId("srm_supapprove", supplierId)) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("供应商不存在、未审核或被禁用，请重新录入。",
                        "SrmSupApproveValidator_0", "scm-srm-opplugin", new Object[0]));
            }
            // The setting is read again for every bill in the batch.
            boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
            if (enableNewAccessFlow) {
                // The new-flow variant also receives the whole bill, while the old one sees only
                // the aptitude id.
                resultMap = FlowNodeServiceUtil.verifyAptitudeNo("srm_supapprove", aptitudeId,
                    rowDataEntity.getDataEntity());
            }
            else {
                resultMap = SrmBillVerifyUtil.verifyAptitudeNo("srm_supapprove", aptitudeId);
            }
            if (!(boolean) resultMap.get("succed")) {
                this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
            }

            // 校验录入条目，根据准入资质类型（是否使用样品、是否物料资质）
            resultMap = SrmBillVerifyUtil.verifyApproveEntry(rows, issample, ismaterial);
            if (!(boolean) resultMap.get("succed")) {
                this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
            }

        }
    }
}

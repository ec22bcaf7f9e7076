/*
 * Validates sample exam bills through the hooks of AbstractSrmAptitudeNoValidator. The hook for a
 * null aptitude id defers to the base class. The hook for a present id runs five independent
 * checks, each adding its own error without stopping the rest: duplicate category/material entry
 * rows, supplier validity for srm_sampleexam, aptitude number verification, sample notice
 * confirmation, and entry test dates. Every helper returns a map with "succed" and "message" keys.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.common.util.SrmCommonValidator;
import kd.scm.srm.common.SrmBillVerifyUtil;
import kd.scm.srm.opplugin.util.FlowNodeServiceUtil;

public class SrmSampleExamValidator extends AbstractSrmAptitudeNoValidator {

    @Override
    protected void validWhenAptitudeIdIsNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
        // Delegates unchanged, so bills without an aptitude id get only the base class checks.
        super.validWhenAptitudeIdIsNull(aptitudeId, rowDataEntity);
    }

    @Override
    protected void validWhenAptitudeIdNoNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
        DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        rowDataEntity.getDataEntity().getDynamicObject("aptitudeno");
        long supplierId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("supplier"));
        // 获取关联的送样通知单
        long notifyId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("notifyno"));
        Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rows, "category", "material", null);
        if (!(Boolean) resultMap.get("succed")) {
            this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
        }

        if (!SrmBillVerifyUtil.verifySupplierId("srm_sampleexam", supplierId)) {
            this.addErrorMessage(rowDataEntity, ResManager.loadKDString("供应商不存在、未审核或被禁用，请重新录入。",
                    "SrmSampleExamValidator_0", "scm-srm-opplugin", new Object[0]));
        }
        // The new access flow switch picks the verifier; FlowNodeServiceUtil also receives the
        // bill itself, while SrmBillVerifyUtil gets only the form key and id.
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        if (enableNewAccessFlow) {
            resultMap = FlowNodeServiceUtil.verifyAptitudeNo("srm_sampleexam", aptitudeId,rowDataEntity.getDataEntity());
        } else {
            resultMap = SrmBillVerifyUtil.verifyAptitudeNo("srm_sampleexam", aptitudeId);
        }
        if (!(Boolean) resultMap.get("succed")) {
            this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
        }

        // Receives both the aptitude id and the linked notice id; a failure adds the returned
        // message as it is.
        resultMap = SrmBillVerifyUtil.sampleNotifyHaveCfm(aptitudeId, notifyId);
        if (!(Boolean) resultMap.get("succed")) {
            this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
        }

        // 批量发送样品校验
        resultMap = SrmCommonValidator.sampleDateValidator(rows, "testdate");
        if (!(Boolean) resultMap.get("succed")) {
            // The date validator may report several problems in one message; splitting on "\n"
            // turns "a\nb" into two separate errors on the bill.
            String[] messages = resultMap.get("message").toString().split("\n");
            Stream.of(messages).forEach(message -> this.addErrorMessage(rowDataEntity, message));
        }

    }
}

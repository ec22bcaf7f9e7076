/*
 * Validates on-site inspection bills through three hooks of AbstractSrmAptitudeNoValidator.
 * validWhenAptitude adds inspection team checks after the base checks: every team row needs a
 * staff member, and the leader check runs only once at least one row has one. It then verifies the
 * category entries. The hook for a present aptitude id runs the base checks first. It then checks
 * duplicate category/material rows and the supplier for srm_sceneexam, and verifies the aptitude
 * number through FlowNodeServiceUtil when the new access flow is on, otherwise through
 * SrmBillVerifyUtil.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;
import kd.scm.srm.opplugin.util.FlowNodeServiceUtil;

public class SrmSceneExamValidator extends AbstractSrmAptitudeNoValidator {


    @Override
    protected void validWhenAptitudeIdIsNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
        // Delegates unchanged to the base class.
        super.validWhenAptitudeIdIsNull(aptitudeId, rowDataEntity);
    }

    @Override
    protected void validWhenAptitude(ExtendedDataEntity rowDataEntity) {
        super.validWhenAptitude(rowDataEntity);

        DynamicObjectCollection inspectentryentity =
            rowDataEntity.getDataEntity().getDynamicObjectCollection("inspectentryentity");
        // Becomes true once any team row has a staff member; it gates the leader check.
        boolean ok = false;
        // Each row without inspectstaff adds its own message, so two empty rows give two identical
        // errors; an empty team list adds none and skips the leader check.
        for (DynamicObject dyo : inspectentryentity) {
            if (dyo.getDynamicObject("inspectstaff") != null) {
                ok = true;
            } else {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请录入考察小组成员分录人员姓名。",
                    "SrmSceneExamValidator_1", "scm-srm-opplugin", new Object[0]));
            }
        }
        if (ok) {
            // Leader check over inspectentryentity using the isleader field; it runs only when
            // some staff row exists.
            Map<String, Object> resultMap = SrmCommonUtil.haveLeader(rowDataEntity, "isleader", "inspectentryentity");
            if (!(Boolean) resultMap.get("succed")) {
                this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
            }
        }

        DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        // Checks the category entries under the form key srm_aptitudeexam; a false result adds the
        // message asking for a purchase category.
        if (!SrmBillVerifyUtil.verifyCategoryEntry("srm_aptitudeexam", rows, rowDataEntity)) {
            this.addErrorMessage(rowDataEntity, ResManager.loadKDString("按品类引入时，请录入采购品类 。", "SrmSceneExamValidator_2", "scm-srm-opplugin", new Object[0]));
        }
    }

    @Override
    protected void validWhenAptitudeIdNoNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
        // Base checks for a present aptitude id run before the scene-specific ones.
        super.validWhenAptitudeIdNoNull(aptitudeId, rowDataEntity);
        DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
        long supplierId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("supplier"));

        Map<String, Object>  resultMap = SrmCommonUtil.isRepeatForEntry(rows, "category", "material", null);
        if (!(Boolean) resultMap.get("succed")) {
            this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
        }

        if (!SrmBillVerifyUtil.verifySupplierId("srm_sceneexam", supplierId)) {
            this.addErrorMessage(rowDataEntity, ResManager.loadKDString("供应商不存在、未审核或被禁用，请重新录入。",
                    "SrmSceneExamValidator_0", "scm-srm-opplugin", new Object[0]));
        }

        // The same switch as in the other validators chooses which helper verifies the aptitude
        // number.
        boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
        if (enableNewAccessFlow) {
            resultMap  = FlowNodeServiceUtil.verifyAptitudeNo("srm_sceneexam", aptitudeId, rowDataEntity.getDataEntity());
        } else {
            resultMap  = SrmBillVerifyUtil.verifyAptitudeNo("srm_sceneexam", aptitudeId);
        }
        if (!(Boolean)resultMap.get("succed")) {
            this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
        }
    }
}

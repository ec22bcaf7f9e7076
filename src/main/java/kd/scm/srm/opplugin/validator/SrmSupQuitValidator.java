/*
 * Checks each supplier-quit bill before submit with four independent checks on the bill header and
 * its quit-organization entry rows. None returns early, so one bill can collect several error
 * messages in one pass.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;

/**
 * 供应商退出功能的提交操作校验器
 *
 */
public class SrmSupQuitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
            // Read once and used only by the supplier status check below.
            long supplierId = SrmCommonUtil
                    .getPkValue(rowDataEntity.getDataEntity().getDynamicObject("supplier"));
            // 退出范围
            String scope = rowDataEntity.getDataEntity().getString("scope");
            // 供应商名称
            String supplier_name = rowDataEntity.getDataEntity().getString("supplier.name");
            //组织名称
            String org_name = rowDataEntity.getDataEntity().getString("org.name");
            // These rows feed both the duplicate quit-organization check and the partial-scope
            // check.
            DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            //整体退出时影响已引入组织，退出范围为部分时，不影响已引入组织
            if (!SrmBillVerifyUtil.quitOrgValid(rowDataEntity.getDataEntity())) {
                // The template is loaded first, then its %1 and %2 are filled with the supplier
                // and organization names read above.
                this.addErrorMessage(rowDataEntity, ResManager.loadResFormat(ResManager.loadKDString(
                        "供应商(%1)，采购组织(%2)已经被整体退出，不允许再次提交。", "SrmSupQuitValidator_02",
                        "scm-srm-opplugin", new Object[0]),
                        "SrmSupQuitValidator_02", "scm-srm-opplugin",  new Object[] {supplier_name, org_name}));
            }
            // Looks for repeated quitorg values across the rows; the map carries a succed flag and
            // a ready-made message.
            Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rows, "quitorg", null, null);
            // The flag is cast and unboxed directly, so the map must hold the succed key.
            if (!(Boolean) resultMap.get("succed")) {
                this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
            }
            if (!SrmBillVerifyUtil.verifySupplierId("srm_supquit", supplierId)) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString(
                        "供应商不存在、未审核或被禁用，请重新录入。", "SrmSupQuitValidator_0",
                        "scm-srm-opplugin", new Object[0]));
            }
            //退出范围为部分时，需要设置至少一条有效的退出组织
            if (!SrmBillVerifyUtil.verifyQuitOrgEntry("srm_supquit", rows, scope)) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("部分退出时，请录入有效退出组织 。", "SrmSupQuitValidator_3",
                        "scm-srm-opplugin", new Object[0]));
            }
        }
    }
}

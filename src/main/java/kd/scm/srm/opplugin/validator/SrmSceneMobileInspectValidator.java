/*
 * Validates mobile on-site inspection bills directly as an AbstractValidator, with no aptitude
 * hooks. Each bill must have a supplier and a complete review list, where every audit row has both
 * an inspection project and a judger. When SrmCategoryConfigUtil.isCategory holds for the bill's
 * org, every category row must name a category. A linked aptitude id is verified with the new
 * access flow switch. Each check adds its error independently, so one bill can collect several
 * messages.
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
import kd.scm.srm.common.util.SrmCategoryConfigUtil;
import kd.scm.srm.opplugin.util.FlowNodeServiceUtil;

public class SrmSceneMobileInspectValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] rowDataEntities = this.getDataEntities();
        for (ExtendedDataEntity rowDataEntity : rowDataEntities) {
        	DynamicObject dataEntity = rowDataEntity.getDataEntity();
        	DynamicObject supplier = dataEntity.getDynamicObject("supplier");
        	// A missing supplier adds an error but the other checks still run.
        	if(supplier == null) {
        		this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请先维护供应商。", "SrmSceneMobileInspectValidator_0", "scm-srm-opplugin", new Object[0]));
        	}
        	
        	DynamicObjectCollection auditEntryEntity = dataEntity.getDynamicObjectCollection("auditentryentity");
        	// The flag starts true for an empty list and turns true for any row lacking a project
        	// or judger. Two rows with the second missing its judger therefore give one error, not
        	// two.
        	boolean isAuditEntryEmpty = auditEntryEntity.isEmpty();
        	for (DynamicObject auditEntryRow : auditEntryEntity) {
        		DynamicObject inspectproject = auditEntryRow.getDynamicObject("inspectproject");
        		DynamicObject judger = auditEntryRow.getDynamicObject("judger");
        		if(inspectproject == null || judger == null) {
            		isAuditEntryEmpty = true;
            	}
        	}
        	if(isAuditEntryEmpty) {
        		this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请先维护评审信息中的考察项目和考察人员。", "SrmSceneMobileInspectValidator_1", "scm-srm-opplugin", new Object[0]));
        	}
        	
        	DynamicObject org = dataEntity.getDynamicObject("org");
        	// Category rows are required only when the org is category-configured; otherwise the
        	// entryentity rows are not inspected.
        	if (SrmCategoryConfigUtil.isCategory(org)) {
        		DynamicObjectCollection cagegoryEntryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            	// Same pattern as the audit rows: an empty list or any row without a category
            	// gives a single error.
            	boolean isCategoryEntryEmpty = cagegoryEntryEntity.isEmpty();
            	for (DynamicObject categoryEntryRow : cagegoryEntryEntity) {
            		DynamicObject category = categoryEntryRow.getDynamicObject("category");
            		if(category == null) {
                		isCategoryEntryEmpty = true;
                	}
            	}
            	if(isCategoryEntryEmpty) {
            		this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请先维护采购品类。", "SrmSceneMobileInspectValidator_2", "scm-srm-opplugin", new Object[0]));
            	}
			}
        	
        	// 关联资审
            long aptitudenoId = dataEntity.getLong("aptitudeno.id");
            if (aptitudenoId != 0) {
                Map<String, Object> resultMap;
                // New access flow passes the whole bill to FlowNodeServiceUtil; otherwise only the
                // form key and id go to SrmBillVerifyUtil.
                boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
    			if (enableNewAccessFlow) {
    				resultMap = FlowNodeServiceUtil.verifyAptitudeNo("srm_sceneexam", aptitudenoId, rowDataEntity.getDataEntity());
    			} else {
    				resultMap = SrmBillVerifyUtil.verifyAptitudeNo("srm_sceneexam", aptitudenoId);
    			}

                if (!(Boolean)resultMap.get("succed")) {
                    this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
                }
            }
		}
	}

}

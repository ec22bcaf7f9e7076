/*
 * Runs three checks on an entity handed over together with an aptitude id. The checks are: no
 * repeated category and material pair in entryentity, a usable supplier, and a valid aptitude
 * number. Each failed check adds its own message, so one entity can receive up to three.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;
import kd.scm.srm.opplugin.util.FlowNodeServiceUtil;

public class SrmMaterialExamValidator extends AbstractSrmAptitudeNoValidator {
	/**
	 *类别和物料重复性校验、供应商状态校验及资质编号校验
	 */
	@Override
	protected void validWhenAptitudeIdNoNull(long aptitudeId, ExtendedDataEntity rowDataEntity) {
		DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
		rowDataEntity.getDataEntity().getDynamicObject("aptitudeno");
		long supplierId = SrmCommonUtil.getPkValue(rowDataEntity.getDataEntity().getDynamicObject("supplier"));
		// The helper returns a map whose succed flag and message are read below; resultMap is then
		// reused for the aptitude check.
		Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rows, "category", "material", null);
		if(!(boolean) resultMap.get("succed")){
			this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
		}
		
		//校验关联的供应商状态：不存在、禁用或未审核，则提示下相应的报错信息；  
		if(!SrmBillVerifyUtil.verifySupplierId("srm_materialexam",supplierId)){
			this.addErrorMessage(rowDataEntity , ResManager.loadKDString("供应商不存在、未审核或被禁用，请重新录入。","SrmMaterialExamValidator_0","scm-srm-opplugin",new Object[0]));
		}
		
		// This switch picks the service that checks the aptitude number. The new-flow service also
		// receives the whole entity, while the other receives only the entity name and id.
		boolean enableNewAccessFlow = SrmCommonUtil.enableNewAccessFlow();
		if(enableNewAccessFlow){
			resultMap = FlowNodeServiceUtil.verifyAptitudeNo("srm_materialexam",aptitudeId,rowDataEntity.getDataEntity());
		}else {
            resultMap = SrmBillVerifyUtil.verifyAptitudeNo("srm_materialexam",aptitudeId); 
            
		}
        if(!(boolean) resultMap.get("succed")){
        	this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
        }	
	}
	
}

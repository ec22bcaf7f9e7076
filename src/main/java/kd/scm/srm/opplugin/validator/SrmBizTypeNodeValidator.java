/*
 * Checks that each access-node bill's entryentity contains every mandatory node number. The
 * mandatory numbers come from AccessNodeUtil.getNodeNumberMap(null, "1").
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.srm.common.util.AccessNodeUtil;

/**
 * 准入节点校验器：准入节点须包含所有必选节点
 *
 */
public class SrmBizTypeNodeValidator extends AbstractValidator {


	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = getDataEntities();

		// 必选节点
		Map<String, DynamicObject>  mandatoryNodeMap= AccessNodeUtil.getNodeNumberMap(null,"1");

		Set<String>  mandatoryNodeNumbers = mandatoryNodeMap.keySet();
		for (ExtendedDataEntity rowData : dataEntities) {
			DynamicObject dyo = rowData.getDataEntity();
			DynamicObjectCollection entryNodes = dyo.getDynamicObjectCollection("entryentity");
			Map<String, DynamicObject>  existNumberMap = AccessNodeUtil.getExistNumberMap(entryNodes);
			Set<String>  existNodeNumbers = existNumberMap.keySet();
			// 包含校验
			if (!existNodeNumbers.containsAll(mandatoryNodeNumbers)) {
				this.addErrorMessage(rowData, ResManager.loadKDString("准入节点中需要包含所有的必选节点，请添加。","SrmBizTypeNodeValidator_0", "scm-srm-opplugin"));

			}
		}


	}



}

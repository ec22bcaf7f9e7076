/*
 * Requires every aptitude exam to include all mandatory access nodes. The mandatory set comes from
 * AccessNodeUtil.getNodeNumberMap(null, "1"), keyed by business object number, with
 * srm_aptitudeexam itself removed. Each row's node entries are mapped to numbers by
 * AccessNodeUtil.getExistNumberMap, and a row missing any mandatory number gets one error.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.srm.common.constant.SrmConstant;
import kd.scm.srm.common.util.AccessNodeUtil;

public class SrmAptitudeExamNodeValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Map<String, DynamicObject> mandatoryNodeMap = AccessNodeUtil.getNodeNumberMap(null,"1");
        // 资质评审单数据不进行校验
        mandatoryNodeMap.remove("srm_aptitudeexam");
        Set<String> mandatoryNodeNumbers = mandatoryNodeMap.keySet();
        // 对单据头就行处理
        for (ExtendedDataEntity rowData : dataEntities) {
            DynamicObject dyo = rowData.getDataEntity();
            // 获取供应商准入流程数据实体的结点实体数组
            DynamicObjectCollection entryNodes = dyo.getDynamicObjectCollection(SrmConstant.ENTRY_NODE);
            Map<String, DynamicObject> existNumberMap = AccessNodeUtil.getExistNumberMap(entryNodes);
            Set<String> existNodeNumbers = existNumberMap.keySet();
            // containsAll is true for an empty mandatory set, so rows pass when no mandatory nodes
            // remain; extra non-mandatory nodes are allowed.
            if (!existNodeNumbers.containsAll(mandatoryNodeNumbers)) {
                this.addErrorMessage(rowData,
                        ResManager.loadKDString("准入节点中需要包含所有的必选节点，请添加。",
                                "SrmAptitudeExamNodeValidator_0", "scm-srm-opplugin", new Object[0]));
            }
        }
    }

}

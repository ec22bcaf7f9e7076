/*
 * Requires a supplier change bill to have at least one entry row, or at least one attachment in a
 * configured change attachment field, before it can be submitted.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.AttachmentUtil;
import kd.scm.srm.common.util.SupplierChgConfigFieldsUtil;

/**
 * 供应商变更需求提交操作校验器
 * 
 */
public class SrmSupChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            boolean flag = false;
            // The map is loaded again for each bill; each key and its value name two attachment
            // fields, and both are searched on this bill.
            Map<String, String> chgAttachFieldsMap = SupplierChgConfigFieldsUtil.getChgAttachFieldsMap(true);
            for(Map.Entry<String,String> entry : chgAttachFieldsMap.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // The cast requires the bill's primary key to be a Long.
                DynamicObjectCollection oldAttachCol = AttachmentUtil.getAttachements("srm_supchange", (Long) rowDataEntity.getBillPkId(), key, "id");
                DynamicObjectCollection newAttachCol = AttachmentUtil.getAttachements("srm_supchange", (Long) rowDataEntity.getBillPkId(), value, "id");
                // The loop keeps querying after flag is set because nothing breaks out; one
                // non-empty field in any pair is enough.
                if((null!=oldAttachCol&& oldAttachCol.size() >0) || (null!=newAttachCol&& newAttachCol.size() >0)){
                    flag = true;
                }
            }
            DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            // For example, a bill with no entry rows but one attachment in a configured field
            // passes, while a bill with neither gets the error.
            if ((rows == null || rows.size() == 0) && !flag){
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("变更单的分录不能为空或变更后的附件内容不能为空。",
                    "SrmSupChangeValidator_0", "scm-srm-opplugin", new Object[0]));
            }
        }
    }

}

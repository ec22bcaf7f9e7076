/*
 * Stops re-running the supplier registration audit split task while that task is still running or
 * has failed, adding one error per affected bill.
 */
package kd.scm.srm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 供应商注册-供应商信息同步为执行中时进行操作校验
 *
 */
public class SrmSupplierRegAuditSplitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity data : dataEntities) {
            //获取当前单据实体
            DynamicObject dataEntity = data.getDataEntity();
            //用于判断是否能重试
            String executeresult = dataEntity.getString("executeresult");
            // The blank check keeps null or empty results out of equals; code 2 refuses a repeat
            // run of a task that is still executing.
            if (StringUtils.isNotBlank(executeresult) && executeresult.equals("2")) {
                this.addErrorMessage(data, ResManager.loadKDString("任务执行中，不允许重复执行。",
                        "SrmSupplierRegAuditSplitValidator_0", "scm-srm-opplugin",
                        new Object[0]));
            } else if (StringUtils.isNotBlank(executeresult) && executeresult.equals("3")) {
                // Code 3 directs the user to retry from the list's execution result instead; any
                // other value passes.
                this.addErrorMessage(data, ResManager.loadKDString("任务执行失败，请点击列表执行结果重试当前任务。",
                        "SrmSupplierRegAuditSplitValidator_1", "scm-srm-opplugin",
                        new Object[0]));
            }
        }
    }
}

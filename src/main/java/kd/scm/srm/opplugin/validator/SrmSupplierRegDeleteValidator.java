/*
 * Rejects deleting a supplier registration bill whose task result code is 2 or 3, reporting one
 * error per such bill; blank or other codes allow deletion.
 */
package kd.scm.srm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 供应商注册-删除供应商时验证任务执行结果
 *
 */
public class SrmSupplierRegDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject dataEntity = data.getDataEntity();
            // Read as a string code; isNotBlank below guards null and empty values before equals
            // is called.
            String executeresult = dataEntity.getString("executeresult");    //获取任务执行结果
            //单据为执行中 => 不允许删除
            if (StringUtils.isNotBlank(executeresult) && executeresult.equals("2")) {
                this.addErrorMessage(data, ResManager.loadKDString("任务执行中，不允许删除。",
                        "SrmSupplierRegDeleteValidator_1", "scm-srm-opplugin",
                        new Object[0]));
            } else if (StringUtils.isNotBlank(executeresult) && executeresult.equals("3")) {
                // Code 3 asks the user to inspect the execution details and retry before deleting;
                // the two branches exclude each other, so a bill gets at most one error here.
                this.addErrorMessage(data, ResManager.loadKDString("任务执行失败，无法删除，请点击列表执行结果查看执行详情，解决异常后重试。",
                        "SrmSupplierRegDeleteValidator_2", "scm-srm-opplugin",
                        new Object[0]));
            }
        }
    }
}

/*
 * Blocks undoing a supplier registration review when its task execution result is one of three
 * stored dropdown codes, adding one error per such bill; other codes pass silently.
 */
package kd.scm.srm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 供应商注册审核-任务执行结果为执行中、执行失败、已完成无法撤销
 *
 */
public class SrmSupRegUnSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObj = dataEntity.getDataEntity();
            String executeresult = dataObj.getString("executeresult");    //获取任务执行结果
            // Only codes 2, 3 and 4 are rejected; any other value, including an empty string,
            // passes without an error.
            if (executeresult.equals("2") || executeresult.equals("3") || executeresult.equals("4")) {
                StringBuilder msg = new StringBuilder();
                StringBuilder statusText = new StringBuilder();

                // The branch picks the localized status word for the code, which the condition
                // above guarantees is one of the three.
                if (executeresult.equals("2")) {
                // 根据数据库里保存的下拉值进行判断
                    statusText.append(ResManager.loadKDString("执行中", "SrmSupRegUnSubmitValidator_0",
                            "scm-srm-opplugin", new Object[0]));
                } else if (executeresult.equals("3")) {
                    statusText.append(ResManager.loadKDString("执行失败", "SrmSupRegUnSubmitValidator_1",
                            "scm-srm-opplugin", new Object[0]));
                } else if (executeresult.equals("4")) {
                    statusText.append(ResManager.loadKDString("已完成", "SrmSupRegUnSubmitValidator_2",
                            "scm-srm-opplugin", new Object[0]));
                }

                // The status word fills the %1 placeholder, so code 3, for example, puts the
                // execution-failed text into the template.
                msg.append(ResManager.loadResFormat(ResManager.loadKDString("任务%1，不允许撤销，请关注执行结果。",
                            "SrmSupRegUnSubmitValidator_3", "scm-srm-opplugin", new Object[0]),
                            "SrmSupRegUnSubmitValidator_3", "scm-srm-opplugin", new Object[] {statusText.toString()}));
                this.addErrorMessage(dataEntity, msg.toString());
            }
        }
    }
}

/*
 * Allows re-running automatic scoring only on evaluation tasks that contain at least one
 * automatically scored indicator. It gathers the ids of entry rows whose indicator scoretype is
 * "9" and adds an error to each task where that list is empty. The ids themselves are used only
 * for this emptiness test.
 */
package kd.scm.srm.opplugin.validator;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;

/**
 * 重新自动评分操作校验器
 */
public class SrmScoreAutomaticValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObjectCollection indexs = dataEntity.getDataEntity().getDynamicObjectCollection("entry");
            // The constant is placed first in the comparison, so a row with no scoretype simply
            // fails the filter.
            List<Long> autoIndexs = indexs.stream().filter(x -> "9".equals(x.getString("index.scoretype"))).map(
                    x -> x.getLong("index.id")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(autoIndexs)) {
                // 评估任务中有自动评估的指标，才允许重新自动评分
                this.addErrorMessage(dataEntity, ResManager.loadResFormat(ResManager.loadKDString(
                        "评估任务中有自动评估指标的，才允许重新自动评分，请重新选择。",
                        "SrmScoreAutomaticValidator_0", "scm-srm-opplugin", new Object[0]), "SrmScoreAutomaticValidator_0", "scm-srm-opplugin", new Object[0]));
            }
        }
    }
}

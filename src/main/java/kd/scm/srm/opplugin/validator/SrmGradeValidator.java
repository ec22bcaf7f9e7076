/*
 * Checks evaluation-grade bills that have grade rows. A single row with a 0–0 range is rejected,
 * evagrade values must not repeat, and scorefrom must strictly decrease from row to row. Each
 * failure adds its own error, so a bill can collect several.
 */
package kd.scm.srm.opplugin.validator;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.SrmCommonUtil;

public class SrmGradeValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject obj = rowDataEntity.getDataEntity();
            DynamicObjectCollection gradeRows = obj.getDynamicObjectCollection("entryentity");

            if (gradeRows == null || gradeRows.size() == 0) {
                continue;
            }

            // 是否出现了0到0
            if (gradeRows.size() == 1) {
                DynamicObject row = gradeRows.get(0);
                if (row != null) {
                    BigDecimal scorefrom = row.getBigDecimal("scorefrom");
                    BigDecimal scoreto = row.getBigDecimal("scoreto");
                    if (BigDecimal.ZERO.compareTo(scorefrom) == 0 && BigDecimal.ZERO.compareTo(scoreto) == 0) {
                        this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请正确填写评估得分区间。", "SrmGradeValidator_2", "scm-srm-opplugin"));
                    }
                }
            }

            // 评估等级不能重复
            Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(gradeRows, "evagrade", null, null);
            if (!(boolean) resultMap.get("succed")) {
                // The helper's message is added as-is, without the newline stripping used in the
                // evaluation-plan validator.
                this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
            }

            // 评估得分值必须小于上一行数据的评估得分值
            for (int i = 0; i < gradeRows.size(); i++) {
                BigDecimal currentValue = gradeRows.get(i).getBigDecimal("scorefrom");
                BigDecimal previousValue = i > 0 ? gradeRows.get(i - 1).getBigDecimal("scorefrom") : BigDecimal.valueOf(999999999);
                if (currentValue.compareTo(previousValue) >= 0) {
                    // The reported number is i + 1, the 1-based position of the offending row.
                    this.addErrorMessage(rowDataEntity, ResManager.loadResFormat(ResManager.loadKDString("第 %1 行的 评估得分值 必须小于上一行", "SrmGradeValidator_1", "scm-srm-opplugin"), "SrmGradeValidator_1", "scm-srm-opplugin", i + 1));
                }
            }
        }
    }
}

/*
 * Checks scoring-standard bills before they are saved or submitted. Each bill needs at least one
 * indicator row, and no indicator may repeat. When the bill's flags ask for it, the indicator
 * weights must sum to exactly 100 and the scorer assignment must be consistent. Every failing
 * check adds its own message, so one bill can report several problems; only an empty indicator
 * entry stops the later checks.
 */
package kd.scm.srm.opplugin.validator;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.srm.common.SrmBillVerifyUtil;

/**
 * 评分标准提交保存校验类
 */
public class SrmSchemeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject obj = rowDataEntity.getDataEntity();
            DynamicObjectCollection indexRows = obj.getDynamicObjectCollection("entryentity");
            // The scorer entry is read for every bill but is used only when isscorer is set.
            DynamicObjectCollection scorerRows = obj.getDynamicObjectCollection("entry_scorer");
            if (indexRows == null || indexRows.size() == 0) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("请输入评估指标。", "SrmSchemeValidator_0", "scm-srm-opplugin", new Object[0]));
                // 行数为0，不走后续的校验了
                continue;
            }
            // 校验评估指标是否重复
            Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(indexRows, "index", null,
                    null);
            // The helper reports through a map: "succed" holds the pass flag and "message" holds
            // the text to show when it is false.
            if (!(boolean) resultMap.get("succed")) {
                this.addErrorMessage(rowDataEntity, resultMap.get("message").toString());
            }
            // 校验权重是否等于100
            if (obj.getBoolean("ishundred")) {
                BigDecimal sumWeight = BigDecimal.ZERO;
                for (DynamicObject row : indexRows) {
                    BigDecimal weight = row.getBigDecimal("weight");
                    sumWeight = sumWeight.add(weight);
                }
                // compareTo ignores scale, so weights 30, 30 and 40.00 give 100.00 and pass, where
                // equals would reject them.
                if (sumWeight.compareTo(BigDecimal.TEN.multiply(BigDecimal.TEN)) != 0) {
                    this.addErrorMessage(rowDataEntity, ResManager.loadKDString("指标权重之和应为100。", "SrmSchemeValidator_3", "scm-srm-opplugin", new Object[0]));
                }
            }
            // 指标分配
            if (rowDataEntity.getDataEntity().getBoolean("isscorer")) {
                // resultMap is reused here; the scorer check gets both entries and returns one
                // text that may hold several lines.
                resultMap = SrmBillVerifyUtil.verifyScorerEntry(indexRows, scorerRows);
                if (!(boolean) resultMap.get("succed")) {
                    // 按行拆分错误信息，逐条提示
                    String[] messages = resultMap.get("message").toString().split("\n");
                    Stream.of(messages).forEach(message -> this.addErrorMessage(rowDataEntity, message));
                }
            }
        }
    }

}

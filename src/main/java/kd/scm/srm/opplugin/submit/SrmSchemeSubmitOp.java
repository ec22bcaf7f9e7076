/*
 * Lists the fields loaded for a scheme submit and registers SrmSchemeValidator, which checks the
 * scheme before submission with those fields present. The fields are the total score, the scorer
 * and percentage flags, the assessment entries with index and weight, and the scorer entries with
 * class, scorer and weight.
 */
package kd.scm.srm.opplugin.submit;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.srm.opplugin.validator.SrmSchemeValidator;

public class SrmSchemeSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 设置需要加载的属性
        List<String> keys = e.getFieldKeys();
        // 总分
        keys.add("score");
        // 评分人数
        keys.add("isscorer");

        // 取百分比
        keys.add("ishundred");
        // 考核设置
        keys.add("entryentity");
        // Both entries are listed as whole entities as well as by their sub-fields, so their rows
        // and the named columns are loaded together.
        keys.add("entry_scorer");
        keys.add("entry_scorer.seq");
        keys.add("entryentity.index");
        keys.add("entryentity.weight");

        // 评分人
        keys.add("entry_scorer.indexclass");
        keys.add("entry_scorer.scorer");
        keys.add("entry_scorer.scorerweight");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 提交前，需要进行的基础校验
        e.addValidator(new SrmSchemeValidator());
    }
}

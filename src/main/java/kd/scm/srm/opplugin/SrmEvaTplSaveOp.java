/*
 * Save operation plugin for evaluation templates: it loads no extra fields, does nothing before
 * the transaction, and registers SrmEvaTplSaveValidator and SrmEvaPlanBatchSubmitValidator for the
 * save.
 */
package kd.scm.srm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.srm.opplugin.validator.SrmEvaPlanBatchSubmitValidator;
import kd.scm.srm.opplugin.validator.SrmEvaTplSaveValidator;

/**
 * @Desc 评估模板保存
 *
 */
public final class SrmEvaTplSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    /**
     * Both validators are attached on every run of this operation, the save check first and the
     * batch submit check second.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 保存校验
        e.addValidator(new SrmEvaTplSaveValidator());
        // 批量提交校验
        e.addValidator(new SrmEvaPlanBatchSubmitValidator());
    }
}

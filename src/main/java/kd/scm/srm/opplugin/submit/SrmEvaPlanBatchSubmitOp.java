/*
 * Runs the batch submit of a supplier evaluation plan. It loads the header dates, calculation rule
 * and the supplier entry and sub-entry fields, then registers SrmEvaPlanBatchSubmitValidator to
 * check them. It changes no data itself.
 */
package kd.scm.srm.opplugin.submit;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.srm.opplugin.validator.SrmEvaPlanBatchSubmitValidator;

/**
 * @Description 供应商评价提交操作校验
 */
public class SrmEvaPlanBatchSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * The entry fields use "entryentity." paths and the sub-entry fields use "subentryentity."
     * paths. "entryentity" and "subentryentity" are also added whole, so the row collections are
     * loaded too.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        /*业务单据编号*/
        e.getFieldKeys().add("bizbillno");
        /*评分计算规则*/
        e.getFieldKeys().add("evamethod");
        /*供应商分录*/
        e.getFieldKeys().add("entryentity");
        /*子分录-评价指标分类*/
        e.getFieldKeys().add("subentryentity");
        /*评价物料类别*/
        e.getFieldKeys().add("entryentity.category");
        /*评价物料*/
        e.getFieldKeys().add("entryentity.material");
        /*评价供应商*/
        e.getFieldKeys().add("entryentity.supplier");
        /*评价方案*/
        e.getFieldKeys().add("entryentity.scheme");
        /*权重策略*/
        e.getFieldKeys().add("entryentity.weightstrategy");
        /*评分等级*/
        e.getFieldKeys().add("entryentity.grade");
        /*指标分类*/
        e.getFieldKeys().add("subentryentity.indexclass");
        /*评估人*/
        e.getFieldKeys().add("subentryentity.scorer");
        /*评分权重*/
        e.getFieldKeys().add("subentryentity.scorerweight");

        /*评估日期从*/
        e.getFieldKeys().add("datetimefrom");
        /*评估日期至*/
        e.getFieldKeys().add("datetimeto");
    }

    /**
     * 注册服务端校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // This is the only server-side check registered for this operation.
        e.addValidator(new SrmEvaPlanBatchSubmitValidator());
    }

}

/*
 * Runs the submit of a group supplier evaluation plan. It loads the plan's header, supplier,
 * scorer, organisation-weighting and evaluation-dimension fields. Two validators are registered:
 * SrmGroupEvaPlanSubmitValidator and SrmEvaPlanBatchSubmitValidator. At the start of the
 * transaction, each supplier row's "subentryentity" rows are cleared for plans whose "evamethod"
 * is "A". The class is final, so this behaviour cannot be altered by subclassing.
 */
package kd.scm.srm.opplugin.submit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.srm.opplugin.validator.SrmEvaPlanBatchSubmitValidator;
import kd.scm.srm.opplugin.validator.SrmGroupEvaPlanSubmitValidator;

/**
 * @Description 集团供应商评价提交操作,提审的提交策略
 */
public final class SrmGroupEvaPlanSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * These keys are used both when loading fields and when clearing rows in
     * beginOperationTransaction.
     */
    private static final  String EVAMETHOD = "evamethod";
    private static final  String SUBENTRY = "subentryentity";

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> keys = e.getFieldKeys();
        /** 单据状态 **/
        keys.add("bizstatus");
        /** 计划执行日期 **/
        keys.add("billdate");
        /** 计划终止日期 **/
        keys.add("finishdate");
        /** 问题单据从 **/
        keys.add("datefrom");
        /** 问题单据止 **/
        keys.add("dateto");
        /** 评价方案名称 **/
        keys.add("scheme");
        /** 评价供应商（集合）**/
        keys.add("entryentity");
        /** 供应商Id  条件关联（分录）**/
        keys.add("entry_scorer.seq");
        keys.add("entryentity.supplier");
        /** 评分人及权重信息 **/
        keys.add("entry_scorer");
        /** 评分人指标分类  条件关联（分录）**/
        keys.add("entry_scorer.indexclass");
        /** 评价供应商  条件关联（分录）**/
        keys.add("entry_scorer.scorer");
        /** 评分人权重 **/
        keys.add("entry_scorer.scorerweight");
        /** 评价方法  **/
        keys.add("evamethod");
        /** 评价指标以及指标值  **/
        keys.add("entryentity.subentryentity");
        /** 评价物料类别 **/
        keys.add("category");
        /** 评价物料 **/
        keys.add("entryentity.subentryentity.material");
        /** 组织综合评分取值方式  **/
        keys.add("avgcal");
        /** 评价组织权重 **/
        keys.add("orgweight");
        /** 评估模式 **/
        keys.add("type");
        /*评估日期*/
        keys.add("datetimefrom");
        // "datetimeto" is paired with "datetimefrom" so that both ends of the evaluation period
        // are loaded.
        keys.add("datetimeto");
        /** 集团供应商评价 **/
        keys.add("entryentity1.evaorg");
        // The "entryentity1" rows contribute the evaluating organisation and person of the group
        // evaluation.
        keys.add("entryentity1.evaperson");
        // 评价维度分录
        keys.add("evasupentry.evacategory");
        // The remaining "evasupentry" paths load each evaluation-dimension row's material,
        // supplier, scheme, weight strategy and grade alongside its category.
        keys.add("evasupentry.evamaterial");
        keys.add("evasupentry.evasupplier");
        keys.add("evasupentry.evascheme");
        keys.add("evasupentry.weightstrategy");
        keys.add("evasupentry.evagrade");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // This runs inside the transaction, so the cleared sub-entries are saved with the
        // submitted plan.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String evamethod = dataEntity.getString(EVAMETHOD);
            // Only an "evamethod" equal to "A" clears rows. A null or any other code keeps every
            // sub-entry.
            if ("A".equals(evamethod)) {
                DynamicObjectCollection suppleirs = dataEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject suppleir : suppleirs) {
                    //评分计算规则为"交会评价物料小类"时，评价物料按小类进行汇总。则需要清空评价物料选择信息。
                    DynamicObjectCollection subEntry = suppleir.getDynamicObjectCollection(SUBENTRY);
                    // An empty sub-entry collection is skipped. A non-empty one, for example with
                    // three material rows, is emptied entirely.
                    if (!CollectionUtils.isEmpty(subEntry)) {
                        subEntry.clear();
                    }
                }
            }
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	// The group-specific validator is registered first and the batch validator second. Both
    	// run before the transaction begins.
    	e.addValidator(new SrmGroupEvaPlanSubmitValidator());
    	e.addValidator(new SrmEvaPlanBatchSubmitValidator());
    }
}

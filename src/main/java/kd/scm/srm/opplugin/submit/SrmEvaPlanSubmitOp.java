/*
 * Runs the submit of a supplier evaluation plan. It loads the plan's header, supplier entry,
 * scorer entry and nested material fields, then registers SrmEvaPlanValidator. At the start of the
 * transaction it clears every supplier row's "subentryentity" rows when the plan's "evamethod" is
 * "A". Plans with any other method are saved with their sub-entries unchanged.
 */
package kd.scm.srm.opplugin.submit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.srm.opplugin.validator.SrmEvaPlanValidator;

/**
 * 【SRM】供应商评价计划提交操作,提审，重新下达执行的提交策略
 *
 */
public class SrmEvaPlanSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * The keys are shared by onPreparePropertys and beginOperationTransaction, so the field read
     * is the same one that was loaded.
     */
    private static final String EVAMETHOD = "evamethod";
    private static final String SUBENTRY = "subentryentity";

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
        // Each supplier row's "supplier" field is loaded alongside the scorer entry's "seq",
        // indexclass, scorer and weight fields.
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
        // "bizbillno" is loaded for the registered validator or later steps to read.
        keys.add("bizbillno");

    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        for (ExtendedDataEntity extendedDataEntity :
                validExtDataEntities) {
                DynamicObject obj = extendedDataEntity.getDataEntity() ;
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Changes made here happen inside the operation transaction, so the cleared rows are
        // persisted together with the submit.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String evamethod = dataEntity.getString(EVAMETHOD);
            // Only the exact string "A" triggers clearing. Any other value, or a null from
            // getString, leaves the rows as they are.
            if ("A".equals(evamethod)) {
                DynamicObjectCollection suppleirs = dataEntity.getDynamicObjectCollection("entryentity");
                for (DynamicObject suppleir : suppleirs) {
                    //评分计算规则为"交会评价物料小类"时，评价物料按小类进行汇总。则需要清空评价物料选择信息。
                    DynamicObjectCollection subEntry = suppleir.getDynamicObjectCollection(SUBENTRY);
                    // Clearing happens only when a supplier row actually has sub-entry rows. A row
                    // with two material lines, for example, ends with zero.
                    if (!CollectionUtils.isEmpty(subEntry)) {
                        subEntry.clear();
                    }
                }
            }
        }
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Validation runs before beginOperationTransaction, so only plans that pass this check
        // have their sub-entries cleared.
        e.addValidator(new SrmEvaPlanValidator());
    }
}

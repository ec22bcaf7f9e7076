/*
 * After the operation's transaction, starts automatic scoring for a single evaluation plan
 * (srm_evaplan) or batch plan (srm_evaplan_batch). It collects the indexes whose scoretype is "9",
 * either from the plan's detail rows or from the schemes on the batch's entries. It then queries
 * the matching scores through SrmAutoScoreService and pushes the scoring task on a pooled thread.
 * If the push reports failure, the score bills tied to the plan are unaudited and deleted, and an
 * error is raised on that thread.
 */
package kd.scm.srm.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.srm.common.formula.SrmAutoFormulaResp;
import kd.scm.srm.opplugin.validator.SrmEvaplanPushValidtor;
import kd.scm.srm.service.SrmAutoScoreService;

/**
 * 在评估计划或批量评估计划上触发自动评估任务
 *
 */
public class SrmEvaplanAutomaticOp extends AbstractOperationServicePlugIn {
    private Log log = LogFactory.getLog(getClass().getName());

    /**
     * One service instance per plugin, used on the operation thread for the score query and inside
     * the pooled task for the push.
     */
    SrmAutoScoreService srmAutoScoreService = new SrmAutoScoreService();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Makes these plan fields available on the entity that is later handed to
        // pushAutoscoreTask.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("scheme");
        fieldKeys.add("scheme.entryentity");
        fieldKeys.add("org");
        fieldKeys.add("entryentity.supplier");
        fieldKeys.add("evamethod");
        fieldKeys.add("datetimeto");
        fieldKeys.add("datetimefrom");
        fieldKeys.add("datefrom");
        fieldKeys.add("dateto");
        fieldKeys.add("billstatus");
        fieldKeys.add("bizstatus");
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {

        // 获取实体数据
        final DynamicObject[] dataEntities = e.getDataEntities();
        // Exactly one plan is allowed: none returns quietly, and more than one throws. The message
        // is localized and then formatted with no arguments.
        List<Long> ids = new ArrayList<>(1);
        for (DynamicObject dataEntity : dataEntities) {
            ids.add(dataEntity.getLong("id"));
        }
        if (ids.size() == 0) {
            return;
        } else if (ids.size() != 1) {
            throw new KDBizException(ResManager.loadResFormat(
                ResManager.loadKDString("只能选择一条评估计划。", "SrmEvaplanAutomaticOp_0", "scm-srm-opplugin", new Object[0]),
                "SrmEvaplanAutomaticOp_0", "scm-srm-opplugin", new Object[0]));
        }

        List<Long> autoIndex = new ArrayList<>(10);

        // The entity name picks where indexes come from; any other entity leaves the list empty,
        // and the method returns after logging.
        String billName = dataEntities[0].getDynamicObjectType().getName();
        if ("srm_evaplan".equals(billName)) {
            // Detail rows are matched by billid to the plan id; only rows whose index scoretype is
            // "9" contribute their index id.
            DynamicObjectCollection indexDetails = QueryServiceHelper.query("srm_evaplan_detail",
                "billid,index,index.scoretype",
                new QFilter[] {new QFilter("billid", "=", ids.get(0))});
            autoIndex =
                indexDetails.stream().filter(x -> "9".equals(x.getString("index.scoretype"))).map(x -> x.getLong("index"))
                    .collect(Collectors.toList());
        } else if ("srm_evaplan_batch".equals(billName)) {
            // Each row is one batch entry; its scheme ids are gathered into a set so each scheme
            // is queried once.
            DynamicObjectCollection srm_evaplan_batch =
                QueryServiceHelper.query("srm_evaplan_batch", "id,entryentity.scheme",
                    new QFilter[] {new QFilter("id", "=", ids.get(0))});
            Set<Long> schemeIdSet = new HashSet<>(16);
            for (DynamicObject evaplanBatchRow : srm_evaplan_batch) {
                long schemeId = evaplanBatchRow.getLong("entryentity.scheme");
                schemeIdSet.add(schemeId);
            }
            DynamicObjectCollection srm_scheme =
                QueryServiceHelper.query("srm_scheme", "entryentity.index,entryentity.index.scoretype",
                    new QFilter[] {new QFilter("id", "in", schemeIdSet)});

            // Indexes are added per scheme entry, so an index used by two schemes appears twice in
            // the list.
            for (DynamicObject schemeRow : srm_scheme) {
                long indexId = schemeRow.getLong("entryentity.index");
                String indexScoretype = schemeRow.getString("entryentity.index.scoretype");
                if ("9".equals(indexScoretype)) {
                    autoIndex.add(indexId);
                }
            }
        }
        if (CollectionUtils.isEmpty(autoIndex)) {
            log.info("SrmEvaplanAutomaticOp autoIndex is null");
            return;
        }
        // Scores are read on the operation thread before the task is queued; the task uses this
        // result and the plan id held in ids.
        DynamicObjectCollection scores = srmAutoScoreService.queryScoreByAutoIndex(ids.get(0), autoIndex);
        // The push is handed to the thread pool under this task name, so the operation does not
        // wait for its response.
        ThreadPools.executeOnce("SrmScoreRptRemarkOp_AutoScore", new Runnable() {
            @Override
            public void run() {
                SrmAutoFormulaResp srmAutoFormulaResp = srmAutoScoreService.pushAutoscoreTask(dataEntities[0], scores);
                // A null response leads to no action; only a response that reports failure
                // triggers cleanup and the error.
                if (Objects.nonNull(srmAutoFormulaResp) && !srmAutoFormulaResp.getSuccess()) {
                    DynamicObjectCollection scoreBills = QueryServiceHelper.query("srm_score", "id",
                        new QFilter[] {new QFilter("taskbillid", "=", ids.get(0))});
                    if (!CollectionUtils.isEmpty(scoreBills)) {
                        // The same options, which set ishasright and skip data permission
                        // filtering and strict mode, serve both the unaudit and the delete.
                        OperateOption operateOption = OperateOption.create();
                        operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
                        operateOption.setVariableValue("skipCheckDataPermission",
                            String.valueOf(Boolean.TRUE)); // 设置跳过数据权限过滤
                        operateOption.setVariableValue("isStrict", String.valueOf(Boolean.FALSE)); // 非严格执行
                        Object[] scoreIds = scoreBills.stream().map(x -> x.getLong("id")).toArray();
                        OperationResult unaudit =
                            OperationServiceHelper.executeOperate("unaudit", "srm_score", scoreIds, operateOption);
                        // Delete is tried only after unaudit succeeds. A failure in either step is
                        // only logged, and the error below is still raised.
                        if (unaudit.isSuccess()) {
                            OperationResult delete =
                                OperationServiceHelper.executeOperate("delete", "srm_score", scoreIds, operateOption);
                            if (!delete.isSuccess()) {
                                log.info("SrmEvaplanAutomaticOp delete score is fail :"
                                    + delete.getAllErrorOrValidateInfo());
                            }
                        } else {
                            log.info("SrmEvaplanAutomaticOp unaudit score is fail :"
                                + unaudit.getAllErrorOrValidateInfo());
                        }
                    }
                    // The response message fills the %1 placeholder of the localized text.
                    throw new KDBizException(ResManager.loadResFormat(
                        ResManager.loadKDString("自动评估指标下发失败：%1", "SrmEvaplanAutomaticOp_1", "scm-srm-opplugin",
                            new Object[0]), "SrmEvaplanAutomaticOp_1", "scm-srm-opplugin",
                        new Object[] {srmAutoFormulaResp.getMessage()}));
                }
            }
        });
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SrmEvaplanPushValidtor());
    }

}

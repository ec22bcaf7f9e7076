/*
 * Scores formula indexes on score tasks in several steps. Rows are selected by plan or by task
 * ids, and each row's formula is resolved to a value. The values are then written to the matching
 * scorer rows, and all tasks are saved in one call. pushAutoscoreTask reports a failure as a
 * response, which the other two entry points turn into an exception.
 */
package kd.scm.srm.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.srm.common.formula.SrmAutoFormulaResp;
import kd.scm.srm.common.formula.utils.AutoFormulaUtils;

/**
 * Automatic scoring of the score-task rows whose index is scored by formula (scoretype "9"): each scorer row
 * (entry.subentry) gets the value of its index's formula (srm_index.formulaid) and counts as scored. No business
 * data reaches the formulas here, so a formula gives its default result (the stored marker means none).
 */
public class SrmAutoScoreService {
    private static final String PROJECT = "scm-srm-service";
    /**
     * The aliases entryid, detailid and formulaid flatten the entry and subentry ids, so each
     * query row stands for one scorer row.
     */
    private static final String SCORE_FIELDS = "id,entry.index.id entryid,entry.subentry.id detailid,"
            + "entry.index.formulaid formulaid,material,supplier,category";

    /** Score rows of the plan's tasks for the given indexes. */
    public DynamicObjectCollection queryScoreByAutoIndex(Long planId, List<Long> autoIndexIds) {
        // Unlike the task-id path, this does not restrict rows to scoretype 9; the given index ids
        // decide which rows are included.
        return QueryServiceHelper.query("srm_score", SCORE_FIELDS,
                new QFilter[] {new QFilter("taskbillid", "=", planId), new QFilter("entry.index", "in", autoIndexIds)});
    }

    public SrmAutoFormulaResp pushAutoscoreTask(DynamicObject plan, DynamicObjectCollection scores) {
        // values maps each scorer row id to its score, and scoreIds collects the distinct task ids
        // to load.
        Map<Long, BigDecimal> values = new HashMap<>();
        Set<Object> scoreIds = new HashSet<>();
        for (DynamicObject row : scores) {
            BigDecimal value = formulaValue(row.getLong("formulaid"));
            // The first row without a value ends the run with a failure naming its formula id,
            // before any task is loaded or saved.
            if (value == null) {
                return new SrmAutoFormulaResp(false, ResManager.loadResFormat(ResManager.loadKDString(
                        "指标公式(%1)没有计算结果。", "SrmAutoScoreService_0", PROJECT), "SrmAutoScoreService_0", PROJECT,
                        row.getString("formulaid")));
            }
            values.put(row.getLong("detailid"), value);
            scoreIds.add(row.get("id"));
        }
        DynamicObject[] tasks = BusinessDataServiceHelper.load(scoreIds.toArray(), EntityMetadataCache.getDataEntityType("srm_score"));
        for (DynamicObject task : tasks) {
            for (DynamicObject entry : task.getDynamicObjectCollection("entry")) {
                for (DynamicObject scorer : entry.getDynamicObjectCollection("subentry")) {
                    // Scorer rows that were not in the query, such as those of other indexes, find
                    // no value and are left untouched.
                    BigDecimal value = values.get(scorer.getLong("id"));
                    if (value != null) {
                        scorer.set("value", value);
                        scorer.set("scorerscored", true);
                    }
                }
            }
        }
        // All tasks are saved together, only after every scorer row has been set.
        SaveServiceHelper.save(tasks);
        return new SrmAutoFormulaResp(true, null);
    }

    public void pushAutoTask(DynamicObject plan, DynamicObjectCollection scores) {
        SrmAutoFormulaResp resp = pushAutoscoreTask(plan, scores);
        // Turns a failed response into a business exception that carries its message.
        if (!resp.getSuccess()) {
            throw new KDBizException(resp.getMessage());
        }
    }

    /** Scores the formula indexes of the given score tasks. */
    public void pushAutoScoreTaskByTaskId(List<Long> scoreIds) {
        // Null or empty input does nothing.
        if (scoreIds == null || scoreIds.isEmpty()) {
            return;
        }
        // Only entries whose index is scored by formula (scoretype 9) are queried.
        pushAutoTask(null, QueryServiceHelper.query("srm_score", SCORE_FIELDS,
                new QFilter[] {new QFilter("id", "in", scoreIds), new QFilter("entry.index.scoretype", "=", "9")}));
    }

    /** The formula's first default result that is set, or null. */
    private BigDecimal formulaValue(long formulaId) {
        for (DynamicObject row : QueryServiceHelper.query("srm_calformula", "entryentity.defaultresult",
                new QFilter("id", "=", formulaId).toArray())) {
            BigDecimal value = row.getBigDecimal("entryentity.defaultresult");
            // A null default or the stored marker counts as no result. Because compareTo ignores
            // scale, -999999999.9999990 is skipped just like -999999999.999999.
            if (value != null && value.compareTo(AutoFormulaUtils.DEFALULT_VALUE_VAL) != 0) {
                return value;
            }
        }
        // A null here makes pushAutoscoreTask fail for the whole batch.
        return null;
    }
}

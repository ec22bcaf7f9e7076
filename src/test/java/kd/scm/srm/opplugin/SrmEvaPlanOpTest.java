/*
 * Covers the srm_evaplan lifecycle. Audit splits plan 40 into one srm_evaplan_detail per supplier.
 * Release runs on worker threads and creates one srm_score task per supplier, and
 * ThreadPools.awaitAll waits for it. Unpush deletes the tasks. The formula index I9 is scored
 * automatically from calculation formula 50. When that scoring fails, the released tasks are
 * removed again. The refusal test reseeds single records between calls, so each check sees a state
 * changed by the previous loadRecords.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;
import kd.bos.threads.ThreadPools;
import kd.scm.srm.common.formula.utils.AutoFormulaUtils;

/** E04 evaluation plan: submit, audit, release (plan -> score tasks), unaudit, unpush; E06 automatic indexes. */
public class SrmEvaPlanOpTest {
    @Before
    public void setUp() {
        Host.reset();
        // Two audited suppliers (30 and 31) share one scorer, user 7, who holds all the weight for
        // index class 11.
        Host.loadRecords(Map.of(
                "bos_user", List.of(Map.of("id", 7, "number", "u7", "name", "Ann")),
                "srm_indexclass", List.of(Map.of("id", 11, "number", "C1")),
                "srm_indextype", List.of(Map.of("id", 5, "number", "T")),
                "srm_index", List.of(Map.of("id", 1, "number", "I1", "indexclass", 11, "indextype", 5, "scoretype", "1"),
                        Map.of("id", 9, "number", "I9", "indexclass", 11, "indextype", 5, "scoretype", "9", "formulaid", 50)),
                "srm_calformula", List.of(Map.of("id", 50, "entryentity", List.of(Map.of("defaultresult", 88)))),
                "srm_scheme", List.of(Map.of("id", 20, "number", "S1", "entryentity",
                        List.of(Map.of("index", 1, "weight", 60), Map.of("index", 9, "weight", 40)))),
                "bd_supplier", List.of(Map.of("id", 30, "number", "V1", "name", "Acme", "status", "C"),
                        Map.of("id", 31, "number", "V2", "name", "Bolt", "status", "C")),
                "srm_evaplan", List.of(Map.of("id", 40, "billno", "EP1", "billdate", "2024-01-01", "finishdate", "2024-02-01",
                        "datefrom", "2023-01-01", "dateto", "2023-12-31", "scheme", 20,
                        "entryentity", List.of(Map.of("supplier", 30), Map.of("supplier", 31)),
                        "entry_scorer", List.of(Map.of("indexclass", 11, "scorer", 7, "scorerweight", 100))))));
    }

    private static OperationResult run(String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, "srm_evaplan", ids, null);
    }

    private static void ok(OperationResult result) {
        assertTrue(result.getMessage(), result.isSuccess());
    }

    private static String plan(String field) {
        return Host.find("srm_evaplan", 40L).getString(field);
    }

    @Test
    public void aPlanIsAuditedReleasedAsAutoScoredTasksAndUnpushed() throws InterruptedException {
        ok(run("submit", 40L));
        ok(run("audit", 40L));
        assertEquals("B", plan("bizstatus"));
        // Audit writes one detail record per supplier row: two rows give two records.
        assertEquals(2, Host.all("srm_evaplan_detail").size());
        ok(run("pushandsave", 40L));
        ThreadPools.awaitAll();
        List<DynamicObject> scores = Host.all("srm_score");
        assertEquals(2, scores.size());
        // The second task belongs to the second supplier row, 31.
        DynamicObject task = scores.get(1);
        assertEquals(31L, task.getLong("supplier.id"));
        assertEquals("B", task.getString("bizstatus"));
        assertEquals("C", plan("bizstatus"));
        DynamicObjectCollection rows = task.getDynamicObjectCollection("entry");
        assertEquals(7L, rows.get(0).getDynamicObjectCollection("subentry").get(0).getLong("scorer.id"));
        DynamicObject auto = rows.get(1).getDynamicObjectCollection("subentry").get(0);
        // The formula index row is valued at the formula's default 88 and is already marked as
        // scored, with no person involved.
        assertEquals(88, auto.getBigDecimal("value").intValue());
        assertTrue(auto.getBoolean("scorerscored"));

        ok(run("unpush", 40L));
        // Unpush removes every score task and returns the plan to "B". Releasing a second time
        // then succeeds.
        assertTrue(Host.all("srm_score").isEmpty());
        assertEquals("B", plan("bizstatus"));
        ok(run("pushandsave", 40L));
    }

    @Test
    public void aFailedAutoScoreTakesTheReleasedTasksBack() throws InterruptedException {
        // Reloading formula 50 with AutoFormulaUtils.DEFALULT_VALUE_VAL as its default result
        // makes automatic scoring fail. After the wait, no score task may remain.
        Host.loadRecords(Map.of("srm_calformula", List.of(Map.of("id", 50,
                "entryentity", List.of(Map.of("defaultresult", AutoFormulaUtils.DEFALULT_VALUE_VAL))))));
        ok(run("submit", 40L));
        ok(run("audit", 40L));
        ok(run("pushandsave", 40L));
        ThreadPools.awaitAll();
        assertTrue(Host.all("srm_score").isEmpty());
    }

    @Test
    public void refusals() {
        // Supplier 31 is reseeded at status "B". Submit then fails with a message naming the
        // supplier as not audited.
        Host.loadRecords(Map.of("bd_supplier", List.of(Map.of("id", 31, "number", "V2", "name", "Bolt", "status", "B"))));
        OperationResult result = run("submit", 40L);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("供应商“Bolt”不是“审核”状态"));
        // Releasing an unaudited plan is refused with a message that mentions the pending-release
        // plan status.
        assertTrue(run("pushandsave", 40L).getMessage().contains("计划状态为“待下达”"));

        // Scheme 20 is reseeded without index rows, so audit is refused and asks for the scheme's
        // index entries.
        Host.loadRecords(Map.of("srm_scheme", List.of(Map.of("id", 20, "number", "S1"))));
        assertTrue(run("audit", 40L).getMessage().contains("请填写评估方案的指标分录"));

        // Plan 40 is reseeded with only its statuses, and task 60 is set to "E". Unpush is then
        // refused because a report is already in preliminary review or approved.
        Host.loadRecords(Map.of("srm_evaplan", List.of(Map.of("id", 40, "billstatus", "C", "bizstatus", "C")),
                "srm_score", List.of(Map.of("id", 60, "taskbillid", 40, "bizstatus", "E"))));
        assertTrue(run("unpush", 40L).getMessage().contains("存在已初审或已核准的评估报告"));
        // Unaudit is not blocked by that task, and it sets bizstatus back to "A".
        ok(run("unaudit", 40L));
        assertEquals("A", plan("bizstatus"));
    }
}

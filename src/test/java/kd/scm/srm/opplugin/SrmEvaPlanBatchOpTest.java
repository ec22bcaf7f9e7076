/*
 * Covers the srm_evaplan_batch lifecycle: spreading scorer weights evenly, submit, audit, release
 * into srm_score tasks, taking the release back, urging scorers and ending the plan through
 * srm_evaplanbatch_end. The seeded scheme 20 has two indexes. I1 is scored by people. I9 has
 * scoretype "9" and a formula whose default result is 88, so its score value is filled in without
 * a scorer. Release runs on worker threads, so ThreadPools.awaitAll must run before the released
 * state is read. The end step writes its termination opinion back to both the score task and the
 * plan.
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

/** E05 batch plan: even weights, submit, audit, release, end, urge, unaudit. */
public class SrmEvaPlanBatchOpTest {
    @Before
    public void setUp() {
        Host.reset();
        // Plan 70 has one evaluation object (supplier 30 on scheme 20) with three scorers for
        // index class 11 and weightstrategy "A".
        Host.loadRecords(Map.of(
                "bos_user", List.of(Map.of("id", 7, "number", "u7"), Map.of("id", 8, "number", "u8"), Map.of("id", 6, "number", "u6")),
                "srm_indexclass", List.of(Map.of("id", 11, "number", "C1", "name", "Quality")),
                "srm_indextype", List.of(Map.of("id", 5, "number", "T")),
                "srm_index", List.of(Map.of("id", 1, "number", "I1", "indexclass", 11, "indextype", 5, "scoretype", "1"),
                        Map.of("id", 9, "number", "I9", "indexclass", 11, "indextype", 5, "scoretype", "9", "formulaid", 50)),
                "srm_calformula", List.of(Map.of("id", 50, "entryentity", List.of(Map.of("defaultresult", 88)))),
                "srm_scheme", List.of(Map.of("id", 20, "number", "S1", "entryentity",
                        List.of(Map.of("index", 1, "weight", 60), Map.of("index", 9, "weight", 40)))),
                "bd_supplier", List.of(Map.of("id", 30, "number", "V1", "name", "Acme", "status", "C")),
                "srm_evaplan_batch", List.of(Map.of("id", 70, "billno", "EB1", "entryentity", List.of(Map.of(
                        "supplier", 30, "scheme", 20, "weightstrategy", "A", "subentryentity", List.of(
                                Map.of("indexclass", 11, "scorer", 7), Map.of("indexclass", 11, "scorer", 8),
                                Map.of("indexclass", 11, "scorer", 6))))))));
    }

    private static OperationResult run(String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, "srm_evaplan_batch", ids, null);
    }

    /**
     * Passing the result message as the assertion text makes a failed operation show its reason.
     */
    private static void ok(OperationResult result) {
        assertTrue(result.getMessage(), result.isSuccess());
    }

    @Test
    public void aBatchPlanIsWeightedReleasedAndEnded() throws InterruptedException {
        ok(run("avgweight", 70L));
        DynamicObjectCollection scorers = Host.find("srm_evaplan_batch", 70L).getDynamicObjectCollection("entryentity").get(0)
                .getDynamicObjectCollection("subentryentity");
        // toPlainString keeps the scale, so the third of three scorers must be stored as exactly
        // 33.3400, with four decimal places.
        assertEquals("33.3400", scorers.get(2).getBigDecimal("scorerweight").toPlainString());
        ok(run("submit", 70L));
        ok(run("audit", 70L));
        assertEquals("B", Host.find("srm_evaplan_batch", 70L).getString("bizstatus"));
        ok(run("pushandsave", 70L));
        // Without this wait the release may not have finished, and bizstatus would not yet be "C".
        ThreadPools.awaitAll();
        assertEquals("C", Host.find("srm_evaplan_batch", 70L).getString("bizstatus"));
        // Unpush returns the plan to "B", which lets the second release run.
        ok(run("unpush", 70L));
        assertEquals("B", Host.find("srm_evaplan_batch", 70L).getString("bizstatus"));
        ok(run("pushandsave", 70L));
        ThreadPools.awaitAll();
        List<DynamicObject> scores = Host.all("srm_score");
        // One evaluation object yields one score bill after the second release.
        assertEquals(1, scores.size());
        DynamicObject task = scores.get(0);
        assertEquals("B", task.getString("bizstatus"));
        DynamicObjectCollection rows = task.getDynamicObjectCollection("entry");
        assertEquals(3, rows.get(0).getDynamicObjectCollection("subentry").size());
        // Entry row 0 is the scorer-rated index and lists all three scorers in seed order, so
        // position 1 is user 8. Row 1 is the formula index, which carries the default result 88.
        assertEquals(8L, rows.get(0).getDynamicObjectCollection("subentry").get(1).getLong("scorer.id"));
        assertEquals(88, rows.get(1).getDynamicObjectCollection("subentry").get(0).getBigDecimal("value").intValue());

        ok(run("sendurgemessage", 70L));
        // A second urge straight after the first is refused with a "too frequent" message.
        assertTrue(run("sendurgemessage", 70L).getMessage().contains("操作频繁"));

        // The end bill shares the plan's id. It is passed as an object rather than an id, so the
        // cfmopinion set here is the value the confirm operation reads.
        DynamicObject end = Host.find("srm_evaplanbatch_end", 70L);
        end.set("cfmopinion", "Supplier left");
        ok(OperationServiceHelper.executeOperate("confirm", "srm_evaplanbatch_end", new Object[] {end}, null));
        task = Host.find("srm_score", task.getPkValue());
        assertEquals("Z", task.getString("bizstatus"));
        assertEquals("Supplier left", task.getString("termination"));
        assertEquals("Z", Host.find("srm_evaplan_batch", 70L).getString("bizstatus"));
    }

    @Test
    public void endingTaskBillsOfSeveralGroupPlansWritesBackEachGroupPlan() {
        // Batch plans 72 to 75 point to group plans 84 to 87, and each has an srm_scorerpt report
        // at "G".
        Host.loadRecords(Map.of(
                "srm_groupevaplan", List.of(Map.of("id", 84), Map.of("id", 85), Map.of("id", 86), Map.of("id", 87)),
                "srm_evaplan_batch", List.of(Map.of("id", 72, "groupevaplanno", 84), Map.of("id", 73, "groupevaplanno", 85),
                        Map.of("id", 74, "groupevaplanno", 86), Map.of("id", 75, "groupevaplanno", 87)),
                "srm_score", List.of(Map.of("id", 62, "taskbillid", 72), Map.of("id", 63, "taskbillid", 73)),
                "srm_scorerpt", List.of(Map.of("id", 52, "taskbillid", 72, "bizstatus", "G"), Map.of("id", 53, "taskbillid", 73, "bizstatus", "G"),
                        Map.of("id", 54, "taskbillid", 74, "bizstatus", "G"), Map.of("id", 55, "taskbillid", 75, "bizstatus", "G"))));
        // 72 and 73 have score bills, 74 and 75 have none.
        ok(OperationServiceHelper.executeOperate("confirm", "srm_evaplanbatch_end", new Object[] {72L, 73L}, null));
        // This second call covers the plans with no score bill. Each group plan must still be
        // flagged cansumcalculate.
        ok(OperationServiceHelper.executeOperate("confirm", "srm_evaplanbatch_end", new Object[] {74L, 75L}, null));
        for (long id = 84; id <= 87; id++) {
            assertTrue("group plan " + id, Host.find("srm_groupevaplan", id).getBoolean("cansumcalculate"));
        }
    }

    @Test
    public void submitRefusesRepeatedObjectsAndUnauditRestarts() {
        // Bill 71 is already audited ("C"/"B") and repeats supplier 30 on scheme 20 in two object
        // rows.
        Host.loadRecords(Map.of("srm_evaplan_batch", List.of(Map.of("id", 71, "billno", "EB2", "billstatus", "C", "bizstatus", "B",
                "entryentity", List.of(Map.of("supplier", 30, "scheme", 20), Map.of("supplier", 30, "scheme", 20))))));
        OperationResult result = run("submit", 71L);
        assertFalse(result.isSuccess());
        // The refusal names the second object row as the repeat.
        assertTrue(result.getMessage().contains("评估对象分录第2行评估维度重复"));
        // The bill's audited state still allows unaudit, which sets bizstatus back to "A".
        ok(run("unaudit", 71L));
        assertEquals("A", Host.find("srm_evaplan_batch", 71L).getString("bizstatus"));
    }
}

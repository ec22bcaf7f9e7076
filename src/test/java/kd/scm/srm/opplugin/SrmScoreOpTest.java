/*
 * Runs the srm_score operations save, reautoscore and rescore through OperationServiceHelper
 * against records seeded in Host. Index 1 is scored by hand. Index 9, with scoretype "9", points
 * at formula 50, whose first entry row gives a default result of 77. Task 60 has bizstatus "Z" and
 * rows for both indexes; task 61 has no status and only index 1. Both tasks belong to plan 40,
 * which owns one attachment in its attachmentpanel.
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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;
import kd.bos.threads.ThreadPools;

/** E08 score task: save copies the plan's attachments, automatic score, re-score of an ended task. */
public class SrmScoreOpTest {
    @Before
    public void setUp() {
        Host.reset();
        Host.loadRecords(Map.of(
                "bos_user", List.of(Map.of("id", 7, "number", "u7")),
                "srm_index", List.of(Map.of("id", 1, "number", "I1", "scoretype", "1"),
                        Map.of("id", 9, "number", "I9", "scoretype", "9", "formulaid", 50)),
                "srm_calformula", List.of(Map.of("id", 50, "entryentity", List.of(Map.of("defaultresult", 77)))),
                "srm_evaplan", List.of(Map.of("id", 40, "billno", "EP1", "billstatus", "C", "bizstatus", "D")),
                "bos_attachment", List.of(Map.of("id", 5, "name", "plan.pdf", "entitynum", "srm_evaplan", "billpkid", "40",
                        "attachkey", "attachmentpanel")),
                "srm_score", List.of(Map.of("id", 60, "taskbillid", 40, "bizstatus", "Z", "sumscore", 70, "entry", List.of(
                        Map.of("index", 1, "manscore", 70, "subentry", List.of(Map.of("scorer", 7, "value", 70, "note", "ok", "scorerscored", true))),
                        Map.of("index", 9, "subentry", List.of(Map.of("scorerweight", 100))))),
                        Map.of("id", 61, "taskbillid", 40, "entry", List.of(Map.of("index", 1))))));
    }

    /**
     * run passes all given ids as one batch on srm_score, with no operate option.
     */
    private static OperationResult run(String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, "srm_score", ids, null);
    }

    /**
     * scorer returns the first subentry row under entry row number row. In task 60, row 0 is index
     * 1 and row 1 is index 9.
     */
    private static DynamicObject scorer(DynamicObject task, int row) {
        return task.getDynamicObjectCollection("entry").get(row).getDynamicObjectCollection("subentry").get(0);
    }

    @Test
    public void savingATaskCopiesThePlansAttachments() {
        assertTrue(run("save", 61L).isSuccess());
        // The query looks for an attachment whose entitynum is srm_score, which is the copy made
        // on save. billpkid is stored as text, so task 61 appears as "61".
        DynamicObject file = QueryServiceHelper.queryOne("bos_attachment", "name,billpkid",
                new kd.bos.orm.query.QFilter("entitynum", "=", "srm_score").toArray());
        assertEquals("plan.pdf", file.getString("name"));
        assertEquals("61", file.getString("billpkid"));
    }

    @Test
    public void automaticScoreFillsTheFormulaIndexesOnly() {
        // On task 60, reautoscore writes the formula default 77 into the index 9 row.
        assertTrue(run("reautoscore", 60L).isSuccess());
        assertEquals(77, scorer(Host.find("srm_score", 60L), 1).getBigDecimal("value").intValue());
        // Task 61 has no bizstatus, so reautoscore refuses it, with a message about the state in
        // which a re-score is allowed.
        OperationResult refused = run("reautoscore", 61L);
        assertFalse(refused.isSuccess());
        assertTrue(refused.getMessage().contains("才允许重新自动评分"));
    }

    @Test
    public void reScoringAnEndedTaskMakesAFreshCopy() throws InterruptedException {
        assertTrue(run("rescore", 60L, 61L).isSuccess());
        // ThreadPools.awaitAll waits for pool tasks started by the operation, so the copy is in
        // Host before the records are counted.
        ThreadPools.awaitAll();
        List<DynamicObject> tasks = Host.all("srm_score");
        // Three tasks means one copy was added. Its "ok" note reset and its formula row show it
        // was made from task 60, the one with bizstatus "Z".
        assertEquals(3, tasks.size());
        DynamicObject copy = tasks.get(2);
        assertEquals("B", copy.getString("bizstatus"));
        // The copy clears the scorer's note and scorerscored flag but fills the formula index
        // again with 77. Plan 40 moves from "D" to "C".
        assertEquals("", scorer(copy, 0).getString("note"));
        assertFalse(scorer(copy, 0).getBoolean("scorerscored"));
        assertEquals(77, scorer(copy, 1).getBigDecimal("value").intValue());
        assertEquals("C", Host.find("srm_evaplan", 40L).getString("bizstatus"));
    }
}

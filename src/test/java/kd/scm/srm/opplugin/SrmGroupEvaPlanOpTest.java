/*
 * Covers the srm_groupevaplan lifecycle. Audit pushes one srm_evaplan for each evaluation org row
 * and releases its srm_score tasks. The reject operation terminates those plans and tasks with the
 * given opinion. The sumcalculate operation weighs each org's srm_scorerpt sumscore by orgweight,
 * maps the total to a grade through srm_grade 90, and writes an srm_groupscorerpt report. Because
 * scheme 20 has synsupgrade set, the grade also goes into the supplier's entry_grade. Two urge
 * operations are each refused when repeated at once.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

/** E07 group plan: submit, audit (push and release), terminate, composite score and grade, urges. */
public class SrmGroupEvaPlanOpTest {
    @Before
    public void setUp() {
        Host.reset();
        // Map.of takes at most ten key/value pairs and this map already holds ten, so grade is
        // added through put on a mutable copy.
        Map<String, Object> plan = new HashMap<>(Map.of("id", 80, "billno", "GP1", "type", "2", "avgcal", true,
                "scheme", 20, "billdate", "2024-01-01", "finishdate", "2024-02-01",
                "entryentity", List.of(Map.of("supplier", 30)),
                "entry_scorer", List.of(Map.of("indexclass", 11, "scorer", 7, "scorerweight", 100)),
                "entryentity1", List.of(Map.of("evaorg", 100, "evaperson", 7, "orgweight", 60),
                        Map.of("evaorg", 101, "evaperson", 7, "orgweight", 40))));
        // Grade 90 maps scores from 90 up to 101 to grade 91 and scores from 80 up to 90 to grade
        // 92.
        plan.put("grade", 90);
        Host.loadRecords(Map.of(
                "bos_user", List.of(Map.of("id", 7, "number", "u7")),
                "bos_org", List.of(Map.of("id", 100, "number", "O1"), Map.of("id", 101, "number", "O2")),
                "srm_indexclass", List.of(Map.of("id", 11, "number", "C1")),
                "srm_indextype", List.of(Map.of("id", 5, "number", "T")),
                "srm_index", List.of(Map.of("id", 1, "number", "I1", "indexclass", 11, "indextype", 5, "scoretype", "1")),
                "srm_scheme", List.of(Map.of("id", 20, "number", "S1", "synsupgrade", true,
                        "entryentity", List.of(Map.of("index", 1, "weight", 100)))),
                "bd_supplier", List.of(Map.of("id", 30, "number", "V1", "name", "Acme", "status", "C")),
                "srm_evagrade", List.of(Map.of("id", 91, "number", "A"), Map.of("id", 92, "number", "B")),
                "srm_grade", List.of(Map.of("id", 90, "number", "G", "entryentity", List.of(
                        Map.of("evagrade", 91, "scorefrom", 90, "scoreto", 101), Map.of("evagrade", 92, "scorefrom", 80, "scoreto", 90)))),
                "srm_groupevaplan", List.of(plan)));
    }

    private static OperationResult run(String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, "srm_groupevaplan", ids, null);
    }

    private static void ok(OperationResult result) {
        assertTrue(result.getMessage(), result.isSuccess());
    }

    @Test
    public void auditPushesAPlanPerOrgAndReleasesItsTasks() throws InterruptedException {
        ok(run("submit", 80L));
        ok(run("audit", 80L));
        List<DynamicObject> plans = Host.all("srm_evaplan");
        // One plan per org row: orgs 100 and 101 give two audited plans ("C") and two score tasks.
        assertEquals(2, plans.size());
        assertEquals(101L, plans.get(1).getLong("org.id"));
        assertEquals("C", plans.get(1).getString("billstatus"));
        List<DynamicObject> scores = Host.all("srm_score");
        assertEquals(2, scores.size());
        assertEquals(7L, scores.get(0).getDynamicObjectCollection("entry").get(0).getDynamicObjectCollection("subentry").get(0)
                .getLong("scorer.id"));

        // A batch audit cancelled by a later plan's failed push leaves this plan submitted with its bills pushed.
        DynamicObject group = Host.find("srm_groupevaplan", 80L);
        group.set("billstatus", "B");
        Host.store(group);
        // The group plan is stored back as submitted ("B") and audited again. The counts stay at
        // two, so a plan whose bills were already pushed is not pushed twice.
        ok(run("audit", 80L));
        assertEquals(2, Host.all("srm_evaplan").size());
        assertEquals(2, Host.all("srm_score").size());

        group = Host.find("srm_groupevaplan", 80L);
        group.set("cfmopinion", "Stopped");
        // Reject gets the object with cfmopinion set. Each plan ends at "Z", and each task takes
        // the opinion as its termination text with cfmstatus "Z".
        ok(OperationServiceHelper.executeOperate("reject", "srm_groupevaplan", new Object[] {group}, null));
        assertEquals("Z", Host.find("srm_evaplan", plans.get(0).getPkValue()).getString("bizstatus"));
        assertEquals("Stopped", Host.find("srm_score", scores.get(1).getPkValue()).getString("termination"));
        assertEquals("Z", Host.find("srm_score", scores.get(1).getPkValue()).getString("cfmstatus"));
    }

    @Test
    public void theCompositeScoreWeighsTheOrgsReportsAndSetsTheSupplierGrade() {
        // Plan 40 belongs to org 100 with sumscore 80, and plan 41 belongs to org 101 with
        // sumscore 90. Both reports are at "G".
        Host.loadRecords(Map.of(
                "srm_evaplan", List.of(Map.of("id", 40, "groupevaplanno", 80, "bizstatus", "C"),
                        Map.of("id", 41, "groupevaplanno", 80, "bizstatus", "C")),
                "srm_scorerpt", List.of(Map.of("id", 50, "taskbillid", 40, "org", 100, "supplier", 30, "scheme", 20, "sumscore", 80, "bizstatus", "G"),
                        Map.of("id", 51, "taskbillid", 41, "org", 101, "supplier", 30, "scheme", 20, "sumscore", 90, "bizstatus", "G"))));
        DynamicObject group = Host.find("srm_groupevaplan", 80L);
        // With avgcal false the org weights apply: 80 × 60% + 90 × 40% = 48 + 36 = 84.00. Grade 90
        // places 84 in the 80-to-90 range, giving grade 92.
        group.set("avgcal", false);
        ok(OperationServiceHelper.executeOperate("sumcalculate", "srm_groupevaplan", new Object[] {group}, null));
        DynamicObject report = Host.all("srm_groupscorerpt").get(0);
        assertEquals("84.00", report.getBigDecimal("groupsumscore").toPlainString());
        assertEquals(92L, report.getLong("groupevagrade.id"));
        // The report has one entry row per org report.
        assertEquals(2, report.getDynamicObjectCollection("entryentity").size());
        assertEquals("1", Host.find("srm_groupevaplan", 80L).getString("compsumcalculate"));
        // Scheme 20 has synsupgrade set, so grade 92 is also written into supplier 30's
        // entry_grade.
        assertEquals(92L, Host.find("bd_supplier", 30L).getDynamicObjectCollection("entry_grade").get(0).getLong("evagrade"));
    }

    @Test
    public void refusals() {
        // Plan 81 has no evaluation org rows, so submit is refused and asks for the evaluation org
        // and person.
        Host.loadRecords(Map.of("srm_groupevaplan", List.of(Map.of("id", 81, "billno", "GP2", "type", "2", "billstatus", "C"))));
        OperationResult result = run("submit", 81L);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("请填写评估组织和评估负责人"));
        // Each urge kind is limited on its own: the first call succeeds, and a repeat straight
        // after is refused as "too frequent".
        ok(run("sendurgemessage", 81L));
        assertTrue(run("sendurgemessage", 81L).getMessage().contains("操作频繁"));
        ok(run("sendauditurgemessage", 81L));
        assertTrue(run("sendauditurgemessage", 81L).getMessage().contains("操作频繁"));
    }
}

/*
 * Exercises srm_autoevatpl templates that fire when another bill's operation runs. Here template 1
 * is tied to auditing srm_score and pushes an srm_evaplan_batch plan. Enabling a template writes
 * an srm_autoevatpl_ver version record and registers an evt_event and an evt_subscription keyed by
 * the bill and operation. Auditing the score bill then runs the template, which writes an
 * srm_autoevalog record and the plan. Disabling the template removes the registration only when no
 * other enabled template uses the same bill and operation. The log's retry operation also runs
 * through the template.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

/** E10 auto-evaluation template: save check, enable (version, trigger event), the triggered run, disable, retry. */
public class SrmEvaTplOpTest {
    @Before
    public void setUp() {
        Host.reset();
        // Template 1 has exectype "2" and method "A". Its object row names supplier 30, scheme 20
        // and scorer 7, which the triggered plan must copy.
        Host.loadRecords(Map.of(
                "bd_supplier", List.of(Map.of("id", 30, "number", "V1")),
                "bos_user", List.of(Map.of("id", 7, "number", "u7")),
                "srm_indexclass", List.of(Map.of("id", 11, "number", "C1")),
                "srm_scheme", List.of(Map.of("id", 20, "number", "S1")),
                "srm_score", List.of(Map.of("id", 60, "billno", "SC1")),
                "srm_autoevatpl", List.of(Map.of("id", 1, "number", "T1", "name", "Quarterly", "exectype", "2", "billobject", "srm_score",
                        "op", "audit", "pushtype", "srm_evaplan_batch", "evamethod", "A",
                        "evasupentry", List.of(Map.of("evasupplier", 30, "evascheme", 20, "weightstrategy", "A",
                                "evascorerentry", List.of(Map.of("evaindexclass", 11, "evascorer", 7, "evascorerweight", 100))))))));
    }

    private static OperationResult run(String opKey, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, null);
    }

    /**
     * Tests for a record whose field equals the value, using one QFilter.
     */
    private static boolean has(String entity, String field, String value) {
        return QueryServiceHelper.exists(entity, new QFilter(field, "=", value).toArray());
    }

    private static void ok(OperationResult result) {
        assertTrue(result.getMessage(), result.isSuccess());
    }

    @Test
    public void anEnabledTemplateRunsOnItsTriggerOperation() {
        ok(run("save", "srm_autoevatpl", 1L));
        ok(run("enable", "srm_autoevatpl", 1L));
        DynamicObject version = Host.all("srm_autoevatpl_ver").get(0);
        assertEquals(1, version.getInt("version"));
        // The version record stores the template id as the string "1".
        assertEquals("1", version.getString("tplid"));
        // The event number is the bill entity, the operation and the suffix "eva". The
        // subscription uses the first two parts only.
        assertTrue(has("evt_event", "numberview", "srm_score.audit.eva"));
        assertTrue(has("evt_subscription", "eventnumber", "srm_score.audit"));

        ok(run("audit", "srm_score", 60L));
        DynamicObject log = Host.all("srm_autoevalog").get(0);
        assertEquals("A", log.getString("execstatus"));
        // The log records the triggering score bill's id as a string.
        assertEquals("60", log.getString("sourcebillid"));
        DynamicObject plan = Host.all("srm_evaplan_batch").get(0);
        DynamicObject object = plan.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(30L, object.getLong("supplier.id"));
        assertEquals(7L, object.getDynamicObjectCollection("subentryentity").get(0).getLong("scorer.id"));

        ok(run("disable", "srm_autoevatpl", 1L));
        assertFalse(has("evt_event", "numberview", "srm_score.audit.eva"));
        assertFalse(has("evt_subscription", "eventnumber", "srm_score.audit"));
    }

    @Test
    public void disablingOneOfTwoTemplatesOnTheSameOperationKeepsTheTrigger() {
        // Template 3 reacts to the same srm_score audit, so both enabled templates share one event
        // and one subscription.
        Host.loadRecords(Map.of("srm_autoevatpl", List.of(Map.of("id", 3, "number", "T3", "name", "Other", "exectype", "2",
                "billobject", "srm_score", "op", "audit", "pushtype", "srm_evaplan_batch"))));
        ok(run("enable", "srm_autoevatpl", 1L, 3L));
        // With template 3 still enabled, disabling template 1 must leave the shared trigger in
        // place.
        ok(run("disable", "srm_autoevatpl", 1L));
        assertTrue(has("evt_event", "numberview", "srm_score.audit.eva"));
        assertTrue(has("evt_subscription", "eventnumber", "srm_score.audit"));
        ok(run("audit", "srm_score", 60L));
        assertEquals("3", Host.all("srm_autoevalog").get(0).getString("tplid"));
        // Only template 3 runs on the audit, giving exactly one log.
        assertEquals(1, Host.all("srm_autoevalog").size());
        ok(run("disable", "srm_autoevatpl", 3L));
        // Once the last template on that operation is disabled, the subscription is removed.
        assertFalse(has("evt_subscription", "eventnumber", "srm_score.audit"));
    }

    @Test
    public void aFailedRunIsRetried() {
        // Log 70 records a failed run ("B") of template 1 for score bill 60.
        Host.loadRecords(Map.of("srm_autoevalog", List.of(Map.of("id", 70, "tplid", "1", "sourcebillid", "60", "execstatus", "B"))));
        ok(run("retry", "srm_autoevalog", 70L));
        // Retrying while the template is not enabled marks the old log "D" and adds a new log that
        // also fails with "B".
        assertEquals("D", Host.find("srm_autoevalog", 70L).getString("execstatus"));
        assertEquals("B", Host.all("srm_autoevalog").get(1).getString("execstatus"));
        ok(run("enable", "srm_autoevatpl", 1L));
        ok(run("retry", "srm_autoevalog", 70L));
        // After enabling, the third log written by the retry succeeds with "A".
        assertEquals("A", Host.all("srm_autoevalog").get(2).getString("execstatus"));
    }

    @Test
    public void saveChecksTheObjectsOfATimedBatchTemplate() {
        // Template 2 has exectype "1" and a batch-plan target but no evasupentry rows, so save is
        // refused and asks for the object entries.
        Host.loadRecords(Map.of("srm_autoevatpl", List.of(Map.of("id", 2, "number", "T2", "exectype", "1", "pushtype", "srm_evaplan_batch"))));
        OperationResult result = run("save", "srm_autoevatpl", 2L);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("请填写评估对象分录"));
    }
}

/*
 * Checks submit and unaudit on evaluation indexes and schemes, and disable on index classes, each
 * run through OperationServiceHelper against host records that setUp reloads. Index class 11 (long
 * number 01.02) sits under class 10 (01). Indexes 1 and 2 belong to class 11, and index 3 is
 * audited and enabled. A batch submit is judged record by record, so a failing record leaves the
 * others submitted. Unaudit returns a record to status A and clears its auditor.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

/** E01 index submit / unaudit, index class disable; E02 scheme submit / unaudit. */
public class SrmIndexSchemeOpTest {
    @Before
    public void setUp() {
        Host.reset();
        // Index 1 lists its generic-rule thresholds descending (90, 80) and index 2 ascending (80,
        // 90). So only index 2 breaks the rule that each row's value must be below the row before
        // it.
        Host.loadRecords(Map.of(
                "srm_indexclass", List.of(Map.of("id", 10, "number", "01", "longnumber", "01"),
                        Map.of("id", 11, "number", "0102", "longnumber", "01.02")),
                "srm_indextype", List.of(Map.of("id", 5, "number", "T")),
                "srm_index", List.of(
                        Map.of("id", 1, "number", "I1", "name", "Quality", "indexclass", 11, "indextype", 5, "property", "1", "score", 10,
                                "entryentity1", List.of(Map.of("isgenericrule", true, "subentryentity1",
                                        List.of(Map.of("valuefrom1", 90), Map.of("valuefrom1", 80))))),
                        Map.of("id", 2, "number", "I2", "indexclass", 11, "indextype", 5, "property", "1", "score", 10,
                                "entryentity1", List.of(Map.of("isgenericrule", true, "subentryentity1",
                                        List.of(Map.of("valuefrom1", 80), Map.of("valuefrom1", 90))))),
                        Map.of("id", 3, "number", "I3", "status", "C", "enable", "1", "auditor", 1, "indexclass", 11))));
    }

    /**
     * The entity is a parameter because these tests act on indexes, index classes and schemes.
     */
    private static OperationResult run(String opKey, String entity, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, null);
    }

    @Test
    public void indexSubmitChecksTheRulesAndUnauditClearsTheAuditor() {
        OperationResult result = run("submit", "srm_index", 1L, 2L);
        assertFalse(result.isSuccess());
        // The message names row 2 because 90 follows 80 in index 2.
        assertTrue(result.getMessage().contains("第2行的考核值必须小于上一行的考核值"));
        // The batch is split: index 1 reaches status B while index 2 stays at A.
        assertEquals("B", Host.find("srm_index", 1L).getString("status"));
        assertEquals("A", Host.find("srm_index", 2L).getString("status"));

        assertTrue(run("unaudit", "srm_index", 3L).isSuccess());
        assertEquals("A", Host.find("srm_index", 3L).getString("status"));
        assertNull(Host.find("srm_index", 3L).get("auditor"));
    }

    @Test
    public void aClassWithAnEnabledAuditedIndexIsNotDisabledNorAreItsParents() {
        // Class 11 holds enabled, audited index 3, and class 10 is its parent, so both refusals
        // appear in one message and class 10 keeps enable 1.
        OperationResult result = run("disable", "srm_indexclass", 10L, 11L);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("有启用的评估指标"));
        assertTrue(result.getMessage().contains("上级节点无法禁用"));
        assertEquals("1", Host.find("srm_indexclass", 10L).getString("enable"));
        // Reloading srm_index with index 3 at enable 0 removes the only blocker, so the same
        // two-class disable now passes.
        Host.loadRecords(Map.of("srm_index", List.of(Map.of("id", 3, "number", "I3", "status", "C", "enable", "0", "indexclass", 11))));
        assertTrue(run("disable", "srm_indexclass", 10L, 11L).isSuccess());
        assertEquals("0", Host.find("srm_indexclass", 10L).getString("enable"));
    }

    @Test
    public void schemeSubmitChecksWeightsAndScorers() {
        // Scheme 20 has two distinct indexes weighted 60 + 40 = 100 and a scorer for class 11.
        // Scheme 21 repeats index 1, with weights 60 + 30 = 90, and has no scorer. Scheme 22 is
        // already audited.
        Host.loadRecords(Map.of("bos_user", List.of(Map.of("id", 7, "number", "u7", "name", "Ann")),
                "srm_scheme", List.of(
                        Map.of("id", 20, "number", "S1", "ishundred", true, "isscorer", true,
                                "entryentity", List.of(Map.of("index", 1, "weight", 60), Map.of("index", 2, "weight", 40)),
                                "entry_scorer", List.of(Map.of("indexclass", 11, "scorer", 7, "scorerweight", 100))),
                        Map.of("id", 21, "number", "S2", "ishundred", true, "isscorer", true,
                                "entryentity", List.of(Map.of("index", 1, "weight", 60), Map.of("index", 1, "weight", 30))),
                        Map.of("id", 22, "number", "S3", "status", "C", "auditor", 7))));
        OperationResult result = run("submit", "srm_scheme", 22L, 20L, 21L);
        // Only scheme 20 is submitted. The joined message gathers the errors of the other two,
        // among them the duplicate row, the weight total of 90 and the missing scorer for index 1,
        // named “Quality”.
        assertEquals(List.of(20L), result.getSuccessPkIds());
        String message = result.getMessage();
        assertTrue(message, message.contains("请输入评估指标") && message.contains("行数据重复") && message.contains("指标权重之和应为100")
                && message.contains("指标“Quality”没有分配评分人"));
        assertEquals("B", Host.find("srm_scheme", 20L).getString("status"));
        // Scheme 22 is still audited after the failed submit, so it can be unaudited, which clears
        // its auditor just as for indexes.
        assertTrue(run("unaudit", "srm_scheme", 22L).isSuccess());
        assertNull(Host.find("srm_scheme", 22L).get("auditor"));
    }
}

/*
 * Checks that locking and unlocking a supplier question carries over to its entry rows and to the
 * rectification bills that reference it. setUp seeds question 1 with two entry rows, plus two
 * srm_questioncomp records: one points at question 1 and one at question 9. The test runs "lock"
 * and then "unlock" through OperationServiceHelper, reading the records back from Host after each
 * step.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmQuestionLockOpTest {
    @Before
    public void setUp() {
        // Host.reset clears whatever earlier tests stored, so every test starts from the same
        // seed.
        Host.reset();
        Host.loadRecords(Map.of(
                "srm_supquestion", List.of(Map.of("id", 1, "billno", "Q1", "lockstatus", "A",
                        "entryentity", List.of(Map.of("entrylock", "A"), Map.of("entrylock", "A")))),
                "srm_questioncomp", List.of(Map.of("id", 2, "srcsupquestionid", "1", "lockstatus", "A"),
                        Map.of("id", 3, "srcsupquestionid", "9", "lockstatus", "A"))));
    }

    @Test
    public void lockAndUnlockCarryToEntriesAndRectifications() {
        assertTrue(OperationServiceHelper.executeOperate("lock", "srm_supquestion", new Object[] {1L}, null).isSuccess());
        DynamicObject question = Host.find("srm_supquestion", 1L);
        assertEquals("C", question.getString("lockstatus"));
        question.getDynamicObjectCollection("entryentity").forEach(row -> assertEquals("B", row.getString("entrylock")));
        assertEquals("B", Host.find("srm_questioncomp", 2L).getString("lockstatus"));
        // Record 3 keeps "A", which shows that the lock reaches only rectifications whose
        // srcsupquestionid names the locked question.
        assertEquals("A", Host.find("srm_questioncomp", 3L).getString("lockstatus"));

        assertTrue(OperationServiceHelper.executeOperate("unlock", "srm_supquestion", new Object[] {1L}, null).isSuccess());
        // The question is read from Host again so that the assertions see the state the unlock
        // left behind.
        question = Host.find("srm_supquestion", 1L);
        assertEquals("A", question.getString("lockstatus"));
        question.getDynamicObjectCollection("entryentity").forEach(row -> assertEquals("A", row.getString("entrylock")));
        assertEquals("A", Host.find("srm_questioncomp", 2L).getString("lockstatus"));
    }
}

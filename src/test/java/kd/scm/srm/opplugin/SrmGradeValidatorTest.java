package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

/** E03: the grade's rows must fall in score and not repeat a grade. */
public class SrmGradeValidatorTest {
    /**
     * A grade row links an evaluation grade to a score range, from scorefrom to scoreto.
     */
    private static Map<String, Object> row(int grade, int from, int to) {
        return Map.of("evagrade", grade, "scorefrom", from, "scoreto", to);
    }

    @Test
    public void gradeRowsAreCheckedOnSave() {
        Host.reset();
        // G0 has no rows and G1 has descending, non-repeating ranges; both pass. G2 lists its rows
        // in ascending order and repeats grade 1. G3 has a range of 0 to 0.
        Host.loadRecords(Map.of("srm_evagrade", List.of(Map.of("id", 1, "number", "A"), Map.of("id", 2, "number", "B")),
                "srm_grade", List.of(Map.of("id", 10, "number", "G0"),
                        Map.of("id", 11, "number", "G1", "entryentity", List.of(row(1, 90, 100), row(2, 60, 90))),
                        Map.of("id", 12, "number", "G2", "entryentity", List.of(row(1, 60, 90), row(1, 90, 100))),
                        Map.of("id", 13, "number", "G3", "entryentity", List.of(row(1, 0, 0))))));
        OperationResult result = OperationServiceHelper.executeOperate("save", "srm_grade", new Object[] {10L, 11L, 12L, 13L}, null);
        // getSuccessPkIds lists only the bills that passed, so G2 and G3 are the failures.
        assertEquals(List.of(10L, 11L), result.getSuccessPkIds());
        String message = result.getMessage();
        // The messages from all failing bills are joined into one, so each of the three texts must
        // appear somewhere in it.
        assertTrue(message, message.contains("第 2 行的 评估得分值 必须小于上一行") && message.contains("行数据重复")
                && message.contains("请正确填写评估得分区间"));
    }
}

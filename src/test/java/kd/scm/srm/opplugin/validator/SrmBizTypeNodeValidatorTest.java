/*
 * Checks that saving business types rejects a record whose access-node entry lacks a mandatory
 * node, while the other record in the same call is still saved.
 */
package kd.scm.srm.opplugin.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmBizTypeNodeValidatorTest {
    @Test
    public void aBusinessTypeListsEveryMandatoryNode() {
        Host.reset();
        // AN01 (aptitude exam) and AN06 (supplier approval) are the preset's mandatory nodes.
        Host.loadRecords(Map.of("srm_biztype", List.of(
                Map.of("id", 21, "number", "T1", "entryentity", List.of(Map.of("accessnode", 9300001), Map.of("accessnode", 9300002))),
                Map.of("id", 22, "number", "T2", "name", "Full", "entryentity", List.of(Map.of("accessnode", 9300001),
                        Map.of("accessnode", 9300002), Map.of("accessnode", 9300006))))));
        // Both records are saved in one call; 21 lists two nodes and 22 lists three, including
        // 9300006.
        OperationResult result = OperationServiceHelper.executeOperate("save", "srm_biztype", new Object[] {21L, 22L}, null);
        // One rejected record is enough to make the whole result unsuccessful.
        assertFalse(result.isSuccess());
        assertEquals("准入节点中需要包含所有的必选节点，请添加。", result.getMessage());
        // Only 22 passes the validator; 21 is left out of the saved ids.
        assertEquals(List.of(22L), result.getSuccessPkIds());
    }
}

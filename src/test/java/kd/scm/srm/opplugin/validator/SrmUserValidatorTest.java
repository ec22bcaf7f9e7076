/*
 * Checks that auditing users refuses any user whose credit number matches an audited blacklist
 * entry, while other users in the same batch are still audited.
 */
package kd.scm.srm.opplugin.validator;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmUserValidatorTest {
    @Before
    public void setUp() {
        // Clears records left by earlier tests, so only the data loaded below is seen.
        Host.reset();
        // Blacklist entry C9 is audited (auditstatus C) and user 501 carries C9; user 502's C1
        // matches no entry.
        Host.loadRecords(Map.of("srm_blackenterprise", List.of(Map.of("id", 851, "number", "C9", "name", "Shady", "blacktype", "1",
                "auditstatus", "C")),
                "srm_user", List.of(Map.of("id", 501, "creditno", "C9", "enterprise", "Shady Ltd"), Map.of("id", 502, "creditno", "C1"))));
    }

    @Test
    public void aUserOfABlackListedEnterpriseIsNotAudited() {
        OperationResult result = OperationServiceHelper.executeOperate("audit", "srm_user", new Object[] {501L, 502L}, null);
        assertEquals(List.of(502L), result.getSuccessPkIds());
        // The message ends with a newline and names the blacklisted credit number, not the user.
        assertEquals("企业 (C9) 已被纳入黑名单，不允许审核。\n", result.getAllErrorOrValidateInfo().get(0).getMessage());
        // The rejected user keeps status A; only 502 moves to C.
        assertEquals("A", Host.find("srm_user", 501L).getString("status"));
        assertEquals("C", Host.find("srm_user", 502L).getString("status"));
    }
}

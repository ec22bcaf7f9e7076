/*
 * Checks the phone check run when srm_user records are saved. A value that parses but is not a
 * valid number refuses only that record. An e-mail account or a valid number passes. A value that
 * cannot be parsed fails the whole save, so no record is stamped.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

public class SrmUserPhoneValidatorPluginTest {
    @Before
    public void setUp() {
        Host.reset();
        Host.loadRecords(Map.of("srm_user", List.of(Map.of("id", 501, "phone", "13800000001"), Map.of("id", 502, "phone", "138"),
                Map.of("id", 503, "phone", "a@acme.test"), Map.of("id", 504, "phone", "1-5551234"), Map.of("id", 505, "phone", "+86 13x"))));
    }

    private static OperationResult save(Object... ids) {
        return OperationServiceHelper.executeOperate("save", "srm_user", ids, null);
    }

    @Test
    public void aPhoneThatIsNoValidNumberIsRefusedAndAnEMailAccountPasses() {
        OperationResult result = save(501L, 502L, 503L, 504L);
        // Of the four ids only 502 ("138") is refused; the e-mail 503 and "1-5551234" pass.
        assertEquals(List.of(501L, 503L, 504L), result.getSuccessPkIds());
        // The message shows the refused number with a "+86-" prefix, "+86-138".
        assertEquals("账号(手机号/邮箱)：+86-138 is not a valid telephone number", result.getMessage());
    }

    @Test
    public void aNumberThatCannotBeReadStopsTheWholeSave() {
        // "+86 13x" cannot be read as a number, so the save fails as a whole.
        OperationResult result = save(501L, 505L);
        assertFalse(result.isSuccess());
        // User 501 is valid, yet it gets no createtime because the whole save failed.
        assertNull(Host.find("srm_user", 501L).getDate("createtime"));
    }
}

/*
 * Audits, confirms and unaudits one srm_examine bill built from AdmissionData's shared data. Audit
 * sets confirmstatus to "A" and sends a notice naming the organisation. Confirm records the acting
 * user and a date, and unaudit clears confirmstatus to null.
 */
package kd.scm.srm.opplugin;

import static kd.scm.srm.opplugin.AdmissionData.bill;
import static kd.scm.srm.opplugin.AdmissionData.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.message.MessageCenterServiceHelper;
import kd.bos.standin.Host;

public class SrmExamineTest {
    @Test
    public void auditConfirmAndUnaudit() {
        AdmissionData.load(false);
        Host.loadRecords(Map.of("srm_examine", List.of(bill(871))));
        // The current user id set here becomes approver_id when the bill is confirmed.
        RequestContext.get().setUserId(701L);
        assertTrue(run("srm_examine", "audit", 871L).isSuccess());
        assertEquals("A", Host.find("srm_examine", 871L).getString("confirmstatus"));
        // Only the first outbox message is checked. Its content starts with the organisation name
        // "Org A".
        assertEquals("Org A 有新发布的考核单信息，请您查阅。", MessageCenterServiceHelper.getOutbox().get(0).get("content"));
        assertTrue(run("srm_examine", "confirm", 871L).isSuccess());
        DynamicObject examine = Host.find("srm_examine", 871L);
        assertEquals(701L, examine.getLong("approver_id"));
        assertNotNull(examine.getDate("approvedate"));
        assertTrue(run("srm_examine", "unaudit", 871L).isSuccess());
        assertNull(Host.find("srm_examine", 871L).getString("confirmstatus"));
    }
}

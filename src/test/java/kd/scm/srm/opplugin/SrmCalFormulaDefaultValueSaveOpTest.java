/*
 * Tests the formula save. A row whose default result is cleared to null is stored as
 * AutoFormulaUtils.DEFALULT_VALUE_VAL, while the object passed to save reads null again
 * afterwards. A row with a real value (5) is stored unchanged.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;
import kd.scm.srm.common.formula.utils.AutoFormulaUtils;

/** E11: a blank default result is stored as the marker and shown blank again. */
public class SrmCalFormulaDefaultValueSaveOpTest {
    @Test
    public void blankDefaultResultsAreStoredAsTheMarker() {
        Host.reset();
        // Formula 50 starts with default results 1 and 5; only the first is then cleared to null.
        Host.loadRecords(Map.of("srm_calformula", List.of(Map.of("id", 50, "entryentity",
                List.of(Map.of("defaultresult", 1), Map.of("defaultresult", 5))))));
        DynamicObject formula = Host.find("srm_calformula", 50L);
        formula.getDynamicObjectCollection("entryentity").get(0).set("defaultresult", null);
        assertTrue(OperationServiceHelper.executeOperate("save", "srm_calformula", new Object[] {formula}, null).isSuccess());
        // The object handed to save reads null again once the operation returns, while the stored
        // copy keeps the marker.
        assertNull(formula.getDynamicObjectCollection("entryentity").get(0).get("defaultresult"));
        DynamicObjectCollection stored = Host.find("srm_calformula", 50L).getDynamicObjectCollection("entryentity");
        // compareTo is used rather than equals, so a marker stored with a different BigDecimal
        // scale still matches.
        assertEquals(0, AutoFormulaUtils.DEFALULT_VALUE_VAL.compareTo(stored.get(0).getBigDecimal("defaultresult")));
        // The second row, untouched, keeps its value 5 in storage.
        assertEquals(5, stored.get(1).getBigDecimal("defaultresult").intValue());
    }
}

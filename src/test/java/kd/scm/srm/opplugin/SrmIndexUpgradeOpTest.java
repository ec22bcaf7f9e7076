/*
 * Runs the upgrade operation on index 1 and reads the pur route tables back with raw SQL. This
 * checks that old rows in t_pur_indexentry are copied into the entry and sub-entry tables of the
 * new model. clear empties all three tables after each test, so no rows carry into the next.
 */
package kd.scm.srm.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.standin.Host;

/** E12: the index upgrade operation moves the old index entries to the new model, unchecked. */
public class SrmIndexUpgradeOpTest {
    private static final DBRoute PUR = new DBRoute("pur");

    @After
    public void clear() {
        for (String table : new String[] {"t_pur_indexentry", "t_pur_indexentry1", "t_pur_indexentry1sub"}) {
            DB.execute(PUR, "delete from " + table);
        }
    }

    /**
     * Each query must name its single output column r. The DataSet is closed by try-with-resources
     * once its rows are read.
     */
    private static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", PUR, sql, null)) {
            ds.forEach(row -> rows.add(row.getString("r")));
        }
        return rows;
    }

    @Test
    public void theOperationUpgradesOnceAndFailsOnARepeat() {
        Host.reset();
        Host.loadRecords(Map.of("srm_index", List.of(Map.of("id", 1, "number", "I1"))));
        // Index 1 gets two old entries: item Q with value 90 and item R with value 60.
        DB.execute(PUR, "insert into t_pur_indexentry (fid, fentryid, fseq, fitem, fvaluefrom) values (1, 11, 1, 'Q', 90), (1, 12, 2, 'R', 60)");
        assertTrue(OperationServiceHelper.executeOperate("upgrade", "srm_index", new Object[] {1L}, null).isSuccess());
        // The two old rows become one new entry with id 1, seq 1 and fisgenericrule 1.
        assertEquals(List.of("1,1,1,1"), rows("select concat_ws(',', fid, fentryid, fseq, fisgenericrule) r from t_pur_indexentry1"));
        // Each old row becomes a sub row under entry 1, keeping its old entry id as fdetailid
        // along with its item and value.
        assertEquals(List.of("1,11,Q,90", "1,12,R,60"), rows("select concat_ws(',', fentryid, fdetailid, fitem, cast(fvaluefrom as int)) r"
                + " from t_pur_indexentry1sub order by fdetailid"));
        // A second upgrade of the same index fails, so the operation succeeds only once per index.
        assertFalse(OperationServiceHelper.executeOperate("upgrade", "srm_index", new Object[] {1L}, null).isSuccess());
    }
}

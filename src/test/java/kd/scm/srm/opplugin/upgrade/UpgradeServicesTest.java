/*
 * Runs the SRM upgrade services against the H2 tables of the "pur" route and checks the rows they
 * leave. Most tests seed tables with plain SQL, run a service by name through Jobs.runUpgrade, and
 * then read results back with rows. That helper returns the single column aliased "r" as strings,
 * often built with concat_ws. Because these tables outlive Host.reset, clear runs both before and
 * after every test: it empties the listed tables and sets every parameter switch to 'N'. Several
 * services act differently on a new installation, which the tests signal by leaving
 * t_pur_entertype or t_pur_regsupplier empty.
 */
package kd.scm.srm.opplugin.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Jobs;

public class UpgradeServicesTest {
    /**
     * Every statement and query in this class goes through this route.
     */
    private static final DBRoute PUR = new DBRoute("pur");
    /**
     * clear empties each table listed here. A table a test writes to but is not listed would carry
     * rows into later tests.
     */
    private static final String[] TABLES = {"t_pur_entertype", "t_srm_entertypeentry", "t_srm_accessnode", "t_pur_aptitude",
        "t_srm_aptitude_nodeentry", "t_pur_scene", "t_pur_sample", "t_pur_material", "t_pur_approve", "t_pur_approveentry",
        "t_srm_approvedetail", "t_pur_indexentry", "t_pur_indexentry1", "t_pur_indexentry1sub", "t_srm_compconfig",
        "t_pur_regsupplier", "t_pur_black_company", "t_cr_coderule", "t_cr_coderuleentry"};

    @Before
    public void setUp() {
        Host.reset();
        clear();
    }

    /** The H2 tables outlive Host.reset(): each test starts and ends with them empty and the switches off. */
    @After
    public void clear() {
        for (String table : TABLES) {
            sql("delete from " + table);
        }
        // Switch rows are reset rather than deleted, because param reads get(0) and needs each
        // key's row to stay.
        sql("update t_pur_updateparamconfig set fparamvalue = 'N'");
    }

    private static void sql(String sql) {
        // Statements are plain strings with no parameters, so the inserts embed their values
        // literally.
        DB.execute(PUR, sql);
    }

    /** The rows of a query whose one column r joins the values to check. */
    private static List<String> rows(String sql, Object... params) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the DataSet even if an assertion inside fails.
        try (DataSet ds = DB.queryDataSet("test", PUR, sql, params)) {
            ds.forEach(row -> rows.add(row.getString("r")));
        }
        return rows;
    }

    private static String param(String key) {
        // If a key has no row, get(0) throws rather than returning null.
        return rows("select fparamvalue r from t_pur_updateparamconfig where fparamkey = ?", key).get(0);
    }

    private static UpgradeResult upgrade(String service) {
        // The name is prefixed with "upgrade.", and exactly one result is expected for each
        // service run.
        List<UpgradeResult> results = Jobs.runUpgrade("upgrade." + service);
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void accessNodeUpgradeSwitchesTheNewFlowOnForANewInstallation() {
        // t_pur_entertype is left empty, which marks a new installation. Of these two entries,
        // only fentryid 2 (node 77) may survive.
        sql("insert into t_srm_entertypeentry values (1, 5, 1, 1457408538451168256), (2, 5, 2, 77)");
        sql("insert into t_srm_aptitude_nodeentry (fentryid, fid) values (3, 100)");
        sql("insert into t_srm_approvedetail (fdetailid, fentryid) values (4, 301)");
        assertTrue(upgrade("SrmAccessNodeUpgradeService").isSuccess());
        assertEquals("Y", param("enableNewAccessFlow"));
        assertEquals(List.of("2"), rows("select fentryid r from t_srm_entertypeentry"));
        // The union checks both node tables in one query. Both must end up empty.
        assertTrue(rows("select fentryid r from t_srm_aptitude_nodeentry union select fdetailid from t_srm_approvedetail").isEmpty());
    }

    @Test
    public void accessNodeUpgradeLeavesAnExistingInstallationAlone() {
        // A business type row makes this an existing installation. The switch stays "N", and the
        // node entry below is not removed.
        sql("insert into t_pur_entertype (fid, fisscene) values (1, '1')");
        sql("insert into t_srm_aptitude_nodeentry (fentryid, fid) values (3, 100)");
        assertTrue(upgrade("SrmAccessNodeUpgradeService").isSuccess());
        assertEquals("N", param("enableNewAccessFlow"));
        assertEquals(1, rows("select fentryid r from t_srm_aptitude_nodeentry").size());
    }

    /** The node migrations (types, aptitudes, approvals) on the old data, as the new flow starts them. */
    @Test
    public void nodeDataIsMigratedToTheNodeEntries() {
        // The five flags after fid are matched with nodes 11 to 15 below. The third flag is '0',
        // so node 13 gets no entry, and sequences keep their gap as 1, 2, 4, 5.
        sql("insert into t_pur_entertype values (1, '1', '1', '0', '1', '1')");
        sql("insert into t_srm_accessnode values (11, 'srm_aptitudeexam'), (12, 'srm_sceneexam'), (13, 'srm_sampleexam'), "
            + "(14, 'srm_materialexam'), (15, 'srm_supapprove')");
        sql("insert into t_pur_aptitude (fid, fbillno, fentertypeid, fhasscene, fhassample, fhasmaterial, fhasapprove) "
            + "values (100, 'APT-1', 1, '1', '0', '1', '1'), (101, 'APT-2', 1, '0', '0', '0', '0')");
        // Aptitude 101 starts with fisautopush '0', which it keeps. 100 reads "1" after the
        // migration.
        sql("update t_pur_aptitude set fisautopush = '0' where fid = 101");
        // Aptitude 100 has two scene bills. Its scene node entry takes the date of the later one,
        // SC-1.
        sql("insert into t_pur_scene values (200, 'SC-0', 100, '2020-04-01'), (201, 'SC-1', 100, '2020-05-01')");
        sql("insert into t_pur_approve values (300, 100, 201, '2020-06-01')");
        sql("insert into t_pur_material values (400, 'MT-1', 100, '2020-05-15')");
        sql("insert into t_pur_approveentry values (301, 300, 0, ' ', 400, '2')");
        // The method is called on a new instance instead of through Jobs, so only the tables are
        // checked and no UpgradeResult is produced.
        new SrmAccessNodeUpgradeService().enableNewAccessFlow();
        assertEquals(List.of("1,1,11", "1,2,12", "1,4,14", "1,5,15"),
            rows("select concat_ws(',', fid, fseq, faccessnodeid) r from t_srm_entertypeentry order by fseq"));
        assertEquals(List.of("1", "0"), rows("select fisautopush r from t_pur_aptitude order by fid"));
        // Each aptitude gets entries for nodes 12, 14 and 15, numbered 1 to 3, and never an entry
        // for node 11. 100's flags give status 1 and a bill date. 101's flags are all '0', so its
        // status is a blank and it has no date.
        assertEquals(List.of("100,1,12,1,2020-05-01", "100,2,14,1,2020-05-15", "100,3,15,1,2020-06-01", "101,1,12, ,", "101,2,14, ,",
            "101,3,15, ,"), rows("select concat_ws(',', fid, fseq, faccessnodeid, fnodestatus, coalesce(cast(cast(fnodebilldate as date) "
            + "as varchar), '')) r from t_srm_aptitude_nodeentry order by fid, fseq"));
        // Approval entry 301 gets one detail per node bill: SC-1 from scene 201, named by approval
        // 300, and MT-1 from material 400.
        assertEquals(List.of("301,1,12,SC-1,1", "301,2,14,MT-1,1"),
            rows("select concat_ws(',', fentryid, fseq, faccessnodeid, fnodebillno, fnodestatus) r from t_srm_approvedetail order by fseq"));
    }

    @Test
    public void indexEntriesAreCopiedToTheGenericRuleOnce() {
        // Source fid 1 has two entries and fid 2 has one. Each entry should reappear with its
        // values in t_pur_indexentry1sub.
        sql("insert into t_pur_indexentry (fid, fentryid, fseq, fitem, fitemscore, fvaluefrom, fvalueto, fveto) values "
            + "(1, 11, 1, 'Q', 10, 90, 100, '0'), (1, 12, 2, 'R', 5, 60, 89, '1'), (2, 21, 1, 'S', 3, 0, 59, '0')");
        assertTrue(upgrade("SrmIndexUpgradeService").isSuccess());
        // The casts to int make numeric columns compare as whole numbers whatever their stored
        // scale.
        String sub = "select concat_ws(',', fentryid, fdetailid, fseq, fitem, cast(fvaluefrom as int), cast(fvalueto as int), "
            + "cast(fitemscore as int), fveto) r from t_pur_indexentry1sub order by fdetailid";
        List<String> expected = List.of("1,11,1,Q,90,100,10,0", "1,12,2,R,60,89,5,1", "2,21,1,S,0,59,3,0");
        assertEquals(expected, rows(sub));
        // Each source fid gets one t_pur_indexentry1 row, with fentryid equal to the fid, fseq 1
        // and fisgenericrule 1.
        assertEquals(List.of("1,1,1,1", "2,2,1,1"),
            rows("select concat_ws(',', fid, fentryid, fseq, fisgenericrule) r from t_pur_indexentry1 order by fid"));
        // A row added after the first run is not copied by the second run, and the sub table stays
        // as it was.
        sql("insert into t_pur_indexentry (fid, fentryid, fseq, fitem) values (3, 31, 1, 'T')");
        assertTrue(upgrade("SrmIndexUpgradeService").isSuccess());
        assertEquals(expected, rows(sub));
    }

    @Test
    public void aFailingUpgradeIsReported() {
        sql("insert into t_pur_indexentry (fid, fentryid, fseq, fitem) values (1, 11, 1, 'Q')");
        // A sub row with fdetailid 11 already exists, so copying entry 11 breaks the primary key.
        sql("insert into t_pur_indexentry1sub (fdetailid, fentryid) values (11, 9)");
        UpgradeResult result = upgrade("SrmIndexUpgradeService");
        assertFalse(result.isSuccess());
        // The failure comes back in the result instead of being thrown. Passing the error text as
        // the assertion message shows it if the check fails.
        assertTrue(result.getErrorInfo(), result.getErrorInfo().toLowerCase().contains("primary key"));
    }

    @Test
    public void portalComponentsGetVersionOne() {
        sql("insert into t_srm_compconfig values (1, '3'), (2, '7')");
        assertTrue(upgrade("SrmPortalVersionUpgradeService").isSuccess());
        // Both versions, 3 and 7, become 1.
        assertEquals(List.of("1", "1"), rows("select fversion r from t_srm_compconfig"));
    }

    @Test
    public void enabledSupplierChangeCodeRulesGetTheNewPrefix() {
        // Only rule 1 is an adm_supchange rule marked '1'. Rule 2 is marked '0', and rule 3 is for
        // another entity.
        sql("insert into t_cr_coderule values (1, 'adm_supchange', '1'), (2, 'adm_supchange', '0'), (3, 'x', '1')");
        sql("insert into t_cr_coderuleentry values (1, 1, 0, 'BG'), (2, 1, 1, 'BG'), (3, 2, 0, 'BG'), (4, 3, 0, 'BG')");
        assertTrue(upgrade("SrmSupChgCodeRuleUpgradeService").isSuccess());
        // Only entry 1 changes to SBG. Entry 2 of the same rule has 1 instead of 0 in its third
        // value and keeps BG.
        assertEquals(List.of("SBG", "BG", "BG", "BG"), rows("select fformat r from t_cr_coderuleentry order by fentryid"));
    }

    @Test
    public void holdersOfTheOldBlackListItemGetTheAssignItem() {
        // Permissions are loaded through Host, not SQL. Only user 7 holds the old item, while user
        // 8 holds "view".
        Host.loadRecords(Map.of("perm_userperm", List.of(
            Map.of("id", 1, "user", 7, "org", 100, "entity", "srm_blackenterprise", "permitem", "47165e8e000000ac"),
            Map.of("id", 2, "user", 8, "org", 100, "entity", "srm_blackenterprise", "permitem", "view"))));
        List<UpgradeResult> results = Jobs.runUpgrade("upgrade.SrmSupplierBlackPermUpgradeService");
        assertEquals(1, results.size());
        assertTrue(results.get(0).isSuccess());
        // The run succeeds but reports the level "warning".
        assertEquals("warning", results.get(0).getEl());
        QFilter assign = new QFilter("entity", "=", "srm_blackenterprise").and("permitem", "=", "3RG9UF2C/1VG");
        // Only user 7 gains the assign item.
        assertEquals(List.of(7L), QueryServiceHelper.query("perm_userperm", "user", new QFilter[] {assign})
            .stream().map(r -> r.getLong("user")).toList());
    }

    @Test
    public void supplierStatusesAndBlackListDeadlinesAreUpgraded() {
        // Six registrations mix audit status, enable flag and credit code. Rows 3 and 5 share code
        // 91B with the black-list entry, but differ in enable.
        sql("insert into t_pur_regsupplier (fid, fauditstatus, fenable, fsocietycreditcode, fsupplierstatus) values (1, 'Z', '1', '', 0), "
            + "(2, 'A', '1', '', 0), (3, 'C', '1', '91B', 0), (4, 'C', '0', '91X', 0), (5, 'C', '0', '91B', 0), (6, 'N', '1', '', 0)");
        sql("insert into t_pur_black_company values (1, '91B', 'C', '2025-01-01')");
        assertTrue(upgrade("SrmSupplierLifeCycleUpgradeService").isSuccess());
        assertEquals(List.of("880835462149703680", "988406399367190528", "880835238786237440", "880834131733251072",
            "880835708355347456", "0"), rows("select fsupplierstatus r from t_pur_regsupplier order by fid"));
        try (DataSet ds = DB.queryDataSet("test", PUR, "select fblacklistdeadline d from t_pur_black_company", null)) {
            // The deadline is compared as epoch milliseconds through getTime.
            assertEquals(4102410094727L, ds.next().getDate("d").getTime());
        }
        // While registrations exist, the lifecycle switch stays "N". After they are deleted, a
        // second run turns it on along with srmassignroletorootorg.
        assertEquals("N", param("enablesupplierlifecycle"));
        sql("delete from t_pur_regsupplier");
        assertTrue(upgrade("SrmSupplierLifeCycleUpgradeService").isSuccess());
        assertEquals("Y", param("enablesupplierlifecycle"));
        assertEquals("Y", param("srmassignroletorootorg"));
    }

    @Test
    public void easSyncFlagIsSwitchedOnForANewInstallationOnly() {
        // A business type row keeps newsyneassupplier at "N". Once the table is emptied, the next
        // run sets it to "Y".
        sql("insert into t_pur_entertype (fid) values (1)");
        assertTrue(upgrade("SrmSynEasUpgradeService").isSuccess());
        assertEquals("N", param("newsyneassupplier"));
        sql("delete from t_pur_entertype");
        assertTrue(upgrade("SrmSynEasUpgradeService").isSuccess());
        assertEquals("Y", param("newsyneassupplier"));
    }
}

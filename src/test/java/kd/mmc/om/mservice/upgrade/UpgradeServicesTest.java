/*
 * Tests data-upgrade steps against an H2 database on route "scm". Each test drops and recreates
 * the tables it needs, fills them by SQL, runs one step with fixed arguments and reads the rows
 * back. Many steps finish after run returns, so the tests poll with awaitNone or await, for up to
 * ten seconds, until no row still matches the unfilled condition or a log appears. setUp saves the
 * one unit conversion the base-qty steps rely on. Dropping each table first keeps rows left by an
 * earlier test from counting.
 */
package kd.mmc.om.mservice.upgrade;

import static kd.mmc.om.mservice.TestRecords.await;
import static kd.mmc.om.mservice.TestRecords.record;
import static kd.mmc.om.mservice.TestRecords.rows;
import static kd.mmc.om.mservice.TestRecords.save;
import static kd.mmc.om.mservice.TestRecords.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.mmc.om.mservice.TestRecords;
import kd.mmc.om.mservice.upgrade.xcomponent.OmXComponentELkUpgradeServiceImpl;
import kd.mmc.om.mservice.upgrade.xcomponent.OmXComponentHLkUpgradeServiceImpl;
import kd.mmc.om.mservice.upgrade.xcomponent.SplitSQLHelper;
import kd.mmc.om.mservice.upgrade.xstock.OmXStockELkUpgradeServiceImpl;
import kd.mmc.om.mservice.upgrade.xstock.OmXStockHeadLkUpgradeServiceImpl;
import kd.mmc.om.mservice.upgrade.xstock.OmXStockTCUpgradeServiceImpl;
import kd.mmc.om.mservice.upgrade.xstock.OmXStockWBUpgradeServiceImpl;

class UpgradeServicesTest {

    @BeforeEach
    void setUp() {
        TestRecords.reset(1L);
        // unit 1 -> base unit 2 for material 77: qty * 5 / 2
        save(record("bd_measureunitconv", "srcunit", 1L, "desunit", 2L, "material", 77L,
                "numerator", new BigDecimal(5), "denominator", new BigDecimal(2)));
    }

    /**
     * Every step gets the same version, route "scm" and file name; the result may be null, as the
     * second source-type run shows.
     */
    private static UpgradeResult run(IUpgradeService step) {
        return step.beforeExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql");
    }

    /**
     * Builds "select 1 from table where condition" and waits until it returns no row; the
     * condition is pasted in as raw SQL.
     */
    private static void awaitNone(String table, String condition) throws InterruptedException {
        await(() -> rows("select 1 from " + table + " where " + condition).isEmpty());
    }

    @Test
    void baseQtyOfChangeLogIsFilled() throws InterruptedException {
        // Log 1 points at order row 5, whose unit 1 converts to base unit 2 for material 77, so
        // each number is multiplied by 5/2: "2 -> 3↑" gives "5 -> 7.5↑" and "4 -> 2↓" gives "10 ->
        // 5↓". The plain '5' is expected back as 5, and row 4's filled '9' is kept.
        sql("drop table if exists t_om_xmftordermlogentry", "drop table if exists t_om_xmftordermlog",
                "drop table if exists t_om_xmftorderentry",
                "create table t_om_xmftordermlogentry (fid bigint, fentryid bigint, fmaterial bigint, fqty varchar(50), fbaseqty varchar(50))",
                "create table t_om_xmftordermlog (fid bigint, fxbillentryid bigint)",
                "create table t_om_xmftorderentry (fentryid bigint, funit bigint, fbaseunit bigint)",
                "insert into t_om_xmftordermlog values (1, 5)", "insert into t_om_xmftorderentry values (5, 1, 2)",
                "insert into t_om_xmftordermlogentry values (1, 1, 77, '5', null), (1, 2, 77, '2 -> 3↑', null),"
                        + " (1, 3, 77, '4 -> 2↓', null), (1, 4, 77, '1', '9')");
        assertTrue(run(new BaseQty4OmXLogUpgradeServiceImpl()).isSuccess());
        // Waiting on null is enough here because every row that started null must get a value.
        awaitNone("t_om_xmftordermlogentry", "fbaseqty is null");
        assertEquals("[[5], [5 -> 7.5↑], [10 -> 5↓], [9]]",
                rows("select fbaseqty from t_om_xmftordermlogentry order by fentryid").toString());
    }

    private static void planBaseQtyIsFilled(IUpgradeService step, String table) throws InterruptedException {
        // The _e table gives material 77 to entry 1 only.
        sql("drop table if exists " + table, "drop table if exists " + table + "_e",
                "create table " + table + " (fentryid bigint, funit bigint, fbaseunit bigint, fplanqty decimal(10,2), fplanbaseqty decimal(10,2))",
                "create table " + table + "_e (fentryid bigint, fmaterielmasterid bigint)",
                "insert into " + table + "_e values (1, 77)",
                // converted; no conversion from unit 3 gives 0; already filled
                "insert into " + table + " values (1, 1, 2, 4, 0), (2, 3, 2, 4, null), (3, 1, 2, 4, 6)");
        assertTrue(run(step).isSuccess());
        // "and" binds tighter than "or", so the wait also covers entry 1 still at its starting 0,
        // which would otherwise pass as filled; entry 1 expects 4 * 5 / 2 = 10.
        awaitNone(table, "fplanbaseqty is null or fentryid = 1 and fplanbaseqty = 0");
        // Column scale 2 makes the values print as 10.00, 0.00 and 6.00.
        assertEquals("[[10.00], [0.00], [6.00]]", rows("select fplanbaseqty from " + table + " order by fentryid").toString());
    }

    @Test
    void planBaseQtyOfOrderIsFilled() throws InterruptedException {
        planBaseQtyIsFilled(new PlanBaseQty4OmUpgradeServiceImpl(), "t_om_mftorderentry");
    }

    @Test
    void planBaseQtyOfChangedOrderIsFilled() throws InterruptedException {
        planBaseQtyIsFilled(new PlanBaseQty4OmXUpgradeServiceImpl(), "t_om_xmftorderentry");
    }

    @Test
    void stockSourceTypeIsFilled() throws InterruptedException {
        // Detail 1 has isbomextend '1'. Details 2 to 4 have change rows keyed by the detail id as
        // text, and the change row with a blank id matches none.
        sql("drop table if exists t_om_mftstockentry", "drop table if exists t_om_xmftstockentry_A",
                "create table t_om_mftstockentry (fdetailid bigint, fisbomextend char(1), fsourcetype char(1))",
                "create table t_om_xmftstockentry_A (fentrychangetype char(1), fstockentryid varchar(20))",
                "insert into t_om_mftstockentry values (1, '1', null), (2, '0', ' '), (3, '0', null), (4, '0', 'B')",
                "insert into t_om_xmftstockentry_A values ('A', '2'), ('B', '3'), ('A', ' '), ('A', '4')");
        assertTrue(run(new StockSourceTypeUpgradeServiceImpl()).isSuccess());
        awaitNone("t_om_mftstockentry", "fsourcetype is null or fsourcetype = ' '");
        // Detail 1 gets 'A', blank detail 2 with an 'A' change row gets 'C', detail 3 gets 'B',
        // and detail 4 keeps its 'B' despite an 'A' change row.
        assertEquals("[[A], [C], [B], [B]]", rows("select fsourcetype from t_om_mftstockentry order by fdetailid").toString());
        // Once the rows are filled, a second run returns null instead of a result.
        assertNull(run(new StockSourceTypeUpgradeServiceImpl()));
    }

    @Test
    void applyBillWorkProcedureIsRepointed() throws InterruptedException {
        sql("drop table if exists t_mpdm_workprocedure", "drop table if exists t_pm_om_applybillentry",
                "create table t_mpdm_workprocedure (fid bigint, fnumber varchar(20))",
                "create table t_pm_om_applybillentry (fentryid bigint, fworkpronumber varchar(20), fworkproid bigint)",
                "insert into t_mpdm_workprocedure values (2, 'P2')",
                "insert into t_pm_om_applybillentry values (1, 'P2', 1), (2, 'P9', 1), (3, null, 1)");
        // Entry 1's number P2 maps to work procedure 2; P9 has no match and the null number has
        // none, so both keep 1.
        run(new OutApplyBillUpgradeServiceImpl());
        awaitNone("t_pm_om_applybillentry", "fentryid = 1 and fworkproid = 1");
        assertEquals("[[2], [1], [1]]", rows("select fworkproid from t_pm_om_applybillentry order by fentryid").toString());
        // With the table gone the step still reports success and ends its log with the not-exists
        // message; the log is set later, so the test waits on it.
        sql("drop table t_pm_om_applybillentry");
        UpgradeResult result = run(new OutApplyBillUpgradeServiceImpl());
        await(() -> result.getLog() != null);
        assertTrue(result.isSuccess() && result.getLog().endsWith("t_pm_om_applybillentry has not exists."));
    }

    @Test
    void purApplyBillEntriesAreUpgraded() throws InterruptedException {
        // Entries join their bill by fid and their plan order through fsrcbillid.
        sql("drop table if exists t_pm_purapplybill", "drop table if exists t_pm_purapplybillentry",
                "drop table if exists t_pm_purapplybillentry_r", "drop table if exists t_mrp_planorder",
                "create table t_pm_purapplybill (fid bigint, fbiztypeid bigint, fcreatetime date)",
                "create table t_pm_purapplybillentry (fid bigint, fentryid bigint, fbomtime date, fisredordermate char(1))",
                "create table t_pm_purapplybillentry_r (fid bigint, fsrcbillid bigint)",
                "create table t_mrp_planorder (fid bigint, fmaterialspread char(1))",
                "insert into t_pm_purapplybill values (1, 1002795213917594624, '2024-01-02'),"
                        + " (2, 966651870204521472, '2024-03-04'), (3, 5, '2024-05-06')",
                // bill 1 from plan order 100, bill 2 from a plan order that is gone, bill 3 of another type
                "insert into t_pm_purapplybillentry values (1, 11, null, '1'), (2, 21, '2023-01-01', '0'), (3, 31, null, '0')",
                "insert into t_pm_purapplybillentry_r values (1, 100), (2, 200), (3, 300)",
                "insert into t_mrp_planorder values (100, '0')");
        UpgradeResult result = run(new OutPurApplyBillUpgradeServiceImpl());
        await(() -> result.getLog() != null && result.getLog().endsWith("no planorder"));
        assertTrue(result.isSuccess());
        // Entry 11 takes its bill's create date and the plan order's '0'; entry 21 keeps its own
        // date and gets '1'; entry 31, of the other type, is unchanged.
        assertEquals("[[2024-01-02, 0], [2023-01-01, 1], [null, 0]]",
                rows("select fbomtime, fisredordermate from t_pm_purapplybillentry order by fentryid").toString());
        // Without the plan order table the step still succeeds and logs that the table does not
        // exist.
        sql("drop table t_mrp_planorder");
        UpgradeResult missing = run(new OutPurApplyBillUpgradeServiceImpl());
        await(() -> missing.getLog() != null);
        assertTrue(missing.isSuccess() && missing.getLog().endsWith("t_mrp_planorder has not exists."));
    }

    @Test
    void processReportMaterialMasterIsFilled() throws InterruptedException {
        // Entries 1 and 2 hold null and 0, which count as unfilled, and take master ids 100 and
        // 200 from their materials; entry 3's 7 is kept.
        sql("drop table if exists T_OM_PROCESSRPTENT", "drop table if exists t_bd_material",
                "create table T_OM_PROCESSRPTENT (fentryid bigint, fmaterialid bigint, fmaterielmasterid bigint)",
                "create table t_bd_material (fid bigint, fmasterid bigint)",
                "insert into t_bd_material values (10, 100), (20, 200)",
                "insert into T_OM_PROCESSRPTENT values (1, 10, null), (2, 20, 0), (3, 20, 7)");
        run(new OmProcessReportUpgradeServiceImpl());
        awaitNone("T_OM_PROCESSRPTENT", "fmaterielmasterid is null or fmaterielmasterid = 0");
        assertEquals("[[100], [200], [7]]", rows("select fmaterielmasterid from T_OM_PROCESSRPTENT order by fentryid").toString());
    }

    @Test
    void processReportRemarksAreRepaired() throws InterruptedException {
        save(record("om_processreport", "billno", "R1"));
        save(record("om_processreport", "billno", "R2"));
        // A thread-safe list, because the handler may be fed by the pool while the test thread
        // polls it.
        List<String> messages = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord logRecord) {
                messages.add(logRecord.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The test expects the repair summary on the java.util.logging logger with this name; the
        // handler is removed in finally so later tests do not feed it.
        Logger logger = Logger.getLogger("kd.bos.servicehelper.mulilang.GLDataServiceHelper");
        logger.addHandler(handler);
        try {
            run(new MultiLanguageRepairServiceImpl());
            await(() -> !messages.isEmpty());
            // Both saved reports count, and both remark fields are named.
            assertEquals("multilingual repair of om_processreport [remarks, remarks2]: 2 record(s)", messages.get(0));
        } finally {
            logger.removeHandler(handler);
        }
    }

    @Test
    void linkTablesAreCopiedOnce() {
        // Each step is a source table, a target table and a column list, in the same order as the
        // services below; the second column is the key the test sorts and deletes by.
        String[][] steps = {
            {"t_om_component_lk", "t_om_xxcomponent_lk", "fid,fpkid,fseq,fstableid,fsbillid,fsid"},
            {"t_om_componententry_lk", "t_om_xxcompentry_lk", "fentryid,fpkid,fseq,fstableid,fsbillid,fsid"},
            {"t_om_mftstock_lk", "t_om_xmftstock_lk", "fentryid,fpkid,fseq,fstableid,fsbillid,fsid"},
            {"t_om_mftstockentry_lk", "t_om_xmftstockentry_lk", "fdetailid,fpkid,fseq,fstableid,fsbillid,fsid"},
            {"t_om_mftstock_tc", "t_om_xmftstock_tc", "fid,ftbillid,fttableid,ftid,fsbillid,fstableid,fsid"},
            {"t_om_mftstock_wb", "t_om_xmftstock_wb", "fid,fentryid,fseq,fruleverid,fruleitemid,foperate,fstableid,fsid,fsbillid,fwritevalue"}};
        IUpgradeService[] services = {new OmXComponentHLkUpgradeServiceImpl(), new OmXComponentELkUpgradeServiceImpl(),
            new OmXStockHeadLkUpgradeServiceImpl(), new OmXStockELkUpgradeServiceImpl(),
            new OmXStockTCUpgradeServiceImpl(), new OmXStockWBUpgradeServiceImpl()};
        for (int i = 0; i < steps.length; i++) {
            String source = steps[i][0];
            String target = steps[i][1];
            String columns = steps[i][2];
            // "fid,fpkid" becomes "fid bigint,fpkid bigint".
            String types = columns.replace(",", " bigint,") + " bigint";
            // row x has x*100+j in column j
            String values = IntStream.range(0, columns.split(",").length).mapToObj(j -> "x*100+" + j)
                    .collect(Collectors.joining(","));
            // H2's system_range(1, 3) yields x = 1, 2, 3, so the second column holds 101, 201 and
            // 301.
            sql("drop table if exists " + source, "drop table if exists " + target,
                    "create table " + source + " (" + types + ")", "create table " + target + " (" + types + ")",
                    "insert into " + source + " select " + values + " from system_range(1, 3)");
            String copied = "select " + columns + " from " + target + " order by 2";
            UpgradeResult result = run(services[i]);
            assertTrue(result.isSuccess(), source);
            // The first run must copy every source row unchanged.
            assertEquals(rows("select " + columns + " from " + source + " order by 2"), rows(copied), source);
            // Deleting rows whose second column is over 200 leaves only the x = 1 row; the rerun
            // must not copy again, so the target still holds one row.
            sql("delete from " + target + " where " + columns.split(",")[1] + " > 200");
            assertTrue(run(services[i]).isSuccess());
            assertEquals(1, rows(copied).size(), source);
            sql("drop table " + source);
            // With the source dropped, the step succeeds with no log.
            result = run(services[i]);
            assertTrue(result.isSuccess() && result.getLog() == null, source);
        }
    }

    @Test
    void tableIsSplitIntoRanges() {
        // fpkid holds the even numbers 2 to 20.
        sql("drop table if exists t_split", "create table t_split (fpkid bigint)",
                "insert into t_split select x * 2 from system_range(1, 10)");
        // Ranges are half-open and keyed by batch number, and the end of the last range is one
        // past the largest value, 20.
        Map<Integer, Object[]> params = SplitSQLHelper.getExecSqlParams("test", DBRoute.of("scm"), "t_split", "fpkid", 3);
        List<String> ranges = new ArrayList<>();
        // Each entry prints as batch:start-end in the map's iteration order, and the expected
        // string lists them by key.
        params.forEach((batch, range) -> ranges.add(batch + ":" + range[0] + "-" + range[1]));
        // batches 1..4 of [2,8) [8,14) [14,20) [20,21) taken in the order 1, 4, 2, 3
        assertEquals("[1:2-8, 2:20-21, 3:8-14, 4:14-20]", ranges.toString());
    }
}

/*
 * Exercises the outer quota-trading service against the in-memory store. One file holds a 3-day
 * line of type A and a 5-day line of type B, which a day-unit rule consumes in that order. Helpers
 * build bills whose single entry is split into one-day pieces, read a stored line back as
 * usable/freeze/used, and read a bill's stored deal state. Tests cover batch and per-bill
 * freezing, the task lock, atomic amendment, refund and replay on reissued lines, evacuation,
 * gathering pending deals, quota queries and the applied-value check.
 */
package kd.wtc.wtp.business.cumulate.trading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.task.concurrencyctrl.TaskConcurrencyCtrlHelper;
import kd.wtc.wtbs.business.task.enums.TaskCategoryEnum;
import kd.wtc.wtbs.common.deduction.BillApply;
import kd.wtc.wtbs.common.deduction.BillApplyEntry;
import kd.wtc.wtbs.common.deduction.BillEntryDateSplit;
import kd.wtc.wtbs.common.deduction.QTApplyReq;
import kd.wtc.wtbs.common.deduction.QTApplyResult;
import kd.wtc.wtbs.common.deduction.QTAtomApplyResponse;
import kd.wtc.wtbs.common.deduction.usable.UsableQuotaQueryReq;
import kd.wtc.wtbs.common.deduction.usable.UsableQuotaQueryResult;
import kd.wtc.wtp.business.cumulate.QTService;
import kd.wtc.wtp.business.cumulate.trading.model.DetailLogicKey;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillDeal;
import kd.wtc.wtp.business.cumulate.trading.model.QTLineDetail;

public class QTBillOuterServiceTest {

    /**
     * These constants and helpers are package-visible and imported by the line-detail service
     * test, so changing them changes that test's fixtures too.
     */
    static final long BO = 1001L;
    static final long TYPE_A = 11L;
    static final long TYPE_B = 12L;
    static final long RULE = 21L;
    static final HRBaseServiceHelper LINE_DAO = new HRBaseServiceHelper("wtp_qtlinedetail");

    /** line of type A with 3 days, line of type B with 5 days, used in this order by the rule */
    long lineA;
    long lineB;

    @Before
    public void setUp() {
        DataStore.clear();
        HRBaseServiceHelper ruleDao = new HRBaseServiceHelper("wtp_deductionrule");
        DynamicObject rule = ruleDao.generateEmptyDynamicObject();
        rule.set("id", RULE);
        rule.set("unit", "D");
        // The order of the deductorder rows sets the consumption order: A is drained before B.
        rule.getDynamicObjectCollection("deductorder").addNew().set("qttype_id", TYPE_A);
        rule.getDynamicObjectCollection("deductorder").addNew().set("qttype_id", TYPE_B);
        ruleDao.save(new DynamicObject[] {rule});
        lineA = line(TYPE_A, 3);
        lineB = line(TYPE_B, 5);
    }

    /**
     * Calendar.clear zeroes the time fields, so each date is midnight of that March 2024 day; the
     * lenient calendar rolls a day past 31 into April, as with day(40) in the line-detail test.
     */
    static Date day(int d) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, d);
        return c.getTime();
    }

    /**
     * Stores a line of the given type on file BO, usable from March 1 to 31, with own and usable
     * both set to the given amount, and returns the id assigned by the save.
     */
    static long line(long qtType, int usable) {
        DynamicObject dy = LINE_DAO.generateEmptyDynamicObject();
        dy.set("attfilebo_id", BO);
        dy.set("qttype_id", qtType);
        dy.set("periodcircleid_id", 31L);
        dy.set("periodnum", 3);
        dy.set("usestartdate", day(1));
        dy.set("useenddate", day(31));
        dy.set("busstatus", "0");
        dy.set("initstatus", "2");
        dy.set("ownvalue", BigDecimal.valueOf(usable));
        dy.set("usablevalue", BigDecimal.valueOf(usable));
        LINE_DAO.save(new DynamicObject[] {dy});
        return dy.getLong("id");
    }

    /** a bill of one entry from startDay, one day per split */
    static BillApply bill(long id, long parentId, int startDay, int days) {
        BillApply bill = new BillApply();
        bill.setId(id);
        bill.setParentId(parentId);
        bill.setAttFileBoId(BO);
        bill.setBillNo("B" + id);
        bill.setBillType(1);
        bill.setApplyTime(day(startDay));
        BillApplyEntry entry = new BillApplyEntry();
        // Entry ids are the bill id times ten, so bill 501's entry is 5010, which the first freeze
        // test checks.
        entry.setEntryId(id * 10);
        entry.setDeductionRuleId(RULE);
        entry.setStartDate(day(startDay));
        entry.setEndDate(day(startDay + days - 1));
        entry.setVaTimeDay(BigDecimal.valueOf(days));
        for (int i = 0; i < days; i++) {
            BillEntryDateSplit split = new BillEntryDateSplit();
            split.setEntryId(id * 10);
            split.setDate(day(startDay + i));
            split.setVaTimeDay(BigDecimal.ONE);
            entry.getSplitList().add(split);
        }
        bill.getEntryEntities().add(entry);
        return bill;
    }

    /** "usable/freeze/used" of a stored line */
    static String values(long lineId) {
        DynamicObject dy = LINE_DAO.loadSingle(lineId);
        return dy.getBigDecimal("usablevalue").intValue() + "/" + dy.getBigDecimal("freezevalue").intValue() + "/"
            + dy.getBigDecimal("usedvalue").intValue();
    }

    static String dealState(long billId) {
        // Returns null when no deal was stored for the bill, which the refused-freeze test relies
        // on.
        DynamicObject deal = QTDealRecordDBService.bdDao.loadDynamicObject(new QFilter("billid", "=", billId));
        return deal == null ? null : deal.getString("dealstate");
    }

    /**
     * batch uses the batch entry point and foreach the per-bill one; both wrap the bills in one
     * request for the given operation.
     */
    static List<QTApplyResult> batch(String op, BillApply... bills) {
        return QTBillOuterService.batchHandleApplyReqForeach(new QTApplyReq(op, Arrays.asList(bills)));
    }

    static List<QTApplyResult> foreach(String op, BillApply... bills) {
        return QTBillOuterService.handleApplyReqForeach(new QTApplyReq(op, Arrays.asList(bills)));
    }

    @Test
    public void batchFreezeMovesUsableToFrozenAndStoresDeals() {
        // Bill 501 asks for 4 days from the 4th: A gives its 3 and B gives 1. Bill 502 then takes
        // 2 more from B, leaving B at 5 - 1 - 2 = 2 usable and 3 frozen.
        List<QTApplyResult> res = batch("FROZEN", bill(501, 0, 4, 4), bill(502, 0, 10, 2));

        assertEquals("A", res.get(0).getFrozenResult());
        assertEquals("A", res.get(1).getFrozenResult());
        assertEquals(5010L, res.get(0).getQtBillApplyResList().get(0).getEntryId());
        assertEquals("0/3/0", values(lineA));
        assertEquals("2/3/0", values(lineB));
        assertEquals("frozen", dealState(501));
        assertEquals("frozen", dealState(502));
    }

    @Test
    public void batchFreezeRefusesOverFreezeAndSavesNothing() {
        // 9 days exceed the 3 + 5 = 8 the two lines hold, so the bill fails with cause "B" and
        // neither the lines nor the deal table change.
        List<QTApplyResult> res = batch("FROZEN", bill(501, 0, 4, 9));

        assertEquals("B", res.get(0).getFrozenResult());
        assertEquals("INSUFFICIENT_QUOTA", res.get(0).getErrCode());
        assertEquals("3/0/0", values(lineA));
        assertEquals("5/0/0", values(lineB));
        assertEquals(null, dealState(501));
    }

    @Test
    public void batchFreezeOfFrozenChildBillIsDuplicate() {
        foreach("FROZEN", bill(601, 0, 4, 4));
        // 602 names 601 as its parent; freezing it once succeeds and puts 601 into "frozen_lock",
        // and a second freeze of the same child is reported as a duplicate.
        batch("FROZEN", bill(602, 601, 4, 2));

        assertEquals("FROZEN_DUPLICATE", batch("FROZEN", bill(602, 601, 4, 2)).get(0).getErrCode());
        assertEquals("frozen_lock", dealState(601));
    }

    @Test
    public void batchFreezeSkipsFileLockedByAnotherTask() {
        TaskConcurrencyCtrlHelper lock = TaskConcurrencyCtrlHelper.getInstance();
        String category = TaskCategoryEnum.QT_TIE.getCode();
        // Registering task 7 as running on file BO in the QT_TIE category makes the batch treat
        // the file as locked; the finally block removes that entry even if an assertion fails.
        lock.getRunningKeyList(category, Collections.singletonList(BO), 7L, 7L);
        try {
            QTApplyResult res = batch("FROZEN", bill(501, 0, 4, 2)).get(0);
            assertEquals("CONCURRENT_FAIL", res.getErrCode());
            assertFalse(res.getQtBillApplyResList().get(0).isSuccess());
        } finally {
            lock.deleteByTaskIds(category, Collections.singletonList(7L));
        }
        assertEquals("3/0/0", values(lineA));
    }

    @Test
    public void atomDeductMergesChangesIntoStoredPackage() {
        QTApplyReq first = new QTApplyReq("USE", Collections.singletonList(bill(701, 0, 4, 2)));
        assertTrue(QTBillOuterService.handleApplyReqAtom(first).isSuccess());
        // Using 2 of A's 3 days leaves 1 usable and 2 used.
        assertEquals("1/0/2", values(lineA));

        // the bill comes back with one more day: the stored package takes it and is deducted again
        QTAtomApplyResponse amended = QTBillOuterService.handleApplyReqAtom(
            new QTApplyReq("USE", Collections.singletonList(bill(701, 0, 4, 3))));
        assertTrue(amended.isSuccess());
        // The resent bill with 3 days replaces the stored amount rather than adding to it: A ends
        // at 0/0/3 and the stored package records 3 days.
        assertEquals("0/0/3", values(lineA));
        assertEquals("used", dealState(701));
        assertEquals(3, QTDealRecordDBService.queryBillApplyPackage(Collections.singletonList(701L)).get(701L)
            .getEntryEntities().get(0).getVaTimeDay().intValue());

        // A freeze request for a bill whose deal is already used is refused with "illegal state".
        assertEquals("illegal state",
            QTBillOuterService.handleApplyReqAtom(new QTApplyReq("FROZEN", first.getBillApplyList())).getErrCode());
    }

    /** a reissued line for the stored line: same logic key, a new temporary id, the stored id as original */
    static QTLineDetail reissue(long storedLineId, int own) {
        // The copy keeps the stored line's logic fields, takes a fresh global id and records the
        // stored id as original; own and usable get the new amount while used and freeze are
        // zeroed.
        QTLineDetail line = QTLineDetailDBService.loadLineDetail(storedLineId);
        line.setOriginalId(storedLineId);
        line.setId(DB.genGlobalLongId());
        line.setOwnValue(BigDecimal.valueOf(own));
        line.setUsableValue(BigDecimal.valueOf(own));
        line.setUsedValue(BigDecimal.ZERO);
        line.setFreezeValue(BigDecimal.ZERO);
        return line;
    }

    @Test
    public void semiAtomRefundsAndReplaysBillsOnReissuedLine() {
        foreach("USE", bill(901, 0, 4, 2));
        foreach("FROZEN", bill(902, 0, 10, 1));
        // Changes made through the runtime reach the store only when QTRuntime.flush is called
        // afterwards.
        QTRuntime runtime = new QTRuntime(BO, new Date(), "SEMI");

        QTBillOuterService.handleReqSemiAtom(new ArrayList<>(Arrays.asList(bill(901, 0, 4, 2))),
            new ArrayList<>(Arrays.asList(bill(902, 0, 10, 1))), new HashSet<>(),
            Collections.singletonList(reissue(lineA, 6)), new HashSet<>(), runtime);
        QTRuntime.flush(Collections.singletonList(runtime));

        // Before the call A held 0/1/2, with 901 using 2 and 902 freezing 1. The 6-day reissue
        // takes both again, giving 6 - 2 - 1 = 3 usable, 1 frozen and 2 used. The values land
        // under lineA, which the reissue names as original, and 901's detail still points there.
        assertEquals("3/1/2", values(lineA));
        assertEquals("5/0/0", values(lineB));
        assertEquals(lineA, QTDealRecordDBService.loadBDByBillId(901L, true).getEntryDealList().get(0).getDetailList()
            .get(0).getQtSummaryDetailId());
        assertEquals("frozen", dealState(902));
    }

    @Test
    public void evacuationMovesDealValuesToTheReissuedLine() {
        foreach("USE", bill(901, 0, 4, 2));
        // Unlike the reissue helper, this copy gets a new id but no original id; its own and
        // usable are 4 and its used value is cleared.
        QTLineDetail newLine = QTLineDetailDBService.loadLineDetail(lineA);
        newLine.setId(DB.genGlobalLongId());
        newLine.setUsedValue(BigDecimal.ZERO);
        newLine.setOwnValue(BigDecimal.valueOf(4));
        newLine.setUsableValue(BigDecimal.valueOf(4));
        List<QTBillDeal> deals = new ArrayList<>(QTDealRecordDBService.loadBDByBillId(
            Collections.singletonList(901L), true).values());
        QTRuntime runtime = new QTRuntime(BO, new Date(), "EVA");

        // lineA is in the third argument's id set and is gone after the flush, while the deals
        // held on it move to the new line.
        QTBillOuterService.evacuation(deals, Collections.singletonList(newLine), new HashSet<>(Arrays.asList(lineA)),
            new HashSet<>(), runtime);
        QTRuntime.flush(Collections.singletonList(runtime));

        // Line A leaves the live table for one history row, and the new line takes 901's 2 used
        // days: 4 - 2 = 2 usable.
        assertEquals(null, LINE_DAO.loadSingle(lineA));
        assertEquals(1, DataStore.rows("wtp_qtlinedetailhis").size());
        assertEquals("2/0/2", values(newLine.getId()));
        assertEquals(newLine.getId(), QTDealRecordDBService.loadBDByBillId(901L, true).getEntryDealList().get(0)
            .getDetailList().get(0).getQtSummaryDetailId());
    }

    @Test
    public void amendGathersPendingDealsAndTheirChainsByLine() {
        foreach("FROZEN", bill(601, 0, 4, 2));
        QTRuntime runtime = new QTRuntime(BO, new Date(), "AMEND");
        // The runtime pool gets both stored lines and the rule with its version id before
        // batchFrozen runs on it.
        runtime.plusPool(QTLineDetailDBService.loadLineDetail(Arrays.asList(lineA, lineB)).values());
        runtime.plusDeductRuleMap(QTService.loadDeductRuleWithVId(Collections.singletonList(RULE)));
        // 602 is frozen as a child of 601 only inside the runtime and is never flushed, so the
        // locked copy of 601 exists only there.
        QTDeductService.batchFrozen(Collections.singletonList(bill(602, 601, 5, 1)), runtime);
        QTBillDeal stored601 = QTDealRecordDBService.loadBDByBillId(601L, true);
        // The map key is line A's logic key taken from the runtime's copy, and the list starts
        // with 601 as stored.
        DetailLogicKey keyA = new DetailLogicKey(runtime.getDetail(lineA));
        Map<DetailLogicKey, List<QTBillDeal>> map = new HashMap<>();
        map.put(keyA, new ArrayList<>(Collections.singletonList(stored601)));

        QTBillOuterService.amend(runtime, map);

        // the stored copy of 601 is replaced by its pending locked copy; 602 joins it on its chain
        List<QTBillDeal> onA = map.get(keyA);
        assertEquals(2, onA.size());
        assertEquals("frozen_lock", onA.stream().filter(bd -> bd.getBillId() == 601L).findFirst().get().getDealState());
        assertTrue(onA.stream().anyMatch(bd -> bd.getBillId() == 602L));
    }

    @Test
    public void queryGivesRoundedUsableAndWhatTheParentChainHolds() {
        // 801 freezes 4 days, A's 3 and 1 from B, leaving A with 0 and B with 4 usable.
        foreach("FROZEN", bill(801, 0, 4, 4));
        UsableQuotaQueryReq req = new UsableQuotaQueryReq();
        req.setAttFileBoId(BO);
        // Rule 99 has no stored rule, so its result comes back without a unit.
        req.setDeductionRuleIds(Arrays.asList(RULE, 99L));
        req.setStartDate(day(4));
        req.setEndDate(day(8));
        req.setParentId(801L);

        List<UsableQuotaQueryResult> res = QTBillOuterService.handleQueryReq(Collections.singletonList(req)).get(0)
            .getResult();

        UsableQuotaQueryResult ruleRes = res.get(0);
        // Usable reads 4.00, matching B's remaining 4 days with A empty, and frozen and the
        // parent's holding are both 4. The rule's unit "D" is reported as "day", and two quota
        // infos come back, as many as the two lines.
        assertEquals(new BigDecimal("4.00"), ruleRes.getUsable());
        assertEquals(4, ruleRes.getFrozen().intValue());
        assertEquals(new BigDecimal("4.00"), ruleRes.getSrcBillFrozen());
        assertEquals("day", ruleRes.getUnit());
        assertEquals(2, ruleRes.getUseableQuotaInfos().size());
        assertEquals(null, res.get(1).getUnit());
    }

    @Test
    public void isExistsBedBillTellsBillsWithAppliedValue() {
        foreach("USE", bill(901, 0, 4, 2));

        // 901 has applied days through its used deal; 902 was never submitted and is reported
        // false.
        Map<Long, Boolean> res = QTBillOuterService.isExistsBedBill(Arrays.asList(901L, 902L));

        assertTrue(res.get(901L));
        assertFalse(res.get(902L));
    }
}

/*
 * Tests the deduction service with a day-unit rule that draws first on a type A line owning 5
 * days, then on a type B line owning 3 days plus 2 days of overdraft, all in January 2030. Bills
 * are one entry of single-day splits starting on the 1st. assertLine checks six stored values with
 * compareTo, so decimal scale does not matter. The tests walk bills through freeze, unfreeze, use
 * and refund, refuse an over-request, and rebalance a line by hand. They also replay amended and
 * child bills through a QTRuntime that gets its rules and pool before it is flushed.
 */
package kd.wtc.wtp.business.cumulate.trading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.deduction.BillApply;
import kd.wtc.wtbs.common.deduction.BillApplyEntry;
import kd.wtc.wtbs.common.deduction.BillEntryDateSplit;
import kd.wtc.wtbs.common.deduction.QTApplyReq;
import kd.wtc.wtbs.common.deduction.QTApplyResult;
import kd.wtc.wtp.business.cumulate.calculate.model.result.MBApplyRes;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillDeal;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillEntryDealDetail;
import kd.wtc.wtp.business.cumulate.trading.model.QTLineDetail;

public class QTDeductServiceTest {

    private static final long BO = 1001L;
    private static final long TYPE_A = 11L;
    private static final long TYPE_B = 12L;
    private static final long RULE = 900L;
    private static final HRBaseServiceHelper LINE_DAO = new HRBaseServiceHelper("wtp_qtlinedetail");

    private long lineA;
    private long lineB;

    @Before
    public void setUp() {
        DataStore.clear();
        HRBaseServiceHelper ruleDao = new HRBaseServiceHelper("wtp_deductionrule");
        DynamicObject rule = ruleDao.generateEmptyDynamicObject();
        rule.set("id", RULE);
        rule.set("unit", "D");
        rule.set("lowerlimit", BigDecimal.ZERO);
        rule.getDynamicObjectCollection("deductorder").addNew().set("qttype_id", TYPE_A);
        rule.getDynamicObjectCollection("deductorder").addNew().set("qttype_id", TYPE_B);
        ruleDao.save(new DynamicObject[]{rule});
        // 类型 A：拥有 5 天；类型 B：拥有 3 天，可透支 2 天
        lineA = line(TYPE_A, 5, 0);
        lineB = line(TYPE_B, 3, 2);
    }

    private static long line(long qtTypeId, int own, int ownOd) {
        DynamicObject dy = LINE_DAO.generateEmptyDynamicObject();
        dy.set("attfilebo_id", BO);
        dy.set("qttype_id", qtTypeId);
        dy.set("usestartdate", day(1));
        dy.set("useenddate", day(31));
        dy.set("busstatus", "0");
        dy.set("initstatus", "2");
        dy.set("ownvalue", BigDecimal.valueOf(own));
        dy.set("usablevalue", BigDecimal.valueOf(own));
        // Owned and still-available overdraft start equal, so a fresh line has used none of its
        // overdraft.
        dy.set("ownodvalue", BigDecimal.valueOf(ownOd));
        dy.set("canbeodvalue", BigDecimal.valueOf(ownOd));
        // The id is read from the first saved object that save returns.
        return LINE_DAO.save(new DynamicObject[]{dy})[0].getLong("id");
    }

    private static Date day(int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2030, Calendar.JANUARY, dayOfMonth);
        return calendar.getTime();
    }

    /** 一张单据一个分录，从 1 日起每天申请 1 天，共 days 天 */
    private static BillApply bill(long billId, int days) {
        BillApplyEntry entry = new BillApplyEntry();
        entry.setEntryId(billId + 1);
        entry.setDeductionRuleId(RULE);
        entry.setStartDate(day(1));
        entry.setEndDate(day(days));
        entry.setVaTimeDay(BigDecimal.valueOf(days));
        for (int i = 1; i <= days; i++) {
            BillEntryDateSplit split = new BillEntryDateSplit();
            split.setEntryId(entry.getEntryId());
            split.setDate(day(i));
            split.setVaTimeDay(BigDecimal.ONE);
            entry.getSplitList().add(split);
        }
        BillApply bill = new BillApply();
        bill.setId(billId);
        bill.setBillNo("BILL-" + billId);
        bill.setAttFileBoId(BO);
        bill.setApplyTime(day(1));
        bill.getEntryEntities().add(entry);
        return bill;
    }

    /** usable, canBeOd, freeze, frozenOd, used, useOd */
    private static void assertLine(long lineId, int... values) {
        DynamicObject dy = LINE_DAO.loadSingle(lineId);
        // Field order matches argument order, so assertLine(id, 0, 0, 5, 0, 0, 0) means 5 frozen
        // and nothing else.
        String[] fields = {"usablevalue", "canbeodvalue", "freezevalue", "frozenodvalue", "usedvalue", "useodvalue"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(fields[i], 0, BigDecimal.valueOf(values[i]).compareTo(dy.getBigDecimal(fields[i])));
        }
    }

    private static BigDecimal sumApplyValue(QTBillDeal deal) {
        // Adds the apply values of every detail of every entry deal, giving the total the deal
        // draws across all lines.
        return deal.getEntryDealList().stream().flatMap(bed -> bed.getDetailList().stream())
                .map(QTBillEntryDealDetail::getApplyValue).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /** 经 handleApplyReqForeach 逐单处理，冻结结果 "A" 即全部成功 */
    private static QTApplyResult apply(String operateType, BillApply bill) {
        return QTBillOuterService.handleApplyReqForeach(new QTApplyReq(operateType, Collections.singletonList(bill))).get(0);
    }

    @Test
    public void qt2HandleApplyReqForeachFreezesUnfreezesUsesAndRefunds() {
        // FROZEN 7 天：A 可用 5，B 可用 2 转入冻结
        assertEquals("A", apply("FROZEN", bill(5000L, 7)).getFrozenResult());
        // Freezing 7 days takes A's 5 and then 2 of B's 3 usable, leaving B with 1 usable and its
        // 2 overdraft days untouched.
        assertLine(lineA, 0, 0, 5, 0, 0, 0);
        assertLine(lineB, 1, 2, 2, 0, 0, 0);
        QTBillDeal frozenDeal = QTDealRecordDBService.loadBDByBillId(5000L, true);
        assertEquals("frozen", frozenDeal.getDealState());
        assertEquals(0, BigDecimal.valueOf(7).compareTo(sumApplyValue(frozenDeal)));
        // 重复冻结被拒
        assertEquals("FROZEN_DUPLICATE", apply("FROZEN", bill(5000L, 7)).getErrCode());

        // UNFROZEN：冻结全部退回可用，记录删除
        assertEquals("A", apply("UNFROZEN", bill(5000L, 7)).getFrozenResult());
        assertLine(lineA, 5, 0, 0, 0, 0, 0);
        assertLine(lineB, 3, 2, 0, 0, 0, 0);
        assertNull(QTDealRecordDBService.loadBDByBillId(5000L, true));

        // USE 9 天：A 可用 5、B 可用 3、B 透支 1 转入已用
        assertEquals("A", apply("USE", bill(6000L, 9)).getFrozenResult());
        assertLine(lineA, 0, 0, 0, 0, 5, 0);
        // Using 9 days takes A's 5, B's 3 usable and 1 of B's 2 overdraft days. B's used value of
        // 4 includes that overdraft day, which also shows in useOd.
        assertLine(lineB, 0, 1, 0, 0, 4, 1);
        QTBillDeal usedDeal = QTDealRecordDBService.loadBDByBillId(6000L, true);
        assertEquals("used", usedDeal.getDealState());
        // A first use is recorded with operate "deduct", while the amended deal tested later
        // carries "amend".
        assertEquals("deduct", usedDeal.getDealOperate());
        assertEquals(0, BigDecimal.valueOf(9).compareTo(sumApplyValue(usedDeal)));

        // DISUSE：已用全部退回
        assertEquals("A", apply("DISUSE", bill(6000L, 9)).getFrozenResult());
        assertLine(lineA, 5, 0, 0, 0, 0, 0);
        assertLine(lineB, 3, 2, 0, 0, 0, 0);
        assertNull(QTDealRecordDBService.loadBDByBillId(6000L, true));
    }

    @Test
    public void qt2OverUseIsRefusedAndTryFrozenWritesNothing() {
        // 申请 11 天，超过可用 8 + 可透支 2
        MBApplyRes overUse = QTDeductService.frozen("BN-1", bill(7000L, 11));
        // The refusal is returned in the result, not thrown, carrying the error code and cause
        // "B".
        assertFalse(overUse.isAllSuccess());
        assertEquals("INSUFFICIENT_QUOTA", overUse.getErrCode());
        assertEquals("B", overUse.getCauseFrom());
        // TRYFROZEN 计算成功但不落库
        assertTrue(QTDeductService.frozen("BN-2", bill(7001L, 10), false).isAllSuccess());
        // The 10-day try needed exactly 5 + 3 + 2 and succeeded, yet both lines are unchanged and
        // no deal exists for either bill.
        assertLine(lineA, 5, 0, 0, 0, 0, 0);
        assertLine(lineB, 3, 2, 0, 0, 0, 0);
        assertNull(QTDealRecordDBService.loadBDByBillId(7000L, false));
        assertNull(QTDealRecordDBService.loadBDByBillId(7001L, false));
    }

    @Test
    public void qt9CheckImbalanceAndReBalanceDetail() {
        QTLineDetail detail = QTLineDetailDBService.loadLineDetail(lineB);
        // A freshly loaded B line is balanced.
        assertFalse(QTDeductService.checkDetailImbalance(detail));
        // 已用 4 但可用未减：失衡，重算后可用 0、透支 1
        detail.setUsedValue(BigDecimal.valueOf(4));
        assertTrue(QTDeductService.checkDetailImbalance(detail));
        // With own 3 and used 4, usable would be 3 - 4 = -1. The 2 overdraft days cover it, so 1
        // overdraft day is used, 1 remains and usable is 0.
        assertFalse(QTDeductService.reBalanceDetail(detail));
        assertEquals(0, BigDecimal.ZERO.compareTo(detail.getUsableValue()));
        assertEquals(0, BigDecimal.ONE.compareTo(detail.getCanBeOdValue()));
        assertEquals(0, BigDecimal.ONE.compareTo(detail.getUseOdValue()));
        // 已用 7 超过拥有 3 + 透支 2：可用为 -2，透支用尽
        detail.setUsedValue(BigDecimal.valueOf(7));
        // Used 7 against own 3 leaves -4; overdraft covers 2 of it, so usable ends at -2 with no
        // overdraft left.
        assertFalse(QTDeductService.reBalanceDetail(detail));
        assertEquals(0, BigDecimal.valueOf(-2).compareTo(detail.getUsableValue()));
        assertEquals(0, BigDecimal.ZERO.compareTo(detail.getCanBeOdValue()));
        assertEquals(0, BigDecimal.valueOf(2).compareTo(detail.getUseOdValue()));
    }

    @Test
    public void qt9BatchRefundAndDeductWithQTRuntime() {
        assertTrue(QTDeductService.deduct("BN-1", bill(8000L, 2)).isAllSuccess());
        // The first deal's id is kept to check that the amended deal points back to it.
        long oldDealId = QTDealRecordDBService.loadBDByBillId(8000L, false).getId();
        // 单据改为 4 天：先退还原记录，再按修改扣减
        List<BillApply> bills = Collections.singletonList(bill(8000L, 4));
        QTRuntime runtime = new QTRuntime(BO, day(1), "BN-2");
        // The rule map is set before initPool, which takes it as an argument. Both must be in
        // place before the refund-and-deduct call, and flushDB writes the outcome afterwards.
        runtime.setDeductRuleMap(QTDeductService.initDeductRule(bills));
        runtime.plusPool(QTDeductService.initPool(BO, bills, runtime.getDeductRuleMap()));
        assertNull(QTDeductService.batchRefundAndDeductWithQTRuntime(runtime, bills));
        runtime.flushDB(true);
        // After refunding the 2 days and deducting 4, A holds 5 - 4 = 1 usable and 4 used.
        assertLine(lineA, 1, 0, 0, 0, 4, 0);
        QTBillDeal deal = QTDealRecordDBService.loadBDByBillId(8000L, true);
        assertEquals("amend", deal.getDealOperate());
        assertEquals(oldDealId, deal.getSrcID());
        assertEquals(0, BigDecimal.valueOf(4).compareTo(sumApplyValue(deal)));
    }

    @Test
    public void qt9ReleaseOfParentBillRefundsItOnce() {
        // G 冻结 A 的 2 天；P（父 G）冻结 4 天：2 天取自 G 的担保值，2 天取自 A 的可用
        assertTrue(QTDeductService.frozen("BN-1", bill(100L, 2)).isAllSuccess());
        BillApply p = bill(200L, 4);
        p.setParentId(100L);
        assertTrue(QTDeductService.frozen("BN-2", p).isAllSuccess());
        // A shows 5 - 2 - 2 = 1 usable and 4 frozen: G's 2 plus the 2 P drew from A; P's other 2
        // came from G's held days and freeze nothing new.
        assertLine(lineA, 1, 0, 4, 0, 0, 0);
        // D（父 P）使用 1 天，调用方只预查了 P 的处理记录
        BillApply d = bill(300L, 1);
        d.setParentId(200L);
        List<BillApply> bills = Collections.singletonList(d);
        QTRuntime runtime = new QTRuntime(BO, day(1), "BN-3");
        // Only P's deal is pre-queried, so G's deal is not among the runtime's preloaded deals.
        runtime.setPreQueryBD(Collections.singletonList(QTDealRecordDBService.loadBDByBillId(200L, true)));
        runtime.setDeductRuleMap(QTDeductService.initDeductRule(bills));
        runtime.plusPool(QTDeductService.initPool(BO, bills, runtime.getDeductRuleMap()));
        assertNull(QTDeductService.batchRefundAndDeductWithQTRuntime(runtime, bills));
        // Refunding P once returns its own 2 days to A's usable and its 2 borrowed days to G,
        // giving 3 usable and 2 frozen; D's 1 used day then leaves 2 usable.
        runtime.flushDB(true);
        // P 只退还一次：G 的 2 天仍冻结
        assertLine(lineA, 2, 0, 2, 0, 1, 0);
    }
}

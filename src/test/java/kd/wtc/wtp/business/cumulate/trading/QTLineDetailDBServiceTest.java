/*
 * Tests the line-detail persistence service on the outer-service test's two lines: A with 3 days
 * and B with 5, both on file BO in March 2024. It reuses that test's constants, line builder and
 * usable/freeze/used reader. It covers saving a copy under a new id with the current user as
 * creator, pooled and date-range loading, and deletion into history. It also covers sign rows
 * travelling with a pooled line, wiping a file's deals including a linked settlement, and
 * QTRuntime.flush writing a live runtime while skipping a discarded one.
 */
package kd.wtc.wtp.business.cumulate.trading;

import static kd.wtc.wtp.business.cumulate.trading.QTBillOuterServiceTest.BO;
import static kd.wtc.wtp.business.cumulate.trading.QTBillOuterServiceTest.LINE_DAO;
import static kd.wtc.wtp.business.cumulate.trading.QTBillOuterServiceTest.TYPE_A;
import static kd.wtc.wtp.business.cumulate.trading.QTBillOuterServiceTest.TYPE_B;
import static kd.wtc.wtp.business.cumulate.trading.QTBillOuterServiceTest.day;
import static kd.wtc.wtp.business.cumulate.trading.QTBillOuterServiceTest.line;
import static kd.wtc.wtp.business.cumulate.trading.QTBillOuterServiceTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.business.cumulate.calculate.model.result.QTPool;
import kd.wtc.wtp.business.cumulate.trading.model.DealStatus;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillDeal;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillEntryDeal;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillEntryDealDetail;
import kd.wtc.wtp.business.cumulate.trading.model.QTLineDetail;
import kd.wtc.wtp.business.cumulate.trading.model.QTLineDetailSign;

public class QTLineDetailDBServiceTest {

    long lineA;
    long lineB;

    @Before
    public void setUp() {
        DataStore.clear();
        lineA = line(TYPE_A, 3);
        lineB = line(TYPE_B, 5);
    }

    @Test
    public void savesLoadsAndDeletesLinesIntoHistory() {
        // The current user is set before the save, so the new line's creator id can be checked as
        // 77.
        RequestContext.get().setCurrUserId(77L);
        QTLineDetail line = QTLineDetailDBService.loadLineDetail(lineA);
        // Clearing the id makes saveLineDetail store a new row, and the object then carries the
        // new id that later calls use.
        line.setId(0);
        line.setPeriodNum(4);
        QTLineDetailDBService.saveLineDetail(line);
        line.setUsableValue(BigDecimal.valueOf(2));
        line.setUsedValue(BigDecimal.ONE);
        // The second save updates the row just stored, which later reads 2/0/1.
        QTLineDetailDBService.saveOrUpdateLineDetail(line);

        List<QTPool> pools = QTLineDetailDBService.loadPoolBatch(Collections.singletonList(BO), Arrays.asList(TYPE_A),
            QTLineDetailDBService.newQueryEffectLineFilter());
        // A and its copy are both type A on file BO, so the batch yields one pool holding two
        // lines.
        assertEquals(1, pools.size());
        assertEquals(2, pools.get(0).getLineDetailList().size());
        assertEquals("2/0/1", values(line.getId()));
        assertEquals(77L, QTLineDetailDBService.loadLineDetail(line.getId()).getCreatorId());
        // day(40) rolls into April. A range starting March 31 overlaps every line ending that day,
        // so A, its copy and B are found, while a range starting a day later finds none.
        assertEquals(3, QTLineDetailDBService.loadLineDetailDyn("id", BO, Arrays.asList(TYPE_A, TYPE_B),
            new DateRange(day(31), day(40)), QTLineDetailDBService.USE_RANGE_LIMIT, null).size());
        assertEquals(0, QTLineDetailDBService.loadLineDetailDyn("id", BO, null, new DateRange(day(32), day(40)),
            QTLineDetailDBService.USE_RANGE_LIMIT, null).size());

        QTLineDetailDBService.deleteByPK(Collections.singletonList(line.getId()));
        assertNull(LINE_DAO.loadSingle(line.getId()));
        // The deleted row's id reappears as the first row of the history table.
        assertEquals(line.getId(), DataStore.rows("wtp_qtlinedetailhis").get(0).getLong("id"));
    }

    @Test
    public void signRowsComeWithThePooledLine() {
        QTLineDetail line = QTLineDetailDBService.loadLineDetail(lineA);
        QTLineDetailSign sign = new QTLineDetailSign();
        sign.setDetailId(lineA);
        sign.setLabel("grade");
        sign.setValue("senior");
        // The sign row copies the line's type, checked below through qttype.
        DynamicObject signDy = QTLineDetailDBService.genSignDy(sign, line);
        QTLineDetailDBService.saveDetailDy(new DynamicObject[] {signDy});

        // With a null filter, the pooled type A line still comes back with its sign attached.
        QTLineDetail pooled = QTLineDetailDBService.loadPoolBatch(Collections.singletonList(BO),
            Collections.singletonList(TYPE_A), null).get(0).getLineDetailList().get(0);
        assertEquals("senior", pooled.getQtLineDetailSignList().get(0).getValue());
        assertEquals(TYPE_A, signDy.getLong("qttype"));

        QTLineDetailDBService.deleteSignByDetailPK(Collections.singletonList(lineA), Collections.singletonList(0L));
        assertEquals(0, DataStore.rows("wtp_qtdetailsign").size());
    }

    @Test
    public void deleteAllDealOfPersonResetsSettlementOfLinkedPerson() {
        // a settled line of another person's file
        DynamicObject[] file = {new HRBaseServiceHelper("wtp_attfilebase").generateEmptyDynamicObject()};
        QTLineDetail linked = QTLineDetailDBService.loadLineDetail(lineA);
        linked.setId(0);
        linked.setAttFileBoId((Long) OperationServiceHelper.executeOperate("save", "wtp_attfilebase", file, OperateOption.create())
            .getSuccessPkIds().get(0));
        linked.setSettlement(true);
        QTLineDetailDBService.saveLineDetail(linked);
        DynamicObject settlement = LINE_DAO.loadSingle(lineB);
        // Line B on file BO is tied to the linked line through its source code and detailsourceid.
        settlement.set("source", "DT-005");
        settlement.set("detailsourceid_id", linked.getId());
        LINE_DAO.save(new DynamicObject[] {settlement});
        // A is moved into history first, so the wipe has to clear history rows of BO as well.
        QTLineDetailDBService.deleteByPK(Collections.singletonList(lineA));

        QTLineDetailDBService.deleteAllDealByFileBoId(Collections.singletonList(BO));

        // Only the linked line survives: B and A's history row are removed, and the linked line's
        // settlement flag is reset.
        assertEquals(1, DataStore.rows("wtp_qtlinedetail").size());
        assertEquals(0, DataStore.rows("wtp_qtlinedetailhis").size());
        assertFalse(LINE_DAO.loadSingle(linked.getId()).getBoolean("issettlement"));
    }

    @Test
    public void flushWritesPendingDealsAndLinesOfLiveRuntimes() {
        QTLineDetail reissued = QTLineDetailDBService.loadLineDetail(lineA);
        reissued.setOriginalId(lineA);
        reissued.setId(DB.genGlobalLongId());
        reissued.setUsableValue(BigDecimal.valueOf(2));
        reissued.setUsedValue(BigDecimal.ONE);
        QTRuntime runtime = new QTRuntime(BO, new Date(), "FLUSH");
        runtime.plusPoolAndMarkDirty(Collections.singletonList(reissued));
        // A is queued for deletion while the reissued copy sits in the pool marked dirty; after
        // flush, its 2 usable and 1 used are stored under A's id.
        runtime.addWaitDelLineDetailPK(lineA);
        QTBillDeal used = deal(901L);
        QTBillEntryDealDetail bedDetail = new QTBillEntryDealDetail();
        // The detail points at the temporary id, and after flush it reads lineA, as checked below.
        bedDetail.setQtSummaryDetailId(reissued.getId());
        bedDetail.setApplyValue(BigDecimal.ONE);
        bedDetail.setDeductSource("pool");
        QTBillEntryDeal bed = new QTBillEntryDeal();
        bed.setPid(used.getId());
        bed.getDetailList().add(bedDetail);
        used.getEntryDealList().add(bed);
        runtime.addWaitStoreBillDeal(used);
        // Deal 902 has no entry deals and ends up not stored.
        runtime.addWaitStoreBillDeal(deal(902L));
        QTRuntime discarded = new QTRuntime(BO, new Date(), "DISCARD");
        discarded.plusPool(Collections.singletonList(QTLineDetailDBService.loadLineDetail(lineB)));
        discarded.getDetail(lineB).setUsableValue(BigDecimal.ZERO);
        // The discarded runtime's change to B is never written, so B stays 5/0/0.
        discarded.discard();

        QTRuntime.flush(Arrays.asList(runtime, discarded));

        assertEquals("2/0/1", values(lineA));
        assertEquals("5/0/0", values(lineB));
        assertEquals(lineA, QTDealRecordDBService.loadBDByBillId(901L, true).getEntryDealList().get(0).getDetailList()
            .get(0).getQtSummaryDetailId());
        assertFalse(QTDealRecordDBService.existSameBillIdBD(902L));
        // One row in the entry-deal arc table matches 901's single entry deal.
        assertEquals(1, DataStore.rows("wtp_qtbillentrydealarc").size());
    }

    /**
     * Builds a deal in USED state for file BO under a fresh global id, with no entry deals.
     */
    static QTBillDeal deal(long billId) {
        QTBillDeal deal = new QTBillDeal();
        deal.setId(DB.genGlobalLongId());
        deal.setBillId(billId);
        deal.setAttFileBoId(BO);
        deal.setDealState(DealStatus.USED.code);
        return deal;
    }
}

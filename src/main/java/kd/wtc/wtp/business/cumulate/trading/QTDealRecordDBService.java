/*
 * Reads and writes the deal records of quota trading: one bill deal (wtp_qtbilldeal) per bill, its
 * bill-entry deals (wtp_qtbillentrydeal, pid = deal id) with the amounts taken from each quota line in
 * the entry rows "entryentity", archive copies of both that outlive the deletes, and the apply
 * packages (wtp_qtbillpackage) that keep the last deducted version of each bill.
 */
package kd.wtc.wtp.business.cumulate.trading;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.deduction.BillApply;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillDeal;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillEntryDeal;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillEntryDealDetail;

/**
 * 单据处理记录数据库存取服务类
 */
public class QTDealRecordDBService {

    /** 单据处理记录 */
    public static final HRBaseServiceHelper bdDao = new HRBaseServiceHelper("wtp_qtbilldeal");
    /** 单据分录处理记录，明细在分录 entryentity 中 */
    private static final HRBaseServiceHelper bedDao = new HRBaseServiceHelper("wtp_qtbillentrydeal");
    /** 归档，删除后仍保留 */
    private static final HRBaseServiceHelper bdArchiveDao = new HRBaseServiceHelper("wtp_qtbilldealarc");
    /**
     * Archive counterpart of bedDao; no method in this class deletes from it or from bdArchiveDao.
     */
    private static final HRBaseServiceHelper bedArchiveDao = new HRBaseServiceHelper("wtp_qtbillentrydealarc");
    /** 单据申请包 */
    private static final HRBaseServiceHelper packageDao = new HRBaseServiceHelper("wtp_qtbillpackage");

    /**
     * Removes only bill deal rows. Entry deals whose pid is one of these ids stay until
     * deleteBEDByBDID is called with the same collection.
     */
    public static void deleteBDByPK(Collection<Long> bdIds) {
        bdDao.deleteByFilter(new QFilter("id", QCP.in, bdIds).toArray());
    }

    /**
     * Matches on pid, so one call clears the entry deals of every given bill deal.
     */
    public static void deleteBEDByBDID(Collection<Long> bdIds) {
        bedDao.deleteByFilter(new QFilter("pid", QCP.in, bdIds).toArray());
    }

    /**
     * Builds a fresh DynamicObject per deal with its id copied in. Unlike saveBED, any id the save
     * assigns is not copied back onto the QTBillDeal objects.
     */
    public static void saveBD(List<QTBillDeal> bdList) {
        bdDao.save(bdList.stream().map(QTDealRecordDBService::toDy).toArray(DynamicObject[]::new));
    }

    /**
     * Writes the same field mapping as saveBD to the archive entity, and likewise copies no ids
     * back.
     */
    public static void saveBD2Archive(List<QTBillDeal> bdList) {
        bdArchiveDao.save(bdList.stream().map(QTDealRecordDBService::toDy).toArray(DynamicObject[]::new));
    }

    /**
     * 分录与明细 id 为 0 的保存为新行，新 id 写回实体
     */
    public static void saveBED(List<QTBillEntryDeal> bedList) {
        // toDy adds entryentity rows in detailList order, which lets the index-based copy below
        // pair each saved row with its detail.
        DynamicObject[] dys = bedList.stream().map(QTDealRecordDBService::toDy).toArray(DynamicObject[]::new);
        bedDao.save(dys);
        // dys[i] was built from bedList.get(i), so positions line up. Each saved id, including
        // ones given to new rows, is written back so a later save of the same objects reuses it.
        for (int i = 0; i < dys.length; i++) {
            QTBillEntryDeal bed = bedList.get(i);
            bed.setId(dys[i].getLong("id"));
            DynamicObjectCollection rows = dys[i].getDynamicObjectCollection("entryentity");
            // Assumes the saved collection still has one row per detail, in the order toDy added
            // them.
            for (int j = 0; j < rows.size(); j++) {
                bed.getDetailList().get(j).setPk(rows.get(j).getLong("id"));
            }
        }
    }

    /**
     * Unlike saveBED, the archived rows' ids are not written back to the models.
     */
    public static void saveBED2Archive(List<QTBillEntryDeal> bedList) {
        bedArchiveDao.save(bedList.stream().map(QTDealRecordDBService::toDy).toArray(DynamicObject[]::new));
    }

    /**
     * Only delegates to saveBD, with no separate update or insert path; the three methods below do
     * the same for their own save.
     */
    public static void updateOrInsertBD(List<QTBillDeal> bdList) {
        saveBD(bdList);
    }

    public static void updateOrInsertBD2Archive(List<QTBillDeal> bdList) {
        saveBD2Archive(bdList);
    }

    public static void updateOrInsertBED(List<QTBillEntryDeal> bedList) {
        saveBED(bedList);
    }

    public static void updateOrInsertBED2Archive(List<QTBillEntryDeal> bedList) {
        saveBED2Archive(bedList);
    }

    /**
     * Returns null when no row has this id. With loadBED set, entryDealList is filled as well.
     */
    public static QTBillDeal loadBDByPK(long bdId, boolean loadBED) {
        List<QTBillDeal> bdList = load(new QFilter("id", QCP.equals, bdId), loadBED);
        return bdList.isEmpty() ? null : bdList.get(0);
    }

    /**
     * Returns null when the bill has no deal record.
     */
    public static QTBillDeal loadBDByBillId(long billId, boolean loadBED) {
        return loadBDByBillId(Collections.singletonList(billId), loadBED).get(billId);
    }

    /**
     * @return 单据 id -> 处理记录（可修改）
     */
    public static Map<Long, QTBillDeal> loadBDByBillId(Collection<Long> billIds, boolean loadBED) {
        // Bills without a record are absent from the map.
        Map<Long, QTBillDeal> res = new HashMap<>(16);
        // putIfAbsent keeps the first loaded record when several rows share a billid, and the
        // later ones are dropped.
        load(new QFilter("billid", QCP.in, billIds), loadBED).forEach(bd -> res.putIfAbsent(bd.getBillId(), bd));
        return res;
    }

    /**
     * Checks existence only, without loading the row.
     */
    public static boolean existSameBillIdBD(long billId) {
        return bdDao.isExists(new QFilter("billid", QCP.equals, billId).toArray());
    }

    /**
     * Builds the deals first, then, when asked, attaches their entry deals with a second query
     * keyed by pid.
     */
    private static List<QTBillDeal> load(QFilter filter, boolean loadBED) {
        List<QTBillDeal> bdList = Arrays.stream(bdDao.loadDynamicObjectArray(filter.toArray()))
                .map(QTDealRecordDBService::toBD).collect(Collectors.toList());
        // Skipped for an empty result, so no IN filter is built over an empty id set.
        if (loadBED && !bdList.isEmpty()) {
            // Keys are row ids, which are unique per row, so toMap meets no duplicate key.
            Map<Long, QTBillDeal> bdMap = bdList.stream().collect(Collectors.toMap(QTBillDeal::getId, bd -> bd));
            DynamicObject[] bedDys = bedDao.loadDynamicObjectArray(
                    new QFilter("pid", QCP.in, bdMap.keySet()).toArray(), "id");
            for (DynamicObject bedDy : bedDys) {
                // Every loaded entry deal has a pid from bdMap's key set, so the lookup is
                // non-null. Entry deals are appended in the order the query returns them.
                bdMap.get(bedDy.getLong("pid")).getEntryDealList().add(toBED(bedDy));
            }
        }
        return bdList;
    }

    public static DynamicObject queryBDByBillId(String selectFields, long billId) {
        return bdDao.queryOne(selectFields, new QFilter("billid", QCP.equals, billId).toArray());
    }

    /**
     * Arrays.asList gives a fixed-size list: set works, but add and remove throw.
     */
    public static List<DynamicObject> queryBDByChainId(String selectFields, long chainId) {
        return Arrays.asList(bdDao.query(selectFields, new QFilter("chainid", QCP.equals, chainId).toArray()));
    }

    /**
     * @return 处理记录 id（pid）-> 分录处理记录，selectFields 须含 pid
     */
    public static Map<Long, List<DynamicObject>> queryBEDByBDID(String selectFields, List<Long> bdIds) {
        // Deals with no entry rows have no key in the result.
        return Arrays.stream(bedDao.query(selectFields, new QFilter("pid", QCP.in, bdIds).toArray()))
                .collect(Collectors.groupingBy(dy -> dy.getLong("pid")));
    }

    /**
     * Each row starts empty and gets only billid and the Base64 package text. Nothing here removes
     * an earlier package for the same bill.
     */
    public static void saveBillApplyPackage(List<BillApply> billList) {
        DynamicObject[] dys = new DynamicObject[billList.size()];
        for (int i = 0; i < dys.length; i++) {
            dys[i] = packageDao.generateEmptyDynamicObject();
            dys[i].set("billid", billList.get(i).getId());
            dys[i].set("package", serialize(billList.get(i)));
        }
        packageDao.save(dys);
    }

    public static void deleteBillApplyPackage(List<Long> billIds) {
        packageDao.deleteByFilter(new QFilter("billid", QCP.in, billIds).toArray());
    }

    /**
     * @return 单据 id -> 上次保存的单据申请包
     */
    public static Map<Long, BillApply> queryBillApplyPackage(List<Long> billIds) {
        // Bills with no stored package are absent from the result.
        DynamicObject[] dys = packageDao.query("billid,package", new QFilter("billid", QCP.in, billIds).toArray());
        Map<Long, BillApply> res = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            // If a bill has several rows, put keeps the one read last. One package that fails to
            // deserialize aborts the whole call with an IllegalStateException.
            res.put(dy.getLong("billid"), deserialize(dy.getString("package")));
        }
        return res;
    }

    /**
     * The attendance file reference is written under attfilebo_id and read back in toBD as
     * attfilebo.id.
     */
    private static DynamicObject toDy(QTBillDeal bd) {
        DynamicObject dy = bdDao.generateEmptyDynamicObject();
        dy.set("id", bd.getId());
        dy.set("srcid", bd.getSrcID());
        dy.set("srcpid", bd.getSrcPID());
        dy.set("chainid", bd.getChainID());
        dy.set("batchnum", bd.getBatchNum());
        dy.set("attfilebo_id", bd.getAttFileBoId());
        dy.set("parentbillid", bd.getParentBillId());
        dy.set("billid", bd.getBillId());
        dy.set("billnumber", bd.getBillNumber());
        dy.set("dealoperate", bd.getDealOperate());
        dy.set("dealstate", bd.getDealState());
        dy.set("applytime", bd.getApplyTime());
        return dy;
    }

    /**
     * Reverses toDy(QTBillDeal). Entry deals are attached later by load, not here.
     */
    private static QTBillDeal toBD(DynamicObject dy) {
        QTBillDeal bd = new QTBillDeal();
        bd.setId(dy.getLong("id"));
        bd.setSrcID(dy.getLong("srcid"));
        bd.setSrcPID(dy.getLong("srcpid"));
        bd.setChainID(dy.getLong("chainid"));
        bd.setBatchNum(dy.getString("batchnum"));
        bd.setAttFileBoId(dy.getLong("attfilebo.id"));
        bd.setParentBillId(dy.getLong("parentbillid"));
        bd.setBillId(dy.getLong("billid"));
        bd.setBillNumber(dy.getString("billnumber"));
        bd.setDealOperate(dy.getString("dealoperate"));
        bd.setDealState(dy.getString("dealstate"));
        bd.setApplyTime(dy.getDate("applytime"));
        return bd;
    }

    /**
     * Each detail becomes a new entryentity row, in detailList order, with its pk as the row id.
     */
    private static DynamicObject toDy(QTBillEntryDeal bed) {
        DynamicObject dy = bedDao.generateEmptyDynamicObject();
        dy.set("id", bed.getId());
        dy.set("pid", bed.getPid());
        dy.set("billentryid", bed.getBillEntryId());
        dy.set("deductruleid", bed.getDeductRuleId());
        dy.set("applyvalue", bed.getApplyValue());
        dy.set("applyunit", bed.getApplyUnit());
        dy.set("startdate", bed.getStartDate());
        dy.set("enddate", bed.getEndDate());
        DynamicObjectCollection rows = dy.getDynamicObjectCollection("entryentity");
        for (QTBillEntryDealDetail bedDetail : bed.getDetailList()) {
            DynamicObject row = rows.addNew();
            row.set("id", bedDetail.getPk());
            row.set("seq", bedDetail.getSeq());
            row.set("qtsummarydetail_id", bedDetail.getQtSummaryDetailId());
            row.set("dapplyvalue", bedDetail.getApplyValue());
            row.set("deductsource", bedDetail.getDeductSource());
        }
        return dy;
    }

    private static QTBillEntryDeal toBED(DynamicObject dy) {
        QTBillEntryDeal bed = new QTBillEntryDeal();
        bed.setId(dy.getLong("id"));
        bed.setPid(dy.getLong("pid"));
        bed.setBillEntryId(dy.getLong("billentryid"));
        bed.setDeductRuleId(dy.getLong("deductruleid"));
        bed.setApplyValue(dy.getBigDecimal("applyvalue"));
        bed.setApplyUnit(dy.getString("applyunit"));
        bed.setStartDate(dy.getDate("startdate"));
        bed.setEndDate(dy.getDate("enddate"));
        // Rows are sorted by seq before conversion, so detailList follows the numbering from
        // QTDRDebrisAccumulator.mergeDebris rather than the stored row order.
        dy.getDynamicObjectCollection("entryentity").stream()
                .sorted(Comparator.comparingInt(row -> row.getInt("seq"))).forEach(row -> {
                    QTBillEntryDealDetail bedDetail = new QTBillEntryDealDetail();
                    bedDetail.setPk(row.getLong("id"));
                    bedDetail.setSeq(row.getInt("seq"));
                    bedDetail.setQtSummaryDetailId(row.getLong("qtsummarydetail.id"));
                    bedDetail.setApplyValue(row.getBigDecimal("dapplyvalue"));
                    bedDetail.setDeductSource(row.getString("deductsource"));
                    bed.getDetailList().add(bedDetail);
                });
        return bed;
    }

    /**
     * Uses Java serialization, so BillApply and everything it references must be Serializable;
     * otherwise writeObject throws an IOException, which is rethrown with the bill id.
     */
    private static String serialize(BillApply bill) {
        try (ByteArrayOutputStream bo = new ByteArrayOutputStream(); ObjectOutputStream oo = new ObjectOutputStream(bo)) {
            oo.writeObject(bill);
            // ObjectOutputStream buffers its block data, so flushing before toByteArray makes the
            // Base64 text hold the complete stream.
            oo.flush();
            return Base64.getEncoder().encodeToString(bo.toByteArray());
        } catch (IOException exp) {
            throw new IllegalStateException("serialize bill apply package fail, billId=" + bill.getId(), exp);
        }
    }

    /**
     * Reverses serialize. Text that is not valid Base64 makes the decoder throw
     * IllegalArgumentException, which is not wrapped here. A stored object of another class fails
     * the cast with ClassCastException.
     */
    private static BillApply deserialize(String pkg) {
        try (ObjectInputStream oi = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(pkg)))) {
            return (BillApply) oi.readObject();
        } catch (IOException | ClassNotFoundException exp) {
            throw new IllegalStateException("deserialize bill apply package fail", exp);
        }
    }
}

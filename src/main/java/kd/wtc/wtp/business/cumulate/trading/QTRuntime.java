/*
 * Holds the in-memory working state of one deduction run: cached line details grouped into pools
 * by QT type, extra usable values waiting for their details, and pending usage records (bill
 * deals) to store, update or delete. Callers first fill the pools with plusPool,
 * plusPoolByDetailID or plusPoolAndMarkDirty. They then read and change details through the
 * getters, which marks them dirty, and queue bill-deal changes. Finally flushDB, or the static
 * flush for many runtimes, writes everything through QTDealRecordDBService and
 * QTLineDetailDBService. Most collections are concurrent maps or sets; a discarded runtime is
 * skipped by both flush paths.
 */
package kd.wtc.wtp.business.cumulate.trading;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.extension.ConcurrentHashSet;
import kd.bos.logging.Log;
import kd.sdk.wtc.wtbs.common.model.AbstractExtendableObj;
import kd.wtc.wtbs.common.deduction.BillApply;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtp.business.cumulate.calculate.model.QTDeductRule;
import kd.wtc.wtp.business.cumulate.trading.anchor.QTDeductAnchor;
import kd.wtc.wtp.business.cumulate.trading.comparator.DetailComparatorPackage;
import kd.wtc.wtp.business.cumulate.trading.model.AffluentQTLineDetail;
import kd.wtc.wtp.business.cumulate.trading.model.DealStatus;
import kd.wtc.wtp.business.cumulate.trading.model.DetailLogicKey;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillDeal;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillEntryDeal;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillEntryDealDetail;
import kd.wtc.wtp.business.cumulate.trading.model.QTLineDetail;

public class QTRuntime extends AbstractExtendableObj {

    /**
     * Set by discard(); once true, flush and flushDB ignore this runtime entirely.
     */
    private boolean discard = false;

    /**
     * Batch form of flushDB: gathers the pending work of every non-discarded runtime into combined
     * collections and writes each kind in one call. USED deals with empty entry lists are always
     * left out here, unlike flushDB, where that depends on a flag.
     */
    public static void flush(Collection<QTRuntime> execRuntimeList) {
        Set<Long> totalWaitDeleteBillDealPk = new HashSet<>(16);
        List<QTBillDeal> totalWaitStoreBD = new ArrayList<>(16);
        List<QTBillDeal> totalWaitUpdateBD = new ArrayList<>(16);
        List<QTBillEntryDeal> totalWaitStoreBED = new ArrayList<>(16);
        List<QTBillEntryDeal> totalWaitUpdateBED = new ArrayList<>(16);
        Set<Long> totalAllWaitDelLineDetailPK = new HashSet<>(16);
        List<QTLineDetail> totalAllDirtyDetail = new ArrayList<>(16);

        for (QTRuntime runtime : execRuntimeList) {
            if (runtime.isDiscard()) {
                continue;
            }

            // 使用记录 删除
            Set<Long> waitDeleteBillDealPk = runtime.getWaitDelBillDealPk();
            // Each runtime hands back its live delete set; only its contents are copied into the
            // total.
            totalWaitDeleteBillDealPk.addAll(waitDeleteBillDealPk);

            // 使用记录 待存
            List<QTBillDeal> waitStoreBD = runtime.getWaitStoreBillDeal();
            // The getter returns a new list, so this removal leaves the runtime's own pending map
            // untouched.
            waitStoreBD.removeIf(next -> DealStatus.USED.code.equals(next.getDealState())
                    && WTCCollections.isEmpty(next.getEntryDealList()));
            totalWaitStoreBD.addAll(waitStoreBD);
            // 使用记录 待更新

            List<QTBillDeal> waitUpdateBD = runtime.getWaitUpdateBillDeal();
            // 将计划内使用更新到0条 统计出来，用来删除记录
            Set<Long> update2EmptyBDIDSet = waitUpdateBD.stream()
                    .filter(ele -> DealStatus.USED.code.equals(ele.getDealState()) && WTCCollections.isEmpty(ele.getEntryDealList()))
                    .map(QTBillDeal::getId).collect(Collectors.toSet());
            // A USED deal updated down to zero entries is turned into a delete and then dropped
            // from the update list on the next line.
            totalWaitDeleteBillDealPk.addAll(update2EmptyBDIDSet);
            waitUpdateBD.removeIf(next -> DealStatus.USED.code.equals(next.getDealState())
                    && WTCCollections.isEmpty(next.getEntryDealList()));
            totalWaitUpdateBD.addAll(waitUpdateBD);

            // Maps a dirty detail's current id to its original id, for example 900 -> 100, before
            // the detail's id is restored from its original id.
            Map<Long, Long> tmpMap = new HashMap<>(16);
            for (QTLineDetail qtLineDetail : runtime.getAllDirtyDetail()) {
                long originalId = qtLineDetail.getOriginalId();
                if (originalId > 0) {
                    tmpMap.put(qtLineDetail.getId(), originalId);
                    qtLineDetail.recoverIdByOriginalId();
                }
            }

            List<QTBillEntryDeal> waitStoreBED = waitStoreBD.stream()
                    .flatMap(billDeal -> billDeal.getEntryDealList().stream())
                    .collect(Collectors.toList());
            // Entry-deal details that still point at the replaced id are redirected, so a
            // reference to 900 becomes 100.
            waitStoreBED.forEach(bed -> bed.getDetailList().forEach(bedd -> {
                long qtSummaryDetailId = bedd.getQtSummaryDetailId();
                Long originalId = tmpMap.get(qtSummaryDetailId);
                if (originalId != null && originalId > 0) {
                    bedd.setQtSummaryDetailId(originalId);
                }
            }));

            totalWaitStoreBED.addAll(waitStoreBED);

            List<QTBillEntryDeal> waitUpdateBED = waitUpdateBD.stream()
                    .flatMap(billDeal -> billDeal.getEntryDealList().stream())
                    .collect(Collectors.toList());
            // The same redirection is repeated for the entries of updated deals, using the same
            // per-runtime tmpMap.
            waitUpdateBED.forEach(bed -> bed.getDetailList().forEach(bedd -> {
                long qtSummaryDetailId = bedd.getQtSummaryDetailId();
                Long originalId = tmpMap.get(qtSummaryDetailId);
                if (originalId != null && originalId > 0) {
                    bedd.setQtSummaryDetailId(originalId);
                }
            }));
            totalWaitUpdateBED.addAll(waitUpdateBED);

            // Copies the live set so the removeAll below does not change the runtime's own pending
            // deletes.
            Set<Long> allWaitDelLineDetailPK = new HashSet<>(runtime.getAllWaitDelLineDetailPK());

            // Original ids being restored must not be deleted: with 900 -> 100, id 100 is kept
            // even if it was queued for deletion.
            allWaitDelLineDetailPK.removeAll(tmpMap.values());
            totalAllWaitDelLineDetailPK.addAll(allWaitDelLineDetailPK);
            totalAllDirtyDetail.addAll(runtime.getAllDirtyDetail());
        }
        // Writes in a fixed order: deletes first, then new deals and their entries, then updates,
        // and line details last.
        QTDealRecordDBService.deleteBDByPK(totalWaitDeleteBillDealPk);
        QTDealRecordDBService.deleteBEDByBDID(totalWaitDeleteBillDealPk);
        QTDealRecordDBService.saveBD(totalWaitStoreBD);
        QTDealRecordDBService.saveBD2Archive(totalWaitStoreBD);
        QTDealRecordDBService.saveBED(totalWaitStoreBED);
        QTDealRecordDBService.saveBED2Archive(totalWaitStoreBED);

        QTDealRecordDBService.updateOrInsertBD(totalWaitUpdateBD);
        QTDealRecordDBService.updateOrInsertBD2Archive(totalWaitUpdateBD);
        QTDealRecordDBService.updateOrInsertBED(totalWaitUpdateBED);
        QTDealRecordDBService.updateOrInsertBED2Archive(totalWaitUpdateBED);

        QTLineDetailDBService.deleteByPK(totalAllWaitDelLineDetailPK);
        QTLineDetailDBService.saveOrUpdateLineDetail(totalAllDirtyDetail);
    }

    /**
     * Returns a live view of the details added through plusPoolAndMarkDirty only; plusPool never
     * adds to it.
     */
    public Collection<QTLineDetail> getNewestDetail() {
        return newDirtyDetailCache.values();
    }

    private final long attFileBoId;
    private Date applyTime;
    private final String batchNum;

    /**
     * Deduction rules by id; plusDeductRuleMap keeps the first rule seen for an id, and
     * setDeductRuleMap replaces the whole map.
     */
    private Map<Long, QTDeductRule> deductRuleMap = new ConcurrentHashMap<>(16);

    /**
     * Details that entered the pool through plusPoolAndMarkDirty, keyed by detail id;
     * addWaitDelLineDetailPK does not remove from it.
     */
    private final Map<Long, QTLineDetail> newDirtyDetailCache = new ConcurrentHashMap<>(16);
    /**
     * Every pooled detail by id; a detail already here, or queued for deletion, is never pooled
     * again.
     */
    private final Map<Long, QTLineDetail> detailCache = new ConcurrentHashMap<>(16);
    /**
     * Extra values set for details not yet cached; they are consumed and removed when the detail
     * is pooled.
     */
    private final Map<Long, QTLineDetail> extraDetailMap = new ConcurrentHashMap<>(16);
    /**
     * Pool wrappers grouped by QT type id; getUnSortDetailList and getSortedDetailList hand out
     * these same lists.
     */
    private final Map<Long, List<AffluentQTLineDetail>> poolDetailMap = new ConcurrentHashMap<>(16);
    /**
     * Pool wrapper by detail id, used to adjust extra values and to find a detail's pool list on
     * deletion.
     */
    private final Map<Long, AffluentQTLineDetail> affluentDetailMap = new ConcurrentHashMap<>(16);
    private final Set<Long> waitDelLineDetailPK = new ConcurrentHashSet<>(16);

    private final Map<Long, QTBillDeal> waitStoreBillDeal = new ConcurrentHashMap<>(16);
    private final Map<Long, QTBillDeal> waitUpdateBillDeal = new ConcurrentHashMap<>(16);
    private final Set<Long> waitDelBillDealPk = new ConcurrentHashSet<>(16);
    /**
     * Details to be saved or updated on flush; filled by markDirty and emptied per id by
     * addWaitDelLineDetailPK.
     */
    private final Map<Long, QTLineDetail> dirtyDetailMap = new ConcurrentHashMap<>(16);

    private final Map<Long, BillApply> dirtyBillApplyForCal = new ConcurrentHashMap<>(16);

    /**
     * After setPreQueryBD, the two maps below answer every bill-deal lookup and the database is no
     * longer queried.
     */
    private boolean preQueryBillDeal = false;
    private final Map<Long, QTBillDeal> preQueryBDMap = new ConcurrentHashMap<>(16);
    private final Map<Long, QTBillDeal> preQueryBill2BDMap = new ConcurrentHashMap<>(16);


    public boolean isPreQueryBillDeal() {
        return preQueryBillDeal;
    }

    public Map<Long, QTBillDeal> getPreQueryBDMap() {
        return preQueryBDMap;
    }

    /**
     * Indexes each non-null deal by its id and by its bill id; a later deal with the same bill id
     * replaces the earlier one in the second map.
     */
    public void setPreQueryBD(List<QTBillDeal> preQueryBDList) {
        for (QTBillDeal billDeal : preQueryBDList) {
            if (billDeal != null) {
                this.preQueryBDMap.put(billDeal.getId(), billDeal);
                this.preQueryBill2BDMap.put(billDeal.getBillId(), billDeal);
            }
        }
        this.preQueryBillDeal = true;
    }

    /**
     * In pre-query mode loadBED is ignored and a missing id gives null instead of a database read.
     */
    public QTBillDeal loadBDByPK(long bdId, boolean loadBED) {
        if (this.preQueryBillDeal) {
            return this.preQueryBDMap.get(bdId);
        }
        return QTDealRecordDBService.loadBDByPK(bdId, loadBED);
    }


    public QTBillDeal loadBDByBillId(long billId, boolean loadBED) {
        if (this.preQueryBillDeal) {
            return this.preQueryBill2BDMap.get(billId);
        }
        return QTDealRecordDBService.loadBDByBillId(billId, loadBED);
    }

    /**
     * Keyed by id, so a repeated id keeps the last BillApply given.
     */
    public void addDirtyBillApplyPackage(List<BillApply> useBill) {
        for (BillApply billApply : useBill) {
            if (billApply != null) {
                this.dirtyBillApplyForCal.put(billApply.getId(), billApply);
            }
        }

    }

    /**
     * Keeps only applies whose id equals the bill id of a deal waiting to be stored; for example,
     * if the stored deals have bill ids {5, 7}, applies 5, 6 and 7 yield 5 and 7.
     */
    public List<BillApply> getDirtyBillApplyPackage() {
        Collection<BillApply> mainBillList = this.dirtyBillApplyForCal.values();

        Set<Long> storeBillIdSet = this.getWaitStoreBillDeal().stream().map(QTBillDeal::getBillId).collect(Collectors.toSet());

        return mainBillList.stream().filter(ele -> storeBillIdSet.contains(ele.getId()))
                .collect(Collectors.toList());
    }


    public boolean isDiscard() {
        return discard;
    }

    public void discard() {
        discard = true;
    }

    /**
     * Saves the result of getNeedStoreBillPackage, which also deletes the existing packages first.
     */
    public void flushUsedPackage(List<BillApply> mainBillList) {
        QTDealRecordDBService.saveBillApplyPackage(getNeedStoreBillPackage(mainBillList));
    }


    /**
     * Both the ids and the parent ids of the given applies are passed to deleteBillApplyPackage
     * before filtering, so this delete runs even when nothing is returned.
     */
    public List<BillApply> getNeedStoreBillPackage(Collection<BillApply> mainBillList) {
        List<Long> collect = mainBillList.stream().map(BillApply::getId).collect(Collectors.toList());
        collect.addAll(mainBillList.stream().map(BillApply::getParentId).collect(Collectors.toSet()));

        QTDealRecordDBService.deleteBillApplyPackage(collect);

        Set<Long> storeBillIdSet = this.getWaitStoreBillDeal().stream().map(QTBillDeal::getBillId).collect(Collectors.toSet());

        return mainBillList.stream().filter(ele -> storeBillIdSet.contains(ele.getId()))
                .collect(Collectors.toList());
    }

    /**
     * Writes this runtime's pending work straight away; when excludeEmptyBillDeal is false, USED
     * deals with no entries are still stored or updated.
     */
    public void flushDB(boolean excludeEmptyBillDeal) {
        if (discard) {
            return;
        }
        // 使用记录 删除
        Set<Long> waitDeleteBillDealPk = getWaitDelBillDealPk();
        QTDealRecordDBService.deleteBDByPK(waitDeleteBillDealPk);
        QTDealRecordDBService.deleteBEDByBDID(waitDeleteBillDealPk);
        // 使用记录 待存
        List<QTBillDeal> waitStoreBD = getWaitStoreBillDeal();
        // 不存空的使用记录
        waitStoreBD.removeIf(next -> excludeEmptyBillDeal && DealStatus.USED.code.equals(next.getDealState())
                && WTCCollections.isEmpty(next.getEntryDealList()));
        QTDealRecordDBService.saveBD(waitStoreBD);
        QTDealRecordDBService.saveBD2Archive(waitStoreBD);

        List<QTBillEntryDeal> waitStoreBED = waitStoreBD.stream()
                .flatMap(billDeal -> billDeal.getEntryDealList().stream())
                .collect(Collectors.toList());

        // Built after the deals are saved but before their entries are, so entry references are
        // redirected to original ids before saveBED, as in the static flush.
        Map<Long, Long> tmpMap = new HashMap<>(16);
        for (QTLineDetail qtLineDetail : getAllDirtyDetail()) {
            long originalId = qtLineDetail.getOriginalId();
            if (originalId > 0) {
                tmpMap.put(qtLineDetail.getId(), originalId);
                qtLineDetail.recoverIdByOriginalId();
            }
        }

        waitStoreBED.forEach(bed -> bed.getDetailList().forEach(bedd -> {
            long qtSummaryDetailId = bedd.getQtSummaryDetailId();
            Long originalId = tmpMap.get(qtSummaryDetailId);
            if (originalId != null && originalId > 0) {
                bedd.setQtSummaryDetailId(originalId);
            }
        }));


        QTDealRecordDBService.saveBED(waitStoreBED);
        QTDealRecordDBService.saveBED2Archive(waitStoreBED);

        // 使用记录 待更新
        List<QTBillDeal> waitUpdateBD = getWaitUpdateBillDeal();
        // 将计划内使用更新到0条 统计出来，用来删除记录
        Set<Long> update2EmptyBDIDSet = waitUpdateBD.stream()
                .filter(ele -> DealStatus.USED.code.equals(ele.getDealState()) && WTCCollections.isEmpty(ele.getEntryDealList()))
                .map(QTBillDeal::getId).collect(Collectors.toSet());
        // This delete of USED deals updated down to zero entries runs whatever the flag is; the
        // flag only controls the removal from the update list below.
        QTDealRecordDBService.deleteBDByPK(update2EmptyBDIDSet);
        QTDealRecordDBService.deleteBEDByBDID(update2EmptyBDIDSet);

        // 不存空的使用记录
        waitUpdateBD.removeIf(next -> excludeEmptyBillDeal && DealStatus.USED.code.equals(next.getDealState())
                && WTCCollections.isEmpty(next.getEntryDealList()));
        QTDealRecordDBService.updateOrInsertBD(waitUpdateBD);
        QTDealRecordDBService.updateOrInsertBD2Archive(waitUpdateBD);

        List<QTBillEntryDeal> waitUpdateBED = waitUpdateBD.stream()
                .flatMap(billDeal -> billDeal.getEntryDealList().stream())
                .collect(Collectors.toList());
        waitUpdateBED.forEach(bed -> bed.getDetailList().forEach(bedd -> {
            long qtSummaryDetailId = bedd.getQtSummaryDetailId();
            Long originalId = tmpMap.get(qtSummaryDetailId);
            if (originalId != null && originalId > 0) {
                bedd.setQtSummaryDetailId(originalId);
            }
        }));

        QTDealRecordDBService.updateOrInsertBED(waitUpdateBED);
        QTDealRecordDBService.updateOrInsertBED2Archive(waitUpdateBED);

        Set<Long> allWaitDelLineDetailPK = new HashSet<>(getAllWaitDelLineDetailPK());

        // Original ids restored above are kept out of the delete; for example, with 900 -> 100,
        // detail 100 is not deleted.
        allWaitDelLineDetailPK.removeAll(tmpMap.values());
        QTLineDetailDBService.deleteByPK(allWaitDelLineDetailPK);
        QTLineDetailDBService.saveOrUpdateLineDetail(getAllDirtyDetail());
        // Called only after the line details have been written.
        QTDeductAnchor.afterFlushLineDetail(this);
    }

    /**
     * Only applyTime can change later, through updateApplyTime.
     */
    public QTRuntime(long attFileBoId, Date applyTime, String batchNum) {
        this.attFileBoId = attFileBoId;
        this.applyTime = applyTime;
        this.batchNum = batchNum;
    }

    /**
     * @param detailIDCollection 这一批类 需要使用的明细
     */
    public void plusPoolByDetailID(Set<Long> detailIDCollection) {
        // Ids already cached are not reloaded; ids queued for deletion are loaded but then
        // rejected by plusPool.
        List<Long> collect = detailIDCollection.stream()
                .filter(ele -> (!detailCache.containsKey(ele))
                ).collect(Collectors.toList());
        if (!collect.isEmpty()) {
            plusPool(QTLineDetailDBService.loadLineDetail(collect).values());
        }
    }


    /**
     * @param initStatusDetails 是新的有变动的值
     */
    public void plusPoolAndMarkDirty(Collection<QTLineDetail> initStatusDetails) {
        // Unlike plusPool, this skips null details, also records each new detail in
        // newDirtyDetailCache and marks it dirty.
        List<QTLineDetail> needCacheDetailList = new ArrayList<>(16);
        for (QTLineDetail detail : initStatusDetails) {
            if (detailCache == null) {
                continue;
            }
            if (detail != null && !detailCache.containsKey(detail.getId())
                    && !waitDelLineDetailPK.contains(detail.getId())) {
                detailCache.put(detail.getId(), detail);
                needCacheDetailList.add(detail);
            }
        }

        // 添加到poolMap中
        for (QTLineDetail detail : needCacheDetailList) {
            AffluentQTLineDetail affluentQTDetail = new AffluentQTLineDetail(detail);
            // A pending extra value from setExtraSlotMap takes effect only at this point, when its
            // detail is first pooled.
            if (!extraDetailMap.isEmpty()) {
                QTLineDetail ext = extraDetailMap.remove(detail.getId());
                if (ext != null) {
                    BigDecimal extraValue = ext.getUsableValue();
                    affluentQTDetail.setExtraValue(extraValue);
                }
            }
            poolDetailMap.computeIfAbsent(detail.getQtTypeId(), key -> new ArrayList<>(16))
                    .add(affluentQTDetail);
            if (affluentQTDetail != null) {
                affluentDetailMap.put(detail.getId(), affluentQTDetail);
            }
            if (detail != null) {
                newDirtyDetailCache.put(detail.getId(), detail);
            }

        }

        // Marked dirty only after every new detail has been pooled.
        for (QTLineDetail qtLineDetail : needCacheDetailList) {
            markDirty(qtLineDetail);
        }

    }

    /**
     * 不标脏
     */
    public void plusPool(Collection<QTLineDetail> cacheDetailList) {
        // Entries must be non-null; details already cached or queued for deletion are skipped, and
        // nothing is marked dirty.
        List<QTLineDetail> needCacheDetailList = new ArrayList<>(16);
        for (QTLineDetail detail : cacheDetailList) {

            if (!detailCache.containsKey(detail.getId()) && !waitDelLineDetailPK.contains(detail.getId())) {
                detailCache.put(detail.getId(), detail);
                needCacheDetailList.add(detail);
            }
        }

        for (QTLineDetail detail : needCacheDetailList) {

            AffluentQTLineDetail affluentQTDetail = new AffluentQTLineDetail(detail);
            if (!extraDetailMap.isEmpty()) {
                QTLineDetail ext = extraDetailMap.remove(detail.getId());
                if (ext != null) {
                    BigDecimal extraValue = ext.getUsableValue();
                    affluentQTDetail.setExtraValue(extraValue);
                }
            }
            poolDetailMap.computeIfAbsent(detail.getQtTypeId(), key -> new ArrayList<>(16))
                    .add(affluentQTDetail);

            if (affluentQTDetail != null) {
                affluentDetailMap.put(detail.getId(), affluentQTDetail);
            }

        }

    }

    /**
     * Drops pending extras and resets the extra value of every pooled detail to zero.
     */
    public void clearExtraSlotMapEffective() {
        this.extraDetailMap.clear();

        for (AffluentQTLineDetail value : affluentDetailMap.values()) {
            value.setExtraValue(BigDecimal.ZERO);
        }
    }

    /**
     * Only the pending map is cleared, so extras on pooled details accumulate: an extra of 2
     * followed by a new input of 3 gives 5 unless clearExtraSlotMapEffective runs first.
     */
    public void setExtraSlotMap(Map<Long, QTLineDetail> inputExtraSlotMap) {
        this.extraDetailMap.clear();
        if (detailCache == null) {
            return;
        }
        for (Map.Entry<Long, QTLineDetail> entry : inputExtraSlotMap.entrySet()) {
            // 如果要删了，就不记录扩展份额的使用情况了

            Long detailId = entry.getKey();
            if (waitDelLineDetailPK.contains(detailId)) {
                continue;
            }

            QTLineDetail ext = entry.getValue();
            QTLineDetail cache = detailCache.get(detailId);
            // 明细尚未缓存时先暂存，待加入缓存时再生效
            if (cache == null && detailId != null && ext != null) {
                extraDetailMap.put(detailId, ext);
            } else {
                AffluentQTLineDetail affluentDetail = affluentDetailMap.get(detailId);
                if (affluentDetail != null && ext != null) {
                    affluentDetail.setExtraValue(affluentDetail.getExtraValue().add(ext.getUsableValue()));
                }
            }


        }
    }

    /**
     * @param qtSummaryDetailId 明细的ID
     * @return 返回明细以供修改
     */
    public QTLineDetail getDetail(long qtSummaryDetailId) {
        // Even a plain read marks the detail dirty, so it is saved on flush; a missing id returns
        // null and marks nothing.
        QTLineDetail detail = detailCache.get(qtSummaryDetailId);
        markDirty(detail);
        return detail;
    }

    /**
     * Read-only lookup that does not mark the detail dirty; gives 0 when the detail is not cached.
     */
    public long lookDetailQTTypeId(long qtSummaryDetailId) {
        QTLineDetail detail = detailCache.get(qtSummaryDetailId);
        return detail == null ? 0 : detail.getQtTypeId();
    }

    public void plusDeductRuleMap(Map<Long, QTDeductRule> newDeductRuleMap) {

        for (Map.Entry<Long, QTDeductRule> entry : newDeductRuleMap.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                // putIfAbsent: a rule already held for an id is not replaced by a new one.
                deductRuleMap.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
    }


    /**
     * @return 获取不排序的详细列表，不脏检查
     */
    public List<AffluentQTLineDetail> getUnSortDetailList(Long qtTypeId) {
        // Returns the live pool list, so changes to it change the pool; an unknown type gives an
        // immutable empty list.
        return poolDetailMap.getOrDefault(qtTypeId, Collections.emptyList());
    }

    public List<AffluentQTLineDetail> getMergedUnSortDetailList(List<Long> qtTypeIdList) {
        // Copies into a new list so that sorting it leaves the pool order unchanged.
        List<AffluentQTLineDetail> res = new ArrayList<>(qtTypeIdList.size());
        for (Long qtTypeId : qtTypeIdList) {
            res.addAll(getUnSortDetailList(qtTypeId));
        }
        return res;
    }

    /**
     * With a null comparator package, the result keeps pool order, type by type in the order
     * given.
     */
    public List<AffluentQTLineDetail> getMergedSortDetailList(List<Long> qtTypeIdList, DetailComparatorPackage comparatorPackage) {
        List<AffluentQTLineDetail> res = getMergedUnSortDetailList(qtTypeIdList);
        if (comparatorPackage != null) {
            comparatorPackage.sort(res);
        }
        return res;
    }


    @Deprecated
    public List<AffluentQTLineDetail> getSortedDetailList(Long qtTypeId, Comparator<AffluentQTLineDetail> detailComparator) {
        // Sorts the live pool list in place, which reorders the pool for all later readers.
        List<AffluentQTLineDetail> res = poolDetailMap.getOrDefault(qtTypeId, Collections.emptyList());


        if (detailComparator != null) {
            res.sort(detailComparator);
        }
        return res;
    }

    public QTDeductRule getQTDeductRule(long deductionRuleId) {
        return deductRuleMap.get(deductionRuleId);
    }

    public void updateApplyTime(Date date) {
        applyTime = date;
    }

    /**
     * @return 是否为待删除的使用记录
     */
    public boolean isWaitDelBillDeal(long billDealPK) {
        return waitDelBillDealPk.contains(billDealPK);
    }

    /**
     * Removes the deal from the store queue but not from the update queue.
     */
    public void addWaitDelBillDealPk(long bdPK) {
        // 待删除的使用记录不再待存
        waitStoreBillDeal.remove(bdPK);

        waitDelBillDealPk.add(bdPK);
    }

    public Set<Long> getWaitDelBillDealPk() {
        return waitDelBillDealPk;
    }


    public QTBillDeal getWaitStoreBillDeal(long bdPK) {
        return waitStoreBillDeal.get(bdPK);
    }


    /**
     * Linear scan that returns the first deal with this bill id, or null.
     */
    public QTBillDeal getWaitStoreBillDealByBillId(long billId) {
        for (QTBillDeal value : waitStoreBillDeal.values()) {
            if (billId == value.getBillId()) {
                return value;
            }
        }
        return null;
    }

    /**
     * If two pending deals share a bill id, the one iterated last wins.
     */
    public Map<Long, QTBillDeal> getWaitStoreBillDealByBillId(Set<Long> billIdSet) {
        Map<Long, QTBillDeal> res = new HashMap<>(billIdSet.size());
        for (QTBillDeal value : waitStoreBillDeal.values()) {
            if (billIdSet.contains(value.getBillId())) {
                res.put(value.getBillId(), value);

            }
        }
        return res;
    }

    /**
     * Keyed by deal id, so adding the same id again replaces the earlier deal.
     */
    public void addWaitStoreBillDeal(QTBillDeal billDeal) {
        if (billDeal != null) {
            waitStoreBillDeal.put(billDeal.getId(), billDeal);
        }
    }


    public void addWaitUpdateBillDeal(QTBillDeal billDeal) {
        if (billDeal != null) {
            waitUpdateBillDeal.put(billDeal.getId(), billDeal);
        }

    }

    /**
     * Returns a fresh list each call; removing from it does not change the pending map.
     */
    public List<QTBillDeal> getWaitStoreBillDeal() {
        return new ArrayList<>(waitStoreBillDeal.values());
    }

    public List<QTBillDeal> getWaitUpdateBillDeal() {
        return new ArrayList<>(waitUpdateBillDeal.values());
    }

    /**
     * Matches cached details by DetailLogicKey built from each detail; ids not in the cache are
     * never deleted.
     */
    public void delLineDetailByLogicKey(Set<DetailLogicKey> delDetailLogicKeys) {
        // 只删除明细缓存中存在的

        List<QTLineDetail> needDelDetailIdList = detailCache.values().stream()
                .filter(detail -> delDetailLogicKeys.contains(new DetailLogicKey(detail)))
                .collect(Collectors.toList());

        for (QTLineDetail qtLineDetail : needDelDetailIdList) {
            // 仅删除初始化状态为 2 的明细
            if ("2".equals(qtLineDetail.getInitstatus())) {
                addWaitDelLineDetailPK(qtLineDetail.getId());
            }

        }

    }


    /**
     * @param detailPK 需要删除的缓存中的明细的PK
     */
    public void addWaitDelLineDetailPK(long detailPK) {
        // A second call for the same id still drops it from the dirty map but skips the cache
        // cleanup below.
        boolean notExistOld = waitDelLineDetailPK.add(detailPK);
        dirtyDetailMap.remove(detailPK);
        if (notExistOld) {
            detailCache.remove(detailPK);
            extraDetailMap.remove(detailPK);
            AffluentQTLineDetail remove = affluentDetailMap.remove(detailPK);
            // 如果存在，将其从未排序列表里移除掉
            if (remove != null) {
                long qtTypeId = remove.getSrc().getQtTypeId();
                // The pool list exists because a wrapper in affluentDetailMap was always added to
                // the pool for its type at the same time.
                poolDetailMap.get(qtTypeId)
                        .removeIf(detail -> detail.getSrc().getId() == detailPK);
            }
        }
    }


    /**
     * Live set; both flush paths copy it before removing restored original ids.
     */
    public Set<Long> getAllWaitDelLineDetailPK() {
        return waitDelLineDetailPK;
    }


    /**
     * Live view of the dirty map, so later markDirty calls show up in it.
     */
    public Collection<QTLineDetail> getAllDirtyDetail() {
        return dirtyDetailMap.values();
    }


    /**
     * Keyed by id, so marking the same detail twice stores it once.
     */
    public void markDirty(QTLineDetail detail) {
        if (detail != null) {
            dirtyDetailMap.put(detail.getId(), detail);
        }
    }


    public long getAttFileBoId() {
        return attFileBoId;
    }

    public Date getApplyTime() {
        return applyTime;
    }

    public String getBatchNum() {
        return batchNum;
    }

    public Map<Long, QTDeductRule> getDeductRuleMap() {
        return deductRuleMap;
    }

    public void setDeductRuleMap(Map<Long, QTDeductRule> deductRuleMap) {
        this.deductRuleMap = deductRuleMap;
    }

    /**
     * Logs both maps with the batch number so the output of one batch can be grouped.
     */
    public void logDeductRuntime(Log log) {
        // 打印扣减规则
        log.info("batchNum={} deductRuntime deductRuleMap={}", batchNum, deductRuleMap);
        // 打印扣减明细
        log.info("batchNum={} deductRuntime poolDetailMap={}", batchNum, poolDetailMap);
    }
}

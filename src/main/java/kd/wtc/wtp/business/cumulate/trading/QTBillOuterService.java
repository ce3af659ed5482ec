/*
 * Serves outside requests against attendance quota detail pools: freezing, unfreezing, deducting
 * and refunding bills, rebuilding a person's pool when quota lines are reissued, and answering
 * usable-quota queries. The apply paths take a per-person concurrency lock keyed by attendance
 * file and a one-use ticket, and always release it in a finally block, except for TRYFROZEN, which
 * never locks. Rebuild paths run on a caller-supplied QTRuntime: they add loaded details to it,
 * refund existing bill deals, swap in reissued lines and then replay bills in apply-time order.
 * The runtime carries pool, dirty-line and wait-store state between these calls. Query paths only
 * read, sum detail values per deduction rule and round the totals.
 */
package kd.wtc.wtp.business.cumulate.trading;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.wtc.wtp.business.cumulate.QuotaDisplayExtPlugin;
import kd.sdk.wtc.wtp.business.cumulate.SetScaleQuotaEvent;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.task.concurrencyctrl.TaskConcurrencyCtrlHelper;
import kd.wtc.wtbs.business.task.enums.TaskCategoryEnum;
import kd.wtc.wtbs.common.deduction.BillApply;
import kd.wtc.wtbs.common.deduction.BillApplyEntry;
import kd.wtc.wtbs.common.deduction.BillEntryDateSplit;
import kd.wtc.wtbs.common.deduction.QTApplyReq;
import kd.wtc.wtbs.common.deduction.QTApplyResult;
import kd.wtc.wtbs.common.deduction.QTAtomApplyResponse;
import kd.wtc.wtbs.common.deduction.QTBillApplyResult;
import kd.wtc.wtbs.common.deduction.usable.UsableQuotaInfo;
import kd.wtc.wtbs.common.deduction.usable.UsableQuotaQueryReq;
import kd.wtc.wtbs.common.deduction.usable.UsableQuotaQueryResp;
import kd.wtc.wtbs.common.deduction.usable.UsableQuotaQueryResult;
import kd.wtc.wtbs.common.helper.WTCScaleCommonHelper;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;
import kd.wtc.wtp.business.cumulate.QTService;
import kd.wtc.wtp.business.cumulate.calculate.model.QTDeductRule;
import kd.wtc.wtp.business.cumulate.calculate.model.QTType;
import kd.wtc.wtp.business.cumulate.calculate.model.result.MBApplyRes;
import kd.wtc.wtp.business.cumulate.calculate.model.result.QTPool;
import kd.wtc.wtp.business.cumulate.calculate.util.CheckUtils;
import kd.wtc.wtp.business.cumulate.trading.comparator.DetailComparatorPackage;
import kd.wtc.wtp.business.cumulate.trading.model.AffluentQTLineDetail;
import kd.wtc.wtp.business.cumulate.trading.model.DealOperate;
import kd.wtc.wtp.business.cumulate.trading.model.DealStatus;
import kd.wtc.wtp.business.cumulate.trading.model.DeductSource;
import kd.wtc.wtp.business.cumulate.trading.model.DetailLogicKey;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillDeal;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillEntryDeal;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillEntryDealDetail;
import kd.wtc.wtp.business.cumulate.trading.model.QTLineDetail;
import kd.wtc.wtp.business.cumulate.trading.model.QTSemiAtomApplyResponse;
import kd.wtc.wtp.business.quota.QTLineDetailNumHelper;

public class QTBillOuterService {

    private static final Log LOG = LogFactory.getLog(QTBillOuterService.class);

    /**
     * Bill type value for which handleApplyReqAtom skips the comparison with the stored apply
     * package and deducts the incoming bill as it is.
     */
    public static final int BILL_TYPE_SRC = 0;

    /**
     * Shared DAO on the quota detail entity, used by queryAttItem to map usable-value ids to their
     * attendance item version.
     */
    public static final HRBaseServiceHelper quotaItemDetailDao = new HRBaseServiceHelper("wtte_quotadetail");

    /**
     * Shared DAO on the attendance item entity, read by queryAttItem for each item's dataaccuracy.
     */
    public static final HRBaseServiceHelper attItemDetailDao = new HRBaseServiceHelper("wtbd_attitem");

    /**
     * Comma-separated column list naming detail id, type, the value columns (own, overdraft,
     * usable, freeze, used, invalid and their overdraft variants) and the use and generation date
     * ranges.
     */
    private static String countField = "id,qttype,qttype.id,ownvalue,canbeodvalue,usablevalue,"
            + "freezevalue,usedvalue,invalidvalue,frozenodvalue,useodvalue,invalidodvalue,"
            + "usestartdate,useenddate,genstartdate,genenddate,createtime";

    /**
     * Takes one number from the code rule of the bill-deal entity, using a new empty bill-deal
     * object and the current request's org id as context.
     */
    private static String genBatchNum() {
        return CodeRuleServiceHelper.getNumber("wtp_qtbilldeal",
                BusinessDataServiceHelper.newDynamicObject("wtp_qtbilldeal"),
                String.valueOf(RequestContext.get().getOrgId()));
    }

    /**
     * Batch form of genBatchNum. A count of zero or less returns an empty array without calling
     * the code rule service, so callers that index into the result must not read past the count
     * they asked for.
     */
    private static String[] genBatchNum(int count) {
        if (count <= 0) {
            return new String[0];
        }
        return CodeRuleServiceHelper.getBatchNumber("wtp_qtbilldeal",
                BusinessDataServiceHelper.newDynamicObject("wtp_qtbilldeal"),
                String.valueOf(RequestContext.get().getOrgId()), count);
    }

    /**
     * 批量执行冻结或尝试冻结：按考勤档案批量加载明细池后逐单处理，
     * 处理失败的考勤档案不保存，其余在同一事务中刷新。
     */
    public static List<QTApplyResult> batchHandleApplyReqForeach(QTApplyReq req) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("batchHandleApplyReqForeach start req {}", JSON.toJSONString(req));
        }
        String operateType = req.getOperateType();
        List<QTApplyResult> resList = new ArrayList<>(req.getBillApplyList().size());
        int idx = 0;
        // The ticket identifies this call in the concurrency table. The same ticket is passed as
        // both task ids and is deleted in the finally block.
        long ticket = DB.genGlobalLongId();
        try {
            List<Long> wantHandleBoSet = req.getBillApplyList().stream()
                    .map(BillApply::getAttFileBoId).distinct().collect(Collectors.toList());
            Set<Long> canNotHandleBo = WTCCollections.modifiableEmptySet();
            // TRYFROZEN skips locking, so canNotHandleBo stays empty and every bill goes on to
            // processing.
            if (!"TRYFROZEN".equals(operateType)) {
                canNotHandleBo = TaskConcurrencyCtrlHelper.getInstance()
                        .getRunningKeyList(TaskCategoryEnum.QT_TIE.getCode(),
                                wantHandleBoSet, ticket, ticket);
            }

            // step1 加载扣减规则、考勤档案与单据id
            List<BillApply> mainBills = req.getBillApplyList();
            // Deduction rules for all bills are loaded once here and shared by every runtime built
            // below.
            Map<Long, QTDeductRule> qTDeductRulemap = QTDeductService.initDeductRule(mainBills);
            Set<Long> attFileBoids = mainBills.stream().map(mainBill -> mainBill.getAttFileBoId()).collect(Collectors.toSet());
            List<Long> billids = mainBills.stream().map(mainBill -> mainBill.getId()).collect(Collectors.toList());

            // step2 获取所有单据的 日期范围, 涉及的定额类型(汇总pool的定额池)
            Set<Long> qtTypeIdSet = Sets.newHashSetWithExpectedSize(16);
            // qtTypeIdSet is filled as a side effect with every quota type reachable from the
            // bills' rules. A null filter means no entry had both a start and an end date, so
            // nothing could be loaded.
            QFilter qFilter = getQFilterByBills(mainBills, qTDeductRulemap, qtTypeIdSet);
            if (qFilter == null) {
                throw new IllegalArgumentException("no application time available :" + JSON.toJSONString(mainBills));
            }
            // 批量捞取所有应该被涉及到的明细池
            List<QTPool> qtPools = QTLineDetailDBService.loadPoolBatch(attFileBoids, qtTypeIdSet, qFilter);
            // Regroups all loaded pool lines by attendance file, so each person's runtime gets
            // only their own details.
            Map<Long, List<QTLineDetail>> detailMap = qtPools.stream()
                    .flatMap(pool -> pool.getLineDetailList().stream()).collect(Collectors.groupingBy(qt -> qt.getAttFileBoId()));
            // Existing bill deals keyed by bill id. Only the presence of a key is used below, to
            // tell the frozen call whether the bill already has a deal.
            Map<Long, QTBillDeal> qtBillDealMap = QTDealRecordDBService.loadBDByBillId(billids, false);
            Map<Long, QTRuntime> runtimeMap = Maps.newHashMapWithExpectedSize(detailMap.size());

            Map<Long, List<BillApply>> fileBoBills = mainBills.stream().collect(Collectors.groupingBy(bill -> bill.getAttFileBoId()));
            // One batch number per distinct attendance file. idx moves forward for every file,
            // including skipped ones, so each file keeps a fixed slot in the array.
            String[] batchNumArr = genBatchNum(attFileBoids.size());

            // step3 批量转换对象
            for (Long fileBoid : attFileBoids) {
                String batchNum = batchNumArr[idx++];
                // Cannot be empty for ids taken from the bills themselves. The check guards the
                // array slot being consumed before a runtime is built.
                if (WTCCollections.isEmpty(fileBoBills.get(fileBoid))) {
                    continue;
                }
                QTRuntime runtime = new QTRuntime(fileBoid, new Date(), batchNum);
                runtime.plusDeductRuleMap(qTDeductRulemap);
                List<QTLineDetail> details = detailMap.get(fileBoid) == null ? WTCCollections.modifiableEmptyList() : detailMap.get(fileBoid);
                runtime.plusPool(details);
                runtimeMap.put(fileBoid, runtime);
            }

            // step4 遍历被请求数据（单个）处理
            Set<Long> failBoIds = Sets.newHashSetWithExpectedSize(16);
            for (BillApply mainBill : req.getBillApplyList()) {
                // A locked file gets a CONCURRENT_FAIL result for each of its bills, and none of
                // its bills touch the pool.
                if (canNotHandleBo.contains(mainBill.getAttFileBoId())) {
                    resList.add(genLockedFailResult(mainBill));
                    continue;
                }
                QTRuntime runtime = runtimeMap.get(mainBill.getAttFileBoId());
                // A bill whose file has no runtime gets no entry in resList at all, so the result
                // list can be shorter than the request.
                if (runtime == null) {
                    continue;
                }
                // After the first failed bill for a file, that file's later bills are skipped and
                // also produce no result. Its runtime is dropped before flush anyway.
                if (failBoIds.contains(mainBill.getAttFileBoId())) {
                    continue;
                }
                MBApplyRes applyRes;
                // Plain FROZEN uses the two-flag overload. After each bill it clears the runtime's
                // extra-slot state, so the next bill of the same person starts without it.
                // TRYFROZEN passes false as the extra argument and keeps that state.
                if ("FROZEN".equals(operateType)){
                    applyRes = QTDeductService.frozen(mainBill, runtime, qtBillDealMap.containsKey(mainBill.getId()));
                    runtime.clearExtraSlotMapEffective();
                } else if ("TRYFROZEN".equals(operateType)) {
                    applyRes = QTDeductService.frozen(mainBill, runtime, false, qtBillDealMap.containsKey(mainBill.getId()));
                } else {
                    throw new IllegalArgumentException("not support operateType:" + operateType);
                }
                // Adjusts the frozen result before isAllSuccess is read. convert2QTApplyResult
                // calls it again.
                applyRes.correctFrozenResult();
                if (!applyRes.isAllSuccess()) {
                    failBoIds.add(mainBill.getAttFileBoId());
                }
                resList.add(convert2QTApplyResult(applyRes));
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("batchHandleApplyReqForeach fail boid {}", JSON.toJSONString(failBoIds));
            }

            // Failed files are removed from runtimeMap first, so only files whose bills all
            // succeeded are flushed. The flush runs in one required transaction and any exception
            // marks it for rollback and is rethrown.
            try (TXHandle txHandle = TX.required()) {
                try {
                    for (Long failBoid : failBoIds) {
                        runtimeMap.remove(failBoid);
                    }
                    QTRuntime.flush(runtimeMap.values());
                } catch (Exception exp) {
                    txHandle.markRollback();
                    LOG.error("batchHandleApplyReqForeach save fail {}", exp.getMessage());
                    throw exp;
                }
            }
            return resList;
        } finally {
            // The lock is released whether processing succeeded, failed or threw. TRYFROZEN never
            // took one.
            if (!"TRYFROZEN".equals(operateType)) {
                TaskConcurrencyCtrlHelper.getInstance()
                        .deleteByTaskIds(TaskCategoryEnum.QT_TIE.getCode(), Collections.singletonList(ticket));
            }
        }
    }

    /**
     * Builds a date-overlap filter for pool lines from the bills' entries and collects the quota
     * types of their deduction rules into qtTypeIdSet. For example, entries from the 3rd to the
     * 5th and from the 10th to the 12th give the filter useenddate >= the 3rd at midnight and
     * usestartdate <= the 12th at its original time.
     */
    private static QFilter getQFilterByBills(List<BillApply> mainBills,
                                             Map<Long, QTDeductRule> qTDeductRulemap, Set<Long> qtTypeIdSet) {
        // 找到最小的申请日期和最大的申请日期
        Date[] dateRange = {null, null};
        Set<Long> qtTypeIds = mainBills.stream()
                .flatMap(mainBill -> mainBill.getEntryEntities().stream())
                .map(billEntry -> {
                    // The date range is widened inside map, before the null-rule filter, so
                    // entries whose rule is missing from the map still extend the range.
                    dateRange[0] = CheckUtils.getMinDate(dateRange[0], billEntry.getStartDate());
                    dateRange[1] = CheckUtils.getMaxDate(dateRange[1], billEntry.getEndDate());
                    return qTDeductRulemap.get(billEntry.getDeductionRuleId());
                })
                .filter(Objects::nonNull)
                .flatMap(deductRule -> deductRule.getDeductOrder().stream().map(QTType::getId))
                .collect(Collectors.toSet());
        // The caller's set is only added to, never cleared, so types from earlier calls remain.
        if (WTCCollections.isNotEmpty(qtTypeIds)) {
            qtTypeIdSet.addAll(qtTypeIds);
        }
        // Both ends must be found. An entry with only a start or only an end date never sets the
        // other end on its own.
        if (dateRange[0] == null || dateRange[1] == null) {
            return null;
        }
        // Only the lower bound is moved to midnight. The upper bound keeps its time part, so lines
        // starting later that same day fall outside the filter.
        QFilter qFilter = new QFilter("useenddate", ">=", WTCDateUtils.getZeroDate(dateRange[0]));
        qFilter.and("usestartdate", "<=", dateRange[1]);
        return qFilter;
    }

    /**
     * 逐单执行冻结、解冻、消耗、退还或尝试冻结；除尝试冻结外，对涉及的考勤档案做并发控制。
     */
    public static List<QTApplyResult> handleApplyReqForeach(QTApplyReq req) {
        // 解析类型
        String operateType = req.getOperateType();
        List<QTApplyResult> resList = new ArrayList<>(req.getBillApplyList().size());
        // Numbers are generated for every bill up front. idx moves forward only for bills that are
        // actually processed, so when bills are locked the trailing numbers go unused.
        String[] batchNumArr = genBatchNum(req.getBillApplyList().size());
        int idx = 0;

        long ticket = DB.genGlobalLongId();
        try {
            List<Long> wantHandleBoSet = req.getBillApplyList().stream()
                    .map(BillApply::getAttFileBoId).distinct().collect(Collectors.toList());
            Set<Long> canNotHandleBo = WTCCollections.modifiableEmptySet();
            // Same locking rule as batchHandleApplyReqForeach: every operation except TRYFROZEN is
            // guarded per attendance file.
            if (!"TRYFROZEN".equals(operateType)) {
                canNotHandleBo = TaskConcurrencyCtrlHelper.getInstance()
                        .getRunningKeyList(TaskCategoryEnum.QT_TIE.getCode(),
                                wantHandleBoSet, ticket, ticket);
            }

            // 遍历被请求数据（单个）
            for (BillApply mainBill : req.getBillApplyList()) {
                if (canNotHandleBo.contains(mainBill.getAttFileBoId())) {
                    resList.add(genLockedFailResult(mainBill));
                    continue;
                }
                // Unlike the batch path, each bill runs through QTDeductService on its own with
                // its own batch number. No shared runtime or flush happens here.
                String batchNum = batchNumArr[idx++];
                MBApplyRes applyRes;
                if ("FROZEN".equals(operateType)){
                    applyRes = QTDeductService.frozen(batchNum, mainBill);
                } else if ("UNFROZEN".equals(operateType)) {
                    applyRes = QTDeductService.unfrozen(batchNum, mainBill );
                } else if ("USE".equals(operateType)) {
                    applyRes = QTDeductService.deduct(batchNum, mainBill);
                } else if ("DISUSE".equals(operateType)) {
                    applyRes = QTDeductService.refund(batchNum, mainBill);
                } else if ("TRYFROZEN".equals(operateType)) {
                    applyRes = QTDeductService.frozen(batchNum, mainBill, false);
                } else {
                    throw new IllegalArgumentException("not support operateType:" + operateType);
                }
                // Called before conversion so the frozen result reflects the adjusted state.
                // convert2QTApplyResult repeats the call.
                applyRes.correctFrozenResult();
                resList.add(convert2QTApplyResult(applyRes));
            }
            return resList;
        } finally {
            if (!"TRYFROZEN".equals(operateType)) {
                TaskConcurrencyCtrlHelper.getInstance()
                        .deleteByTaskIds(TaskCategoryEnum.QT_TIE.getCode(), Collections.singletonList(ticket));
            }
        }
    }

    /**
     * Merges the runtime's pending bill deals into a map from detail logic key to the deals that
     * touch that detail, in place. Each key's list ends up holding every deal of every chain
     * already present under that key, with no bill twice. Stale copies of pending deals and deals
     * waiting for deletion are removed first.
     */
    public static void amend(QTRuntime runtime, Map<DetailLogicKey, List<QTBillDeal>> map) {
        // Pending deals keyed by bill id. Any cached deal with the same bill id is treated as
        // outdated and replaced by the pending one.
        Map<Long, QTBillDeal> dirtyMap = new HashMap<>(map.size());
        List<QTBillDeal> waitStoreBillDeal = runtime.getWaitStoreBillDeal();
        for (QTBillDeal billDeal : waitStoreBillDeal) {
            dirtyMap.put(billDeal.getBillId(), billDeal);
        }

        // 从 Key - List(BillDeal Cache) 中, 清除 All List(中) Debt BillDeal
        for (Map.Entry<DetailLogicKey, List<QTBillDeal>> entry : map.entrySet()) {
            // Removes the stale cached copies of deals now pending, so the fresh versions added in
            // step 2 are not duplicated.
            entry.getValue().removeIf(billDeal -> dirtyMap.containsKey(billDeal.getBillId()));
        }
        // 从 Key - List(BillDeal Cache) 中, 清除 All List(中) Wait Del BillDeal
        Set<Long> waitDelBillDealPk = runtime.getWaitDelBillDealPk();
        // Deals queued for deletion are matched by deal id here, not by bill id.
        map.values().forEach(bdList -> bdList.removeIf(bd -> waitDelBillDealPk.contains(bd.getId())));
        // 按交易链聚合单据交易记录
        Map<Long, List<QTBillDeal>> qtBillCluster = new HashMap<>(16);
        // 已有的
        map.values().stream().flatMap(Collection::stream)
                .forEach(ele -> qtBillCluster.computeIfAbsent(ele.getChainID(), key -> new ArrayList<>(16)).add(ele));
        // 被更新的
        waitStoreBillDeal.forEach(ele -> qtBillCluster.computeIfAbsent(ele.getChainID(), key -> new ArrayList<>(16)).add(ele));
        // step2 all in BD(Cache)
        for (QTBillDeal billDeal : waitStoreBillDeal) {
            // Only detail rows deducted from the pool are indexed. Each one is keyed by the logic
            // key of the runtime's current detail for its summary detail id, which means every
            // such detail must already be present in the runtime.
            for (QTBillEntryDeal bed : billDeal.getEntryDealList()) {
                for (QTBillEntryDealDetail bedd : bed.getDetailList()) {
                    if (DeductSource.fromPool(bedd.getDeductSource())) {
                        long detailId = bedd.getQtSummaryDetailId();
                        QTLineDetail cacheDetail = runtime.getDetail(detailId);
                        DetailLogicKey logicKey = new DetailLogicKey(cacheDetail);
                        List<QTBillDeal> billInfoList = map.computeIfAbsent(logicKey, key -> new ArrayList<>(16));
                        billInfoList.add(billDeal);
                    }
                }
            }
        }
        // step3 补全同一交易链的单据
        for (Map.Entry<DetailLogicKey, List<QTBillDeal>> entry : map.entrySet()) {
            List<QTBillDeal> value = entry.getValue();
            Set<Long> chainIdSet = new HashSet<>(16);
            Set<Long> billIdSet = new HashSet<>(16);
            for (QTBillDeal billDeal : value) {
                chainIdSet.add(billDeal.getChainID());
                billIdSet.add(billDeal.getBillId());
            }
            // Pulls in the other deals of each chain seen under this key. For example, if a key
            // holds only bill 7 on chain 100 and chain 100 also has bills 7 and 9, bill 9 is
            // appended. The billIdSet check stops bill 7 being added again.
            chainIdSet.stream().flatMap(chainId -> qtBillCluster.getOrDefault(chainId, Collections.emptyList()).stream())
                    .forEach(billDeal -> {
                        if (billIdSet.add(billDeal.getBillId())) {
                            value.add(billDeal);
                        }
                    });

            // step4 去重
            billIdSet.clear();
            // A second pass keeps the first deal per bill id, covering duplicates that step 2
            // added when one deal touched the same detail more than once.
            value.removeIf(billDeal -> !billIdSet.add(billDeal.getBillId()));
        }
    }

    /**
     * 退还已有单据交易记录、替换下发明细后，按申请时间重演消耗与冻结单据。
     */
    @Deprecated
    public static QTSemiAtomApplyResponse handleReqSemiAtom(List<BillApply> useBillList, List<BillApply> frozenBillList,
                                                            List<QTLineDetail> needInsDetailList, Set<DetailLogicKey> needDelDetailLK,
                                                            QTRuntime runtime) {
        // Delegates with an empty refund set, so only the deals of the given bills are refunded.
        return handleReqSemiAtom(useBillList, frozenBillList, new HashSet<>(16), needInsDetailList, needDelDetailLK, runtime);
    }

    /**
     * Replays the deduct and frozen bills one at a time against the runtime in apply-time order,
     * keeping parent-child chains in order. Any failure discards the runtime and throws
     * KDBizException, so a caller never sees a partly replayed pool. On success the used bills are
     * registered with the runtime as dirty apply packages.
     */
    private static void playbackBill(List<BillApply> usedBillList, List<BillApply> frozenBillList, QTRuntime runtime) {
        Map<Long, DealOperate> opMap = new HashMap<>(16);
        Map<Long, BillApply> allBillId2BillMap = new HashMap<>(16);
        for (BillApply billApply : usedBillList) {
            allBillId2BillMap.put(billApply.getId(), billApply);
            opMap.put(billApply.getId(), DealOperate.deduct);
        }
        for (BillApply frozenBill : frozenBillList) {
            allBillId2BillMap.put(frozenBill.getId(), frozenBill);
            opMap.put(frozenBill.getId(), DealOperate.frozen);
        }

        // 预检查 用传进来的单据的父单据也在传进来单据的数组中
        List<BillApply> useBillsParentBill = usedBillList.stream()
                .map(billApply -> allBillId2BillMap.get(billApply.getParentId()))
                .filter(Objects::nonNull).collect(Collectors.toList());
        // A deduct bill may not have its parent among the arguments, because deduct bills always
        // start a chain. Such input is rejected before any pool change.
        if (WTCCollections.isNotEmpty(useBillsParentBill)) {
            Set<Long> parentBillId = useBillsParentBill.stream().map(BillApply::getId).collect(Collectors.toSet());
            List<Long> usedBillId = usedBillList.stream()
                    .filter(ele -> parentBillId.contains(ele.getParentId()))
                    .map(BillApply::getId).collect(Collectors.toList());
            LOG.warn("playbackBill before, detected bill arguments error. some usedBill's parent exist in argument. parentBillId:{}, usedBillId:{}",
                    parentBillId, usedBillId);
            throw new IllegalArgumentException("playbackBill before, detected bill arguments error.");
        }

        // 单据聚拢
        Map<Long, BillApply> needClusterBill = new HashMap<>(allBillId2BillMap);
        // Chains are keyed by the id of their current last bill. Frozen bills whose parent is an
        // argument are left in needClusterBill to be attached behind that parent.
        Map<Long, List<BillApply>> chainMap = new HashMap<>(16);
        // 链首补全
        for (BillApply useBill : usedBillList) {
            // Every deduct bill heads its own chain.
            chainMap.put(useBill.getId(), QTOuterParamUtils.modifiableSingletonLinkedList(useBill));
            needClusterBill.remove(useBill.getId());
        }
        for (BillApply frozenBill : frozenBillList) {
            // A frozen bill becomes a chain head when it has no parent (0) or when its parent was
            // not passed in.
            if (frozenBill.getParentId() != 0 && allBillId2BillMap.containsKey(frozenBill.getParentId())) {
                continue;
            }
            chainMap.put(frozenBill.getId(), QTOuterParamUtils.modifiableSingletonLinkedList(frozenBill));
            needClusterBill.remove(frozenBill.getId());
        }

        // 链身，一轮未接上任何单据时视为存在循环
        while (!needClusterBill.isEmpty()) {
            // Each round appends each waiting bill whose parent is currently the last element of
            // some chain.
            int beforeJointChain = needClusterBill.size();
            List<Map.Entry<Long, BillApply>> needClusterBillEntry = new ArrayList<>(needClusterBill.entrySet());
            for (Map.Entry<Long, BillApply> billIdEntry : needClusterBillEntry) {
                BillApply bill = billIdEntry.getValue();
                // A parent that already got one child is no longer a chain key, so a second child
                // of the same parent never attaches. It stays waiting and triggers the exception
                // below in the next round.
                List<BillApply> chain = chainMap.get(bill.getParentId());
                if (chain == null) {
                    continue;
                }
                chain.add(bill);
                needClusterBill.remove(billIdEntry.getKey());
                // Re-keys the chain under the newly appended bill so that bill's own child can
                // find it in a later round.
                chainMap.remove(bill.getParentId());
                chainMap.put(bill.getId(), chain);
            }
            // No bill attached in a full round, which covers parent cycles and parents that lost
            // their chain key. The method throws without touching the pool.
            if (beforeJointChain == needClusterBill.size()) {
                LOG.warn("playbackBill before, suspected bill chain emergence cycle. needClusterBill:{}, " +
                        "chainMap:{}", needClusterBill, chainMap);
                throw new IllegalArgumentException("playbackBill before, suspected bill chain emergence cycle.");
            }
        }

        // 单据排序，按申请时间合并各链
        // [1,2,3] [2,3,4] [2,3,5] => [1,2,3,4,5]
        List<BillApply> res = new ArrayList<>(allBillId2BillMap.size());
        // K-way merge: vernier[i] is the index of the next bill still to take from chain i.
        // Because chains never share bills, every bill is emitted exactly once and chain order is
        // kept.
        List<List<BillApply>> allChain = new ArrayList<>(chainMap.values());
        int[] vernier = new int[allChain.size()];
        // Each pass picks the earliest head bill across all chains. With chains [U1 at 10ms, F3 at
        // 30ms] and [F2 at 10ms], the tie at 10ms goes to frozen F2, giving F2, U1, F3.
        while (notEnd(allChain, vernier)) {
            // 取时间最靠前（毫秒级对比）（时间相同时，冻结靠前）
            BillApply candidate = null;
            int candidateChainIdx = -1;
            for (int chainIdx = 0; chainIdx < vernier.length; chainIdx++) {
                int chainVernier = vernier[chainIdx];
                List<BillApply> chain = allChain.get(chainIdx);
                if (chainVernier < chain.size()) {
                    BillApply bill = chain.get(chainVernier);
                    if (candidate == null) {
                        candidateChainIdx = chainIdx;
                        candidate = bill;
                    } else {
                        long candidateApplyTime = candidate.getApplyTime().getTime();
                        long billApplyTime = bill.getApplyTime().getTime();
                        // Strict less-than keeps the earlier chain's bill on equal times, except
                        // in the tie rule below.
                        if (billApplyTime < candidateApplyTime) {
                            candidateChainIdx = chainIdx;
                            candidate = bill;
                        } else if (billApplyTime == candidateApplyTime) {
                            DealOperate candidateOp = opMap.get(candidate.getId());
                            DealOperate billOp = opMap.get(bill.getId());
                            // A tie replaces the candidate only when it is a deduct and the
                            // challenger is frozen, so frozen bills win ties against deductions.
                            if (candidateOp == DealOperate.deduct && billOp == DealOperate.frozen) {
                                candidateChainIdx = chainIdx;
                                candidate = bill;
                            }
                        }
                    }
                }
            }
            // Always true while notEnd holds, since at least one chain still has a head.
            if (candidate != null) {
                res.add(candidate);
                vernier[candidateChainIdx]++;
            }
        }

        // 回滚重演
        for (BillApply bill : res) {
            DealOperate op = opMap.get(bill.getId());
            if (op == DealOperate.deduct) {
                // Deducts are sent one bill at a time so every bill sees the pool as left by every
                // earlier bill in the merged order, including earlier freezes.
                QTAtomApplyResponse deductRes = QTDeductService.batchDeduct(Collections.singletonList(bill), runtime);
                if (!deductRes.isSuccess()) {
                    // Discards the runtime's pending changes before throwing, so nothing from the
                    // partial replay can be flushed later.
                    runtime.discard();
                    LOG.warn("handleReqSemiAtom deduct fail, cause={}", deductRes);
                    String billNumber = deductRes.getErrBill() != null ? deductRes.getErrBill().getBillNo() : null;
                    String errMsg = ResManager.loadKDString("存在已审批单据扣减失败，单据编码为%s，请检查单据是否存在相关类型的额度信息。", "QTBillOuterService_0", "wtc-wtp-business", billNumber);
                    // The error code bill_deduct_fail is attached only when the failing bill
                    // number is known. Otherwise a plain message exception is thrown with a null
                    // in the formatted text.
                    if (billNumber != null) {
                        throw new KDBizException(new ErrorCode("bill_deduct_fail", errMsg));
                    }
                    throw new KDBizException(errMsg);
                }
            } else {
                QTAtomApplyResponse frozenRes = QTDeductService.batchFrozen(Collections.singletonList(bill), runtime);
                if (!frozenRes.isSuccess()) {
                    runtime.discard();
                    LOG.warn("handleReqSemiAtom frozen fail, cause={}", frozenRes);
                    String billNumber = frozenRes.getErrBill() != null ? frozenRes.getErrBill().getBillNo() : null;
                    String errMsg = ResManager.loadKDString("存在已提交单据扣减失败，单据编码为%s，请检查单据是否存在相关类型的额度信息。", "QTBillOuterService_1", "wtc-wtp-business", billNumber);
                    if (billNumber != null) {
                        throw new KDBizException(new ErrorCode("bill_deduct_fail", errMsg));
                    }
                    throw new KDBizException(errMsg);
                }
            }
        }
        // Registers the deduct bills only after every replay step has succeeded.
        runtime.addDirtyBillApplyPackage(usedBillList);
    }

    /**
     * True while any chain still has a bill past its cursor.
     */
    private static boolean notEnd(List<List<BillApply>> allChain, int[] vernier) {
        for (int chainIdx = 0; chainIdx < vernier.length; chainIdx++) {
            if (vernier[chainIdx] < allChain.get(chainIdx).size()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convenience overload with an empty match map, so every moved value is placed by
     * findSuitableLine.
     */
    public static QTSemiAtomApplyResponse evacuation(List<QTBillDeal> evacuationBd, List<QTLineDetail> needInsDetailList,
                                                     Set<Long> curPeriodOldDBLineIdSet, Set<DetailLogicKey> needDelDetailLK, QTRuntime runtime) {
        return evacuation(evacuationBd, needInsDetailList, curPeriodOldDBLineIdSet, needDelDetailLK, runtime, WTCCollections.modifiableEmptyMap());
    }

    /**
     * Replaces reissued quota lines in the runtime and re-hangs existing bill deal values on them
     * without a replay. Values are applied to new lines by id where the deal already points at
     * one, and otherwise moved from old line ids to a matched or best-fitting new line.
     * curPeriodOldDBLineIdSet is changed in place: ids that come back among the new lines are
     * removed from it.
     */
    public static QTSemiAtomApplyResponse evacuation(List<QTBillDeal> evacuationBd, List<QTLineDetail> needInsDetailList,
                                                     Set<Long> curPeriodOldDBLineIdSet, Set<DetailLogicKey> needDelDetailLK,
                                                     QTRuntime runtime, Map<Long, Long> matchMap) {
        // 逻辑主键 LK, Set new LineDetail to be del in db
        Set<DetailLogicKey> needInsDetailLKSet = needInsDetailList.stream().map(DetailLogicKey::new).collect(Collectors.toSet());
        // Keys of both the new lines and the lines to delete, so the stored versions of both are
        // pulled in and then removed together.
        needInsDetailLKSet.addAll(needDelDetailLK);
        // Loads the stored versions into the pool before deleting them, so the deletion by logic
        // key also covers lines not yet in the runtime.
        runtime.plusPool(QTLineDetailDBService.loadDetailByLK(needInsDetailLKSet));
        runtime.delLineDetailByLogicKey(needInsDetailLKSet);
        // The new lines enter the pool marked dirty, which puts them in whatever the runtime
        // flushes.
        runtime.plusPoolAndMarkDirty(needInsDetailList);

        // 新下发明细按 id 建索引，并从旧明细 id 集合中移除
        Map<Long, QTLineDetail> lineMap = new HashMap<>(needInsDetailList.size());
        for (QTLineDetail line : needInsDetailList) {
            // An old id that reappears among the new lines is handled by doEvacuationForEmptyLine,
            // not by the moving loop below, so no value is added twice.
            curPeriodOldDBLineIdSet.remove(line.getBid());
            lineMap.put(line.getBid(), line);
        }
        // Re-applies values of deal details already pointing at a new line, and rebalances every
        // new line.
        doEvacuationForEmptyLine(evacuationBd, lineMap);
        // Skipped when every old line came back among the new lines, in which case the deals keep
        // their detail ids.
        if (WTCCollections.isNotEmpty(curPeriodOldDBLineIdSet)) {
            for (QTBillDeal billDeal : evacuationBd) {
                if (billDeal.getEntryDealList() == null) {
                    continue;
                }
                boolean frozen = DealStatus.isFrozen(billDeal.getDealState());
                for (QTBillEntryDeal bed : billDeal.getEntryDealList()) {
                    if (bed.getDetailList() == null) {
                        continue;
                    }
                    for (QTBillEntryDealDetail bedDetail : bed.getDetailList()) {
                        if (curPeriodOldDBLineIdSet.contains(bedDetail.getQtSummaryDetailId())) {
                            BigDecimal applyValue = bedDetail.getApplyValue();
                            QTLineDetail suitableLine = null;
                            // An explicit old-to-new id mapping takes priority. A missing or
                            // unmatched id falls through to findSuitableLine.
                            if (WTCCollections.isNotEmpty(matchMap)) {
                                Long newDetailId = matchMap.get(bedDetail.getQtSummaryDetailId());
                                suitableLine = lineMap.get(newDetailId);
                            }
                            // pool_ivd details search with the exact-fit level turned on,
                            // preferring a line whose usable plus overdraft equals the moved
                            // value.
                            if (suitableLine == null) {
                                suitableLine = findSuitableLine(needInsDetailList, bed.getStartDate(),
                                        bed.getEndDate(), applyValue, DeductSource.pool_ivd.name().equals(bedDetail.getDeductSource()));
                            }
                            if (suitableLine != null) {
                                // Same mapping as doEvacuationForEmptyLine: frozen deals add to
                                // freeze value, others add to used for pool or invalid for
                                // pool_ivd. Other sources change no value but are still re-pointed
                                // below.
                                if (DeductSource.pool.name().equals(bedDetail.getDeductSource())) {
                                    if (frozen) {
                                        suitableLine.setFreezeValue(suitableLine.getFreezeValue().add(applyValue));
                                    } else {
                                        suitableLine.setUsedValue(suitableLine.getUsedValue().add(applyValue));
                                    }
                                } else if (DeductSource.pool_ivd.name().equals(bedDetail.getDeductSource())) {
                                    if (frozen) {
                                        suitableLine.setFreezeValue(suitableLine.getFreezeValue().add(applyValue));
                                    } else {
                                        suitableLine.setInvalidValue(suitableLine.getInvalidValue().add(applyValue));
                                    }
                                }
                                // Re-points the deal detail at the new line and queues the whole
                                // deal for update under the runtime's current batch number.
                                bedDetail.setQtSummaryDetailId(suitableLine.getBid());
                                billDeal.setBatchNum(runtime.getBatchNum());
                                runtime.addWaitUpdateBillDeal(billDeal);
                                // Rebalanced after each addition, so a later search sees the
                                // reduced balance of this line.
                                QTDeductService.reBalanceDetail(suitableLine);
                            }
                        }
                    }
                }
            }
        }
        // Wraps the runtime's resulting state for the caller.
        return QTSemiAtomApplyResponse.newOne(runtime);
    }

    /**
     * Picks a line to take a value of value over the bill period from start to end, trying
     * stricter rules first. Lines are tried in ascending order of end-of-day use end date, with
     * invalid lines (busstatus "1") removed. Each level returns the first match. For value 3 over
     * a period where line A (usable 2, overdraft 2) ends before line B (usable 5), level 2 finds
     * no A, returns B.
     */
    private static QTLineDetail findSuitableLine(List<QTLineDetail> lineList, Date start, Date end,
                                                 BigDecimal value, boolean isdisposable) {
        // Sorting a copy leaves the caller's list in its original order.
        List<QTLineDetail> sortedLineList = new ArrayList<>(lineList);
        sortedLineList.sort(Comparator.comparing(QTLineDetail::getUseEndDateDayLast));
        // 排除失效明细
        sortedLineList.removeIf(ele -> ele.getBusstatus().equals("1"));
        // Level 1 runs only for pool_ivd details: a line overlapping the period whose usable plus
        // overdraft equals the value exactly.
        if (isdisposable) {
            // level1: 时间内一次性消耗，刚刚好
            for (QTLineDetail line : sortedLineList) {
                if (WTCDateUtils.hasIntersectionLCRC(start, end, line.getUseStartDate(), line.getUseEndDateDayLast())
                        && CheckUtils.isEqual(line.getUsableValue().add(line.getCanBeOdValue()), value)) {
                    return line;
                }
            }
        }

        // level2: 时间内一次性消耗, 可用余额足够
        for (QTLineDetail line : sortedLineList) {
            if (WTCDateUtils.hasIntersectionLCRC(start, end, line.getUseStartDate(), line.getUseEndDateDayLast())
                    && CheckUtils.isLargeEqual(line.getUsableValue(), value)) {
                return line;
            }
        }
        // level3: 时间内一次性消耗, 含超支额度足够
        for (QTLineDetail line : sortedLineList) {
            // Level 3 counts the overdraft allowance on top of usable. In the example above A
            // would match at this level only if B did not exist.
            if (WTCDateUtils.hasIntersectionLCRC(start, end, line.getUseStartDate(), line.getUseEndDateDayLast())
                    && CheckUtils.isLargeEqual(line.getUsableValue().add(line.getCanBeOdValue()), value)) {
                return line;
            }
        }
        // level4: 时间内有账, 可正常消耗
        for (QTLineDetail line : sortedLineList) {
            // Levels 4 and 5 need only a positive balance in the period, so the chosen line may
            // not cover the full value.
            if (WTCDateUtils.hasIntersectionLCRC(start, end, line.getUseStartDate(), line.getUseEndDateDayLast())
                    && CheckUtils.isPositive(line.getUsableValue())) {
                return line;
            }
        }
        // level5: 时间内有账, 可以超支
        for (QTLineDetail line : sortedLineList) {
            if (WTCDateUtils.hasIntersectionLCRC(start, end, line.getUseStartDate(), line.getUseEndDateDayLast())
                    && CheckUtils.isPositive(line.getCanBeOdValue())) {
                return line;
            }
        }
        // level6: 没时间过滤了, 正常消耗
        for (QTLineDetail line : sortedLineList) {
            // Levels 6 and 7 drop the date check and take any remaining line with a positive
            // usable or overdraft balance.
            if (CheckUtils.isPositive(line.getUsableValue())) {
                return line;
            }
        }
        // level7: 没时间过滤了, 超支消耗
        for (QTLineDetail line : sortedLineList) {
            if (CheckUtils.isPositive(line.getCanBeOdValue())) {
                return line;
            }
        }
        // With no level matched, the first line of the input list in its original order is
        // returned, or null when the input is empty.
        return lineList.isEmpty() ? null : lineList.get(0);
    }

    /**
     * For each deal detail whose summary detail id is a key of lineMap, adds its apply value back
     * onto that line, then rebalances every line in lineMap, including lines no deal references.
     * Details pointing at other ids are left alone.
     */
    public static void doEvacuationForEmptyLine(List<QTBillDeal> evacuationBd, Map<Long, QTLineDetail> lineMap) {
        for (QTBillDeal billDeal : evacuationBd) {
            if (billDeal.getEntryDealList() == null) {
                continue;
            }
            boolean frozen = DealStatus.isFrozen(billDeal.getDealState());
            for (QTBillEntryDeal bed : billDeal.getEntryDealList()) {
                if (bed.getDetailList() == null) {
                    continue;
                }
                for (QTBillEntryDealDetail bedDetail : bed.getDetailList()) {
                    long lineDetailDBId = bedDetail.getQtSummaryDetailId();
                    BigDecimal applyValue = bedDetail.getApplyValue();
                    QTLineDetail line = lineMap.get(lineDetailDBId);
                    if (line != null) {
                        // A line referenced by a deal may not be marked invalid. Finding busstatus
                        // "1" aborts with a KDBizException naming the line number, before any
                        // rebalance runs.
                        if ("1".equals(line.getBusstatus())) {
                            LOG.info("QTBillOuterService can not set busStatus to invalid, qtLineDetail:{}", line);
                            throw new KDBizException(ResManager.loadKDString("不允许将已被使用的定额明细[编码=%1$s]设置为失效。",
                                    "QTBillOuterService_2", "wtc-wtp-business",
                                    QTLineDetailNumHelper.convertNum(line.getBid())));
                        }

                        // pool adds to freeze value when the deal is frozen and to used value
                        // otherwise. pool_ivd adds to freeze value or to invalid value. Any other
                        // source leaves the line unchanged.
                        if (DeductSource.pool.name().equals(bedDetail.getDeductSource())) {
                            if (frozen) {
                                line.setFreezeValue(line.getFreezeValue().add(applyValue));
                            } else {
                                line.setUsedValue(line.getUsedValue().add(applyValue));
                            }
                        } else if (DeductSource.pool_ivd.name().equals(bedDetail.getDeductSource())) {
                            if (frozen) {
                                line.setFreezeValue(line.getFreezeValue().add(applyValue));
                            } else {
                                line.setInvalidValue(line.getInvalidValue().add(applyValue));
                            }
                        }
                    }
                }
            }
        }
        // Runs after all additions, so each line is rebalanced once with its totals already
        // complete.
        for (QTLineDetail line : lineMap.values()) {
            QTDeductService.reBalanceDetail(line);
        }
    }

    /**
     * 退还已有单据交易记录、替换下发明细后，按申请时间重演消耗与冻结单据。
     */
    public static QTSemiAtomApplyResponse handleReqSemiAtom(List<BillApply> useBillList, List<BillApply> frozenBillList,
                                                            Set<QTBillDeal> waitRefundBD, List<QTLineDetail> needInsDetailList,
                                                            Set<DetailLogicKey> needDelDetailLK, QTRuntime runtime) {
        // 清除下发明细的冻结超支值
        needInsDetailList.forEach(ele -> ele.setFrozenOdValue(BigDecimal.ZERO));

        // Works on serialized copies, so dedupe, date covering and replay never change the
        // caller's lists. deepCopy returns null on serialization failure, handled below.
        List<BillApply> useMainBillList = deepCopy(useBillList);
        List<BillApply> frozenMainBillList = deepCopy(frozenBillList);
        // A failed copy becomes an empty list. That set of bills is then simply not replayed, and
        // only a warning is logged.
        if (useMainBillList == null) {
            LOG.warn("handleReqSemiAtom useMainBillList is null.");
            useMainBillList = new ArrayList<>(0);
        }
        if (frozenMainBillList == null) {
            LOG.warn("handleReqSemiAtom frozenMainBillList is null.");
            frozenMainBillList = new ArrayList<>(0);
        }

        // 去重
        Set<Long> billIdSet = new HashSet<>(useMainBillList.size());
        // Dedupe by bill id keeps the first occurrence. billIdSet is cleared between lists, so a
        // bill present in both lists stays in both.
        useMainBillList.removeIf(bill -> !billIdSet.add(bill.getId()));
        billIdSet.clear();
        frozenMainBillList.removeIf(bill -> !billIdSet.add(bill.getId()));

        // 初始化规则、明细池、本期间单据交易链
        List<BillApply> allBill = new ArrayList<>(useMainBillList);
        allBill.addAll(frozenMainBillList);
        // Rules and the base pool cover every bill, deduct and frozen, before anything is
        // refunded.
        Map<Long, QTDeductRule> deductRuleMap = QTDeductService.initDeductRule(allBill);
        runtime.plusDeductRuleMap(deductRuleMap);
        // initPool reads the rule map from the runtime, which includes the rules just added.
        runtime.plusPool(QTDeductService.initPool(runtime.getAttFileBoId(), allBill, runtime.getDeductRuleMap()));
        // 加载需替换的下发明细
        Set<DetailLogicKey> needInsDetailLKSet = needInsDetailList.stream()
                .map(DetailLogicKey::new).collect(Collectors.toSet());
        needInsDetailLKSet.addAll(needDelDetailLK);
        // Stored versions of the lines being replaced are loaded so they can be refunded into and
        // then dropped.
        runtime.plusPool(QTLineDetailDBService.loadDetailByLK(needInsDetailLKSet));
        Set<Long> needQueryBillIdList = allBill.stream().map(BillApply::getId).collect(Collectors.toSet());
        // Deals still waiting to be stored in the runtime are newer than the database copy, so
        // they are used as is and not queried.
        Map<Long, QTBillDeal> cacheBillDeal = runtime.getWaitStoreBillDealByBillId(needQueryBillIdList);
        // Only bills without a cached deal are read from the database. The cached deals are merged
        // over the result just below.
        needQueryBillIdList = needQueryBillIdList.stream().filter(ele -> !cacheBillDeal.containsKey(ele)).collect(Collectors.toSet());
        Map<Long, QTBillDeal> allBillDealMap = QTDealRecordDBService.loadBDByBillId(needQueryBillIdList, true);
        // 合并含缓存
        allBillDealMap.putAll(cacheBillDeal);

        // 清除待删除的单据交易记录
        Set<Long> delBillDealId = allBillDealMap.values().stream()
                .filter(ele -> runtime.isWaitDelBillDeal(ele.getId()))
                .map(QTBillDeal::getBillId).collect(Collectors.toSet());
        // Drops deals the runtime already queued for deletion, so they are not refunded a second
        // time.
        for (Long bdId : delBillDealId) {
            allBillDealMap.remove(bdId);
        }
        // 退还待退还及本次单据的交易记录
        List<QTBillDeal> needDelBD = waitRefundBD.stream().filter(bd -> !allBillDealMap.containsKey(bd.getBillId()))
                .collect(Collectors.toList());
        // Refunds every deal in waitRefundBD whose bill is not already covered, plus the deals of
        // all bills being replayed, so the pool is back to its pre-bill state before the lines are
        // swapped.
        needDelBD.addAll(allBillDealMap.values());
        // Refund must run before the swap below, while the deals still point at lines present in
        // the runtime.
        QTDeductService.batchRefundBillDeal(needDelBD, runtime);

        // 回收下发明细, 标记本期间明细池为脏
        runtime.delLineDetailByLogicKey(needInsDetailLKSet);
        // New lines have their frozen overdraft zeroed at the top of this method and enter the
        // pool dirty, so the replay below fills them from scratch.
        runtime.plusPoolAndMarkDirty(needInsDetailList);

        // 单据冻结、消耗时间继承
        QTDeductService.coverApplyDate(allBill, allBillDealMap);
        // coverApplyDate runs first so replayed bills keep the freeze and use times taken from
        // their refunded deals, which decides the merge order.
        playbackBill(useMainBillList, frozenMainBillList, runtime);

        return QTSemiAtomApplyResponse.newOne(runtime);
    }

    /**
     * Earlier replay order: all deduct bills in sorted order go through one batchDeduct, and only
     * after that all frozen bills go through one batchFrozen. Unlike playbackBill, freezes never
     * come before deductions. Failures discard the runtime and throw the same messages.
     */
    private static void oldDeductLogic(QTRuntime runtime, List<BillApply> useMainBillList, List<BillApply> frozenMainBillList) {
        // 对单据排序为001, 002...N
        List<BillApply> sortedUseMainBillList = QTDeductService.getSortedMainBillList(useMainBillList);
        // 执行扣减
        QTAtomApplyResponse deductRes = QTDeductService.batchDeduct(sortedUseMainBillList, runtime);
        // A failed deduction aborts before any freeze is attempted.
        if (!deductRes.isSuccess()) {
            runtime.discard();
            LOG.warn("handleReqSemiAtom deduct fail, cause={}", deductRes);
            String billNumber = deductRes.getErrBill() != null ? deductRes.getErrBill().getBillNo() : null;
            String errMsg = ResManager.loadKDString("存在已审批单据扣减失败，单据编码为%s，请检查单据是否存在相关类型的额度信息。", "QTBillOuterService_0", "wtc-wtp-business", billNumber);
            if (billNumber != null) {
                throw new KDBizException(new ErrorCode("bill_deduct_fail", errMsg));
            }
            throw new KDBizException(errMsg);
        }
        // 对单据排序为001, 002...N
        List<BillApply> sortedFrozenMainBillList = QTDeductService.getSortedMainBillList(frozenMainBillList);
        // Freezes run on the pool as left by all deductions above.
        QTAtomApplyResponse frozenRes = QTDeductService.batchFrozen(sortedFrozenMainBillList, runtime);
        if (!frozenRes.isSuccess()) {
            runtime.discard();
            LOG.warn("handleReqSemiAtom frozen fail, cause={}", frozenRes);
            String billNumber = frozenRes.getErrBill() != null ? frozenRes.getErrBill().getBillNo() : null;
            String errMsg = ResManager.loadKDString("存在已提交单据扣减失败，单据编码为%s，请检查单据是否存在相关类型的额度信息。", "QTBillOuterService_1", "wtc-wtp-business", billNumber);
            if (billNumber != null) {
                throw new KDBizException(new ErrorCode("bill_deduct_fail", errMsg));
            }
            throw new KDBizException(errMsg);
        }
        // Called only when both batches succeed.
        runtime.flushUsedPackage(useMainBillList);
    }

    /**
     * Deducts a list of bills for one person as a single atomic call. Errors come back as error
     * responses, not exceptions, for empty input, wrong operation, mixed persons or a held lock.
     * Bills already recorded are merged with their stored version, and sent only when something
     * changed.
     */
    public static QTAtomApplyResponse handleApplyReqAtom(QTApplyReq req) {
        List<BillApply> copyMainBillList = deepCopy(req.getBillApplyList());
        // An empty list, or a list whose copy failed, counts as success with nothing done.
        if (copyMainBillList == null || copyMainBillList.isEmpty()) {
            return QTAtomApplyResponse.success();
        }
        // 仅支持消耗
        String operateType = req.getOperateType();
        // Only USE is accepted. Any other operation returns an error response with no lock taken.
        if (!operateType.equals("USE")) {
            return QTAtomApplyResponse.error("illegal state",
                    "expect op: use, actual op: " + operateType, null);
        }

        // 这里要求 单据都是同一个人
        Set<Long> collect = req.getBillApplyList().stream()
                .map(BillApply::getAttFileBoId).collect(Collectors.toSet());
        // The person check reads the original request list. More than one attendance file, or
        // none, is rejected before locking.
        if (collect.size() != 1) {
            return QTAtomApplyResponse.error("illegal billList",
                    "expect all bill from same attFileBo", null);
        }
        long attFileBoId = collect.stream().findFirst().get();
        // Unlike the apply loops, this lock is all-or-nothing: if the single file is held, nothing
        // is processed.
        long ticket = DB.genGlobalLongId();
        try {
            List<Long> wantHandleBoSet = Collections.singletonList(attFileBoId);
            Set<Long> canNotHandleBo = TaskConcurrencyCtrlHelper.getInstance()
                    .getRunningKeyList(TaskCategoryEnum.QT_TIE.getCode(),
                            wantHandleBoSet, ticket, ticket);
            // The finally block still deletes the ticket when this early return fires.
            if (!canNotHandleBo.isEmpty()) {
                return QTAtomApplyResponse.error(
                        "try lock fail", "lock fail, try lock attFileBo: " + attFileBoId, null);
            }

            List<BillApply> usefulMainBillList = new ArrayList<>(copyMainBillList.size());
            List<Long> billIdList = copyMainBillList.stream().map(BillApply::getId).collect(Collectors.toList());
            // Stored apply packages keyed by bill id. A bill missing from the map has not been
            // deducted before.
            Map<Long, BillApply> longBillApplyMap = QTDealRecordDBService.queryBillApplyPackage(billIdList);
            // 检查本次消耗，有没有减过
            for (BillApply billApply : copyMainBillList) {
                int billType = billApply.getBillType();
                // Bills of type BILL_TYPE_SRC are always deducted as sent, without comparison.
                if (billType == BILL_TYPE_SRC) {
                    usefulMainBillList.add(billApply);
                    continue;
                }
                BillApply oldBillApply = longBillApplyMap.get(billApply.getId());
                // No stored package, so the copy is deducted as sent.
                if (oldBillApply == null) {
                    usefulMainBillList.add(billApply);
                    continue;
                }

                if (LOG.isDebugEnabled()) {
                    LOG.debug("before do amendOldBillApply, oldBillApply={}, billApply={}", oldBillApply, billApply);
                }
                // The stored package is updated in place with the incoming values. The stored
                // object, not the incoming copy, is what gets deducted when anything changed.
                boolean hasAmend = amendOldBillApply(billApply, oldBillApply);
                if (hasAmend) {
                    usefulMainBillList.add(oldBillApply);
                }
            }

            LOG.info("after amendOldBillApply but before do batchDeductAtom, billList={}", usefulMainBillList);
            // An empty usefulMainBillList still reaches batchDeductAtom, with a fresh batch
            // number.
            return QTDeductService.batchDeductAtom(genBatchNum(), attFileBoId, usefulMainBillList);
        } finally {
            // Released on every path, including the early lock-fail return.
            TaskConcurrencyCtrlHelper.getInstance()
                    .deleteByTaskIds(TaskCategoryEnum.QT_TIE.getCode(), Collections.singletonList(ticket));
        }
    }

    /**
     * Merges a newly sent bill into its stored version in place and reports whether any value
     * changed. Entries are matched by entry id and new ones appended. Stored entries missing from
     * the new bill, and stored date splits missing from a new entry, are kept. Each touched
     * entry's day and hour totals are recomputed from its splits.
     */
    public static boolean amendOldBillApply(BillApply billApply, BillApply oldBillApply) {
        boolean hasAmend = false;
        List<BillApplyEntry> oldEntryEntities = oldBillApply.getEntryEntities();
        Map<Long, BillApplyEntry> oldEntryMap = new HashMap<>(oldEntryEntities.size());
        for (BillApplyEntry entry : oldEntryEntities) {
            oldEntryMap.put(entry.getEntryId(), entry);
        }

        for (BillApplyEntry entry : billApply.getEntryEntities()) {
            // Removing from the map means a repeated entry id in the new bill is treated as a new
            // entry the second time.
            BillApplyEntry oldEntry = oldEntryMap.remove(entry.getEntryId());
            if (oldEntry == null) {
                // insert 分录
                oldEntryEntities.add(entry);
                oldEntry = entry;
                hasAmend = true;
            } else {
                // The deduction rule is taken over only when the new entry has splits, so an entry
                // sent without splits keeps its stored rule.
                if (!entry.getSplitList().isEmpty()) {
                    hasAmend = hasAmend || oldEntry.getDeductionRuleId() != entry.getDeductionRuleId();
                    oldEntry.setDeductionRuleId(entry.getDeductionRuleId());
                }

                // Each check short-circuits once hasAmend is true, but every setter still runs, so
                // all fields are copied whatever was found earlier.
                hasAmend = hasAmend || oldEntry.getDisposable() != entry.getDisposable();
                oldEntry.setDisposable(entry.getDisposable());

                hasAmend = hasAmend || oldEntry.getNonQuota() != entry.getNonQuota();
                oldEntry.setNonQuota(entry.getNonQuota());

                hasAmend = hasAmend || !WTCStringUtils.equals(oldEntry.getEntryUnit(), entry.getEntryUnit());
                oldEntry.setEntryUnit(entry.getEntryUnit());

                // check 时间
                hasAmend = hasAmend || !oldEntry.getStartDate().equals(entry.getStartDate());
                oldEntry.setStartDate(entry.getStartDate());

                hasAmend = hasAmend || !oldEntry.getEndDate().equals(entry.getEndDate());
                oldEntry.setEndDate(entry.getEndDate());

                // check 拆分
                for (BillEntryDateSplit dateSplit : entry.getSplitList()) {
                    // Splits are matched by date. Unmatched new splits are appended and matched
                    // ones get their day and hour values updated only when these differ.
                    BillEntryDateSplit oldDateSplit = oldEntry.getDateSplitByDate(dateSplit.getDate());
                    if (oldDateSplit == null) {
                        oldEntry.getSplitList().add(dateSplit);
                        hasAmend = true;
                    } else {
                        // BigDecimal equality goes through CheckUtils, so a difference only in
                        // scale presumably is not counted as a change here.
                        if (CheckUtils.isNotEqual(dateSplit.getVaTimeDay(), oldDateSplit.getVaTimeDay())) {
                            oldDateSplit.setVaTimeDay(dateSplit.getVaTimeDay());
                            hasAmend = true;
                        }
                        if (CheckUtils.isNotEqual(dateSplit.getVaTimeHour(), oldDateSplit.getVaTimeHour())) {
                            oldDateSplit.setVaTimeHour(dateSplit.getVaTimeHour());
                            hasAmend = true;
                        }
                    }
                }
            }
            // Totals come from all the stored entry's splits, kept ones included. Stored splits
            // day1=1 and day2=1 with new day1=0.5 give a day total of 1.5.
            BigDecimal day = BigDecimal.ZERO;
            BigDecimal hour = BigDecimal.ZERO;
            for (BillEntryDateSplit oldDateSplit : oldEntry.getSplitList()) {
                day = day.add(oldDateSplit.getVaTimeDay());
                hour = hour.add(oldDateSplit.getVaTimeHour());
            }
            // A total that differs from the stored total counts as an amendment even when no
            // single field did.
            hasAmend = hasAmend || CheckUtils.isNotEqual(day, oldEntry.getVaTimeDay());
            oldEntry.setVaTimeDay(day);
            hasAmend = hasAmend || CheckUtils.isNotEqual(hour, oldEntry.getVaTimeHour());
            oldEntry.setVaTimeHour(hour);
        }
        return hasAmend;
    }

    /**
     * Deep copy through Java serialization, so the whole object graph must be Serializable. Any
     * IOException, including a non-serializable member, or a ClassNotFoundException returns null
     * instead of throwing, and callers must handle null.
     */
    public static <T> T deepCopy(T object) {
        if (object == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream oo = new ObjectOutputStream(bo);
            oo.writeObject(object);
            ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
            ObjectInputStream oi = new ObjectInputStream(bi);
            return (T) oi.readObject();
        } catch (IOException | ClassNotFoundException exp) {
            return null;
        }
    }

    /**
     * Result for a bill whose attendance file is locked by another task: frozen result "B",
     * CONCURRENT_FAIL as code and message, and one failed entry result per bill entry.
     */
    private static QTApplyResult genLockedFailResult(BillApply bill) {
        QTApplyResult tmp = new QTApplyResult();
        tmp.setId(bill.getId());
        tmp.setFrozenResult("B");
        tmp.setErrCode("CONCURRENT_FAIL");
        tmp.setErrMsg("CONCURRENT_FAIL");
        List<QTBillApplyResult> entryRes = bill.getEntryEntities().stream()
                .map(ele -> {
                    QTBillApplyResult eRes = new QTBillApplyResult();
                    eRes.setEntryId(ele.getEntryId());
                    eRes.setResultMsg("CONCURRENT_FAIL");
                    eRes.setSuccess(false);
                    return eRes;
                }).collect(Collectors.toList());
        tmp.setQtBillApplyResList(entryRes);
        return tmp;
    }

    /**
     * Maps an apply result to the outside result shape. Entry results are built only when
     * sub-results exist, otherwise the list stays empty.
     */
    private static QTApplyResult convert2QTApplyResult(MBApplyRes mbApplyRes) {
        mbApplyRes.correctFrozenResult();
        // "A" only when every sub-result succeeded after the correction just made, otherwise "B".
        String frozenResult = mbApplyRes.isAllSuccess() ? "A" : "B";
        List<QTBillApplyResult> collect = new LinkedList<>();
        if (WTCCollections.isNotEmpty(mbApplyRes.getSbApplyResList())) {
            collect = mbApplyRes.getSbApplyResList().stream()
                    .map(sbRes -> {
                        QTBillApplyResult entryRes = new QTBillApplyResult();
                        // The entry id is filled from the sub-result's bill id.
                        entryRes.setEntryId(sbRes.getBillId());
                        entryRes.setSuccess(sbRes.isSuccess());
                        entryRes.setResultMsg(sbRes.getResultMsg());
                        entryRes.setErrCode(sbRes.getErrCode());
                        entryRes.setRetData(sbRes.getRetData());
                        return entryRes;
                    }).collect(Collectors.toList());
        }

        QTApplyResult res = new QTApplyResult();
        res.setId(mbApplyRes.getId());
        res.setErrCode(mbApplyRes.getErrCode());
        res.setErrMsg(mbApplyRes.getErrMsg());
        res.setCauseFrom(mbApplyRes.getCauseFrom());
        res.setFrozenResult(frozenResult);
        res.setQtBillApplyResList(collect);
        return res;
    }

    /**
     * Answers each query independently and in request order.
     */
    public static List<UsableQuotaQueryResp> handleQueryReq(List<UsableQuotaQueryReq> reqList) {
        return reqList.stream().map(QTBillOuterService::handleQueryReq).collect(Collectors.toList());

    }

    /**
     * Sums usable, overdraft, frozen and used values per requested deduction rule over the
     * person's valid quota lines overlapping the date range. When the request has a parent bill,
     * it also sums what that bill's deal chain froze and used on the same lines. Usable, overdraft
     * and source-bill values are rounded to a scale chosen per rule. Frozen and used are returned
     * unrounded.
     */
    public static UsableQuotaQueryResp handleQueryReq(UsableQuotaQueryReq req) {
        // 找到符合 最小/最大申请日期范围的 定额池
        Map<Long, QTDeductRule> deductRuleVIdMap = QTService.loadDeductRuleWithVId(req.getDeductionRuleIds());
        // Quota types of all requested rules are merged so the details are queried once and then
        // split per rule below.
        Set<Long> qtTypeIdSet = deductRuleVIdMap.values().stream()
                .flatMap(deductRule -> deductRule.getDeductOrder().stream())
                .map(QTType::getId).collect(Collectors.toSet());
        Date startDate = req.getStartDate();
        Date endDate = req.getEndDate();
        // Missing bounds copy the other bound. With neither given, both become the current time.
        if (startDate == null && endDate == null) {
            startDate = endDate = new Date();
        } else if (startDate == null) {
            startDate = endDate;
        } else if (endDate == null) {
            endDate = startDate;
        }
        // Only lines with busstatus "0" and initstatus "2" are counted.
        QFilter qFilter = new QFilter("busstatus", "=", "0");
        qFilter.and(new QFilter("initstatus", "=", "2"));
        List<DynamicObject> detailList = QTLineDetailDBService.queryLineDetail(String.join(",", QTLineDetailDBService.SELECT),
                req.getAttFileBoId(), qtTypeIdSet, startDate, endDate, qFilter);
        // Accuracy is looked up by each line's usable-value id. Lines whose item has no accuracy
        // do not raise the max.
        List<Long> useAbleIds = detailList.stream().map(dy -> dy.getLong("usablevalueid.id")).collect(Collectors.toList());
        Map<Long, Integer> accuracyMap = queryAttItem(useAbleIds);

        Map<Long, DealStatus> bdStateMap = new HashMap<>(16);
        Map<Long, List<DynamicObject>> bdId2BedMap = new HashMap<>(16);
        // A parent id of 0 means no source bill, which leaves bdStateMap empty and both source
        // sums at zero.
        if (req.getParentId() != 0) {
            DynamicObject tmp = QTDealRecordDBService.queryBDByBillId("chainid", req.getParentId());
            if (tmp != null) {
                long chainId = tmp.getLong("chainid");
                // All deals on the parent's chain are counted, not only the parent's own deal.
                List<DynamicObject> bdList = QTDealRecordDBService.queryBDByChainId("id,chainid,dealstate", chainId);
                List<Long> bdIdList = new ArrayList<>(bdList.size());
                for (DynamicObject bd : bdList) {
                    DealStatus dealStatus = DealStatus.get(bd.getString("dealstate"));
                    bdStateMap.put(bd.getLong("id"), dealStatus);
                    bdIdList.add(bd.getLong("id"));
                }
                String selectKey = "id,pid,entryentity,entryentity.qtsummarydetail,entryentity.dapplyvalue";
                // Entry rows of those deals keyed by deal id, with the summary detail and applied
                // value that collectAppliedValue reads.
                bdId2BedMap = QTDealRecordDBService.queryBEDByBDID(selectKey, bdIdList);
            }
        }

        // Created once per query. Its presence decides below whether a plugin or the system
        // setting picks the scale.
        WTCPluginProxy<QuotaDisplayExtPlugin> quotaBillDisplayExtPlugin = WTCPluginProxyFactory.create(QuotaDisplayExtPlugin.class, "kd.sdk.wtc.wtp.business.cumulate.QuotaDisplayExtPlugin");
        Integer sysAccuracy = WTCScaleCommonHelper.getWTCAccuracy();
        RoundingMode roundingMode = WTCScaleCommonHelper.getWTCAccuracyRoundingMode();

        // One result per requested rule id, also for rule ids that were not found.
        List<UsableQuotaQueryResult> usableQTList = new ArrayList<>(req.getDeductionRuleIds().size());
        for (Long deductionRuleVId : req.getDeductionRuleIds()) {
            int maxAccuracy = 0;
            String unit = null;
            BigDecimal canBeOD = BigDecimal.ZERO;
            BigDecimal usable = BigDecimal.ZERO;
            BigDecimal frozen = BigDecimal.ZERO;
            BigDecimal used = BigDecimal.ZERO;
            BigDecimal srcBillFrozen = BigDecimal.ZERO;
            BigDecimal srcBillUsed = BigDecimal.ZERO;
            QTDeductRule deductRule = deductRuleVIdMap.get(deductionRuleVId);
            List<UsableQuotaInfo> usableQuotaInfoList = new ArrayList<>(16);
            // An unknown rule id yields a result with null unit, zero amounts, and an empty info
            // list.
            if (deductRule != null) {
                unit = QTOuterParamUtils.convert2OuterBillUnit(deductRule.getUnit());
                // 过滤出 该规则命中定额类型的定额明细
                Set<Long> needCountTypeIDSet = deductRule.getDeductOrder().stream().map(QTType::getId).collect(Collectors.toSet());
                List<DynamicObject> needCountDetailList = detailList.stream().filter(detail -> needCountTypeIDSet.contains(detail.getLong("qttype.id"))).collect(Collectors.toList());
                // 计算扣减量，可超支额度，可用余额
                Map<Long, DynamicObject> detailDynMap = new HashMap<>(needCountDetailList.size());
                for (DynamicObject dyn : needCountDetailList) {
                    detailDynMap.put(dyn.getLong("id"), dyn);
                }
                List<AffluentQTLineDetail> lineDetailList = needCountDetailList.stream()
                        .map(QTLineDetailDBService::parseFromDyn).map(AffluentQTLineDetail::new)
                        .collect(Collectors.toList());
                // 排序
                new DetailComparatorPackage(deductRule).sort(lineDetailList);
                // Lines are added in the rule's deduction order, so the info list is presented in
                // that order. The sums do not depend on it.
                for (AffluentQTLineDetail qld : lineDetailList) {
                    DynamicObject detail = detailDynMap.get(qld.getSrc().getId());
                    canBeOD = canBeOD.add(detail.getBigDecimal("canbeodvalue"));
                    usable = usable.add(detail.getBigDecimal("usablevalue"));
                    Integer accuracy = accuracyMap.get(detail.getLong("usablevalueid.id"));
                    // The highest item accuracy among this rule's lines is the default scale. With
                    // items at 2 and 4 the default is 4.
                    if (accuracy != null && accuracy > maxAccuracy) {
                        maxAccuracy = accuracy;
                    }
                    frozen = frozen.add(detail.getBigDecimal("freezevalue"));
                    used = used.add(detail.getBigDecimal("usedvalue"));
                    usableQuotaInfoList.add(QTOuterParamUtils.parse2UsableQuotaInfo(detail, deductRule.getUnit()));
                }
                // Source-bill sums count only rows on this rule's lines. A line shared by two
                // rules is counted under both.
                if (!bdStateMap.isEmpty()) {
                    // 计算 源单的冻结与消耗
                    Set<Long> detailIdSet = needCountDetailList.stream().map(ele -> ele.getLong("id")).collect(Collectors.toSet());
                    Tuple<BigDecimal, BigDecimal> appliedValue = collectAppliedValue(bdStateMap, bdId2BedMap, detailIdSet);
                    srcBillFrozen = appliedValue.getKey();
                    srcBillUsed = appliedValue.getValue();
                }
            }

            UsableQuotaQueryResult subRes = new UsableQuotaQueryResult();
            subRes.setDeductionRuleId(deductionRuleVId);
            subRes.setUnit(unit);

            // A plugin starts from maxAccuracy with HALF_DOWN rounding and may replace both. A
            // null mode falls back to HALF_DOWN. The chosen mode is kept in roundingMode and also
            // applies to later rules in this loop.
            if (quotaBillDisplayExtPlugin.hasPlugin()) {
                SetScaleQuotaEvent setScaleQuotaEvent = new SetScaleQuotaEvent(maxAccuracy, req.getPersonId(),
                        req.getAttFileBoId(), req.getAttFileVId(), RoundingMode.HALF_DOWN);
                quotaBillDisplayExtPlugin.invokeReplace(extPlugin -> extPlugin.setUseableScale(setScaleQuotaEvent));
                maxAccuracy = setScaleQuotaEvent.getAccuracy();
                roundingMode = setScaleQuotaEvent.getRoundingMode() != null
                        ? setScaleQuotaEvent.getRoundingMode() : RoundingMode.HALF_DOWN;
            } else if (sysAccuracy != null) {
                // Without a plugin a configured system accuracy overrides the item-based max. With
                // neither, the item max is used with the system rounding mode.
                maxAccuracy = sysAccuracy;
            }
            // With scale 2 and HALF_DOWN, a usable sum of 1.125 becomes 1.12.
            usable = usable.setScale(maxAccuracy, roundingMode);
            canBeOD = canBeOD.setScale(maxAccuracy, roundingMode);
            srcBillFrozen = srcBillFrozen.setScale(maxAccuracy, roundingMode);
            srcBillUsed = srcBillUsed.setScale(maxAccuracy, roundingMode);

            subRes.setUsable(usable);
            // Frozen and used are returned at the scale their sums already had.
            subRes.setFrozen(frozen);
            subRes.setCanBeOverdraft(canBeOD);
            subRes.setUsed(used);
            subRes.setSrcBillFrozen(srcBillFrozen);
            subRes.setSrcBillUsed(srcBillUsed);
            subRes.setUseableQuotaInfos(usableQuotaInfoList);
            usableQTList.add(subRes);
        }
        UsableQuotaQueryResp res = new UsableQuotaQueryResp();
        res.setId(req.getId());
        res.setAttFileBoId(req.getAttFileBoId());
        res.setAttFileVId(req.getAttFileVId());
        res.setPersonId(req.getPersonId());
        res.setResult(usableQTList);
        return res;
    }

    /**
     * Resolves data accuracy for quota detail ids in two queries: detail id to attendance item
     * version, then item to dataaccuracy. Ids with no item row or no accuracy are left out of the
     * map, and empty input returns an immutable empty map.
     */
    private static Map<Long, Integer> queryAttItem(List<Long> quotaItemIds) {
        if (CollectionUtils.isEmpty(quotaItemIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Integer> quotaAccuracy = Maps.newHashMapWithExpectedSize(quotaItemIds.size());
        String selectKey = "id,attitemvid";
        QFilter qFilter = new QFilter("id", "in", quotaItemIds);
        DynamicObject[] dynArr = quotaItemDetailDao.query(selectKey, qFilter.toArray());
        if (dynArr != null && dynArr.length > 0) {
            // Distinct item ids, so an item shared by many details is read once.
            Set<Long> items = Arrays.stream(dynArr).map(dy -> dy.getLong("attitemvid.id")).collect(Collectors.toSet());
            String itemSelectKey = "id,dataaccuracy";
            QFilter itemQFilter = new QFilter("id", "in", items);
            DynamicObject[] itemDynArr = attItemDetailDao.query(itemSelectKey, itemQFilter.toArray());
            if (itemDynArr != null && itemDynArr.length > 0) {
                Map<Long, Integer> dataAccuracy = Maps.newHashMapWithExpectedSize(itemDynArr.length);
                for (DynamicObject itemDy : itemDynArr) {
                    dataAccuracy.put(itemDy.getLong("id"), itemDy.getInt("dataaccuracy"));
                }
                // Maps each detail back to its item's accuracy, so details of the same item share
                // a value.
                for (DynamicObject quotaDy : dynArr) {
                    Long attItemId = quotaDy.getLong("attitemvid.id");
                    Integer accuracy = dataAccuracy.get(attItemId);
                    if (accuracy != null) {
                        quotaAccuracy.put(quotaDy.getLong("id"), accuracy);
                    }
                }
            }
        }
        return quotaAccuracy;
    }

    /**
     * Sums applied values of deal entry rows on the given detail ids, split into frozen or used by
     * the owning deal's state. Deals in any other state, or with no state in bdStateMap, add
     * nothing. Returns a tuple whose key is frozen and whose value is used.
     */
    private static Tuple<BigDecimal, BigDecimal> collectAppliedValue(Map<Long, DealStatus> bdStateMap,
                                                                     Map<Long, List<DynamicObject>> bdId2BedMap,
                                                                     Set<Long> detailIdSet) {
        BigDecimal frozen = BigDecimal.ZERO;
        BigDecimal used = BigDecimal.ZERO;
        for (Map.Entry<Long, List<DynamicObject>> entry : bdId2BedMap.entrySet()) {
            Long bdId = entry.getKey();
            List<DynamicObject> bedList = entry.getValue();
            DealStatus dealStatus = bdStateMap.get(bdId);
            for (DynamicObject bed : bedList) {
                DynamicObjectCollection entries = bed.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : entries) {
                    long detailId = row.getLong("qtsummarydetail.id");
                    // Rows on lines outside this rule's set are ignored, so each rule gets only
                    // its own share of the chain.
                    if (detailIdSet.contains(detailId)) {
                        // 统计 冻结、消耗
                        if (dealStatus == DealStatus.FROZEN_LOCK || dealStatus == DealStatus.FROZEN) {
                            frozen = frozen.add(row.getBigDecimal("dapplyvalue"));
                        } else if (dealStatus == DealStatus.USED_LOCK || dealStatus == DealStatus.USED) {
                            used = used.add(row.getBigDecimal("dapplyvalue"));
                        }
                    }
                }
            }
        }
        return new Tuple<>(frozen, used);
    }

    /**
     * Tells for each bill id whether it has a stored bill deal with a non-zero total applied value
     * across all its entry details. Every requested id gets an entry.
     */
    public static Map<Long, Boolean> isExistsBedBill(List<Long> billIds) {
        if (CollectionUtils.isEmpty(billIds)) {
            return Collections.emptyMap();
        }
        Map<Long, Boolean> isExistBillDeal = Maps.newHashMapWithExpectedSize(billIds.size());
        Map<Long, QTBillDeal> qTBillDealMap = QTDealRecordDBService.loadBDByBillId(billIds, true);
        for (Long billId : billIds) {
            QTBillDeal qtBillDeal = qTBillDealMap.get(billId);
            // A bill with no deal, or a deal with no entry deals, maps to false.
            if (qtBillDeal == null) {
                isExistBillDeal.put(billId, false);
                continue;
            }
            List<QTBillEntryDeal> qtBillEntryDeals = qtBillDeal.getEntryDealList();
            if (CollectionUtils.isEmpty(qtBillEntryDeals)) {
                isExistBillDeal.put(billId, false);
                continue;
            }
            BigDecimal sumApplyValue = BigDecimal.ZERO;
            for (QTBillEntryDeal qtBillEntryDeal : qtBillEntryDeals) {
                List<QTBillEntryDealDetail> qtBillEntryDealDetails = qtBillEntryDeal.getDetailList();
                // 列表数据是否为空
                if (CollectionUtils.isNotEmpty(qtBillEntryDealDetails)) {
                    BigDecimal applyValue = qtBillEntryDealDetails.stream().map(detail -> detail.getApplyValue())
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    sumApplyValue = sumApplyValue.add(applyValue);
                }
            }
            // Only the total is tested: details of 2 and -2 sum to zero and give false, and a deal
            // whose details are all zero gives false too.
            isExistBillDeal.put(billId, BigDecimal.ZERO.compareTo(sumApplyValue) != 0);
        }
        return isExistBillDeal;
    }
}

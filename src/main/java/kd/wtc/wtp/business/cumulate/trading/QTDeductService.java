/*
 * Applies, freezes, unfreezes and refunds amounts on QTLineDetail rows for bills, recording each
 * change as a QTBillDeal with entry and detail records. Each public entry point builds or receives
 * a QTRuntime, which holds the deduct rules, the pool of line details, the deals waiting to be
 * stored or deleted, and the dirty details; the static helpers only change that runtime and the
 * details in it. A typical call loads rules and pool, releases any existing deal for the bill,
 * runs newDeduct or newFrozen entry by entry, checks dirty details for imbalance, then flushes the
 * runtime inside TX.required(). Parent deals are locked by re-storing them under a new id in a
 * locked state, and their pool amounts become the extra slots a child freeze draws from first.
 */
package kd.wtc.wtp.business.cumulate.trading;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.common.deduction.BillApply;
import kd.wtc.wtbs.common.deduction.BillApplyEntry;
import kd.wtc.wtbs.common.deduction.BillEntryDateSplit;
import kd.wtc.wtbs.common.deduction.QTApplyInventory;
import kd.wtc.wtbs.common.deduction.QTAtomApplyResponse;
import kd.wtc.wtbs.common.deduction.QTWarnEvent;
import kd.wtc.wtbs.common.deduction.usable.AffluentUsableQuotaInfo;
import kd.wtc.wtbs.common.util.MapBuilder;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.business.cumulate.QTService;
import kd.wtc.wtp.business.cumulate.calculate.model.QTDeductRule;
import kd.wtc.wtp.business.cumulate.calculate.model.QTType;
import kd.wtc.wtp.business.cumulate.calculate.model.result.MBApplyRes;
import kd.wtc.wtp.business.cumulate.calculate.model.result.SBApplyRes;
import kd.wtc.wtp.business.cumulate.calculate.util.CheckUtils;
import kd.wtc.wtp.business.cumulate.trading.anchor.QTDeductAnchor;
import kd.wtc.wtp.business.cumulate.trading.comparator.DetailComparatorPackage;
import kd.wtc.wtp.business.cumulate.trading.model.AffluentQTLineDetail;
import kd.wtc.wtp.business.cumulate.trading.model.DealOperate;
import kd.wtc.wtp.business.cumulate.trading.model.DealStatus;
import kd.wtc.wtp.business.cumulate.trading.model.DeductSource;
import kd.wtc.wtp.business.cumulate.trading.model.QTApplyInventoryHolder;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillDeal;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillEntryDeal;
import kd.wtc.wtp.business.cumulate.trading.model.QTBillEntryDealDetail;
import kd.wtc.wtp.business.cumulate.trading.model.QTDRDebrisAccumulator;
import kd.wtc.wtp.business.cumulate.trading.model.QTLineDetail;

/**
 * 累计额度 deduct service
 */
public class QTDeductService {

    private static final Log LOG = LogFactory.getLog(QTDeductService.class);

    //担保值
    private static final String ExtraValue = "ExtraValue";
    //可用
    private static final String UsableValue = "UsableValue";
    //可透支
    private static final String CanBeOdValue = "CanBeOdValue";
    //担保+可用+可透支
    private static final String TotalValue = "TotalValue";

    /**
     * Shared message argument for the error results built by the public frozen, unfrozen, deduct
     * and refund entry points and by the duplicate checks.
     */
    private static final String emptyStr = "";

    /**
     * Refunds each deal by its state: USED and USED_LOCK through refundVariousUsed, FROZEN and
     * FROZEN_LOCK through refundVariousFrozen. Deals in any other state are skipped without error.
     * All changes stay in the runtime and nothing is flushed here, so the caller must flush or
     * discard.
     */
    public static void batchRefundBillDeal(Collection<QTBillDeal> billDealList, QTRuntime runtime) {
        for (QTBillDeal billDeal : billDealList) {
            DealStatus dealStatus = DealStatus.get(billDeal.getDealState());
            if (dealStatus == DealStatus.USED) {
                refundVariousUsed(billDeal, runtime);
            } else if (dealStatus == DealStatus.USED_LOCK) {
                refundVariousUsed(billDeal, runtime);
            } else if (dealStatus == DealStatus.FROZEN) {
                refundVariousFrozen(billDeal, runtime);
            } else if (dealStatus == DealStatus.FROZEN_LOCK) {
                refundVariousFrozen(billDeal, runtime);
            }
        }
    }

    /**
     * 批量扣减<br>
     *
     * @param sortedMainBillList 有序的待扣减的单据列表 <br>
     * @param runtime            运行时信息 <br>
     */
    public static QTAtomApplyResponse batchDeduct(List<BillApply> sortedMainBillList, QTRuntime runtime) {
        // Bills are processed in the order given, with no release of existing deals and no flush;
        // each newDeduct runs with srcID 0 and operation deduct. The first failing bill stops the
        // loop and its error is returned, but the runtime keeps the changes made by earlier bills,
        // so the caller decides whether to flush them.
        for (BillApply mainBill : sortedMainBillList) {
            // Called before each deduct so the runtime is evaluated at this bill's apply time
            // rather than the previous bill's.
            runtime.updateApplyTime(mainBill.getApplyTime());
            MBApplyRes applyRes = newDeduct(0, runtime, DealOperate.deduct, mainBill.getApplyTime(), mainBill);
            if (!applyRes.isAllSuccess()) {
                return QTAtomApplyResponse.error(applyRes.getErrCode(), applyRes.getErrMsg(), mainBill);
            }
        }
        return QTAtomApplyResponse.success();
    }

    /**
     * 同一个定额，采用统一时间，批量冻结的场景下， runtime 使用统一的<br>
     */
    public static QTAtomApplyResponse batchFrozen(List<BillApply> sortedMainBillList, QTRuntime runtime) {
        // One runtime is shared by all bills. For each bill the parent deal is locked without the
        // LOCK_FAIL check, the parent's pool amounts become the extra slot map, and newFrozen
        // runs. The first failing bill ends the batch with its error, and nothing is flushed here.
        for (BillApply mainBill : sortedMainBillList) {
            runtime.updateApplyTime(mainBill.getApplyTime());
            //重要，加锁
            long srcPID = 0;
            long chainID = 0;
            // A parentId of 0 means no parent: srcPID and chainID stay 0, so no extra slots are
            // built and newFrozen starts a new chain at the new deal's own id.
            if (mainBill.getParentId() != 0) {
                // validation=false skips the LOCK_FAIL check, so a parent deal already in a lock
                // state goes through the lock steps again instead of being rejected.
                QTBillDeal locked = lock(mainBill.getParentId(), runtime, false);
                if (locked != null) {
                    srcPID = locked.getId();
                    chainID = locked.getChainID();
                }
            }
            /*
             * 重要，构建用于冻结的虚拟 slot  <br>
             */
            Map<Long, QTLineDetail> extraSlotMap = srcPID == 0 ? Collections.emptyMap() :
                    genExtraSlotMap(srcPID, runtime);
            // Installed before newFrozen so this bill's freeze can draw on the locked parent's
            // amounts; with no parent the map is empty and the extra step finds nothing.
            runtime.setExtraSlotMap(extraSlotMap);
            MBApplyRes applyRes = newFrozen(srcPID, chainID, mainBill, runtime);
            // Runs right after newFrozen and before the result is checked, so it also runs for a
            // bill that failed, before the batch returns.
            runtime.clearExtraSlotMapEffective();
            if (!applyRes.isAllSuccess()) {
                return QTAtomApplyResponse.error(applyRes.getErrCode(), applyRes.getErrMsg(), mainBill);
            }
        }
        return QTAtomApplyResponse.success();
    }

    /**
     * 批量申请，可能相同业务单据申请多次
     * 扣减前按申请时间升序排序  <br>
     *
     * @param batchNum      BatchNum <br>
     * @param attFileBoId   人员id <br>
     * @param mainBillList  待申请的单据数据   <br>
     */
    public static QTAtomApplyResponse batchDeductAtom(String batchNum, long attFileBoId, List<BillApply> mainBillList) {
        //step 1 初始化 runtime
        QTRuntime runtime = new QTRuntime(attFileBoId, new Date(), batchNum);
        //step 1.1) 预加载 DeductRule
        runtime.setDeductRuleMap(initDeductRule(mainBillList));
        //step 1.3) 预加载 Pool
        runtime.setExtraSlotMap(Collections.emptyMap());
        // The pool holds every qtType in the deduct order of every entry's rule, over the earliest
        // start to latest end date of all entries, so one load serves the whole batch.
        // initDeductRule throws when a non-zero rule id is missing; these loads sit outside the
        // try below, so such exceptions reach the caller.
        runtime.plusPool(initPool(attFileBoId, mainBillList, runtime.getDeductRuleMap()));
        //step 1.4) anchor 钩子
        QTDeductAnchor.beforeDoBatchDeductAtom(runtime);

        // From here on every exception, including imbalance and flush failures, is caught at the
        // end and returned as an UN_KNOW response instead of being thrown.
        try {
            //step 2 做数据上的了处理  <br>
            // 2.1) 一次加载  <br>
            List<Long> billIdList = mainBillList.stream()
                    .map(BillApply::getId).collect(Collectors.toList());
            // One lookup for all bill ids, keyed by bill id; a bill with no existing deal simply
            // has no key.
            Map<Long, QTBillDeal> srcBillDealMap = QTDealRecordDBService.loadBDByBillId(billIdList, true);
            // Per bill id, the id of the deal being replaced and whether the later newDeduct
            // records an amend or a plain deduct.
            Map<Long, OPInfo> srcBillDealInfoMap = new HashMap<>(srcBillDealMap.size());
            // 2.2) 循环处理原始 deal 数据  <br>
            for (BillApply mainBill : mainBillList) {
                QTBillDeal srcBillDeal = srcBillDealMap.get(mainBill.getId());
                if (srcBillDeal != null) {
                    DealStatus srcDealStatus = DealStatus.get(srcBillDeal.getDealState());
                    // A USED deal is refunded first so the same amount can be deducted again; the
                    // new deal is an amend whose srcID is the old deal's id.
                    if (srcDealStatus == DealStatus.USED) {
                        // 已使用：先退还原记录
                        runtime.updateApplyTime(mainBill.getApplyTime());
                        long srcBillDealId = refundBeforeAmend(mainBill, srcBillDeal, runtime);
                        srcBillDealInfoMap.put(mainBill.getId(), new OPInfo(srcBillDealId, DealOperate.amend));
                    } else if (srcDealStatus == DealStatus.FROZEN) {
                        // 已冻结：先解冻并释放锁定链
                        runtime.updateApplyTime(mainBill.getApplyTime());
                        // A FROZEN deal is unfrozen and the lock chain above it released; the new
                        // deal is a plain deduct but still records the frozen deal's id as its
                        // source.
                        long srcBillDealId = releaseBeforeFrozen2Used(srcBillDeal, runtime);
                        srcBillDealInfoMap.put(mainBill.getId(), new OPInfo(srcBillDealId, DealOperate.deduct));
                    } else {
                        // 状态非法
                        return QTAtomApplyResponse.error("illegal bill state",
                                "can't deduct illegal status bill[id=" + mainBill.getId()
                                        + "], expect state: frozen/used, actual state:" + srcDealStatus.name(),
                                mainBill);
                    }
                    //覆盖单据申请时间为原 billDeal 申请时间
                    mainBill.setApplyTime(srcBillDeal.getApplyTime());
                } else {
                    // No existing deal: a plain deduct with source 0. When the bill has a parent,
                    // the parent's frozen or used deal is refunded first so its amount is back in
                    // the pool before this bill deducts.
                    srcBillDealInfoMap.put(mainBill.getId(), new OPInfo(0, DealOperate.deduct));
                    if (mainBill.getParentId() != 0) {
                        releaseBeforeApplyUsed(mainBill, runtime);
                    }
                }
            }
            // step 3) 调用计算
            coverApplyDate(mainBillList, srcBillDealMap);
            // Sorted by apply times that were overwritten with the stored deals' times, so deducts
            // replay in their original order; coverApplyDate repeats the overwrite already done in
            // the loop above.
            List<BillApply> sortedMainBillList = getSortedMainBillList(mainBillList);
            for (BillApply mainBill : sortedMainBillList) {
                // Every bill has an entry here because the loop above either stored one or
                // returned early.
                OPInfo opInfo = srcBillDealInfoMap.get(mainBill.getId());
                runtime.updateApplyTime(mainBill.getApplyTime());
                // opInfo decides whether the new deal is an amend of a refunded USED deal or a
                // deduct, and which old deal id it records.
                MBApplyRes applyRes = newDeduct(opInfo.srcBDId, runtime, opInfo.expectOp, mainBill.getApplyTime(),
                        mainBill);
                if (!applyRes.isAllSuccess()) {
                    return QTAtomApplyResponse.error(applyRes.getErrCode(), applyRes.getErrMsg(), mainBill);
                }
            }
            // post calculate) 检测 detail 是否失衡
            for (QTLineDetail qtLineDetail : runtime.getAllDirtyDetail()) {
                if (checkDetailImbalance(qtLineDetail)) {
                    LOG.info("frozen fail[batchNum={}]: QTDetail imbalance. detail={}", batchNum, qtLineDetail);
                    throw new IllegalStateException("QTDetail imbalance.");
                }
            }
            //step 4 持久化
            try (TXHandle txHandle = TX.required()) {
                try {
                    //flush 密封包
                    runtime.flushUsedPackage(mainBillList);
                    runtime.flushDB(true);
                } catch (Exception exp) {
                    txHandle.markRollback();
                    throw exp;
                }
            }
            return QTAtomApplyResponse.success();
        } catch (Exception exp) {
            // Whatever bill caused it, the failure is reported as one UN_KNOW error with a null
            // bill and the exception's message.
            LOG.warn("batchNum={} batchDeduct error: ", batchNum, exp);
            LOG.warn("batchNum={} batchDeduct bill fail. expect batchDeduct mainBillList={}", batchNum, mainBillList);
            return QTAtomApplyResponse.error("UN_KNOW",
                    "batchDeduct bill fail, batchNum=" + batchNum + ". cause:" + exp.getMessage(),
                    null);
        }
    }

    /**
     * 冻结额度，使用传入的 runtime，不写数据库 <br>
     * step 1) 加载【父单据--定额】，并加锁（防篡改） step 2) 加载【当前单据--定额】，生成 quota 变化结果 step 3) 校验结果
     *
     * @param mainBill            需要冻结额度的单据 <br>
     * @param runtime             上下文环境  <br>
     * @param flushDB             true: 冻结成功后校验变更的 detail 是否失衡  <br>
     *                            false: 调用 runtime.discard()，不做校验  <br>
     * @param isExistSameBillIdBD 是否已存在相同单据的处理记录，存在则返回重复申请错误  <br>
     * @return                    申请结果 <br>
     */
    public static MBApplyRes frozen(BillApply mainBill, QTRuntime runtime, boolean flushDB,
            boolean isExistSameBillIdBD) {
        // Works on the caller's runtime and never writes to the database. The duplicate flag comes
        // from the caller, so no lookup is done here; the caller is also expected to have loaded
        // rules and pool into the runtime.
        try {
            if (isExistSameBillIdBD) {
                LOG.info(
                        "frozen fail[batchNum={}]: can't duplicate apply frozen bill. mainBill={}",
                        runtime.getBatchNum(), mainBill);
                // A duplicate is rejected with FROZEN_DUPLICATE before the runtime is touched.
                return genErrorMBApplyResFromBill(mainBill, "FROZEN_DUPLICATE", emptyStr);
            }

            // With flushDB false the runtime is discarded before any change made in this call, and
            // the imbalance check below is skipped.
            if (!flushDB) {
                runtime.discard();
            }
            runtime.updateApplyTime(mainBill.getApplyTime());
            //重要，加【锁】
            long srcPID = 0;
            long chainID = 0;
            if (mainBill.getParentId() != 0) {
                // validation=true: a parent deal already in a lock state throws LOCK_FAIL, naming
                // the bill number of the stored deal whose srcpid points at it, if there is one.
                QTBillDeal locked = lock(mainBill.getParentId(), runtime, true);
                if (locked != null) {
                    srcPID = locked.getId();
                    chainID = locked.getChainID();
                }
            }
            //step 1) 由已锁定的父单据构建虚拟 slot  <br>
            Map<Long, QTLineDetail> extraSlotMap = srcPID == 0 ? Collections.emptyMap() :
                    genExtraSlotMap(srcPID, runtime);
            runtime.setExtraSlotMap(extraSlotMap);
            MBApplyRes mbApplyRes = newFrozen(srcPID, chainID, mainBill, runtime);
            //step 2) 校验结果  <br>
            if (mbApplyRes.isAllSuccess() && flushDB) {

                // Each dirty detail that fails the balance check gets one reBalanceDetail attempt;
                // only if it stays imbalanced is the freeze aborted. The throw is caught below and
                // returned as an error, while the runtime already holds the changed values.
                for (QTLineDetail qtLineDetail : runtime.getAllDirtyDetail()) {
                    if (checkDetailImbalance(qtLineDetail)) {
                        LOG.info("frozen warning[batchNum={}]: QTDetail imbalance. detail={}, billdeal={},billdeal={}",
                                runtime.getBatchNum(), qtLineDetail, runtime.getWaitStoreBillDeal());
                        // reBalanceDetail returns true when the detail is still imbalanced after
                        // being recomputed.
                        if (reBalanceDetail(qtLineDetail)) {
                            LOG.info("frozen fail[batchNum={}]: QTDetail imbalance. detail={}", runtime.getBatchNum(),
                                    qtLineDetail, runtime.getWaitStoreBillDeal());
                            throw new IllegalStateException("QTDetail imbalance.");
                        }
                    }
                }
            }
            return mbApplyRes;
        } catch (Exception exp) {
            LOG.warn("batchNum={} frozen error: ", runtime.getBatchNum(), exp);
            LOG.warn("batchNum={} frozen bill fail. expect frozen mainBill={}", runtime.getBatchNum(),
                    mainBill);
            // A KDBizException with a non-empty error code, such as LOCK_FAIL from lock(), keeps
            // that code in the result; every other failure becomes UN_KNOW.
            String code = "UN_KNOW";
            if (exp instanceof KDBizException) {
                KDBizException kdExp = (KDBizException) exp;
                ErrorCode errorCode = kdExp.getErrorCode();
                if (errorCode != null && WTCStringUtils.isNotEmpty(errorCode.getCode())) {
                    code = errorCode.getCode();
                }
            }
            return genErrorMBApplyResFromUnKnow(mainBill, code, emptyStr);
        }
    }

    /**
     * 冻结额度，该操作需要传入 申请时间和销假属性id 即可完成业务逻辑。另外，需要明确指出，在单据申请时加锁失败的时候，返回失败状态 <br>
     * 一次调用仅有3个步骤： step 1) 加载【父单据--定额】，并加锁（防篡改） step 2) 加载【当前单据--定额】，生成 quota 变化结果 step 3) 持久化结果以及解锁
     *
     * @param batchNum     批次号，主要用于日志跟踪，方便通过日志筛查日志信息  <br>
     * @param mainBill     需要冻结额度的单据 <br>
     * @return             申请结果 <br>
     */
    public static MBApplyRes frozen(String batchNum, BillApply mainBill) {
        // Delegates with flushDB=true, so a successful freeze is checked and written to the
        // database.
        return frozen(batchNum, mainBill, true);
    }

    /**
     * 冻结额度，使用传入的 runtime，冻结成功后校验变更的 detail 是否失衡 <br>
     *
     * @param mainBill            需要冻结额度的单据 <br>
     * @param runtime             上下文环境  <br>
     * @param isExistSameBillIdBD 是否已存在相同单据的处理记录  <br>
     * @return                    申请结果 <br>
     */
    public static MBApplyRes frozen(BillApply mainBill, QTRuntime runtime, boolean isExistSameBillIdBD) {
        // Delegates with flushDB=true, which here only turns on the imbalance check; this overload
        // never writes to the database itself.
        return frozen(mainBill, runtime, true, isExistSameBillIdBD);
    }

    /**
     * 冻结额度，该操作需要传入 申请时间和销假属性id 即可完成业务逻辑。另外，需要明确指出，在单据申请时加锁失败的时候，返回失败状态 <br>
     * 一次调用仅有3个步骤： <br>
     * step 1)           加载【父单据--定额】，并加锁（防篡改） <br>
     * step 2)           加载【当前单据--定额】，生成 quota 变化结果 <br>
     * step 3)           持久化结果以及解锁 <br>
     *
     * @param batchNum    批次号，主要用于日志跟踪，方便通过日志筛查日志信息  <br>
     * @param mainBill    需要冻结额度的单据 <br>
     * @param flushDB     触发生产变更数据后 <br>
     *                    true: 默认模式，直接提交数据库，未提交出错的话， 自动回滚  <br>
     *                    false: 不提交数据库，通过 runtime 更新数据，返回 mbApplyRes 只之后来做提交到数据库的动作  <br>
     * @return             申请结果 <br>
     */
    public static MBApplyRes frozen(String batchNum, BillApply mainBill, boolean flushDB) {
        // Runs the full cycle with its own runtime: duplicate check against stored deals, lock the
        // parent, build extra slots, load rules and pool, freeze, check balance, and flush in a
        // transaction.
        try {
            // Checked against stored deals before any runtime exists, so a duplicate costs no
            // locking or loading.
            if (QTDealRecordDBService.existSameBillIdBD(mainBill.getId())) {
                LOG.info(
                        "frozen fail[batchNum={}]: can't duplicate apply frozen bill. mainBill={}",
                        batchNum, mainBill);
                return genErrorMBApplyResFromBill(mainBill, "FROZEN_DUPLICATE", emptyStr);
            }
            //step 0) 初始化 runtime
            QTRuntime runtime = new QTRuntime(mainBill.getAttFileBoId(), mainBill.getApplyTime(), batchNum);
            if (!flushDB) {
                runtime.discard();
            }
            //重要，加【锁】
            long srcPID = 0;
            long chainID = 0;
            if (mainBill.getParentId() != 0) {
                QTBillDeal locked = lock(mainBill.getParentId(), runtime, true);
                if (locked != null) {
                    srcPID = locked.getId();
                    chainID = locked.getChainID();
                }
            }
            //step 1) 由已锁定的父单据构建虚拟 slot
            Map<Long, QTLineDetail> extraSlotMap = srcPID == 0 ? Collections.emptyMap() :
                    genExtraSlotMap(srcPID, runtime);
            runtime.setExtraSlotMap(extraSlotMap);
            // Rules and pool are loaded after the lock and only for this bill's entries; the
            // runtime overload above expects the caller to have loaded them.
            runtime.setDeductRuleMap(initDeductRule(mainBill));
            runtime.plusPool(initPool(mainBill, runtime.getDeductRuleMap()));
            MBApplyRes mbApplyRes = newFrozen(srcPID, chainID, mainBill, runtime);
            //step 2) 持久化结果  <br>
            if (mbApplyRes.isAllSuccess() && flushDB) {

                // Same rule as the runtime overload: one reBalanceDetail attempt per imbalanced
                // dirty detail before the freeze is aborted and nothing is flushed.
                for (QTLineDetail qtLineDetail : runtime.getAllDirtyDetail()) {
                    if (checkDetailImbalance(qtLineDetail)) {
                        LOG.info("frozen warning[batchNum={}]: QTDetail imbalance. detail={}, billdeal={},billdeal={}",
                                runtime.getBatchNum(), qtLineDetail, runtime.getWaitStoreBillDeal());
                        if (reBalanceDetail(qtLineDetail)) {
                            LOG.info("frozen fail[batchNum={}]: QTDetail imbalance. detail={}", runtime.getBatchNum(),
                                    qtLineDetail, runtime.getWaitStoreBillDeal());
                            throw new IllegalStateException("QTDetail imbalance.");
                        }
                    }
                }

                // On flush failure markRollback is set before rethrowing, so nothing is committed
                // and the outer catch returns an error result.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        runtime.flushDB(true);
                    } catch (Exception exp) {
                        txHandle.markRollback();
                        throw exp;
                    }
                }
            }
            return mbApplyRes;
        } catch (Exception exp) {
            LOG.warn("batchNum={} frozen error: ", batchNum, exp);
            LOG.warn("batchNum={} frozen bill fail. expect frozen mainBill={}", batchNum,
                    mainBill);
            // LOCK_FAIL and other coded KDBizException errors keep their code; everything else
            // becomes UN_KNOW.
            String code = "UN_KNOW";
            if (exp instanceof KDBizException) {
                KDBizException kdExp = (KDBizException) exp;
                ErrorCode errorCode = kdExp.getErrorCode();
                if (errorCode != null && WTCStringUtils.isNotEmpty(errorCode.getCode())) {
                    code = errorCode.getCode();
                }
            }
            return genErrorMBApplyResFromUnKnow(mainBill, code, emptyStr);
        }
    }

    /**
     * 解冻操作：退还冻结额度，并解锁父单据的处理记录<br>
     * <p>
     * 无处理记录时直接返回成功，处理记录非冻结状态时失败
     *
     * @param batchNum 批次号
     * @param mainBill 解冻单据
     * @return 解冻结果
     */
    public static MBApplyRes unfrozen(String batchNum, BillApply mainBill) {
        // A bill with no deal has nothing to release and succeeds at once. Any state other than
        // FROZEN throws, and that throw, like every other failure, becomes an UN_KNOW result.
        try {
            QTBillDeal billDeal = QTDealRecordDBService.loadBDByBillId(mainBill.getId(), true);
            if (billDeal == null) {
                return genSuccessMbApplyRes(mainBill);
            } else if (!billDeal.getDealState().equals(DealStatus.FROZEN.code)) {
                throw new KDBizException(
                        "can't refund illegal status bill[id=" + billDeal.getBillId() + "], expect state: frozen, " +
                                "actual state: " + billDeal.getDealState());
            }
            // No rules or pool are preloaded: refundVariousFrozen adds the details it needs to the
            // pool by id.
            QTRuntime runtime = new QTRuntime(mainBill.getAttFileBoId(), mainBill.getApplyTime(), batchNum);
            QTDeductAnchor.beforeUnFrozen(runtime);
            refundVariousFrozen(billDeal, runtime);
            // A freeze taken against a locked parent deal unlocks that parent, whose record is
            // re-stored under a new id in the unlocked state.
            if (billDeal.getSrcPID() != 0) {
                unlock(billDeal.getSrcPID(), runtime);
            }
            try (TXHandle txHandle = TX.required()) {
                try {
                    runtime.flushDB(true);
                } catch (Exception exp) {
                    txHandle.markRollback();
                    throw exp;
                }
            }
            return genSuccessMbApplyRes(mainBill);
        } catch (Exception exp) {
            LOG.warn("batchNum={} unfrozen error: ", batchNum, exp);
            LOG.warn("batchNum={} unfrozen bill fail. expect unfrozen mainBill={}", batchNum, mainBill);
            return genErrorMBApplyResFromUnKnow(mainBill, "UN_KNOW", emptyStr);
        }

    }

    /**
     * 对单据实施扣减动作，已有 frozen/used 记录时先释放原记录<br>
     *
     * @param batchNum   批次号
     * @param mainBill   扣减申请的单据
     * @return 扣减结果
     */
    public static MBApplyRes deduct(String batchNum, BillApply mainBill) {
        // Single-bill deduct with its own runtime. deductWithQTRuntime releases any existing deal
        // before deducting; only a fully successful result is flushed, a failed result returns
        // without writing, and exceptions become UN_KNOW.
        try {
            QTRuntime runtime = new QTRuntime(mainBill.getAttFileBoId(), mainBill.getApplyTime(), batchNum);
            runtime.setDeductRuleMap(initDeductRule(mainBill));
            // The deduct steps never read extra slots, so an empty map is installed.
            runtime.setExtraSlotMap(Collections.emptyMap());
            runtime.plusPool(initPool(mainBill, runtime.getDeductRuleMap()));
            MBApplyRes mbApplyRes = deductWithQTRuntime(mainBill, runtime);
            if (mbApplyRes.isAllSuccess()) {
                try (TXHandle txHandle = TX.required()) {
                    try {
                        //flush 密封包
                        runtime.flushUsedPackage(Collections.singletonList(mainBill));
                        runtime.flushDB(true);
                    } catch (Exception exp) {
                        txHandle.markRollback();
                        throw exp;

                    }
                }
            }
            return mbApplyRes;
        } catch (Exception exp) {
            LOG.warn("batchNum={} deduct error:", batchNum, exp);
            LOG.warn("batchNum={} deduct bill fail. expect deduct mainBill={}", batchNum, mainBill);
            return genErrorMBApplyResFromUnKnow(mainBill, "UN_KNOW", emptyStr);
        }
    }

    /**
     *
     * @param runtime 缓存信息
     * @param useBillList 使用单据列表
     * @return 若存在扣减失败则返回mbApplyRes，若全部扣减成功则返回null
     */
    public static MBApplyRes batchRefundAndDeductWithQTRuntime(QTRuntime runtime, List<BillApply> useBillList) {
        // Two passes over one list. First, in reverse order, each existing deal is refunded or
        // unfrozen and parents released, so later bills give back their amounts before earlier
        // ones; then, in forward order, every bill is deducted again. clueMap is keyed by list
        // index, not bill id, so each position keeps its own entry.
        Map<Integer, OPInfo> clueMap = WTCCollections.modifiableEmptyMap();
        for (int i = useBillList.size() - 1; i >= 0; i--) {
            BillApply mainBill = useBillList.get(i);
            // Looked up through the runtime rather than directly from the database.
            QTBillDeal srcBillDeal = runtime.loadBDByBillId(mainBill.getId(), true);
            if (srcBillDeal == null) {
                //不存在逆序处理的记录，按扣减处理
                if (mainBill.getParentId() != 0) {
                    releaseBeforeApplyUsed(mainBill, runtime);
                }
                clueMap.put(i, new OPInfo(0, DealOperate.deduct));
            } else {
                DealStatus srcDealStatus = DealStatus.get(srcBillDeal.getDealState());
                // Unlike deductWithQTRuntime, this USED branch also releases the parent's deal
                // before the bill is deducted again.
                if (srcDealStatus == DealStatus.USED) {
                    long srcId = refundBeforeAmend(mainBill, srcBillDeal, runtime);
                    //释放父单据
                    if (mainBill.getParentId() != 0) {
                        releaseBeforeApplyUsed(mainBill, runtime);
                    }
                    clueMap.put(i, new OPInfo(srcId, DealOperate.amend));
                } else if (srcDealStatus == DealStatus.FROZEN) {
                    long srcID = releaseBeforeFrozen2Used(srcBillDeal, runtime);
                    clueMap.put(i, new OPInfo(srcID, DealOperate.deduct));
                } else {
                    throw new KDBizException("can't deduct illegal status bill[id=" + mainBill.getId()
                            + "], expect state: frozen/used, actual state:" + srcDealStatus.name());
                }
            }
        }
        //重新扣减
        for (int i = 0; i < useBillList.size(); i++) {
            BillApply billApply = useBillList.get(i);
            OPInfo opInfo = clueMap.get(i);
            // The bill's own apply time is passed, not the old deal's, so an amend here records
            // the bill's current time.
            MBApplyRes mbApplyRes = newDeduct(opInfo.srcBDId, runtime, opInfo.expectOp, billApply.getApplyTime(), billApply);
            if (!mbApplyRes.isAllSuccess()) {
                return mbApplyRes;
            }
        }
        // null means every bill succeeded. On the first failure its result is returned and later
        // bills are not deducted, while the changes of earlier bills remain in the runtime.
        return null;
    }

    /**
     * 对已经 frozen/used 状态的单据实施扣减动作<br>
     *
     * @param mainBill 申请的单据
     * @param runtime  申请上下文信息
     * @return 扣减结果
     */
    private static MBApplyRes deductWithQTRuntime(BillApply mainBill, QTRuntime runtime) {
        // Decides how the existing deal is released before deducting. The USED and FROZEN branches
        // pass the stored deal's apply time, so the new deal keeps the original timestamp.
        QTBillDeal srcBillDeal = runtime.loadBDByBillId(mainBill.getId(), true);
        MBApplyRes mbApplyRes;
        if (srcBillDeal == null) {
            //不存在逆序处理的记录，按扣减处理
            if (mainBill.getParentId() != 0) {
                releaseBeforeApplyUsed(mainBill, runtime);
            }
            // A bill without an existing deal deducts at its own apply time with source 0.
            mbApplyRes = newDeduct(0, runtime, DealOperate.deduct, mainBill.getApplyTime(), mainBill);
        } else {
            DealStatus srcDealStatus = DealStatus.get(srcBillDeal.getDealState());
            if (srcDealStatus == DealStatus.USED) {
                // Refunds the used amounts first; the returned id becomes the srcID of the amend
                // deal.
                long srcId = refundBeforeAmend(mainBill, srcBillDeal, runtime);
                mbApplyRes = newDeduct(srcId, runtime, DealOperate.amend,
                        srcBillDeal.getApplyTime(), mainBill);
            } else if (srcDealStatus == DealStatus.FROZEN) {
                // Unfreezes and releases the lock chain; the frozen deal's id becomes the source
                // of the deduct deal.
                long srcID = releaseBeforeFrozen2Used(srcBillDeal, runtime);
                mbApplyRes = newDeduct(srcID, runtime, DealOperate.deduct,
                        srcBillDeal.getApplyTime(), mainBill);
            } else {
                throw new KDBizException("can't deduct illegal status bill[id=" + mainBill.getId()
                        + "], expect state: frozen/used, actual state:" + srcDealStatus.name());
            }
        }
        return mbApplyRes;
    }

    /**
     * 退还额度：无处理记录时直接返回成功，处理记录非已用状态时失败<br>
     *
     * @param batchNum     批次号
     * @param mainBill     退还的单据，需要跟原申请单据一致
     * @return 退还结果
     */
    public static MBApplyRes refund(String batchNum, BillApply mainBill) {
        // A bill with no deal succeeds at once. Only the USED code is accepted, so USED_LOCK is
        // rejected; the throw becomes an UN_KNOW result.
        try {
            QTBillDeal billDeal = QTDealRecordDBService.loadBDByBillId(mainBill.getId(), true);
            if (billDeal == null) {
                return genSuccessMbApplyRes(mainBill);
            } else if (!billDeal.getDealState().equals(DealStatus.USED.code)) {
                throw new KDBizException(
                        "can't refund illegal status bill[id=" + mainBill.getId() + "], expect state: used, "
                                + "actual state: " + billDeal.getDealState());
            }

            QTRuntime runtime = new QTRuntime(mainBill.getAttFileBoId(), mainBill.getApplyTime(), batchNum);
            // No rules or pool are loaded: refundVariousUsed adds the referenced details to the
            // pool by id.
            refundVariousUsed(billDeal, runtime);
            try (TXHandle txHandle = TX.required()) {
                try {
                    // The used package is flushed before flushDB, inside the same transaction.
                    runtime.flushUsedPackage(WTCCollections.modifiableList(mainBill));
                    runtime.flushDB(true);
                } catch (Exception exp) {
                    txHandle.markRollback();
                    throw exp;
                }
            }
            return genSuccessMbApplyRes(mainBill);
        } catch (Exception exp) {
            LOG.warn("batchNum={} refund error:", batchNum, exp);
            LOG.warn("batchNum={} refund bill fail. expect refund mainBill={}", batchNum, mainBill);
            return genErrorMBApplyResFromUnKnow(mainBill, "UN_KNOW", emptyStr);
        }
    }

    /**
     * 解除某个 billDeal 的锁定行为，除了 used_lock / frozen_lock 状态之外的单据，解锁操作非法<br>
     * == 》解锁的处理逻辑： <br>
     * 1、原始单据 billDeals_old, 我们需要为其产生解锁后的新单据 billDeals_new <br>
     * 2、原始单据 billDeals_old 需要被删除   <br>
     * 3、新原始单据 billDeals_new 的 deal_operate 属性为 unlock   <br>
     * 4、新原始单据 billDeals_new 的 srcId 属性为 billDeals_old 的 id   <br>
     * 5、新原始单据 billDeals_new 的 deal_state 属性为解锁后的状态  <br>
     *
     * @param billDealPK 已锁定的定额使用/冻结记录
     * @param runtime    QuotaRuntime
     */
    private static void unlock(long billDealPK, QTRuntime runtime) {
        // A pk of 0 or a missing deal does nothing, and a deal not in a lock state throws. The
        // change is stored as a new record, never as an update in place.
        if (billDealPK != 0) {
            QTBillDeal billDeal = QTDealRecordDBService.loadBDByPK(billDealPK, true);
            if (billDeal != null) {
                if (!DealStatus.isLock(billDeal.getDealState())) {
                    throw new KDBizException("can't unlock the unlocked bill, billDealPK=" + billDealPK);
                }
                // 1、原始单据 billDeals_old, 我们需要为其产生解锁后的新单据 billDeals_new
                long oldBillDealID = billDeal.getId();
                // The same object gets a new global id and a srcID pointing at the old id; the old
                // pk is queued for deletion and the object for storage.
                long newBillDealID = DB.genGlobalLongId();
                billDeal.setId(newBillDealID);
                // 4、新原始单据 billDeals_new 的 srcId 属性为 billDeals_old 的 id
                billDeal.setSrcID(oldBillDealID);
                billDeal.setBatchNum(runtime.getBatchNum());
                // 3、新原始单据 billDeals_new 的 deal_operate 属性为 unlock
                billDeal.setDealOperate(DealOperate.unlock.name());
                // 5、新原始单据 billDeals_new 的 deal_state 属性为解锁后的状态
                billDeal.setDealState(DealStatus.get(billDeal.getDealState()).unLock().code);
                // Entry ids and detail pks are reset to 0 and entries re-parented to the new id,
                // so none of them keeps the identity of the old record's rows.
                List<QTBillEntryDeal> bedList = billDeal.getEntryDealList();
                for (QTBillEntryDeal bed : bedList) {
                    bed.setId(0L);
                    bed.setPid(newBillDealID);
                    //明细 id 重置
                    for (QTBillEntryDealDetail bedDetail : bed.getDetailList()) {
                        bedDetail.setPk(0L);
                    }
                }
                // 2、原始单据 billDeals_old 需要被删除
                runtime.addWaitDelBillDealPk(oldBillDealID);
                runtime.addWaitStoreBillDeal(billDeal);
            }
        }
    }

    /**
     * 封锁某个 billDeal， 备注：如果有，持有父单据的 【定额】 <br>
     * == 》加锁的处理逻辑： <br>
     * 1、原始单据 billDeals_old, 我们需要为其产生锁定后的新单据 billDeals_new <br>
     * 2、原始单据 billDeals_old 需要被删除   <br>
     * 3、新原始单据 billDeals_new 的 deal_operate 属性为 lock   <br>
     * 4、新原始单据 billDeals_new 的 srcId 属性为 billDeals_old 的 id   <br>
     * 5、新原始单据 billDeals_new 的 deal_state 属性为锁定后的状态  <br>
     *
     * @param billID     期权单申请的 BillID
     * @param runtime    运行时环境
     * @param validation 为 true 时，已锁定的记录加锁失败
     * @return           操作记录
     */
    private static QTBillDeal lock(long billID, QTRuntime runtime, boolean validation) {
        // A deal already queued for storage in this runtime is used before the stored one, so a
        // parent locked or changed earlier in the same batch is seen in its latest state.
        if (billID != 0) {
            QTBillDeal cacheBillDeal = runtime.getWaitStoreBillDealByBillId(billID);
            QTBillDeal billDeal = cacheBillDeal != null ? cacheBillDeal :
                    runtime.loadBDByBillId(billID, true);
            if (billDeal != null) {
                // With validation on, a deal already in a lock state cannot be locked again.
                if (validation && DealStatus.isLock(billDeal.getDealState())) {
                    // 查找 锁持有者
                    DynamicObject holdLockBillDeal = QTDealRecordDBService.bdDao.queryOne(
                            "srcpid,billnumber",
                            new QFilter("srcpid", "=", billDeal.getId()).toArray());
                    String errMsg = String.format(
                            "can't lock the locked bill[billId=%s]," +
                                    " target bill's lock owned by bill[billNo=%s]",
                            billID, holdLockBillDeal == null ? null : holdLockBillDeal.getString("billnumber"));
                    throw new KDBizException(new ErrorCode("LOCK_FAIL", errMsg));
                }

                // 1、原始单据 billDeals_old, 我们需要为其产生锁定后的新单据 billDeals_new
                long oldBillDealID = billDeal.getId();
                // As in unlock, the locked form is a new record: new global id, srcID set to the
                // old id, old pk queued for deletion.
                long newBillDealID = DB.genGlobalLongId();
                billDeal.setId(newBillDealID);
                // 4、新原始单据 billDeals_new 的 srcId 属性为 billDeals_old 的 id
                billDeal.setSrcID(oldBillDealID);
                billDeal.setBatchNum(runtime.getBatchNum());
                // 3、新原始单据 billDeals_new 的 deal_operate 属性为 lock
                billDeal.setDealOperate(DealOperate.lock.name());
                // 5、新原始单据 billDeals_new 的 deal_state 属性为锁定后的状态
                billDeal.setDealState(DealStatus.get(billDeal.getDealState()).toLock().code);
                List<QTBillEntryDeal> bedList = billDeal.getEntryDealList();
                for (QTBillEntryDeal bed : bedList) {
                    bed.setId(0L);
                    bed.setPid(newBillDealID);
                    //明细 id 重置
                    for (QTBillEntryDealDetail bedDetail : bed.getDetailList()) {
                        bedDetail.setPk(0L);
                    }
                }
                // 2、原始单据 billDeals_old 需要被删除
                runtime.addWaitDelBillDealPk(oldBillDealID);
                runtime.addWaitStoreBillDeal(billDeal);
                // The returned deal carries the new id and its unchanged chainID; callers use the
                // id as the child's srcPID and the chainID for the child's chain.
                return billDeal;
            }
        }
        // A parent id of 0 or no deal found returns null, and callers then treat the bill as
        // having no parent.
        return null;
    }

    /**
     * 申请使用前，退还父单据的冻结/已用记录，并释放其锁定链 <br>
     *
     * @param mainBill 申请使用的单据对象
     * @param runtime  申请上下文
     */
    private static void releaseBeforeApplyUsed(BillApply mainBill, QTRuntime runtime) {
        // Refunds the parent bill's deal and, when that deal was itself taken against a locked
        // deal, walks the lock chain above it. A missing parent deal is ignored; a parent in any
        // state other than FROZEN or USED throws.
        if (mainBill.getParentId() != 0) {
            QTBillDeal parentBillDeal = runtime.loadBDByBillId(mainBill.getParentId(), true);
            if (parentBillDeal != null) {
                long srcPID = parentBillDeal.getSrcPID();
                long parentBillId = parentBillDeal.getParentBillId();
                DealStatus parentDealStatus = DealStatus.get(parentBillDeal.getDealState());
                if (parentDealStatus == DealStatus.FROZEN) {
                    refundVariousFrozen(parentBillDeal, runtime);
                } else if (parentDealStatus == DealStatus.USED) {
                    refundVariousUsed(parentBillDeal, runtime);
                } else {
                    throw new KDBizException(
                            "can't refund illegal status bill[id=" + parentBillDeal.getBillId() + "], expect state: " +
                                    "frozen/used, actual state: " + parentDealStatus.name());
                }

                // A parent deal with srcPID 0 has no locked deal above it, so the chain walk is
                // skipped.
                if (srcPID != 0) {
                    releaseLockedChain(srcPID, parentBillId, runtime);
                }
            }
        }
    }

    /**
     * 把冻结额度单变成使用额度单前，处理锁的事宜 <br>
     */
    private static long releaseBeforeFrozen2Used(QTBillDeal srcBillDeal, QTRuntime runtime) {
        // The id, srcPID and parentBillId are read first, then the deal is unfrozen and the chain
        // above it released. The returned id becomes the source of the following deduct.
        long srcID = srcBillDeal.getId();
        long srcPID = srcBillDeal.getSrcPID();
        long parentBillId = srcBillDeal.getParentBillId();
        // 先解冻基础额度单：
        refundVariousFrozen(srcBillDeal, runtime);
        // 再解锁父额度单：
        if (srcPID != 0) {
            releaseLockedChain(srcPID, parentBillId, runtime);
        }
        return srcID;
    }

    /**
     * Walks up from a deal pk, falling back to the parent bill id when no deal has that pk, and
     * refunds every deal in a frozen or used state, locked or not. Each step moves to that deal's
     * own srcPID and parentBillId. Example: C froze against B, B against A; B is refunded, then A,
     * whose srcPID and parentBillId are 0, ending the loop.
     */
    private static void releaseLockedChain(long srcPID, long parentBillId, QTRuntime runtime) {
        // 沿锁定链向上逐个退还父单据的处理记录
        while (srcPID != 0 || parentBillId != 0) {
            QTBillDeal parentBillDeal = runtime.loadBDByPK(srcPID, true);
            if (parentBillDeal == null) {
                parentBillDeal = runtime.loadBDByBillId(parentBillId, true);
                if (parentBillDeal == null) {
                    // Neither the pk nor the parent bill id finds a deal, so the chain ends here.
                    break;
                }
            }
            srcPID = parentBillDeal.getSrcPID();
            parentBillId = parentBillDeal.getParentBillId();
            DealStatus parentDealStatus = DealStatus.get(parentBillDeal.getDealState());
            if (parentDealStatus == DealStatus.FROZEN_LOCK || parentDealStatus == DealStatus.FROZEN) {
                refundVariousFrozen(parentBillDeal, runtime);
            } else if (parentDealStatus == DealStatus.USED_LOCK || parentDealStatus == DealStatus.USED) {
                refundVariousUsed(parentBillDeal, runtime);
            } else {
                throw new KDBizException(
                        "can't release illegal status BillDealRecord[id=" + srcPID + "], expect state: locked, actual"
                                + " state: " + parentDealStatus.name());
            }
        }
    }

    /**
     * 修改前的退还<br>
     * 1、验证单据关系和父单据是否一致   <br>
     * 2、验证原记录为已用状态   <br>
     * 3、退还原记录的已用额度，原记录待删除   <br>
     *
     * @param mainBill   申请使用的单据对象
     * @param billDeal   已存在的单据对应的 定额使用/冻结记录
     * @param runtime    授信相关上下文信息
     * @return           前 dealRecordDB 的主键
     */
    private static long refundBeforeAmend(BillApply mainBill, QTBillDeal billDeal, QTRuntime runtime) {
        // Three guards, each throwing KDBizException: the deal must belong to this bill, have the
        // same parent bill id, and be in plain USED state. The old id is taken before
        // refundVariousUsed queues the record for deletion and is returned as the amend deal's
        // source.
        if (billDeal.getBillId() != mainBill.getId()) {
            throw new KDBizException(
                    "can't amend: illegal bill relation. expect amend bill[id=" + mainBill.getId()
                            + "], actual in parameter billDeal[billId=" + billDeal.getBillId() + "]"
            );
        }
        if (billDeal.getParentBillId() != mainBill.getParentId()) {
            throw new KDBizException(
                    "can't amend: illegal bill parentId. expect amend bill[id=" + mainBill.getId()
                            + ",parentId=" + mainBill.getParentId()
                            + "], actual in parameter billDeal[billId=" + billDeal.getBillId()
                            + ",parentBillId=" + billDeal.getParentBillId() + "]"
            );
        }
        if (!(billDeal.getDealState().equals(DealStatus.USED.code))) {
            throw new KDBizException(
                    "can't amend: illegal status bill[id=" + billDeal.getBillId()
                            + "]. expect state: used, actual state: " + billDeal.getDealState());
        }
        long srcId = billDeal.getId();
        refundVariousUsed(billDeal, runtime);

        return srcId;

    }

    /**
     * 退还各种冻结状态（frozen / frozen_lock）的申请  <br>
     *
     * @param billDeal 已存在的单据对应的 定额使用/冻结记录
     * @param runtime  运行时环境
     */
    public static void refundVariousFrozen(QTBillDeal billDeal, QTRuntime runtime) {
        // Returns every pool-sourced frozen amount of the deal to its line details, then queues
        // the deal for deletion. A deal with no entries is only queued for deletion; any state
        // other than FROZEN or FROZEN_LOCK throws.
        DealStatus dealStatus = DealStatus.get(billDeal.getDealState());
        if (dealStatus == DealStatus.FROZEN || dealStatus == DealStatus.FROZEN_LOCK) {
            if (billDeal.getEntryDealList().isEmpty()) {
                runtime.addWaitDelBillDealPk(billDeal.getId());
                return;
            }
            // plus qtline detail into cache pool
            Set<Long> detailIdSet = billDeal.getEntryDealList().stream()
                    .flatMap(bed -> bed.getDetailList().stream())
                    .map(QTBillEntryDealDetail::getQtSummaryDetailId)
                    .collect(Collectors.toSet());
            // All referenced details are added to the runtime pool first, because the pool loaded
            // for a bill may not hold the details of an older or parent deal.
            runtime.plusPoolByDetailID(detailIdSet);
            for (QTBillEntryDeal bed : billDeal.getEntryDealList()) {
                for (QTBillEntryDealDetail bedDetail : bed.getDetailList()) {
                    // Zero amounts and detail records whose deduct source is not from the pool
                    // have nothing to return to a line detail.
                    if (CheckUtils.isZero(bedDetail.getApplyValue())
                            || !DeductSource.fromPool(bedDetail.getDeductSource())) {
                        continue;
                    }
                    QTLineDetail qtDetail = runtime.getDetail(bedDetail.getQtSummaryDetailId());
                    // A missing detail is logged and skipped; the rest of the refund goes on and
                    // the deal is still queued for deletion.
                    if (qtDetail == null) {
                        LOG.warn(
                                "refundVariousFrozen fail[batchNum={}]: can't find Quota-Summary-Detail by detailId={}"
                                        + ", billEntryDeal={}", runtime.getBatchNum(),
                                bedDetail.getQtSummaryDetailId(), bed);
                        continue;
                    }
                    // 准备逆序退还冻结时长，冻结时长不足就报错
                    if (CheckUtils.isLarge(bedDetail.getApplyValue(), qtDetail.getFreezeValue())) {
                        String errMsg = ResManager.loadKDString(
                                "定额明细[ID={0}]无足够冻结时长；退还时长{1}，明细剩余冻结时长{2}。",
                                "QTDeductService_01",
                                "wtc-wtp-business", bedDetail.getQtSummaryDetailId(),
                                bedDetail.getApplyValue(), qtDetail.getFreezeValue());
                        throw new KDBizException(errMsg);
                    }
                    // 先修复已结转的明细
                    detectCarryDownedDetailAndRecoverIt(qtDetail);

                    // The refund aborts only when the detail is imbalanced and reBalanceDetail
                    // cannot fix it.
                    if (checkDetailImbalance(qtDetail) && reBalanceDetail(qtDetail)) {
                        LOG.warn("refundVariousFrozen fail[batchNum={}]: before doRefund detected QTDetail imbalance. "
                                + "detail={}, billDeal={}", runtime.getBatchNum(), qtDetail, billDeal);
                        throw new IllegalStateException("QTDetail imbalance.");
                    }

                    BigDecimal expectBackValue = bedDetail.getApplyValue();
                    // Step 1: a negative usableValue is filled first, up to the refund amount.
                    // Example: usable -3, refund 5 gives actualBackValue 3, usable 0, freeze
                    // lowered by 3, and 2 left for the later steps.
                    if (CheckUtils.isNonZero(expectBackValue)
                            && CheckUtils.isNegative(qtDetail.getUsableValue())) {
                        BigDecimal needFillValue = BigDecimal.ZERO.subtract(qtDetail.getUsableValue());
                        BigDecimal actualBackValue = min(needFillValue, expectBackValue);
                        qtDetail.setUsableValue(qtDetail.getUsableValue().add(actualBackValue));
                        qtDetail.setFreezeValue(qtDetail.getFreezeValue().subtract(actualBackValue));
                        // Up to the filled amount of frozenOdValue is re-attributed: first to
                        // useOdValue, bounded by usedValue minus useOdValue, then to
                        // invalidOdValue, bounded by invalidValue minus invalidOdValue. Example:
                        // frozenOd 2, fill 3, used 10 with useOd 9, invalid 4 with invalidOd 3: 1
                        // to useOd, 1 to invalidOd, frozenOd 0.
                        BigDecimal frozenOdAdjustValue = min(actualBackValue, qtDetail.getFrozenOdValue());
                        BigDecimal remainFrozenOdAdjustValue = frozenOdAdjustValue;
                        BigDecimal useOdMaxAdjustValue = qtDetail.getUsedValue().subtract(qtDetail.getUseOdValue());
                        BigDecimal useOdAdjustValue = min(useOdMaxAdjustValue, remainFrozenOdAdjustValue);
                        qtDetail.setUseOdValue(qtDetail.getUseOdValue().add(useOdAdjustValue));
                        remainFrozenOdAdjustValue = remainFrozenOdAdjustValue.subtract(useOdAdjustValue);
                        BigDecimal invalidOdMaxAdjustValue = qtDetail.getInvalidValue()
                                .subtract(qtDetail.getInvalidOdValue());
                        BigDecimal invalidOdAdjustValue = min(invalidOdMaxAdjustValue, remainFrozenOdAdjustValue);
                        qtDetail.setInvalidOdValue(qtDetail.getInvalidOdValue().add(invalidOdAdjustValue));
                        remainFrozenOdAdjustValue = remainFrozenOdAdjustValue.subtract(invalidOdAdjustValue);
                        // If neither bucket took any amount the remainder is dropped and
                        // frozenOdValue stays; otherwise the whole adjust amount leaves
                        // frozenOdValue, and any remainder throws below.
                        if (BigDecimal.ZERO.compareTo(useOdAdjustValue) == 0 && BigDecimal.ZERO.compareTo(
                                invalidOdAdjustValue) == 0) {
                            remainFrozenOdAdjustValue = BigDecimal.ZERO;
                        } else {
                            qtDetail.setFrozenOdValue(qtDetail.getFrozenOdValue().subtract(frozenOdAdjustValue));
                        }
                        if (CheckUtils.isNonZero(remainFrozenOdAdjustValue)) {
                            LOG.warn(
                                    "refundVariousFrozen fail[batchNum={}]: algorithmic error. needFillValue={}, frozenOdAdjustValue={}, useOdMaxAdjustValue={}, invalidOdMaxAdjustValue={}, remainFrozenOdAdjustValue={}",
                                    runtime.getBatchNum(), needFillValue, frozenOdAdjustValue, useOdMaxAdjustValue,
                                    invalidOdMaxAdjustValue, remainFrozenOdAdjustValue);
                            LOG.warn("refundVariousFrozen fail[batchNum={}]: qtDetail={}, billDeal={}",
                                    runtime.getBatchNum(), qtDetail, billDeal);
                            throw new IllegalStateException(
                                    "refundVariousFrozen fail[batchNum=" + runtime.getBatchNum()
                                            + "]: algorithmic error.");
                        }
                        expectBackValue = expectBackValue.subtract(actualBackValue);
                    }

                    // Steps 2 to 4 return the rest to canBeOdValue, taken in turn from
                    // frozenOdValue, useOdValue and invalidOdValue, each step also lowering
                    // freezeValue by the same amount.
                    if (CheckUtils.isNonZero(expectBackValue)
                            && CheckUtils.isPositive(qtDetail.getFrozenOdValue())) {
                        BigDecimal actualBackValue = min(qtDetail.getFrozenOdValue(), expectBackValue);
                        qtDetail.setCanBeOdValue(qtDetail.getCanBeOdValue().add(actualBackValue));
                        qtDetail.setFrozenOdValue(qtDetail.getFrozenOdValue().subtract(actualBackValue));
                        qtDetail.setFreezeValue(qtDetail.getFreezeValue().subtract(actualBackValue));
                        expectBackValue = expectBackValue.subtract(actualBackValue);
                    }
                    if (CheckUtils.isNonZero(expectBackValue)
                            && CheckUtils.isPositive(qtDetail.getUseOdValue())) {
                        BigDecimal actualBackValue = min(qtDetail.getUseOdValue(), expectBackValue);
                        qtDetail.setCanBeOdValue(qtDetail.getCanBeOdValue().add(actualBackValue));
                        qtDetail.setUseOdValue(qtDetail.getUseOdValue().subtract(actualBackValue));
                        qtDetail.setFreezeValue(qtDetail.getFreezeValue().subtract(actualBackValue));
                        expectBackValue = expectBackValue.subtract(actualBackValue);
                    }
                    if (CheckUtils.isNonZero(expectBackValue)
                            && CheckUtils.isPositive(qtDetail.getInvalidOdValue())) {
                        BigDecimal actualBackValue = min(qtDetail.getInvalidOdValue(), expectBackValue);
                        qtDetail.setCanBeOdValue(qtDetail.getCanBeOdValue().add(actualBackValue));
                        qtDetail.setInvalidOdValue(qtDetail.getInvalidOdValue().subtract(actualBackValue));
                        qtDetail.setFreezeValue(qtDetail.getFreezeValue().subtract(actualBackValue));
                        expectBackValue = expectBackValue.subtract(actualBackValue);
                    }
                    // Step 5: whatever is still left goes back to usableValue and out of
                    // freezeValue.
                    if (CheckUtils.isNonZero(expectBackValue)) {
                        qtDetail.setUsableValue(qtDetail.getUsableValue().add(expectBackValue));
                        qtDetail.setFreezeValue(qtDetail.getFreezeValue().subtract(expectBackValue));
                    }

                    // The result is checked again; a detail that stays imbalanced after
                    // reBalanceDetail aborts the refund.
                    if (checkDetailImbalance(qtDetail) && reBalanceDetail(qtDetail)) {
                        LOG.warn("refundVariousFrozen fail[batchNum={}]: QTDetail imbalance. detail={}, billDeal={}",
                                runtime.getBatchNum(), qtDetail, billDeal);
                        throw new IllegalStateException("QTDetail imbalance.");
                    }
                }
            }
        } else {
            throw new KDBizException(
                    "can't refund illegal status bill[id=" + billDeal.getBillId() + "], expect state: frozen/frozen_lock"
                            + ", actual state: " + billDeal.getDealState());
        }
        // The deal is queued for deletion once every detail record has been handled, skipped ones
        // included.
        runtime.addWaitDelBillDealPk(billDeal.getId());
    }

    /**
     * 退还各种已用状态（used / used_lock）的申请：<br>
     * 1、按扣减来源决定从已用还是已失效退还  <br>
     * 2、退还前需判断已用/已失效是否足够本次退还的时长  <br>
     * 3、已过使用截止日期的明细，退还前触发 anchor 钩子  <br>
     *
     * @param billDeal 已存在的单据对应的 定额使用/冻结记录
     * @param runtime  运行时环境
     */
    public static void refundVariousUsed(QTBillDeal billDeal, QTRuntime runtime) {
        // The current time is taken once per call and compared with each detail's last use day.
        Date now = new Date();
        DealStatus dealStatus = DealStatus.get(billDeal.getDealState());
        if (dealStatus == DealStatus.USED || dealStatus == DealStatus.USED_LOCK) {
            // A deal with no entries has nothing to return and is only queued for deletion.
            if (billDeal.getEntryDealList().isEmpty()) {
                runtime.addWaitDelBillDealPk(billDeal.getId());
                return;
            }
            // plus qtline detail into cache pool
            Set<Long> detailIdSet = billDeal.getEntryDealList().stream()
                    .flatMap(bed -> bed.getDetailList().stream())
                    .map(QTBillEntryDealDetail::getQtSummaryDetailId)
                    .collect(Collectors.toSet());
            // All referenced details are added to the pool first, since the bill's own pool may
            // not hold them.
            runtime.plusPoolByDetailID(detailIdSet);
            for (QTBillEntryDeal bed : billDeal.getEntryDealList()) {

                for (QTBillEntryDealDetail bedDetail : bed.getDetailList()) {

                    String deductSource = bedDetail.getDeductSource();
                    // Zero amounts and detail records whose deduct source is not from the pool are
                    // skipped.
                    if (CheckUtils.isZero(bedDetail.getApplyValue())
                            || !DeductSource.fromPool(bedDetail.getDeductSource())) {
                        continue;
                    }
                    QTLineDetail qtDetail = runtime.getDetail(
                            bedDetail.getQtSummaryDetailId());
                    // A missing detail is logged and skipped; the deal is still queued for
                    // deletion at the end.
                    if (qtDetail == null) {
                        LOG.warn(
                                "refundVariousUsed fail[batchNum={}]: can't find Quota-Summary-Detail by detailId={}"
                                        + ", billEntryDeal={}", runtime.getBatchNum(),
                                bedDetail.getQtSummaryDetailId(), bed);
                        continue;
                    }
                    // 准备逆序退还已失效值
                    boolean refundFromInvalidValue = deductSource.equals(DeductSource.pool_ivd.name());
                    // Records sourced from pool_ivd are checked against and returned from
                    // invalidValue; all other pool records from usedValue.
                    BigDecimal compareVal = refundFromInvalidValue ?
                            qtDetail.getInvalidValue() :
                            qtDetail.getUsedValue();
                    // 已用/已失效时长不足就报错
                    if (CheckUtils.isLarge(bedDetail.getApplyValue(), compareVal)) {
                        String errMsg = ResManager.loadKDString(
                                "定额明细[ID={0}]无足够扣减时长。"
                                        + "欲退还时长{1}，明细剩余已用/已失效时长{2}。是否从已失效退还:{3}。",
                                "QTDeductService_02",
                                "wtc-wtp-business",
                                bedDetail.getQtSummaryDetailId(), bed.getApplyValue(),
                                compareVal,
                                refundFromInvalidValue);
                        throw new KDBizException(errMsg);
                    }
                    // 先修复已结转的明细
                    detectCarryDownedDetailAndRecoverIt(qtDetail);
                    // The refund aborts only when the detail is imbalanced and reBalanceDetail
                    // cannot fix it.
                    if (checkDetailImbalance(qtDetail) && reBalanceDetail(qtDetail)) {
                        LOG.warn("refundVariousUsed fail[batchNum={}]: before doRefund detected QTDetail imbalance. "
                                + "detail={}, billDeal={}", runtime.getBatchNum(), qtDetail, billDeal);
                        throw new IllegalStateException("QTDetail imbalance.");
                    }

                    // A detail whose last use day is already past gets the anchor hook before its
                    // values change.
                    if (shouldBeCarryDowned(qtDetail, now)) {
                        QTDeductAnchor.beforeRefundCarryDownedQTLine(runtime, qtDetail);
                    }

                    BigDecimal expectBackValue = bedDetail.getApplyValue();
                    // The chosen bucket also decides the order in which od amounts go back to
                    // canBeOdValue.
                    if (refundFromInvalidValue) {
                        doRefundFromInvalid(qtDetail, expectBackValue);
                    } else {
                        doRefundFromUsed(qtDetail, expectBackValue);
                    }

                    // Checked again after the refund; a detail that stays imbalanced after
                    // reBalanceDetail aborts it.
                    if (checkDetailImbalance(qtDetail) && reBalanceDetail(qtDetail)) {
                        LOG.warn(
                                "refundVariousUsed fail[batchNum={}]: QTDetail imbalance. bedDetailSeq={}, detail={}"
                                        + ", billDeal={}", runtime.getBatchNum(), bedDetail.getSeq(), qtDetail,
                                billDeal);
                        throw new IllegalStateException("QTDetail imbalance.");
                    }
                }
            }
        } else {
            throw new KDBizException(
                    "can't refund illegal status bill[id=" + billDeal.getBillId() + "], expect state: used/used_lock,"
                            + " actual state: " + billDeal.getDealState());
        }
        // Queued for deletion after all detail records are handled, skipped ones included.
        runtime.addWaitDelBillDealPk(billDeal.getId());

    }

    /**
     * Returns true when a detail breaks one of its accounting rules, and never changes it. Rules:
     * usable ≤ own; canBeOd ≤ ownOd and ≥ 0; freeze+used+balance+invalid+fmCdInvalid equals
     * (own−usable)+(ownOd−canBeOd); frozenOd+useOd+invalidOd equals ownOd−canBeOd; each od part at
     * most its base part; negative usable only with zero canBeOd; positive usable only when no od
     * is taken.
     */
    public static boolean checkDetailImbalance(QTLineDetail qtDetail) {
        BigDecimal freezeValue = qtDetail.getFreezeValue();
        BigDecimal usedValue = qtDetail.getUsedValue();
        BigDecimal balance = qtDetail.getBalance();
        BigDecimal invalidValue = qtDetail.getInvalidValue();
        BigDecimal fmCdInvalidValue = qtDetail.getFmCdInvalidValue();
        // 一：验证一级资源
        BigDecimal totalCost = freezeValue.add(usedValue).add(balance).add(invalidValue).add(fmCdInvalidValue);
        // 二：验证二级资源
        BigDecimal frozenOdValue = qtDetail.getFrozenOdValue();
        BigDecimal useOdValue = qtDetail.getUseOdValue();
        BigDecimal invalidOdValue = qtDetail.getInvalidOdValue();
        BigDecimal odCost = useOdValue.add(frozenOdValue).add(invalidOdValue);
        // 三：验证一、二级资源都充分
        BigDecimal ownValue = qtDetail.getOwnValue();
        BigDecimal usableValue = qtDetail.getUsableValue();
        // Example: own 10, usable 2, ownOd 5, canBeOd 3 gives fromUsable 8 and fromOd 2, so a
        // balanced detail needs totalCost 10 and odCost 2.
        BigDecimal fromUsable = ownValue.subtract(usableValue);
        BigDecimal ownOdValue = qtDetail.getOwnOdValue();
        BigDecimal canBeOdValue = qtDetail.getCanBeOdValue();
        BigDecimal fromOd = ownOdValue.subtract(canBeOdValue);

        if (CheckUtils.isLarge(usableValue, ownValue)) {
            LOG.warn("checkDetailBalance fail: usableValue={} large than ownValue={}", usableValue, ownValue);
            return true;
        } else if (CheckUtils.isLarge(canBeOdValue, ownOdValue)) {
            LOG.warn("checkDetailBalance fail: canBeOdValue={} large than ownOdValue={}", canBeOdValue, ownOdValue);
            return true;
        } else if (CheckUtils.isNegative(ownValue) && CheckUtils.isPositive(ownOdValue)) {
            LOG.warn("checkDetailBalance fail: ownValue={} but ownOdValue={}", ownValue, ownOdValue);
        }

        if (CheckUtils.isNegative(canBeOdValue)) {
            LOG.warn("checkDetailBalance fail: canBeOdValue={} is negative", canBeOdValue);
            return true;
        } else if (CheckUtils.isNotEqual(totalCost,
                fromUsable.add(fromOd))) {
            LOG.warn("checkDetailBalance fail: totalCost={} not equals totalApply[fromUsable={}, fromOd={}]", totalCost,
                    fromUsable, fromOd);
            return true;
        } else if (CheckUtils.isNotEqual(odCost, fromOd)) {
            LOG.warn("checkDetailBalance fail: odCost={} not equals fromOd={}", odCost, fromOd);
            return true;
        } else if (CheckUtils.isLarge(frozenOdValue, freezeValue) || CheckUtils.isLarge(useOdValue, usedValue)
                || CheckUtils.isLarge(invalidOdValue, invalidValue)) {
            LOG.warn(
                    "checkDetailBalance fail: frozenOdValue={}, fromOd={}, useOdValue={}, usedValue={}, invalidOdValue={}, invalidValue={}",
                    frozenOdValue, fromOd, useOdValue, usedValue, invalidOdValue, invalidValue);
            return true;
        }

        // A negative usableValue means od was used up before usable went below zero, so no
        // canBeOdValue may remain.
        if (CheckUtils.isNegative(qtDetail.getUsableValue()) && CheckUtils.isNonZero(qtDetail.getCanBeOdValue())) {
            LOG.warn("checkDetailBalance fail: usableValue={} is negative, but occur canBeOdValue={}.",
                    qtDetail.getUsableValue(), qtDetail.getCanBeOdValue());
            return true;
        } else {
            // Od is only taken once usable is used up, so taken od and positive usable cannot
            // occur together.
            if (CheckUtils.isPositive(fromOd) && CheckUtils.isPositive(qtDetail.getUsableValue())) {
                LOG.warn("checkDetailBalance fail: fromOd={} is positive, but usableValue={} is positive.", fromOd,
                        qtDetail.getUsableValue());
                return true;
            }
        }
        return false;
    }

    /**
     * 从已失效退还，顺序如下：  <br>
     * 1、先补足为负的 usableValue     <br>
     * 2、再退还 invalidOdValue 至 canBeOdValue  <br>
     * 3、再退还 useOdValue 至 canBeOdValue       <br>
     * 4、再退还 frozenOdValue 至 canBeOdValue     <br>
     * 5、剩余退还至 usableValue       <br>
     *
     * @param qtDetail         QTLineDetail 条目
     * @param expectBackValue  设置退还的失效时长  <br>
     */
    private static void doRefundFromInvalid(QTLineDetail qtDetail,
            BigDecimal expectBackValue) {
        // Each step lowers invalidValue by what it returns. Example: usable -2, invalidOd 1, useOd
        // 0, frozenOd 0, refund 5: 2 fills usable to 0, 1 moves from invalidOd to canBeOd, the
        // last 2 go to usable; invalidValue drops by 5.
        if (CheckUtils.isNonZero(expectBackValue)
                && CheckUtils.isNegative(qtDetail.getUsableValue())) {
            BigDecimal needFillValue = BigDecimal.ZERO.subtract(qtDetail.getUsableValue());
            BigDecimal actualBackValue = min(needFillValue, expectBackValue);
            qtDetail.setUsableValue(qtDetail.getUsableValue().add(actualBackValue));
            qtDetail.setInvalidValue(qtDetail.getInvalidValue().subtract(actualBackValue));
            expectBackValue = expectBackValue.subtract(actualBackValue);
        }
        // The od order here starts with invalidOdValue because the amount being returned was
        // counted as invalid.
        if (CheckUtils.isNonZero(expectBackValue)
                && CheckUtils.isPositive(qtDetail.getInvalidOdValue())) {
            BigDecimal actualBackValue = min(qtDetail.getInvalidOdValue(), expectBackValue);
            qtDetail.setInvalidOdValue(qtDetail.getInvalidOdValue().subtract(actualBackValue));
            qtDetail.setCanBeOdValue(qtDetail.getCanBeOdValue().add(actualBackValue));
            qtDetail.setInvalidValue(
                    qtDetail.getInvalidValue().subtract(actualBackValue));
            expectBackValue = expectBackValue.subtract(actualBackValue);
        }
        if (CheckUtils.isNonZero(expectBackValue)
                && CheckUtils.isPositive(qtDetail.getUseOdValue())) {
            BigDecimal actualBackValue = min(qtDetail.getUseOdValue(), expectBackValue);
            qtDetail.setUseOdValue(qtDetail.getUseOdValue().subtract(actualBackValue));
            qtDetail.setCanBeOdValue(qtDetail.getCanBeOdValue().add(actualBackValue));
            qtDetail.setInvalidValue(qtDetail.getInvalidValue().subtract(actualBackValue));
            expectBackValue = expectBackValue.subtract(actualBackValue);
        }
        if (CheckUtils.isNonZero(expectBackValue)
                && CheckUtils.isPositive(qtDetail.getFrozenOdValue())) {
            BigDecimal actualBackValue = min(qtDetail.getFrozenOdValue(), expectBackValue);
            qtDetail.setCanBeOdValue(qtDetail.getCanBeOdValue().add(actualBackValue));
            qtDetail.setFrozenOdValue(qtDetail.getFrozenOdValue().subtract(actualBackValue));
            qtDetail.setInvalidValue(qtDetail.getInvalidValue().subtract(actualBackValue));
            expectBackValue = expectBackValue.subtract(actualBackValue);
        }
        // Whatever no od bucket took goes back to usableValue.
        if (CheckUtils.isNonZero(expectBackValue)) {
            qtDetail.setUsableValue(qtDetail.getUsableValue().add(expectBackValue));
            qtDetail.setInvalidValue(qtDetail.getInvalidValue().subtract(expectBackValue));
        }
    }

    /**
     * 从已用退还，顺序如下：  <br>
     * 1、先补足为负的 usableValue       <br>
     * 2、再退还 useOdValue 至 canBeOdValue  <br>
     * 3、再退还 frozenOdValue 至 canBeOdValue       <br>
     * 4、再退还 invalidOdValue 至 canBeOdValue       <br>
     * 5、剩余退还至 usableValue         <br>
     *
     * @param qtDetail         QTLineDetail 条目
     * @param expectBackValue  设置退还的已用时长  <br>
     */
    private static void doRefundFromUsed(QTLineDetail qtDetail,
            BigDecimal expectBackValue) {
        // Each step lowers usedValue by what it returns. Example: usable -1, useOd 2, frozenOd 0,
        // invalidOd 0, refund 4: 1 fills usable to 0, 2 move from useOd to canBeOd, the last 1
        // goes to usable; usedValue drops by 4.
        if (CheckUtils.isNonZero(expectBackValue)
                && CheckUtils.isNegative(qtDetail.getUsableValue())) {
            BigDecimal needFillValue = BigDecimal.ZERO.subtract(qtDetail.getUsableValue());
            BigDecimal actualBackValue = min(needFillValue, expectBackValue);
            qtDetail.setUsableValue(qtDetail.getUsableValue().add(actualBackValue));
            qtDetail.setUsedValue(qtDetail.getUsedValue().subtract(actualBackValue));
            expectBackValue = expectBackValue.subtract(actualBackValue);
        }
        // The od order here starts with useOdValue because the amount being returned was counted
        // as used.
        if (CheckUtils.isNonZero(expectBackValue)
                && CheckUtils.isPositive(qtDetail.getUseOdValue())) {
            BigDecimal actualBackValue = min(qtDetail.getUseOdValue(), expectBackValue);
            qtDetail.setUseOdValue(qtDetail.getUseOdValue().subtract(actualBackValue));
            qtDetail.setCanBeOdValue(qtDetail.getCanBeOdValue().add(actualBackValue));
            qtDetail.setUsedValue(qtDetail.getUsedValue().subtract(actualBackValue));
            expectBackValue = expectBackValue.subtract(actualBackValue);
        }
        if (CheckUtils.isNonZero(expectBackValue)
                && CheckUtils.isPositive(qtDetail.getFrozenOdValue())) {
            BigDecimal actualBackValue = min(qtDetail.getFrozenOdValue(), expectBackValue);
            qtDetail.setCanBeOdValue(qtDetail.getCanBeOdValue().add(actualBackValue));
            qtDetail.setFrozenOdValue(qtDetail.getFrozenOdValue().subtract(actualBackValue));
            qtDetail.setUsedValue(qtDetail.getUsedValue().subtract(actualBackValue));
            expectBackValue = expectBackValue.subtract(actualBackValue);
        }
        if (CheckUtils.isNonZero(expectBackValue)
                && CheckUtils.isPositive(qtDetail.getInvalidOdValue())) {
            BigDecimal actualBackValue = min(qtDetail.getInvalidOdValue(), expectBackValue);
            qtDetail.setCanBeOdValue(qtDetail.getCanBeOdValue().add(actualBackValue));
            qtDetail.setInvalidOdValue(qtDetail.getInvalidOdValue().subtract(actualBackValue));
            qtDetail.setUsedValue(qtDetail.getUsedValue().subtract(actualBackValue));
            expectBackValue = expectBackValue.subtract(actualBackValue);
        }
        // Whatever no od bucket took goes back to usableValue.
        if (CheckUtils.isNonZero(expectBackValue)) {
            qtDetail.setUsableValue(qtDetail.getUsableValue().add(expectBackValue));
            qtDetail.setUsedValue(qtDetail.getUsedValue().subtract(expectBackValue));
        }
    }

    // 判断是否已过使用截止日期
    private static boolean shouldBeCarryDowned(QTLineDetail qtDetail, Date baseTime) {
        // True when the last moment of the use period is before baseTime.
        return qtDetail.getUseEndDateDayLast().before(baseTime);
    }

    /**
     * Recomputes usable, canBeOd and the od split from the cost parts alone, ignoring their
     * current values, and zeroes past, carry-downed and settlement values. Returns
     * checkDetailImbalance on the result, so true means still imbalanced; callers abort on true.
     * Od that cannot be placed throws IllegalStateException.
     */
    public static boolean reBalanceDetail(QTLineDetail detail) {

        BigDecimal freezeValue = detail.getFreezeValue();
        BigDecimal usedValue = detail.getUsedValue();
        BigDecimal balance = detail.getBalance();
        BigDecimal invalidValue = detail.getInvalidValue();
        BigDecimal fmcInvalidValue = detail.getFmCdInvalidValue();

        BigDecimal totalCost = freezeValue.add(usedValue).add(balance).add(invalidValue).add(fmcInvalidValue);

        // Each od part is capped by its base part and by ownOdValue.
        BigDecimal maxFrozenOdValue = min(freezeValue, detail.getOwnOdValue());
        BigDecimal maxUseOdValue = min(usedValue, detail.getOwnOdValue());
        BigDecimal maxInvalidOdValue = min(invalidValue, detail.getOwnOdValue());

        detail.setPastValue(BigDecimal.ZERO);
        detail.setCarryDownedValue(BigDecimal.ZERO);
        detail.setSettlementValue(BigDecimal.ZERO);
        // Costs within own: usable is the rest, all od is available again and no od is taken.
        // Example: own 10, totalCost 7 gives usable 3, canBeOd = ownOd.
        if (CheckUtils.isLessEqual(totalCost, detail.getOwnValue())) {
            detail.setUsableValue(detail.getOwnValue().subtract(totalCost));
            detail.setCanBeOdValue(detail.getOwnOdValue());
            detail.setFrozenOdValue(BigDecimal.ZERO);
            detail.setUseOdValue(BigDecimal.ZERO);
            detail.setInvalidOdValue(BigDecimal.ZERO);
        } else if (CheckUtils.isLarge(totalCost, detail.getOwnValue()) && CheckUtils.isLessEqual(totalCost,
                detail.getOwnValue().add(detail.getOwnOdValue()))) {
            // Costs exceed own but fit in own+ownOd: usable 0 and the excess is spread over
            // invalidOd, then frozenOd, then useOd. Example: own 10, ownOd 5, totalCost 12:
            // canBeOd 3, and 2 of od to place.
            detail.setUsableValue(BigDecimal.ZERO);
            detail.setCanBeOdValue(detail.getOwnOdValue().subtract(totalCost).add(detail.getOwnValue()));
            BigDecimal needFillOdValue = totalCost.subtract(detail.getOwnValue());
            BigDecimal resetInvalidOdValue = min(maxInvalidOdValue, needFillOdValue);
            detail.setInvalidOdValue(resetInvalidOdValue);
            needFillOdValue = needFillOdValue.subtract(resetInvalidOdValue);
            BigDecimal resetFrozenOdValue = min(maxFrozenOdValue, needFillOdValue);
            detail.setFrozenOdValue(resetFrozenOdValue);
            needFillOdValue = needFillOdValue.subtract(resetFrozenOdValue);
            BigDecimal resetUseOdValue = min(maxUseOdValue, needFillOdValue);
            detail.setUseOdValue(resetUseOdValue);
            needFillOdValue = needFillOdValue.subtract(resetUseOdValue);

            // Excess that the capped od parts cannot absorb means the detail cannot be made
            // consistent.
            if (CheckUtils.isNonZero(needFillOdValue)) {
                LOG.warn("reBalanceDetail fail, detail={}", detail);
                throw new IllegalStateException("reBalanceDetail fail");
            }
        } else if (CheckUtils.isLarge(totalCost, detail.getOwnValue().add(detail.getOwnOdValue()))) {
            // Costs exceed own+ownOd: usable goes negative by the excess and all of ownOd is
            // spread as taken. Example: own 10, ownOd 5, totalCost 18 gives usable -3, canBeOd 0,
            // and 5 of od to place.
            detail.setUsableValue(detail.getOwnValue().add(detail.getOwnOdValue()).subtract(totalCost));
            detail.setCanBeOdValue(BigDecimal.ZERO);
            BigDecimal needFillOdValue = detail.getOwnOdValue();
            BigDecimal resetInvalidOdValue = min(maxInvalidOdValue, needFillOdValue);
            detail.setInvalidOdValue(resetInvalidOdValue);
            needFillOdValue = needFillOdValue.subtract(resetInvalidOdValue);
            BigDecimal resetFrozenOdValue = min(maxFrozenOdValue, needFillOdValue);
            detail.setFrozenOdValue(resetFrozenOdValue);
            needFillOdValue = needFillOdValue.subtract(resetFrozenOdValue);
            BigDecimal resetUseOdValue = min(maxUseOdValue, needFillOdValue);
            detail.setUseOdValue(resetUseOdValue);
            needFillOdValue = needFillOdValue.subtract(resetUseOdValue);
            if (CheckUtils.isNonZero(needFillOdValue)) {
                LOG.warn("reBalanceDetail fail, detail={}", detail);
                throw new IllegalStateException("reBalanceDetail fail");
            }
        }
        return checkDetailImbalance(detail);
    }

    /**
     * 修复  carryDowned 的 detail
     */
    private static void detectCarryDownedDetailAndRecoverIt(QTLineDetail qtDetail) {

        // Runs before every refund. canBeOdValue is first corrected so the od taken equals the od
        // cost; then usableValue absorbs any gap between what was taken and the total cost;
        // finally past, carry-downed and settlement values are zeroed. Unlike
        // checkDetailImbalance, fromUsable here also subtracts fmCdInvalidValue.
        BigDecimal freezeValue = qtDetail.getFreezeValue();
        BigDecimal usedValue = qtDetail.getUsedValue();
        BigDecimal balance = qtDetail.getBalance();
        BigDecimal invalidValue = qtDetail.getInvalidValue();
        BigDecimal fmCdInvalidValue = qtDetail.getFmCdInvalidValue();
        // 一：验证一级资源
        BigDecimal totalCost = freezeValue.add(usedValue).add(balance).add(invalidValue).add(fmCdInvalidValue);
        // 二：验证二级资源
        BigDecimal frozenOdValue = qtDetail.getFrozenOdValue();
        BigDecimal useOdValue = qtDetail.getUseOdValue();
        BigDecimal invalidOdValue = qtDetail.getInvalidOdValue();
        BigDecimal odCost = useOdValue.add(frozenOdValue).add(invalidOdValue);
        // 三：验证一、二级资源都充分
        BigDecimal ownValue = qtDetail.getOwnValue();
        BigDecimal usableValue = qtDetail.getUsableValue();
        BigDecimal fromUsable = ownValue.subtract(usableValue).subtract(fmCdInvalidValue);
        BigDecimal ownOdValue = qtDetail.getOwnOdValue();
        BigDecimal canBeOdValue = qtDetail.getCanBeOdValue();
        BigDecimal fromOd = ownOdValue.subtract(canBeOdValue);
        boolean isUnBalanceOd = CheckUtils.isNotEqual(fromOd, odCost);
        // Example: ownOd 5, canBeOd 1, so fromOd 4, and odCost 3: canBeOd becomes 2 and fromOd 3.
        if (isUnBalanceOd) {
            LOG.info("detectCarryDownedDetailAndRecoverIt isUnBalanceOd: fromOd={}, odCost={}, line={}", fromOd,
                    odCost,
                    qtDetail);
            qtDetail.setCanBeOdValue(qtDetail.getCanBeOdValue().add(fromOd.subtract(odCost)));
            canBeOdValue = qtDetail.getCanBeOdValue();
            fromOd = ownOdValue.subtract(canBeOdValue);
        }

        // Example: own 10, usable 5, fmCdInvalid 1, fromOd 0, totalCost 6: fromUsable 4, surplus
        // -2, usable becomes 3.
        BigDecimal srcSurplus = fromUsable.add(fromOd).subtract(totalCost);
        if (CheckUtils.isNonZero(srcSurplus)) {
            qtDetail.setUsableValue(qtDetail.getUsableValue().add(srcSurplus));
        }

        qtDetail.setPastValue(BigDecimal.ZERO);
        qtDetail.setCarryDownedValue(BigDecimal.ZERO);
        qtDetail.setSettlementValue(BigDecimal.ZERO);
    }

    /**
     * Builds a FROZEN deal whose srcPID is the locked parent deal and whose chain id is the
     * parent's chain, or its own id without a parent, then freezes each entry. The first failing
     * entry returns an error covering it and every later entry. The deal is queued for storage
     * only when all entries succeed, but details changed by earlier entries stay changed.
     */
    private static MBApplyRes newFrozen(long srcPID, long chainID, BillApply mainBill, QTRuntime runtime) {
        try {
            QTBillDeal srcBillDeal = runtime.loadBDByBillId(mainBill.getId(), false);
            // An existing deal already queued for deletion in this runtime, such as one just
            // released, does not count as a duplicate.
            if (srcBillDeal != null && !runtime.isWaitDelBillDeal(srcBillDeal.getId())) {
                return genErrorMBApplyResFromBill(mainBill, "FROZEN_DUPLICATE", "can't duplicate apply bill.");
            }

            //准备 dealRecord
            QTBillDeal billDeal = genBD(0, srcPID, runtime.getBatchNum(), mainBill, DealOperate.frozen,
                    null,
                    DealStatus.FROZEN);
            long billDealId = DB.genGlobalLongId();
            billDeal.setId(billDealId);
            // Without a parent the deal starts its own chain at its own id; with one it joins the
            // parent's chain.
            billDeal.setChainID(chainID == 0 ? billDealId : chainID);

            List<SBApplyRes> sbResList = new ArrayList<>(mainBill.getEntryEntities().size());
            for (BillApplyEntry billEntry : mainBill.getEntryEntities()) {
                SBApplyRes sbApplyRes;
                // An entry without split dates is frozen over its whole range; one with splits is
                // frozen day by day.
                if (WTCCollections.isEmpty(billEntry.getSplitList())) {
                    sbApplyRes = frozenBillEntry(billDealId, billEntry, runtime);
                } else {
                    sbApplyRes = frozenBillEntryByDay(billDealId, billEntry, runtime);
                }
                if (!sbApplyRes.isSuccess()) {
                    LOG.info("newFrozen fail[batchNum={}]: billEntry apply result:{}. Currently trying to apply "
                            + "billEntry={}", runtime.getBatchNum(), sbApplyRes, billEntry);
                    LOG.info("newFrozen fail[batchNum={}]: current completed billDealRecord={}", runtime.getBatchNum(),
                            billDeal);
                    runtime.logDeductRuntime(LOG);
                    return genErrorMBApplyResFromEntry(mainBill, sbResList, sbApplyRes, runtime);
                }
                sbResList.add(sbApplyRes);
                // Entries that needed nothing, such as rule id 0, zero value or nonQuota, return
                // no entry deal and add nothing to the deal.
                if (sbApplyRes.getBillEntryDeal() != null) {
                    billDeal.getEntryDealList().add(sbApplyRes.getBillEntryDeal());
                }
            }
            runtime.addWaitStoreBillDeal(billDeal);
            // Runs after all entries, so the remaining-quota info reflects the state after the
            // whole bill.
            beforeNewFrozenSuccessRet(mainBill, runtime, sbResList);
            return MBApplyRes.success(mainBill.getId(), sbResList);
        } catch (Exception exp) {
            // Any exception becomes an UN_KNOW result carrying the batch number and the exception
            // message; nothing is queued for storage.
            LOG.warn("newFrozen error[batchNum={}]:", runtime.getBatchNum(), exp);
            LOG.warn("newFrozen error[batchNum={}]: expect newFrozen mainBill={}", runtime.getBatchNum(), mainBill);
            return genErrorMBApplyResFromUnKnow(mainBill, "UN_KNOW",
                    "newFrozen bill fail, batchNum=" + runtime.getBatchNum() + ". cause:" + exp.getMessage());
        }
    }

    private static void beforeNewFrozenSuccessRet(BillApply mainBill, QTRuntime runtime,
            List<SBApplyRes> sbResList) {
        // Relies on sbResList holding one result per entry in the same order, which the success
        // path of newFrozen guarantees.
        for (int i = 0; i < mainBill.getEntryEntities().size(); i++) {
            fetchUsableQTLineDetailInfo(mainBill.getEntryEntities().get(i), sbResList.get(i), runtime);
        }
    }

    /**
     * 扣减逻辑  <br>
     * @param srcID             依赖的原始单据
     * @param runtime           计算的上下文（环境）
     * @param dop               操作类型
     * @param dbApplyTime       实际申请时间（已有处理记录时沿用原记录的申请时间）
     * @param mainBill          单据信息 <br>
     * @return                  计算返回结果 <br>
     */
    private static MBApplyRes newDeduct(long srcID, QTRuntime runtime,
            DealOperate dop, Date dbApplyTime, BillApply mainBill) {
        // Builds a USED deal whose srcID is the deal it replaces (0 for none), with srcPID 0 and a
        // chain id equal to its own id, and deducts each entry. The first failing entry returns an
        // error for it and every later entry; the deal is queued for storage only when all entries
        // succeed.
        try {
            QTBillDeal srcBillDeal = runtime.loadBDByBillId(mainBill.getId(), false);
            // A deal already queued for deletion in this runtime, such as one just refunded, does
            // not count as a duplicate.
            if (srcBillDeal != null && !runtime.isWaitDelBillDeal(srcBillDeal.getId())) {
                return genErrorMBApplyResFromBill(mainBill, "USE_DUPLICATE", "can't duplicate apply bill.");
            }

            //准备 dealRecord
            QTBillDeal billDeal = genBD(srcID, 0, runtime.getBatchNum(), mainBill, dop, dbApplyTime,
                    DealStatus.USED);
            long billDealId = DB.genGlobalLongId();
            billDeal.setId(billDealId);
            billDeal.setChainID(billDealId);

            List<SBApplyRes> sbResList = new ArrayList<>(mainBill.getEntryEntities().size());
            for (BillApplyEntry billEntry : mainBill.getEntryEntities()) {
                SBApplyRes sbApplyRes = deductBillEntry(billDealId, billEntry, runtime);
                if (!sbApplyRes.isSuccess()) {
                    LOG.info("newDeduct fail[batchNum={}], billEntry apply result:{}. Currently trying to apply"
                            + " billEntry={}", runtime.getBatchNum(), sbApplyRes, billEntry);
                    LOG.info("newDeduct fail[batchNum={}]. current completed billDealRecord={}", runtime.getBatchNum(),
                            billDeal);
                    runtime.logDeductRuntime(LOG);
                    return genErrorMBApplyResFromEntry(mainBill, sbResList, sbApplyRes, runtime);
                }
                sbResList.add(sbApplyRes);
                // Entries that needed nothing return no entry deal and add nothing to the deal.
                if (sbApplyRes.getBillEntryDeal() != null) {
                    billDeal.getEntryDealList().add(sbApplyRes.getBillEntryDeal());
                }
            }
            runtime.addWaitStoreBillDeal(billDeal);
            return MBApplyRes.success(mainBill.getId(), sbResList);
        } catch (Exception exp) {
            LOG.warn("newDeduct error[batchNum={}]:", runtime.getBatchNum(), exp);
            LOG.warn("newDeduct error[batchNum={}]: expect newDeduct mainBill={}", runtime.getBatchNum(), mainBill);
            return genErrorMBApplyResFromUnKnow(mainBill, "UN_KNOW",
                    "newDeduct bill fail, batchNum=" + runtime.getBatchNum() + ". cause:" + exp.getMessage());
        }
    }

    /**
     * 冻结计算实现 <br>
     * @deprecated
     * @param billDealId        计算返回对应的 dealID
     * @param billEntry         分录
     * @param runtime           运行
     * @return                  结果
     */
    @Deprecated
    private static SBApplyRes frozenBillEntry(long billDealId, BillApplyEntry billEntry, QTRuntime runtime) {
        // Early successes without an entry deal: rule id 0, zero value and nonQuota. nonQuota is
        // checked after the negative-value check, so a negative nonQuota entry still fails.
        if (billEntry.getDeductionRuleId() == 0) {
            return SBApplyRes.success(billEntry.getEntryId(), null, null);
        }
        QTDeductRule deductRule = runtime.getQTDeductRule(billEntry.getDeductionRuleId());
        if (deductRule == null) {
            LOG.info("frozenBillEntry fail[batchNum={}]: can't find deductRule[vid={}] to deduct for billEntry={}.",
                    runtime.getBatchNum(), billEntry.getDeductionRuleId(), billEntry);

            String errMsg = String.format("batchNum=%s. can't find deductRule[vid=%s] to frozen for billEntry[id=%s]."
                    , runtime.getBatchNum(), billEntry.getDeductionRuleId(), billEntry.getEntryId());
            return SBApplyRes.fail(billEntry.getEntryId(), "NONEXISTENT_DEDUCT_RULE", errMsg,
                    MapBuilder.toSingleMap("deductionRuleId", billEntry.getDeductionRuleId()));
        }

        // A rule unit of "D" selects the entry's day value, any other unit its hour value.
        BigDecimal expectApplyTotalValue = "D".equals(deductRule.getUnit()) ? billEntry.getVaTimeDay()
                : billEntry.getVaTimeHour();
        if (CheckUtils.isNegative(expectApplyTotalValue)) {
            LOG.info("frozenBillEntry fail[batchNum={}]: can't deduct negative value[{}]. billEntry={}",
                    runtime.getBatchNum(), expectApplyTotalValue, billEntry);
            String errMsg = String.format("batchNum=%s. can't apply negative value[%s]."
                    , runtime.getBatchNum(), expectApplyTotalValue.toString());
            return SBApplyRes.fail(billEntry.getEntryId(), "ENTRY_APPLY_NEGATIVE",
                    errMsg, MapBuilder.toSingleMap("expectApplyTotalValue", expectApplyTotalValue));
        }
        if (CheckUtils.isZero(expectApplyTotalValue)) {
            return SBApplyRes.success(billEntry.getEntryId(), null, null);
        }

        // 免额度的分录直接返回成功，定额余额保持原样
        if (billEntry.getNonQuota()) {
            return SBApplyRes.success(billEntry.getEntryId(), null, null);
        }

        QTBillEntryDeal billEntryDeal = genBED(billDealId, billEntry, deductRule);
        List<Long> qtTypeIdList = deductRule.getDeductOrder().stream()
                .map(QTType::getId)
                .collect(Collectors.toList());

        // step1) 检查时间段覆盖情况
        Date unCoverDate = checkCoverBeforeFrozen(billEntry, runtime, qtTypeIdList);
        // The whole entry range must be covered day by day by usable details before anything is
        // frozen.
        if (unCoverDate != null) {
            LOG.info("frozenBillEntry fail[batchNum={}]: uncover. billEntry={}", runtime.getBatchNum(), billEntry);
            return SBApplyRes.fail(billEntry.getEntryId(), "UN_COVER",
                    "batchNum=" + runtime.getBatchNum() + ", can't cover apply time range."
                    , MapBuilder.toSingleMap("unCoverDate", unCoverDate));
        }
        //step 2) 判断 额度是否匹配
        BigDecimal expectApplyValue = "D".equals(deductRule.getUnit()) ? billEntry.getVaTimeDay()
                : billEntry.getVaTimeHour();
        //2.1) 准备 详情抽屉
        QTDRDebrisAccumulator debrisAccumulator = new QTDRDebrisAccumulator();
        //2.2) 准备各额度单元详情记录
        List<AffluentQTLineDetail> mergedSortDetailList = runtime.getMergedSortDetailList(qtTypeIdList,
                new DetailComparatorPackage(deductRule));
        // 2.3) 额度泡泡
        // 2.3.1)收集申请前，可用额度信息
        QTApplyInventoryHolder applyInventoryHolder = new QTApplyInventoryHolder();
        // The snapshot is taken before any freeze step changes values, so it shows what was
        // available before this entry.
        beforeFrozenEntry(applyInventoryHolder, billEntry, runtime, deductRule, mergedSortDetailList);
        // 2.3.2)梯度限制使用
        // 2.3.2.1) 检查是否消尽
        boolean drain = billEntry.getDisposable();
        // 2.3.2.2) 检查是否跨门槛（非梯度递减请求）
        boolean notNeedCheckRemainValue = CheckUtils.isNFrom(expectApplyValue,
                deductRule.getLowerLimit(), true);

        // step 3) 先从额外 slot 中扣除
        expectApplyValue = tryFrozenFromExtra(billEntry, runtime, mergedSortDetailList, expectApplyValue,
                debrisAccumulator);
        // step 4) 尝试从可用冻结
        expectApplyValue = tryFrozenFromUsable(billEntry, runtime, mergedSortDetailList, expectApplyValue,
                debrisAccumulator);
        // step 5) 尝试从泡泡冻结
        expectApplyValue = tryFrozenFromOverdrawn(billEntry, runtime, mergedSortDetailList, expectApplyValue,
                debrisAccumulator);
        // By now the request has been taken from extra slots, then usable, then canBeOd, each in
        // the rule's detail order. When the entry is not disposable and notNeedCheckRemainValue
        // holds, only whether the request was fully met matters; otherwise drain or gradient
        // handling decides.
        boolean returnNow = !drain && notNeedCheckRemainValue;
        if (returnNow) {
            if (CheckUtils.isZero(expectApplyValue)) {
                billEntryDeal.setDetailList(debrisAccumulator.mergeDebris());
                return SBApplyRes.success(billEntry.getEntryId(), null, billEntryDeal,
                        buildQTApplyInventoryRetMap4Frozen(debrisAccumulator, applyInventoryHolder, runtime));
            } else {
                LOG.info("frozenBillEntry fail[batchNum={}]: insufficient_quota. billEntry={}", runtime.getBatchNum(),
                        billEntry);
                return SBApplyRes.fail(billEntry.getEntryId(), "INSUFFICIENT_QUOTA", "insufficient quota");
            }
        }
        // Disposable entries go through doDrain, all others through doGradientLimit, both of which
        // fail at once if the request was not fully met.
        if (drain) {
            return doDrain(billEntry, runtime, billEntryDeal, expectApplyValue, debrisAccumulator,
                    mergedSortDetailList, applyInventoryHolder);
        } else {
            return doGradientLimit(billEntry, runtime, deductRule, billEntryDeal, expectApplyValue, debrisAccumulator,
                    mergedSortDetailList, applyInventoryHolder);
        }
    }

    /**
     * 梯度限制 <br>
     * expectApplyValue 已扣完时，若仍有剩余担保值或可用值则失败（GRADIENT_LIMIT），否则成功 <br>
     *
     * @param billEntry                    分录 <br>
     * @param runtime                      环境 <br>
     * @param deductRule                   规则 <br>
     * @param billEntryDeal                分录信息 <br>
     * @param expectApplyValue             未满足的申请时长 <br>
     * @param debrisAccumulator            扣减碎片累加器 <br>
     * @param mergedSortDetailList         定额行<br>
     * @param applyInventoryCollector      申请前额度信息<br>
     * @return                             计算结果 <br>
     */
    private static SBApplyRes doGradientLimit(BillApplyEntry billEntry, QTRuntime runtime, QTDeductRule deductRule,
            QTBillEntryDeal billEntryDeal, BigDecimal expectApplyValue, QTDRDebrisAccumulator debrisAccumulator,
            List<AffluentQTLineDetail> mergedSortDetailList, QTApplyInventoryHolder applyInventoryCollector) {
        // Success needs the request fully met and no positive extra or usable value left on
        // details overlapping the entry range; remaining canBeOd alone does not block. Example:
        // request met with 1 usable left gives GRADIENT_LIMIT with remainUsableValue 1, the rule's
        // lower limit, unit and vacation type.
        if (CheckUtils.isZero(expectApplyValue)) {
            // Keys are renamed only where present, so absent keys stay absent in the returned
            // data.
            MapBuilder remainValueMap = sumPositiveRemainValue(billEntry, runtime, mergedSortDetailList, true)
                    .replaceKeyIfExist(ExtraValue, "remainExtraValue")
                    .replaceKeyIfExist(UsableValue, "remainUsableValue")
                    .replaceKeyIfExist(CanBeOdValue, "remainCanBeOdValue")
                    .replaceKeyIfExist(TotalValue, "remainTotalValue");
            // Remaining canBeOd is not tested here, only remaining extra or usable values.
            if (remainValueMap.containsKey("remainUsableValue") || remainValueMap.containsKey("remainExtraValue")) {
                LOG.info(
                        "frozenBillEntry fail[batchNum={}]: GRADIENT_LIMIT. remainValueMap={}, billEntry={}",
                        runtime.getBatchNum(),
                        remainValueMap, billEntry);
                remainValueMap.setAttribute("gradientValue", deductRule.getLowerLimit())
                        .setAttribute("gradientUnit", deductRule.getUnit())
                        .setAttribute("vacationType", billEntry.getVacationType());
                return SBApplyRes.fail(billEntry.getEntryId(), "GRADIENT_LIMIT", "gradient limit", remainValueMap.toMap());
            } else {
                billEntryDeal.setDetailList(debrisAccumulator.mergeDebris());
                return SBApplyRes.success(billEntry.getEntryId(), null, billEntryDeal,
                        buildQTApplyInventoryRetMap4Frozen(debrisAccumulator, applyInventoryCollector, runtime));
            }
        } else {
            LOG.info("frozenBillEntry fail[batchNum={}]: insufficient_quota. billEntry={}", runtime.getBatchNum(),
                    billEntry);
            return SBApplyRes.fail(billEntry.getEntryId(), "INSUFFICIENT_QUOTA", "insufficient quota");
        }
    }

    /**
     * 消尽 <br>
     * expectApplyValue 已扣完时，把剩余可用和可透支全部冻结；冻结后仍有剩余则失败（ILLEGAL_DISPOSABLE） <br>
     *
     * @param billEntry                    分录 <br>
     * @param runtime                      环境  <br>
     * @param billEntryDeal                分录信息 <br>
     * @param expectApplyValue             未满足的申请时长 <br>
     * @param debrisAccumulator            扣减碎片累加器 <br>
     * @param mergedSortDetailList         定额行 <br>
     * @param applyInventoryCollector      申请前额度信息 <br>
     * @return                             计算结果 <br>
     */
    private static SBApplyRes doDrain(BillApplyEntry billEntry, QTRuntime runtime, QTBillEntryDeal billEntryDeal,
            BigDecimal expectApplyValue, QTDRDebrisAccumulator debrisAccumulator,
            List<AffluentQTLineDetail> mergedSortDetailList, QTApplyInventoryHolder applyInventoryCollector) {
        // With the request met, any positive extra, usable or canBeOd left triggers
        // frozenAllRemainValue. The recount after it leaves out extra values, so only remaining
        // usable or canBeOd fails ILLEGAL_DISPOSABLE.
        if (CheckUtils.isZero(expectApplyValue)) {
            // step 5.1)消尽处理，冻结剩余可用和可透支后，如果还有非零正数，表示非法申请，报错
            MapBuilder needFrozenRemainValueMap = sumPositiveRemainValue(billEntry, runtime, mergedSortDetailList,
                    true);
            // An empty map means nothing remained to freeze, so the entry succeeds with only its
            // own debris.
            if (!needFrozenRemainValueMap.isEmpty()) {
                // Freezes all remaining usable and canBeOd on overlapping usable details; extra
                // values are left as they are.
                frozenAllRemainValue(billEntry, runtime, mergedSortDetailList, debrisAccumulator);
                MapBuilder remainValueMap = sumPositiveRemainValue(billEntry, runtime, mergedSortDetailList, false)
                        .replaceKeyIfExist(UsableValue, "remainUsableValue")
                        .replaceKeyIfExist(CanBeOdValue, "remainCanBeOdValue")
                        .replaceKeyIfExist(TotalValue, "remainTotalValue");
                if (remainValueMap.containsKey("remainUsableValue") || remainValueMap.containsKey(
                        "remainCanBeOdValue")) {
                    LOG.info("frozenBillEntry fail[batchNum={}]: ILLEGAL_DISPOSABLE. un touch code branch, "
                                    + "needFrozenRemainValueMap={}, remainValueMap={}, billEntry={}",
                            runtime.getBatchNum(), needFrozenRemainValueMap, remainValueMap, billEntry);

                    LOG.info("frozenBillEntry fail[batchNum={}]: ILLEGAL_DISPOSABLE. un touch code branch, "
                                    + "mergedSortDetailList={}", runtime.getBatchNum(),
                            mergedSortDetailList);
                    return SBApplyRes.fail(billEntry.getEntryId(), "ILLEGAL_DISPOSABLE",
                            "ILLEGAL_DISPOSABLE: remainValueMap=" + remainValueMap, remainValueMap.toMap());
                } else {
                    // 消尽处理：消除 额外freeze担保申请
                    billEntryDeal.setDetailList(debrisAccumulator.mergeDebris());
                    //担保泡泡为0
                    mergedSortDetailList.forEach(detail -> detail.setExtraValue(BigDecimal.ZERO));

                    // The pre-drain sums are returned under extraFreeze keys, with the
                    // disposableExtraFreeze warning and the usual inventory data.
                    Map<String, Object> retData = needFrozenRemainValueMap
                            .replaceKeyIfExist(UsableValue, "extraFreezeUsableValue")
                            .replaceKeyIfExist(CanBeOdValue, "extraFreezeCanBeOdValue")
                            .replaceKeyIfExist(TotalValue, "extraFreezeTotalValue")
                            .setAttribute("QTWarnEvent",
                                    QTOuterParamUtils
                                            .modifiableSingletonList(QTWarnEvent.disposableExtraFreeze))
                            .setAll(buildQTApplyInventoryRetMap4Frozen(debrisAccumulator, applyInventoryCollector,
                                    runtime))
                            .toMap();
                    return SBApplyRes.success(billEntry.getEntryId(), null, billEntryDeal, retData);
                }
            } else {
                billEntryDeal.setDetailList(debrisAccumulator.mergeDebris());
                return SBApplyRes.success(billEntry.getEntryId(), null, billEntryDeal,
                        buildQTApplyInventoryRetMap4Frozen(debrisAccumulator, applyInventoryCollector, runtime));
            }
        } else {
            LOG.info("frozenBillEntry fail[batchNum={}]: insufficient_quota. billEntry={}", runtime.getBatchNum(),
                    billEntry);
            return SBApplyRes.fail(billEntry.getEntryId(), "INSUFFICIENT_QUOTA", "insufficient quota");
        }
    }

    /**
     * 申请前数据汇总  <br>
     * @param applyInventoryCollector  数据收集器
     * @param billEntry  需要申请的分录
     * @param runtime runtime
     * @param deductRule 扣减规则
     * @param mergedSortDetailList 待处理明细
     */
    private static void beforeFrozenEntry(QTApplyInventoryHolder applyInventoryCollector, BillApplyEntry billEntry,
            QTRuntime runtime, QTDeductRule deductRule, List<AffluentQTLineDetail> mergedSortDetailList) {
        // Keeps details overlapping the whole entry range that are usable and still have a
        // positive extra, usable or canBeOd value, converted in the rule's unit.
        List<AffluentUsableQuotaInfo> beforeFrozenQTInfo = mergedSortDetailList.stream()
                .filter(detailWrapper -> {
                    QTLineDetail detail = detailWrapper.getSrc();
                    boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                            WTCDateUtils.getZeroDate(billEntry.getStartDate()),
                            WTCDateUtils.getDayLastDate(billEntry.getEndDate()),
                            detail.getUseStartDate(), detail.getUseEndDateDayLast());
                    return intersect && !isUnUsableDetailType(detail, runtime);
                })
                .filter(detailWrapper -> {
                    QTLineDetail detail = detailWrapper.getSrc();
                    return CheckUtils.isPositive(detailWrapper.getActualCanBeUseExtraValue())
                            || CheckUtils.isPositive(detail.getUsableValue()) || CheckUtils.isPositive(
                            detail.getCanBeOdValue());
                })
                .map(detailWrapper -> QTOuterParamUtils.parse2AffluentUsableQuotaInfo(detailWrapper,
                        deductRule.getUnit()))
                .collect(Collectors.toList());
        applyInventoryCollector.setBeforeFrozenEntryQTInfo(beforeFrozenQTInfo);
    }

    /**
     * 构建 FROZEN 申请返回的附加参数信息  <br>
     */
    private static Map<String, Object> buildQTApplyInventoryRetMap4Frozen(QTDRDebrisAccumulator debrisAccumulator,
            QTApplyInventoryHolder applyInventoryCollector, QTRuntime runtime) {
        // QTApplyInventory lists which inventory keys follow in the map; the deduct info comes
        // from mergeDebris2DeductInfo.
        List<QTApplyInventory> applyInventoryList = new LinkedList<>();
        applyInventoryList.add(QTApplyInventory.involved_line_detail_deduct_info);
        applyInventoryList.add(QTApplyInventory.before_frozen_entry_quota_info);
        return MapBuilder.newInstance()
                .setAttribute("QTApplyInventory", applyInventoryList).setAttribute(
                        QTApplyInventory.involved_line_detail_deduct_info.name(),
                        debrisAccumulator.mergeDebris2DeductInfo(runtime))
                .setAttribute(QTApplyInventory.before_frozen_entry_quota_info.name(),
                        applyInventoryCollector.getBeforeFrozenEntryQTInfo())
                .toMap();
    }

    /**
     * 构建 DEDUCT 申请返回的附加参数信息  <br>
     */
    private static Map<String, Object> buildQTApplyInventoryRetMap4Deduct(QTDRDebrisAccumulator debrisAccumulator,
            QTRuntime runtime) {
        // Deduct results carry only the involved-detail inventory, with no before-freeze snapshot.
        return MapBuilder.newInstance()
                .setAttribute("QTApplyInventory",
                        QTOuterParamUtils.modifiableSingletonLinkedList(
                                QTApplyInventory.involved_line_detail_deduct_info)).setAttribute(
                        QTApplyInventory.involved_line_detail_deduct_info.name(),
                        debrisAccumulator.mergeDebris2DeductInfo(runtime))
                .toMap();
    }

    /**
     * 把所有剩余可用和可透支全部冻结  <br>
     * @param billEntry 待扣某明细
     * @param runtime 环境
     * @param mergedSortDetailList 定额行
     * @param debrisAccumulator 记录扣减情况（扣减碎片累加器）
     */
    private static void frozenAllRemainValue(BillApplyEntry billEntry, QTRuntime runtime,
            List<AffluentQTLineDetail> mergedSortDetailList, QTDRDebrisAccumulator debrisAccumulator) {
        // Moves every positive usableValue into freezeValue, and every positive canBeOdValue into
        // freezeValue and frozenOdValue, on details overlapping the entry range. The sum per
        // detail is recorded as pool-invalid debris. Example: usable 2, canBeOd 1 gives freeze +3,
        // frozenOd +1 and debris 3.
        for (AffluentQTLineDetail detailWrapper : mergedSortDetailList) {
            QTLineDetail detail = detailWrapper.getSrc();
            boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                    WTCDateUtils.getZeroDate(billEntry.getStartDate()),
                    WTCDateUtils.getDayLastDate(billEntry.getEndDate()),
                    detail.getUseStartDate(), detail.getUseEndDateDayLast());
            if (!intersect || isUnUsableDetailType(detail, runtime)) {
                continue;
            }

            // An imbalanced detail gets one reBalanceDetail attempt before the drain aborts.
            if (checkDetailImbalance(detail) && reBalanceDetail(detail)) {
                LOG.warn("frozenBillEntry fail[batchNum={}]: QTDetail imbalance on frozenAllRemainValue. detail={}",
                        runtime.getBatchNum(), detailWrapper.getSrc());
                throw new IllegalStateException("QTDetail imbalance.");
            }
            BigDecimal actualApplyValue = BigDecimal.ZERO;
            if (CheckUtils.isPositive(detail.getUsableValue())) {
                runtime.markDirty(detail);
                BigDecimal drainUsableValue = detail.getUsableValue();
                detail.setUsableValue(detail.getUsableValue()
                        .subtract(drainUsableValue));
                detail.setFreezeValue(
                        detail.getFreezeValue().add(drainUsableValue));
                actualApplyValue = actualApplyValue.add(drainUsableValue);
            }
            if (CheckUtils.isPositive(detail.getCanBeOdValue())) {
                runtime.markDirty(detail);
                BigDecimal drainCanBeOdValue = detail.getCanBeOdValue();
                detail.setCanBeOdValue(detail.getCanBeOdValue()
                        .subtract(drainCanBeOdValue));
                detail.setFreezeValue(
                        detail.getFreezeValue().add(drainCanBeOdValue));
                detail.setFrozenOdValue(
                        detail.getFrozenOdValue().add(drainCanBeOdValue));
                actualApplyValue = actualApplyValue.add(drainCanBeOdValue);
            }
            if (CheckUtils.isPositive(actualApplyValue)) {
                debrisAccumulator.addPoolInvalidDebris(billEntry.getEntryId(),
                        detail.getId(), null, actualApplyValue);
            }
        }
    }

    /**
     * 申请前逐日检查分录日期段是否都有可用额度行覆盖    <br>
     * @param billEntry       待申请行
     * @param runtime         环境
     * @param qtTypeIdList    涉及的额度类型
     * @return  未覆盖的日期
     */
    private static Date checkCoverBeforeFrozen(BillApplyEntry billEntry, QTRuntime runtime,
            List<Long> qtTypeIdList) {
        // Walks day by day from the start day's zero time while before the last moment of the end
        // day; each day needs at least one usable detail overlapping it. Returns the first
        // uncovered day or null. Example: entry 1st–3rd with details covering 1st–2nd returns the
        // 3rd.
        Date curDate = WTCDateUtils.getZeroDate(billEntry.getStartDate());
        Date lastDate = WTCDateUtils.getDayLastDate(billEntry.getEndDate());
        List<AffluentQTLineDetail> mergedUnSortDetailList = runtime.getMergedUnSortDetailList(qtTypeIdList);
        while (curDate.before(lastDate)) {
            // 为 true 表示当天没有额度行覆盖
            boolean unCovered = true;
            for (AffluentQTLineDetail detailWrapper : mergedUnSortDetailList) {
                QTLineDetail detail = detailWrapper.getSrc();
                if (isUnUsableDetailType(detail, runtime)) {
                    continue;
                }
                boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                        WTCDateUtils.getZeroDate(curDate),
                        WTCDateUtils.getDayLastDate(curDate),
                        detail.getUseStartDate(), detail.getUseEndDateDayLast());
                if (intersect) {
                    // Advancing curDate here is what moves the walk on; with no match curDate
                    // stays and the method returns, so the loop always ends.
                    curDate = WTCDateUtils.getNextDate(curDate);
                    unCovered = false;
                    break;
                }
            }
            if (unCovered) {
                LOG.info(
                        "batchNum={} apply fail: can't cover apply time range. uncover date={}, billEntry={}",
                        runtime.getBatchNum(),
                        WTCDateUtils.date2Str(curDate, "yyyy-MM-dd"),
                        billEntry);
                return curDate;
            }
        }
        return null;
    }

    /**
     * 步骤3：尝试从担保泡泡中扣除  <br>
     * @param billEntry           待扣某明细
     * @param runtime             环境
     * @param mergedSortDetailList 定额行（有序）
     * @param expectApplyValue     总扣减值
     * @param debrisAccumulator    扣减碎片累加器
     * @return 返回未满足的值
     */
    private static BigDecimal tryFrozenFromExtra(BillApplyEntry billEntry, QTRuntime runtime,
            List<AffluentQTLineDetail> mergedSortDetailList, BigDecimal expectApplyValue,
            QTDRDebrisAccumulator debrisAccumulator) {
        // Takes only from the wrapper's extra value, the parent's virtual slot; the detail's own
        // values are not changed, though the detail is marked dirty. Each take is
        // min(actualCanBeUseExtraValue, remaining) and is recorded as parent debris. Example:
        // extras 2 and 4, request 5: 2 then 3, leaving 1 extra.
        if (CheckUtils.isZero(expectApplyValue)) {
            return expectApplyValue;
        }
        for (AffluentQTLineDetail detailWrapper : mergedSortDetailList) {
            QTLineDetail detail = detailWrapper.getSrc();
            boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                    WTCDateUtils.getZeroDate(billEntry.getStartDate()),
                    WTCDateUtils.getDayLastDate(billEntry.getEndDate()),
                    detail.getUseStartDate(), detail.getUseEndDateDayLast());
            if (!intersect || isUnUsableDetailType(detail, runtime)) {
                continue;
            }
            // 跳过可用值与担保值均为负的异常明细
            if (CheckUtils.isNegative(detail.getUsableValue()) && CheckUtils.isNegative(
                    detailWrapper.getActualCanBeUseExtraValue())) {
                // Details with both a negative usable and a negative usable extra are logged and
                // skipped.
                LOG.warn(
                        "frozenBillEntry warn[batchNum={}]: detected a QTDetail[id={}, usableValue={}, extraValue={}] "
                                + "occur negative value, billEntry={}", runtime.getBatchNum(),
                        detail.getId(),
                        detail.getUsableValue(), detailWrapper.getExtraValue(), billEntry);
                continue;
            }

            // Both the usable extra and the raw extra value must be positive before anything is
            // taken.
            if (CheckUtils.isNonZero(expectApplyValue) && CheckUtils.isPositive(
                    detailWrapper.getActualCanBeUseExtraValue()) && CheckUtils.isPositive(
                    detailWrapper.getExtraValue())) {
                runtime.markDirty(detail);
                BigDecimal actualApplyValue = min(detailWrapper.getActualCanBeUseExtraValue(), expectApplyValue);
                detailWrapper.setExtraValue(detailWrapper.getExtraValue().subtract(actualApplyValue));
                expectApplyValue = expectApplyValue.subtract(actualApplyValue);
                debrisAccumulator.addParentDebris(billEntry.getEntryId(), detail.getId(), null, actualApplyValue);
            }
            if (CheckUtils.isZero(expectApplyValue)) {
                break;
            }
        }
        return expectApplyValue;
    }

    /**
     * 步骤4：尝试从可用余额中扣除  <br>
     * @param billEntry           待扣某明细
     * @param runtime             环境
     * @param mergedSortDetailList 定额行（有序）
     * @param expectApplyValue     总扣减值
     * @param debrisAccumulator    扣减碎片累加器
     * @return 返回未满足的值
     */
    private static BigDecimal tryFrozenFromUsable(BillApplyEntry billEntry, QTRuntime runtime,
            List<AffluentQTLineDetail> mergedSortDetailList, BigDecimal expectApplyValue,
            QTDRDebrisAccumulator debrisAccumulator) {
        // Moves usable into freezeValue detail by detail in the rule's order. Example: usable 3
        // and 5, request 6: 3 from the first, 3 from the second, which keeps 2.
        if (CheckUtils.isZero(expectApplyValue)) {
            return expectApplyValue;
        }
        for (AffluentQTLineDetail detailWrapper : mergedSortDetailList) {
            if (CheckUtils.isZero(expectApplyValue)) {
                break;
            }
            QTLineDetail detail = detailWrapper.getSrc();
            boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                    WTCDateUtils.getZeroDate(billEntry.getStartDate()),
                    WTCDateUtils.getDayLastDate(billEntry.getEndDate()),
                    detail.getUseStartDate(), detail.getUseEndDateDayLast());
            if (!intersect || isUnUsableDetailType(detail, runtime)) {
                continue;
            }
            // 准备从可用冻结
            if (CheckUtils.isNonZero(expectApplyValue) && CheckUtils.isPositive(
                    detail.getUsableValue())) {
                // Only details actually drawn from are checked, and each gets one reBalanceDetail
                // attempt.
                if (checkDetailImbalance(detail) && reBalanceDetail(detail)) {
                    LOG.warn(
                            "frozenBillEntry fail[batchNum={}]: QTDetail imbalance on tryFrozenFromUsable. "
                                    + "detail={}", runtime.getBatchNum(), detailWrapper.getSrc());
                    throw new IllegalStateException("QTDetail imbalance.");
                }
                runtime.markDirty(detail);
                BigDecimal actualApplyValue = min(detail.getUsableValue(), expectApplyValue);
                detail.setUsableValue(detail.getUsableValue().subtract(actualApplyValue));
                detail.setFreezeValue(detail.getFreezeValue().add(actualApplyValue));
                expectApplyValue = expectApplyValue.subtract(actualApplyValue);
                debrisAccumulator.addPoolDebris(billEntry.getEntryId(), detail.getId(), null, actualApplyValue);
            }
            if (CheckUtils.isZero(expectApplyValue)) {
                break;
            }
        }
        return expectApplyValue;
    }

    /**
     * 步骤5：尝试从泡泡中扣除  <br>
     * @param billEntry           待扣某明细
     * @param runtime             环境
     * @param mergedSortDetailList 定额行（有序）
     * @param expectApplyValue     总扣减值
     * @param debrisAccumulator    扣减碎片累加器
     * @return 返回未满足的值
     */
    private static BigDecimal tryFrozenFromOverdrawn(BillApplyEntry billEntry, QTRuntime runtime,
            List<AffluentQTLineDetail> mergedSortDetailList, BigDecimal expectApplyValue,
            QTDRDebrisAccumulator debrisAccumulator) {
        // Takes from canBeOdValue into frozenOdValue and freezeValue in the rule's order, only
        // after extra and usable have been tried.
        if (CheckUtils.isZero(expectApplyValue)) {
            return expectApplyValue;
        }
        for (AffluentQTLineDetail detailWrapper : mergedSortDetailList) {
            if (CheckUtils.isZero(expectApplyValue)) {
                break;
            }
            QTLineDetail detail = detailWrapper.getSrc();
            boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                    WTCDateUtils.getZeroDate(billEntry.getStartDate()),
                    WTCDateUtils.getDayLastDate(billEntry.getEndDate()),
                    detail.getUseStartDate(), detail.getUseEndDateDayLast());
            if (!intersect || isUnUsableDetailType(detail, runtime)) {
                continue;
            }
            // 准备从泡泡申请
            if (CheckUtils.isNonZero(expectApplyValue) && CheckUtils.isPositive(
                    detail.getCanBeOdValue())) {
                // An imbalanced detail gets one reBalanceDetail attempt before the freeze aborts.
                if (checkDetailImbalance(detail) && reBalanceDetail(detail)) {
                    LOG.warn(
                            "frozenBillEntry fail[batchNum={}]: QTDetail imbalance on tryFrozenFromOverdrawn. "
                                    + "detail={}", runtime.getBatchNum(), detailWrapper.getSrc());
                    throw new IllegalStateException("QTDetail imbalance.");
                }
                runtime.markDirty(detail);
                BigDecimal actualApplyValue = min(detail.getCanBeOdValue(), expectApplyValue);
                detail.setCanBeOdValue(detail.getCanBeOdValue().subtract(actualApplyValue));
                detail.setFrozenOdValue(detail.getFrozenOdValue().add(actualApplyValue));
                detail.setFreezeValue(detail.getFreezeValue().add(actualApplyValue));
                expectApplyValue = expectApplyValue.subtract(actualApplyValue);
                debrisAccumulator.addPoolDebris(billEntry.getEntryId(), detail.getId(), null, actualApplyValue);
            }
            if (CheckUtils.isZero(expectApplyValue)) {
                break;
            }
        }
        return expectApplyValue;
    }

    /**
     * 封装额度行剩余额度信息，追加到申请返回的ret ext-info 中  <br>
     *
     * @param billEntry          需要收集的 entry 默认 frozen 操作
     * @param sbApplyRes         返回收集到的数据
     * @param runtime            运行时缓存，无需新增、删除数据
     */
    private static void fetchUsableQTLineDetailInfo(BillApplyEntry billEntry, SBApplyRes sbApplyRes,
            QTRuntime runtime) {
        // Adds remain_quota_info listing every overlapping usable detail that still has positive
        // extra, usable or canBeOd after the freeze; nothing is added when none remain. Entries
        // with rule id 0 or an unknown rule are skipped.
        if (billEntry.getDeductionRuleId() == 0) {
            return;
        }
        QTDeductRule deductRule = runtime.getQTDeductRule(billEntry.getDeductionRuleId());
        if (deductRule == null) {
            return;
        }
        List<Long> qtTypeIdList = deductRule.getDeductOrder().stream()
                .map(QTType::getId)
                .collect(Collectors.toList());
        List<AffluentQTLineDetail> usableDetailList = runtime.getMergedSortDetailList(qtTypeIdList,
                new DetailComparatorPackage(deductRule)).stream()
                .filter(detailWrapper -> {
                    QTLineDetail detail = detailWrapper.getSrc();
                    boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                            WTCDateUtils.getZeroDate(billEntry.getStartDate()),
                            WTCDateUtils.getDayLastDate(billEntry.getEndDate()),
                            detail.getUseStartDate(), detail.getUseEndDateDayLast());
                    return intersect && !isUnUsableDetailType(detail, runtime);
                }).collect(Collectors.toList());
        List<AffluentUsableQuotaInfo> remainValueQTLineDetailList = new ArrayList<>(16);
        for (AffluentQTLineDetail detailWrapper : usableDetailList) {
            QTLineDetail detail = detailWrapper.getSrc();
            if (!CheckUtils.isPositive(detailWrapper.getActualCanBeUseExtraValue()) && !CheckUtils.isPositive(
                    detail.getUsableValue()) && !CheckUtils.isPositive(detail.getCanBeOdValue())) {
                continue;
            }
            AffluentUsableQuotaInfo affluentUsableQuotaInfo =
                    QTOuterParamUtils.parse2AffluentUsableQuotaInfo(detailWrapper, deductRule.getUnit());
            remainValueQTLineDetailList.add(affluentUsableQuotaInfo);
        }
        if (!remainValueQTLineDetailList.isEmpty()) {
            // The inventory list is read from the existing ret data and remain_quota_info is
            // appended only once.
            List<QTApplyInventory> applyInventoryList = QTApplyInventory.parseQTApplyInventory(
                    sbApplyRes.getRetData());
            if (!applyInventoryList.contains(QTApplyInventory.remain_quota_info)) {
                applyInventoryList.add(QTApplyInventory.remain_quota_info);
            }
            // 存放剩余可用额度信息
            Map<String, Object> retData = MapBuilder.newInstance(sbApplyRes.getRetData())
                    .setAttribute("QTApplyInventory", applyInventoryList)
                    .setAttribute(QTApplyInventory.remain_quota_info.name(), remainValueQTLineDetailList)
                    .toMap();
            sbApplyRes.setRetData(retData);
        }
    }

    /**
     * 汇总累计可用资源 ，可以选择是否需要把 担保泡泡加到其中  <br>
     * @param billEntry           待扣某明细
     * @param runtime             环境
     * @param mergedSortDetailList 定额行（有序）
     * @param countExtraValue      是否也汇总担保值
     * @return                     只含非零值的汇总 map  <br>
     */
    private static MapBuilder sumPositiveRemainValue(BillApplyEntry billEntry, QTRuntime runtime,
            List<AffluentQTLineDetail> mergedSortDetailList, boolean countExtraValue) {
        // Only positive values count, so a detail with negative usable does not lower the sums.
        // Keys are set only for non-zero sums, so callers test presence with containsKey. Example:
        // usables 2 and -1, no canBeOd, no extra gives UsableValue 2 and TotalValue 2 only.
        BigDecimal extraValue = BigDecimal.ZERO;
        BigDecimal usableValue = BigDecimal.ZERO;
        BigDecimal canBeOdValue = BigDecimal.ZERO;
        for (AffluentQTLineDetail detailWrapper : mergedSortDetailList) {
            QTLineDetail detail = detailWrapper.getSrc();
            boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                    WTCDateUtils.getZeroDate(billEntry.getStartDate()),
                    WTCDateUtils.getDayLastDate(billEntry.getEndDate()),
                    detail.getUseStartDate(), detail.getUseEndDateDayLast());
            if (!intersect || isUnUsableDetailType(detail, runtime)) {
                continue;
            }
            if (countExtraValue && CheckUtils.isPositive(
                    detailWrapper.getActualCanBeUseExtraValue())) {
                extraValue = extraValue.add(detailWrapper.getActualCanBeUseExtraValue());
            }
            if (CheckUtils.isPositive(detail.getUsableValue())) {
                usableValue = usableValue.add(detail.getUsableValue());
            }
            if (CheckUtils.isPositive(detail.getCanBeOdValue())) {
                canBeOdValue = canBeOdValue.add(detail.getCanBeOdValue());
            }
        }
        MapBuilder mapBuilder = MapBuilder.newInstance();
        if (CheckUtils.isNonZero(extraValue)) {
            mapBuilder.setAttribute(ExtraValue, extraValue);
        }
        if (CheckUtils.isNonZero(usableValue)) {
            mapBuilder.setAttribute(UsableValue, usableValue);
        }
        if (CheckUtils.isNonZero(canBeOdValue)) {
            mapBuilder.setAttribute(CanBeOdValue, canBeOdValue);
        }
        BigDecimal totalSum = usableValue.add(canBeOdValue).add(extraValue);
        if (CheckUtils.isNonZero(totalSum)) {
            mapBuilder.setAttribute(TotalValue, totalSum);
        }
        return mapBuilder;
    }

    /**
     * 消耗计算实现 <br>
     * @param billDealId         计算返回对应的 dealID
     * @param billEntry          分录
     * @param runtime            运行
     * @return                   结果
     */
    private static SBApplyRes deductBillEntry(long billDealId, BillApplyEntry billEntry,
            QTRuntime runtime) {
        // step 1) 基本变量验证
        if (billEntry.getDeductionRuleId() == 0) {
            return SBApplyRes.success(billEntry.getEntryId(), null, null);
        }
        // Deducts per split date: each day's value is taken from usable, then canBeOd, then put on
        // usableValue, which may go negative. A missing rule fails NONEXISTENT_DEDUCT_RULE; a
        // failing day stops the entry with INSUFFICIENT_QUOTA.
        QTDeductRule deductRule = runtime.getQTDeductRule(billEntry.getDeductionRuleId());
        if (deductRule == null) {
            LOG.warn(
                    "deductBillEntry fail[batchNum={}]: can't find deductRule[vid={}] to deduct for billEntry={}."
                    , runtime.getBatchNum(), billEntry.getDeductionRuleId(), billEntry);
            String errMsg = String.format(
                    "batchNum=%s. can't find deductRule[vid=%s] to deduct for billEntry[id=%s]."
                    , runtime.getBatchNum(), billEntry.getDeductionRuleId(), billEntry.getEntryId());
            return SBApplyRes.fail(billEntry.getEntryId(), "NONEXISTENT_DEDUCT_RULE",
                    errMsg, MapBuilder.toSingleMap("deductionRuleId", billEntry.getDeductionRuleId()));
        }

        // step 1.1) 免额度的分录直接返回成功，定额余额保持原样
        if (billEntry.getNonQuota()) {
            // Here nonQuota is checked before the negative check, the reverse of the freeze path.
            return SBApplyRes.success(billEntry.getEntryId(), null, null);
        }

        // step 1.2) 基本合法验证
        BigDecimal expectApplyTotalValue = "D".equals(deductRule.getUnit()) ? billEntry.getVaTimeDay()
                : billEntry.getVaTimeHour();
        if (CheckUtils.isNegative(expectApplyTotalValue)) {
            LOG.warn(
                    "deductBillEntry fail[batchNum={}]: can't deduct negative value[{}]. billEntry={}"
                    , runtime.getBatchNum(), expectApplyTotalValue, billEntry);
            String errMsg = String.format("batchNum=%s. can't deduct negative value[%s].",
                    runtime.getBatchNum(), expectApplyTotalValue.toString());
            return SBApplyRes.fail(billEntry.getEntryId(), "ENTRY_APPLY_NEGATIVE",
                    errMsg, MapBuilder.toSingleMap("expectApplyTotalValue", expectApplyTotalValue));
        }
        SBApplyRes errRes;
        // Split values must be non-negative and sum to the entry total before anything is
        // deducted.
        if ((errRes = checkEntryDateSplitValue(billEntry, runtime)) != null) {
            return errRes;
        }
        // Checked after the split check, so a zero total with non-zero splits still fails.
        if (CheckUtils.isZero(expectApplyTotalValue)) {
            return SBApplyRes.success(billEntry.getEntryId(), null, null);
        }

        QTBillEntryDeal billEntryDeal = genBED(billDealId, billEntry, deductRule);
        List<Long> qtTypeIdList = deductRule.getDeductOrder().stream()
                .map(QTType::getId)
                .collect(Collectors.toList());
        List<AffluentQTLineDetail> mergedSortDetailList = runtime.getMergedSortDetailList(qtTypeIdList,
                new DetailComparatorPackage(deductRule));

        // step 2) 计算
        // 2.1) 检查时间段覆盖情况
        Date unCoverDate = checkCoverBeforeUsed(billEntry, runtime, deductRule, mergedSortDetailList);
        // Only split dates with a non-zero value need coverage; the first uncovered one fails the
        // entry.
        if (unCoverDate != null) {
            LOG.info("deductBillEntry fail[batchNum={}]: uncover. billEntry={}", runtime.getBatchNum(), billEntry);
            return SBApplyRes.fail(billEntry.getEntryId(), "UN_COVER",
                    "batchNum=" + runtime.getBatchNum() + ", can't cover apply time range.",
                    MapBuilder.toSingleMap("unCoverDate", unCoverDate));
        }
        // 2.2) 检查是否消尽
        boolean drain = billEntry.getDisposable();
        // 2.3) 按天扣减
        QTDRDebrisAccumulator debrisAccumulator = new QTDRDebrisAccumulator();
        for (BillEntryDateSplit beds : billEntry.getSplitList()) {
            BigDecimal dateExpectApplyValue = "D".equals(deductRule.getUnit()) ? beds.getVaTimeDay()
                    : beds.getVaTimeHour();
            // A zero day is recorded as empty debris with detail id 0 and its date.
            if (CheckUtils.isZero(dateExpectApplyValue)) {
                // 0 值无需处理
                debrisAccumulator.addEmptyDebris(billEntry.getEntryId(), 0L, beds.getDate(), dateExpectApplyValue);
                continue;
            }

            // 先从可用余额中扣除
            dateExpectApplyValue = tryDeductFromUsable(billEntry, runtime, mergedSortDetailList,
                    debrisAccumulator, beds, dateExpectApplyValue);
            if (CheckUtils.isZero(dateExpectApplyValue)) {
                continue;
            }

            // 再从泡泡中扣除
            dateExpectApplyValue = tryDeductFromOverdraw(billEntry, runtime, mergedSortDetailList,
                    debrisAccumulator, beds, dateExpectApplyValue);
            if (CheckUtils.isZero(dateExpectApplyValue)) {
                continue;
            }

            // 最后直接从可用扣除，允许可用为负
            dateExpectApplyValue = tryDeductFromOverUsable(billEntry, runtime, mergedSortDetailList,
                    debrisAccumulator, beds, dateExpectApplyValue);

            // Any day left short fails the whole entry; earlier days' changes stay in the runtime.
            if (!CheckUtils.isZero(dateExpectApplyValue)) {
                LOG.info(
                        "deductBillEntry fail[batchNum={}]: insufficient_quota[{}]. BillEntryDateSplit={}, "
                                + "billEntry={}", runtime.getBatchNum(), dateExpectApplyValue, beds,
                        billEntry);
                LOG.info(
                        "deductBillEntry fail[batchNum={}]: insufficient_quota[{}]. debrisAccumulator={}",
                        runtime.getBatchNum(), dateExpectApplyValue, debrisAccumulator);
                return SBApplyRes.fail(billEntry.getEntryId(), "INSUFFICIENT_QUOTA",
                        "insufficient quota");
            }
        }

        // step 3) 消尽处理
        if (drain) {
            // Runs only after every day is met, turning the rest of usable and canBeOd in the
            // entry range into invalid.
            drainRemainValue(billEntry, runtime, mergedSortDetailList, debrisAccumulator);
        }

        // step 4) 合并扣减碎片  <br>
        billEntryDeal.setDetailList(debrisAccumulator.mergeDebris());

        // step 5) 返回结果
        return SBApplyRes.success(billEntry.getEntryId(), null, billEntryDeal,
                buildQTApplyInventoryRetMap4Deduct(debrisAccumulator, runtime));
    }

    /**
     * 检查每个有申请值的拆分日期是否有可用额度行覆盖   <br>
     * @return 首个未覆盖的日期，全部覆盖时返回 null
     */
    private static Date checkCoverBeforeUsed(BillApplyEntry billEntry, QTRuntime runtime,
            QTDeductRule deductRule, List<AffluentQTLineDetail> mergedSortDetailList) {
        // Each split date with a non-zero value needs at least one usable detail overlapping that
        // day. Returns the first uncovered date, or null when all are covered.
        for (BillEntryDateSplit beds : billEntry.getSplitList()) {
            BigDecimal dateExpectApplyValue = "D".equals(deductRule.getUnit()) ? beds.getVaTimeDay()
                    : beds.getVaTimeHour();
            if (CheckUtils.isZero(dateExpectApplyValue)) {
                continue;
            }
            boolean hit = false;
            for (AffluentQTLineDetail detailWrapper : mergedSortDetailList) {
                QTLineDetail detail = detailWrapper.getSrc();
                boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                        WTCDateUtils.getZeroDate(beds.getDate()),
                        WTCDateUtils.getDayLastDate(beds.getDate()),
                        detail.getUseStartDate(), detail.getUseEndDateDayLast());
                if (intersect && !isUnUsableDetailType(detail, runtime)) {
                    hit = true;
                    break;
                }
            }
            if (!hit) {
                LOG.info(
                        "batchNum={} apply fail: can't cover apply time range. uncover date={}, billEntry={}",
                        runtime.getBatchNum(),
                        WTCDateUtils.date2Str(beds.getDate(), "yyyy-MM-dd"),
                        billEntry);
                return beds.getDate();
            }
        }
        return null;
    }

    /**
     * 校验申请分录时长是否和日期段时长匹配  <br>
     *
     * @return     返回 null 为正常，其他为错误结果 <br>
     */
    private static SBApplyRes checkEntryDateSplitValue(BillApplyEntry billEntry, QTRuntime runtime) {
        // Each split value must be non-negative and their sum must equal the entry total in the
        // rule's unit. Example: total 8 hours with splits 4 and 4 passes; 4 and 3 fails
        // ENTRY_SPLIT_DATE_SUM_ILLEGAL with entryApplyValue 8 and splitDateSumValue 7. The rule is
        // fetched again, so the caller must already have confirmed it exists.
        QTDeductRule deductRule = runtime.getQTDeductRule(billEntry.getDeductionRuleId());
        BigDecimal expectApplyTotalValue = "D".equals(deductRule.getUnit()) ? billEntry.getVaTimeDay()
                : billEntry.getVaTimeHour();
        BigDecimal tmp = BigDecimal.ZERO;
        for (BillEntryDateSplit dateSplit : billEntry.getSplitList()) {
            BigDecimal dateExpectApplyValue = "D".equals(deductRule.getUnit()) ? dateSplit.getVaTimeDay()
                    : dateSplit.getVaTimeHour();
            if (CheckUtils.isNegative(dateExpectApplyValue)) {
                LOG.warn(
                        "deductBillEntry fail[batchNum={}]: can't deduct negative value[{}] for splitDate[{}] "
                                + "billEntry={}", runtime.getBatchNum(), dateExpectApplyValue,
                        dateSplit.getDate(), billEntry);
                String errMsg = "date " + WTCDateUtils.date2Str(dateSplit.getDate(), "yyyy-MM-dd")
                        + " split value occur negative value:" + dateExpectApplyValue
                        + " for billEntry:" + billEntry;

                Map<String, Object> retData = MapBuilder.newInstance()
                        .setAttribute("entryApplyUnit", deductRule.getUnit())
                        .setAttribute("splitDate", dateSplit.getDate())
                        .setAttribute("splitDateValue", dateExpectApplyValue)
                        .toMap();

                return SBApplyRes.fail(billEntry.getEntryId(), "ENTRY_SPLIT_DATE_APPLY_NEGATIVE",
                        errMsg, retData);
            }
            tmp = tmp.add(dateExpectApplyValue);
        }
        // Compared by value, so 8 and 8.0 count as equal.
        if (!CheckUtils.isEqual(expectApplyTotalValue, tmp)) {
            LOG.warn(
                    "deductBillEntry fail[batchNum={}]: billEntry apply value must equal to date split value sum. "
                            + "billEntry={}",
                    runtime.getBatchNum(), billEntry);
            String errMsg =
                    "billEntry apply value must equal to date split value sum. billEntry apply value:"
                            + expectApplyTotalValue + ", date split value sum:" + tmp + ". billEntry:"
                            + billEntry;
            Map<String, Object> retData = MapBuilder.newInstance()
                    .setAttribute("entryApplyUnit", deductRule.getUnit())
                    .setAttribute("entryApplyValue", expectApplyTotalValue)
                    .setAttribute("splitDateSumValue", tmp)
                    .toMap();

            return SBApplyRes.fail(billEntry.getEntryId(), "ENTRY_SPLIT_DATE_SUM_ILLEGAL",
                    errMsg, retData);
        }
        return null;
    }

    /**
     * 步骤1：尝试从可用扣减   <br>
     * @param billEntry             待扣某明细
     * @param runtime               环境
     * @param mergedSortDetailList  定额行（有序）
     * @param debrisAccumulator     扣减碎片累加器
     * @param beds                  某个日期关联的
     * @param dateExpectApplyValue  本次最多扣减值
     * @return                      返回未满足的值
     */
    private static BigDecimal tryDeductFromUsable(BillApplyEntry billEntry, QTRuntime runtime,
            List<AffluentQTLineDetail> mergedSortDetailList,
            QTDRDebrisAccumulator debrisAccumulator, BillEntryDateSplit beds,
            BigDecimal dateExpectApplyValue) {
        // Moves usable into usedValue for one day, in the rule's order. Example: usable 1 and 4,
        // day value 3: 1 from the first, 2 from the second.
        for (AffluentQTLineDetail detailWrapper : mergedSortDetailList) {
            if (CheckUtils.isZero(dateExpectApplyValue)) {
                break;
            }
            QTLineDetail detail = detailWrapper.getSrc();
            boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                    WTCDateUtils.getZeroDate(beds.getDate()),
                    WTCDateUtils.getDayLastDate(beds.getDate()),
                    detail.getUseStartDate(), detail.getUseEndDateDayLast());
            if (!intersect || isUnUsableDetailType(detail, runtime)) {
                continue;
            }

            if (CheckUtils.isNonZero(dateExpectApplyValue) && CheckUtils.isPositive(
                    detail.getUsableValue())) {
                // Only details actually drawn from are checked, each with one reBalanceDetail
                // attempt.
                if (checkDetailImbalance(detail) && reBalanceDetail(detail)) {
                    LOG.warn(
                            "deductBillEntry fail[batchNum={}]: QTDetail imbalance on tryDeductFromUsable. detail={}",
                            runtime.getBatchNum(), detailWrapper.getSrc());
                    throw new IllegalStateException("QTDetail imbalance.");
                }
                runtime.markDirty(detail);
                BigDecimal actualApplyValue = min(detail.getUsableValue(), dateExpectApplyValue);
                detail.setUsableValue(
                        detail.getUsableValue().subtract(actualApplyValue));
                detail.setUsedValue(detail.getUsedValue().add(actualApplyValue));

                dateExpectApplyValue = dateExpectApplyValue.subtract(actualApplyValue);

                debrisAccumulator.addPoolDebris(billEntry.getEntryId(), detail.getId(),
                        beds.getDate(), actualApplyValue);
            }
            if (CheckUtils.isZero(dateExpectApplyValue)) {
                break;
            }
        }
        return dateExpectApplyValue;
    }

    /**
     * 步骤2：尝试从泡泡扣减   <br>
     * @param billEntry             待扣某明细
     * @param runtime               环境
     * @param mergedSortDetailList  定额行（有序）
     * @param debrisAccumulator     扣减碎片累加器
     * @param beds                  某个日期关联的
     * @param dateExpectApplyValue  本次最多扣减值
     * @return                      返回未满足的值
     */
    private static BigDecimal tryDeductFromOverdraw(BillApplyEntry billEntry, QTRuntime runtime,
            List<AffluentQTLineDetail> mergedSortDetailList, QTDRDebrisAccumulator debrisAccumulator,
            BillEntryDateSplit beds, BigDecimal dateExpectApplyValue) {
        // Takes the day's remainder from canBeOdValue, adding it to both useOdValue and usedValue.
        for (AffluentQTLineDetail detailWrapper : mergedSortDetailList) {
            if (CheckUtils.isZero(dateExpectApplyValue)) {
                break;
            }
            QTLineDetail detail = detailWrapper.getSrc();
            boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                    WTCDateUtils.getZeroDate(beds.getDate()),
                    WTCDateUtils.getDayLastDate(beds.getDate()),
                    detail.getUseStartDate(), detail.getUseEndDateDayLast());
            if (!intersect || isUnUsableDetailType(detail, runtime)) {
                continue;
            }

            if (CheckUtils.isNonZero(dateExpectApplyValue) && CheckUtils.isPositive(
                    detail.getCanBeOdValue())) {

                // An imbalanced detail gets one reBalanceDetail attempt before the deduct aborts.
                if (checkDetailImbalance(detail) && reBalanceDetail(detail)) {
                    LOG.warn(
                            "deductBillEntry fail[batchNum={}]: QTDetail imbalance on tryDeductFromOverdraw. detail={}",
                            runtime.getBatchNum(), detailWrapper.getSrc());
                    throw new IllegalStateException("QTDetail imbalance.");
                }
                runtime.markDirty(detail);
                BigDecimal actualApplyValue = min(detail.getCanBeOdValue(), dateExpectApplyValue);

                detail.setUseOdValue(detail.getUseOdValue().add(actualApplyValue));
                detail.setCanBeOdValue(detail.getCanBeOdValue().subtract(actualApplyValue));
                detail.setUsedValue(detail.getUsedValue().add(actualApplyValue));

                dateExpectApplyValue = dateExpectApplyValue.subtract(actualApplyValue);
                debrisAccumulator.addPoolDebris(billEntry.getEntryId(), detail.getId(),
                        beds.getDate(), actualApplyValue);
            }
            if (CheckUtils.isZero(dateExpectApplyValue)) {
                break;
            }
        }
        return dateExpectApplyValue;
    }

    /**
     * 步骤3：直接从可用扣减全部剩余值，允许可用为负 <br>
     * @param billEntry             待扣某明细
     * @param runtime               环境
     * @param mergedSortDetailList  定额行（有序）
     * @param debrisAccumulator     扣减碎片累加器
     * @param beds                  某个日期关联的
     * @param dateExpectApplyValue  本次最多扣减值
     * @return                      返回未满足的值
     */
    private static BigDecimal tryDeductFromOverUsable(BillApplyEntry billEntry, QTRuntime runtime,
            List<AffluentQTLineDetail> mergedSortDetailList, QTDRDebrisAccumulator debrisAccumulator,
            BillEntryDateSplit beds, BigDecimal dateExpectApplyValue) {
        // Puts the whole remainder on the first overlapping usable detail, so usableValue may go
        // negative. Example: usable 0, remainder 2 gives usable -2 and used +2.
        for (AffluentQTLineDetail detailWrapper : mergedSortDetailList) {
            if (CheckUtils.isZero(dateExpectApplyValue)) {
                break;
            }
            QTLineDetail detail = detailWrapper.getSrc();
            boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                    WTCDateUtils.getZeroDate(beds.getDate()),
                    WTCDateUtils.getDayLastDate(beds.getDate()),
                    detail.getUseStartDate(), detail.getUseEndDateDayLast());
            if (!intersect || isUnUsableDetailType(detail, runtime)) {
                continue;
            }

            if (CheckUtils.isNonZero(dateExpectApplyValue)) {

                if (checkDetailImbalance(detail) && reBalanceDetail(detail)) {
                    LOG.warn(
                            "deductBillEntry fail[batchNum={}]: QTDetail imbalance on tryDeductFromOverUsable. detail={}",
                            runtime.getBatchNum(), detailWrapper.getSrc());
                    throw new IllegalStateException("QTDetail imbalance.");
                }
                runtime.markDirty(detail);
                // No min here: the full remainder is taken from this one detail.
                BigDecimal actualApplyValue = dateExpectApplyValue;
                detail.setUsableValue(
                        detail.getUsableValue().subtract(actualApplyValue));
                detail.setUsedValue(detail.getUsedValue().add(actualApplyValue));

                dateExpectApplyValue = dateExpectApplyValue.subtract(actualApplyValue);
                debrisAccumulator.addPoolDebris(billEntry.getEntryId(), detail.getId(),
                        beds.getDate(), actualApplyValue);
            }
            if (CheckUtils.isZero(dateExpectApplyValue)) {
                break;
            }
        }
        return dateExpectApplyValue;
    }

    /**
     * 消尽：把分录时间段内剩余可用和可透支全部转为失效
     *
     * @param billEntry            待扣分录
     * @param runtime              环境
     * @param mergedSortDetailList 定额行（有序）
     * @param debrisAccumulator    扣减碎片累加器
     */
    private static void drainRemainValue(BillApplyEntry billEntry, QTRuntime runtime,
            List<AffluentQTLineDetail> mergedSortDetailList, QTDRDebrisAccumulator debrisAccumulator) {
        // Turns every positive usable on overlapping usable details into invalidValue, and every
        // positive canBeOd into invalidValue and invalidOdValue; the sum is pool-invalid debris.
        // Example: usable 2, canBeOd 1 gives invalid +3, invalidOd +1.
        Date start = billEntry.getStartDate();
        Date endDate = billEntry.getEndDate();
        for (AffluentQTLineDetail detailWrapper : mergedSortDetailList) {
            QTLineDetail detail = detailWrapper.getSrc();
            boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                    WTCDateUtils.getZeroDate(start),
                    WTCDateUtils.getDayLastDate(endDate),
                    detail.getUseStartDate(), detail.getUseEndDateDayLast());
            if (intersect && !isUnUsableDetailType(detail, runtime)) {
                BigDecimal actualApplyValue = BigDecimal.ZERO;
                if (CheckUtils.isPositive(detail.getUsableValue())) {
                    runtime.markDirty(detail);
                    BigDecimal drainUsableValue = detail.getUsableValue();
                    detail.setUsableValue(detail.getUsableValue()
                            .subtract(drainUsableValue));
                    detail.setInvalidValue(
                            detail.getInvalidValue().add(drainUsableValue));
                    actualApplyValue = actualApplyValue.add(drainUsableValue);
                }
                if (CheckUtils.isPositive(detail.getCanBeOdValue())) {
                    runtime.markDirty(detail);
                    BigDecimal drainCanBeOdValue = detail.getCanBeOdValue();
                    detail.setCanBeOdValue(detail.getCanBeOdValue()
                            .subtract(drainCanBeOdValue));
                    detail.setInvalidValue(
                            detail.getInvalidValue().add(drainCanBeOdValue));
                    detail.setInvalidOdValue(
                            detail.getInvalidOdValue().add(drainCanBeOdValue));
                    actualApplyValue = actualApplyValue.add(drainCanBeOdValue);
                }
                if (CheckUtils.isPositive(actualApplyValue)) {
                    debrisAccumulator.addPoolInvalidDebris(billEntry.getEntryId(),
                            detail.getId(), null, actualApplyValue);
                }
            }
        }

    }

    /**
     * 检查是否额度行是 无效额度行  <br>
     * @param detail   需要检测的额度行
     * @param runtime  环境
     * @return   true:表示不可用额度类型（不可作为 累扣/冻结/退还额度行的基础额度）
     */
    private static boolean isUnUsableDetailType(QTLineDetail detail, QTRuntime runtime) {
        // A detail cannot be used when it is not from a usable source, its ownValue is negative,
        // or it is not effective.
        return !detail.isUsableDetailSource()
                // 拥有值为负则不可用
                || CheckUtils.isNegative(detail.getOwnValue()) || !detail.isEffect();
    }

    private static Map<Long, QTDeductRule> initDeductRule(BillApply mainBill) {
        return initDeductRule(Collections.singletonList(mainBill));
    }

    public static Map<Long, QTDeductRule> initDeductRule(List<BillApply> mainBillList) {
        // Collects the non-zero rule version ids of all entries and loads them together. Any entry
        // with a non-zero rule id missing from the result throws, listing every such entry.
        List<Long> deductRuleVidList = mainBillList.stream()
                .map(BillApply::getNonZeroDeductRuleVidList)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        Map<Long, QTDeductRule> deductRuleMap = QTService.loadDeductRuleWithVId(deductRuleVidList);

        List<BillApplyEntry> lackDeductRuleEntry = mainBillList.stream()
                .flatMap(ele -> ele.getEntryEntities().stream())
                .filter(billEntry -> billEntry.getDeductionRuleId() != 0)
                .filter(billEntry -> !deductRuleMap.containsKey(billEntry.getDeductionRuleId()))
                .collect(Collectors.toList());
        if (!lackDeductRuleEntry.isEmpty()) {
            throw new KDBizException(
                    "detect some billEntry can't find it deduct rule. billEntryList=" + lackDeductRuleEntry);
        }
        return deductRuleMap;
    }

    private static List<QTLineDetail> initPool(BillApply mainBill,
            Map<Long, QTDeductRule> deductRuleMap) {
        return initPool(mainBill.getAttFileBoId(), Collections.singletonList(mainBill), deductRuleMap);
    }

    public static List<QTLineDetail> initPool(long attFileBoId, List<BillApply> mainBillList,
            Map<Long, QTDeductRule> deductRuleMap) {
        // A two-element array because the lambda below can only write through an effectively final
        // reference; every entry widens the range, even one whose rule is not in the map.
        Date[] dateRange = {null, null};
        Set<Long> qtTypeIdSet = mainBillList.stream()
                .flatMap(mainBill -> mainBill.getEntryEntities().stream())
                .map(billEntry -> {
                    dateRange[0] = CheckUtils.getMinDate(dateRange[0], billEntry.getStartDate());
                    dateRange[1] = CheckUtils.getMaxDate(dateRange[1], billEntry.getEndDate());
                    return deductRuleMap.get(billEntry.getDeductionRuleId());
                }).filter(Objects::nonNull)
                .flatMap(deductRule -> deductRule.getDeductOrder().stream().map(QTType::getId))
                .collect(Collectors.toSet());
        // Loads the person's details for all qtTypes in the collected deduct orders over that
        // combined date range.
        return QTLineDetailDBService.loadLineDetail(attFileBoId, qtTypeIdSet, dateRange[0], dateRange[1]);
    }

    /**
     * 生成冻结模拟 slots <br>
     * 把父单据处理记录（含其 srcPID 链）中来自池的申请值，按明细 ID 累加为虚拟可用值 <br>
     */
    public static Map<Long, QTLineDetail> genExtraSlotMap(long billDealPK, QTRuntime runtime) {
        // Recurses on the deal's srcPID first, so for a chain A to B to C the pool amounts of all
        // three are summed per detail id. Example: B took 2 from detail 7 and its parent A took 3
        // → slot 7 has usableValue 5. A deal queued for storage in this runtime, such as the
        // locked copy just made, is used before the stored one.
        if (billDealPK == 0) {
            return new HashMap<>(16);
        }
        QTBillDeal billDeal = runtime.getWaitStoreBillDeal(billDealPK);
        billDeal = billDeal == null ? QTDealRecordDBService.loadBDByPK(billDealPK, true) : billDeal;
        if (billDeal == null) {
            return new HashMap<>(16);
        }
        Map<Long, QTLineDetail> extraSlotMap = genExtraSlotMap(billDeal.getSrcPID(), runtime);
        for (QTBillEntryDeal bed : billDeal.getEntryDealList()) {
            for (QTBillEntryDealDetail bedDetail : bed.getDetailList()) {
                if (!DeductSource.fromPool(bedDetail.getDeductSource())) {
                    continue;
                }
                long detailId = bedDetail.getQtSummaryDetailId();
                BigDecimal applyValue = bedDetail.getApplyValue();
                // A new slot carries only the detail id; its usableValue starts unset, which the
                // next lines handle.
                QTLineDetail ext = extraSlotMap.computeIfAbsent(detailId, key -> {
                    QTLineDetail tmp = new QTLineDetail();
                    tmp.setId(key);
                    return tmp;
                });
                BigDecimal usableValue = ext.getUsableValue();
                ext.setUsableValue(usableValue == null ? applyValue : usableValue.add(applyValue));
            }
        }
        return extraSlotMap;
    }

    private static MBApplyRes genSuccessMbApplyRes(BillApply mainBill) {
        // One success per entry with no entry deal, for calls where nothing needed to change.
        List<SBApplyRes> tmp = new ArrayList<>(mainBill.getEntryEntities().size());
        for (BillApplyEntry subBill : mainBill.getEntryEntities()) {
            tmp.add(SBApplyRes.success(subBill.getEntryId(), null));
        }
        return MBApplyRes.success(mainBill.getId(), tmp);
    }

    private static MBApplyRes genErrorMBApplyResFromBill(BillApply mainBill, String errCode, String msg) {
        // Bill-level error with no entry results.
        return MBApplyRes.error(mainBill.getId(), errCode, msg, "A", null);
    }

    private static MBApplyRes genErrorMBApplyResFromEntry(BillApply mainBill, List<SBApplyRes> sbResList
            , SBApplyRes sbApplyRes, QTRuntime runtime) {
        // Keeps the successful results so far, gives the failing entry its own code and a
        // batch-prefixed message, and marks every later entry CAUSE_BY_PREVIOUS_ENTRY. Entries are
        // matched by comparing the entry id with the failing result's bill id.
        List<SBApplyRes> tmp = new ArrayList<>(sbResList);
        String errCode = sbApplyRes.getErrCode();
        String errMsg = "batchNum=" + runtime.getBatchNum() + ", " + sbApplyRes.getResultMsg();
        boolean beginFail = false;
        String otherErrMsg = "cause by previous entry[id=" + sbApplyRes.getBillId() + "]";
        for (BillApplyEntry subBill : mainBill.getEntryEntities()) {
            if (!beginFail && subBill.getEntryId() == sbApplyRes.getBillId()) {
                tmp.add(SBApplyRes.fail(subBill.getEntryId(), errCode, errMsg, sbApplyRes.getRetData()));
                beginFail = true;
            } else if (beginFail) {
                tmp.add(SBApplyRes.fail(subBill.getEntryId(), "CAUSE_BY_PREVIOUS_ENTRY", otherErrMsg, null));
            }
        }
        return MBApplyRes.error(mainBill.getId(), errCode, errMsg, "B", tmp);
    }

    private static MBApplyRes genErrorMBApplyResFromUnKnow(BillApply mainBill, String errCode, String msg) {
        // Error with no entry results, used for exceptions.
        return MBApplyRes.error(mainBill.getId(), errCode, msg, "C", null);
    }

    private static BigDecimal min(BigDecimal num1, BigDecimal num2) {
        // Returns num2 when the two are equal.
        return num1.compareTo(num2) < 0 ? num1 : num2;
    }

    private static QTBillEntryDeal genBED(long billDealId, BillApplyEntry entry,
            QTDeductRule deductRule) {
        // The entry's value in the rule's unit: the day value for "D", the hour value otherwise.
        BigDecimal applyValue = "D".equals(deductRule.getUnit()) ? entry.getVaTimeDay() : entry.getVaTimeHour();
        QTBillEntryDeal billEntryDeal = new QTBillEntryDeal();
        billEntryDeal.setPid(billDealId);
        billEntryDeal.setBillEntryId(entry.getEntryId());
        billEntryDeal.setDeductRuleId(entry.getDeductionRuleId());
        billEntryDeal.setApplyValue(applyValue);
        billEntryDeal.setApplyUnit(deductRule.getUnit());
        billEntryDeal.setStartDate(entry.getStartDate());
        billEntryDeal.setEndDate(entry.getEndDate());
        billEntryDeal.setDetailList(new ArrayList<>(16));
        return billEntryDeal;
    }

    private static QTBillDeal genBD(long srcID, long srcPID, String batchNum, BillApply mainBill,
            DealOperate dop, Date dbApplyTime, DealStatus dealStatus) {
        QTBillDeal mdr = new QTBillDeal();
        // srcID points at a replaced deal, srcPID at a locked parent deal; either is 0 when
        // absent.
        mdr.setSrcID(srcID);
        mdr.setSrcPID(srcPID);
        mdr.setBatchNum(batchNum);

        mdr.setAttFileBoId(mainBill.getAttFileBoId());
        mdr.setParentBillId(mainBill.getParentId());
        mdr.setBillId(mainBill.getId());
        mdr.setBillNumber(mainBill.getBillNo());

        mdr.setDealOperate(dop.name());
        mdr.setDealState(dealStatus.code);
        // 有 新的 applyTime 则使用
        if (dbApplyTime != null) {
            // Existing deals pass their stored apply time so a rebuilt deal keeps its original
            // timestamp.
            mdr.setApplyTime(dbApplyTime);
        } else {
            mdr.setApplyTime(mainBill.getApplyTime());
        }
        mdr.setEntryDealList(new ArrayList<>(16));
        return mdr;
    }

    /**
     * 覆盖单据申请时间为原 billDeal 申请时间  <br>
     */
    public static void coverApplyDate(List<BillApply> mainBillList, Map<Long, QTBillDeal> srcBillDealMap) {
        // Bills with an existing deal take that deal's apply time; others keep their own.
        for (BillApply mainBill : mainBillList) {
            QTBillDeal srcBillDeal = srcBillDealMap.get(mainBill.getId());
            if (srcBillDeal != null) {
                mainBill.setApplyTime(srcBillDeal.getApplyTime());
            }
        }
    }

    /***
     * 获取按申请时间升序排序后的单据列表  <br>
     */
    public static List<BillApply> getSortedMainBillList(List<BillApply> mainBillList) {
        // Sorts a copy, leaving the input list unchanged; List.sort is stable, so equal apply
        // times keep their input order.
        List<BillApply> soredMainBillList = new ArrayList<>(mainBillList);
        soredMainBillList.sort((o1, o2) -> {
            long time1 = o1.getApplyTime().getTime();
            long time2 = o2.getApplyTime().getTime();
            return Long.compare(time1, time2);
        });
        return soredMainBillList;
    }

    /**
     * Per bill: the id of the deal the new one replaces (0 for none) and the operation newDeduct
     * records.
     */
    public static class OPInfo {
        long srcBDId;
        DealOperate expectOp;

        public OPInfo(long srcBDId, DealOperate expectOp) {
            this.srcBDId = srcBDId;
            this.expectOp = expectOp;
        }
    }

    /**
     * 冻结计算实现——按天冻结
     *
     * @param billDealId 计算返回对应的 dealID
     * @param billEntry  分录
     * @param runtime    运行
     * @return 结果
     */
    private static SBApplyRes frozenBillEntryByDay(long billDealId, BillApplyEntry billEntry, QTRuntime runtime) {
        // Every split must have a date. Splits are sorted, each day is frozen by getCheckByDay
        // with one shared debris accumulator, and the first failing day returns its failure while
        // earlier days' changes stay in the runtime. The gradient or drain check then runs with
        // zero remaining.
        for (BillEntryDateSplit entryDateSplit : billEntry.getSplitList()) {
            if (null == entryDateSplit.getDate()) {
                return SBApplyRes.fail(billEntry.getEntryId(), "SPLIT_DATE_EMPTY", null);
            }
        }
        // Sorting before the rule checks means the split list is reordered even when the entry
        // then succeeds at once.
        billEntry.sortSplitList();
        if (billEntry.getDeductionRuleId() == 0) {
            return SBApplyRes.success(billEntry.getEntryId(), null, null);
        }
        QTDeductRule deductRule = runtime.getQTDeductRule(billEntry.getDeductionRuleId());
        if (deductRule == null) {
            LOG.info("frozenBillEntry fail[batchNum={}]: can't find deductRule[vid={}] to deduct for billEntry={}.",
                    runtime.getBatchNum(), billEntry.getDeductionRuleId(), billEntry);

            String errMsg = String.format("batchNum=%s. can't find deductRule[vid=%s] to frozen for billEntry[id=%s]."
                    , runtime.getBatchNum(), billEntry.getDeductionRuleId(), billEntry.getEntryId());
            return SBApplyRes.fail(billEntry.getEntryId(), "NONEXISTENT_DEDUCT_RULE", errMsg,
                    MapBuilder.toSingleMap("deductionRuleId", billEntry.getDeductionRuleId()));
        }

        // 免额度的分录直接返回成功，定额余额保持原样
        if (billEntry.getNonQuota()) {
            return SBApplyRes.success(billEntry.getEntryId(), null, null);
        }
        List<Long> qtTypeIdList = deductRule.getDeductOrder().stream()
                .map(QTType::getId)
                .collect(Collectors.toList());
        //2.2) 准备各额度单元详情记录
        List<AffluentQTLineDetail> mergedSortDetailList = runtime.getMergedSortDetailList(qtTypeIdList,
                new DetailComparatorPackage(deductRule));
        // 收集申请前，可用额度信息
        QTApplyInventoryHolder applyInventoryHolder = new QTApplyInventoryHolder();
        beforeFrozenEntry(applyInventoryHolder, billEntry, runtime, deductRule, mergedSortDetailList);
        QTDRDebrisAccumulator debrisAccumulator = new QTDRDebrisAccumulator();
        // step1) 检查每天的时间段覆盖情况和额度是否可用
        for (BillEntryDateSplit entryDate : billEntry.getSplitList()) {
            SBApplyRes checkByDate = getCheckByDay(debrisAccumulator, billEntry, runtime, deductRule, entryDate);
            if (!checkByDate.isSuccess()) {
                return checkByDate;
            }
        }
        // step2）梯度限制使用
        // 2.1) 检查是否消尽
        boolean drain = billEntry.getDisposable();
        // 2.2) 检查是否跨门槛（非梯度递减请求）
        BigDecimal expectApplyValue = "D".equals(deductRule.getUnit()) ? billEntry.getVaTimeDay()
                : billEntry.getVaTimeHour();
        boolean notNeedCheckRemainValue = CheckUtils.isNFrom(expectApplyValue,
                deductRule.getLowerLimit(), true);
        // The entry deal is built only after every day has succeeded.
        QTBillEntryDeal billEntryDeal = genBED(billDealId, billEntry, deductRule);
        boolean returnNow = !drain && notNeedCheckRemainValue;
        if (returnNow) {
            billEntryDeal.setDetailList(debrisAccumulator.mergeDebris());
            return SBApplyRes.success(billEntry.getEntryId(), null, billEntryDeal,
                    buildQTApplyInventoryRetMap4Frozen(debrisAccumulator, applyInventoryHolder, runtime));
        }
        if (drain) {
            // Zero is passed because each day was already fully met.
            return doDrain(billEntry, runtime, billEntryDeal, BigDecimal.ZERO, debrisAccumulator,
                    mergedSortDetailList, applyInventoryHolder);
        } else {
            return doGradientLimit(billEntry, runtime, deductRule, billEntryDeal, BigDecimal.ZERO, debrisAccumulator,
                    mergedSortDetailList, applyInventoryHolder);
        }
    }

    /**
     * Checks and freezes one split date: a negative value fails, zero succeeds with nothing taken,
     * an uncovered day fails UN_COVER, and any value left after extra, usable and canBeOd fails
     * INSUFFICIENT_QUOTA naming the date.
     */
    private static SBApplyRes getCheckByDay(QTDRDebrisAccumulator debrisAccumulator, BillApplyEntry billEntry, QTRuntime runtime,
            QTDeductRule deductRule, BillEntryDateSplit entryDate) {
        // 基本合法验证
        BigDecimal expectApplyValue = "D".equals(deductRule.getUnit()) ? entryDate.getVaTimeDay()
                : entryDate.getVaTimeHour();
        if (CheckUtils.isNegative(expectApplyValue)) {
            LOG.info("frozenBillEntry fail[batchNum={}]: can't deduct negative value[{}]. billEntry={}",
                    runtime.getBatchNum(), expectApplyValue, billEntry);
            String errMsg = String.format("batchNum=%s. can't apply negative value[%s]."
                    , runtime.getBatchNum(), expectApplyValue.toString());
            return SBApplyRes.fail(billEntry.getEntryId(), "ENTRY_APPLY_NEGATIVE",
                    errMsg, MapBuilder.toSingleMap("expectApplyTotalValue", expectApplyValue));
        }
        if (CheckUtils.isZero(expectApplyValue)) {
            return SBApplyRes.success(billEntry.getEntryId(), null, null);
        }
        List<Long> qtTypeIdList = deductRule.getDeductOrder().stream()
                .map(QTType::getId)
                .collect(Collectors.toList());
        // 2.1) step1) 先做时段覆盖一致性检查
        Date unCoverDate = checkCoverByDateBeforeFrozen(billEntry, runtime, qtTypeIdList, entryDate);
        if (unCoverDate != null) {
            LOG.info("frozenBillEntry fail[batchNum={}]: uncover. billEntry={}", runtime.getBatchNum(), billEntry);
            return SBApplyRes.fail(billEntry.getEntryId(), "UN_COVER",
                    "batchNum=" + runtime.getBatchNum() + ", can't cover apply time range."
                    , MapBuilder.toSingleMap("unCoverDate", unCoverDate));
        }
        //2.2）step2) 判断 额度是否匹配
        List<AffluentQTLineDetail> mergedSortDetailList = runtime.getMergedSortDetailList(qtTypeIdList,
                new DetailComparatorPackage(deductRule));
        //step 4) 先从额外 slot 中扣除
        expectApplyValue = tryFrozenFromExtraByDay(entryDate, runtime, mergedSortDetailList, expectApplyValue,
                debrisAccumulator);
        //step 5） 尝试从可用冻结
        expectApplyValue = tryFrozenFromUsableByDay(entryDate, runtime, mergedSortDetailList, expectApplyValue,
                debrisAccumulator);

        //step 6) 尝试从泡泡冻结
        expectApplyValue = tryFrozenFromOverdrawnByDay(entryDate, runtime, mergedSortDetailList, expectApplyValue,
                debrisAccumulator);
        if (CheckUtils.isZero(expectApplyValue)) {
            // The success carries no entry data; the caller only tests isSuccess.
            return SBApplyRes.success();
        }
        LOG.info("frozenBillEntry fail[batchNum={}]: insufficient_quota. billEntry={}", runtime.getBatchNum(),
                billEntry);
        return SBApplyRes.fail(billEntry.getEntryId(), "INSUFFICIENT_QUOTA", "insufficient quota"
                , MapBuilder.toSingleMap("unCoverDate", entryDate.getDate()));
    }

    /**
     * One day is covered when any usable detail's use period overlaps it; returns that day when
     * none does.
     */
    private static Date checkCoverByDateBeforeFrozen(BillApplyEntry billEntry, QTRuntime runtime,
            List<Long> qtTypeIdList, BillEntryDateSplit entryDate) {
        Date curDate = WTCDateUtils.getZeroDate(entryDate.getDate());
        List<AffluentQTLineDetail> mergedUnSortDetailList = runtime.getMergedUnSortDetailList(qtTypeIdList);
        for (AffluentQTLineDetail detailWrapper : mergedUnSortDetailList) {
            QTLineDetail detail = detailWrapper.getSrc();
            if (isUnUsableDetailType(detail, runtime)) {
                continue;
            }
            boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                    curDate, WTCDateUtils.getDayLastDate(curDate),
                    detail.getUseStartDate(), detail.getUseEndDateDayLast());
            if (intersect) {
                return null;
            }
        }
        LOG.info(
                "batchNum={} apply fail: can't cover apply time range. uncover date={}, billEntry={}",
                runtime.getBatchNum(),
                WTCDateUtils.date2Str(curDate, "yyyy-MM-dd"),
                billEntry);
        return curDate;
    }

    /**
     * Same snapshot as beforeFrozenEntry, but limited to details overlapping a single split date.
     */
    private static void beforeFrozenEntryByDate(QTApplyInventoryHolder applyInventoryCollector, BillEntryDateSplit entryDate,
            QTRuntime runtime, QTDeductRule deductRule, List<AffluentQTLineDetail> mergedSortDetailList) {
        List<AffluentUsableQuotaInfo> beforeFrozenQTInfo = mergedSortDetailList.stream()
                .filter(detailWrapper -> {
                    QTLineDetail detail = detailWrapper.getSrc();
                    boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                            WTCDateUtils.getZeroDate(entryDate.getDate()),
                            WTCDateUtils.getDayLastDate(entryDate.getDate()),
                            detail.getUseStartDate(), detail.getUseEndDateDayLast());
                    return intersect && !isUnUsableDetailType(detail, runtime);
                })
                .filter(detailWrapper -> {
                    QTLineDetail detail = detailWrapper.getSrc();
                    return CheckUtils.isPositive(detailWrapper.getActualCanBeUseExtraValue())
                            || CheckUtils.isPositive(detail.getUsableValue()) || CheckUtils.isPositive(
                            detail.getCanBeOdValue());
                })
                .map(detailWrapper -> QTOuterParamUtils.parse2AffluentUsableQuotaInfo(detailWrapper,
                        deductRule.getUnit()))
                .collect(Collectors.toList());
        applyInventoryCollector.setBeforeFrozenEntryQTInfo(beforeFrozenQTInfo);
    }

    /**
     * 按天：尝试从担保泡泡中扣除
     *
     * @param entryDate                    待扣日期拆分
     * @param runtime                      环境
     * @param mergedSortDetailList         定额行（有序）
     * @param expectApplyValue             总扣减值
     * @param debrisAccumulator            扣减碎片累加器
     * @return 返回未满足的值
     */
    private static BigDecimal tryFrozenFromExtraByDay(BillEntryDateSplit entryDate, QTRuntime runtime,
            List<AffluentQTLineDetail> mergedSortDetailList, BigDecimal expectApplyValue,
            QTDRDebrisAccumulator debrisAccumulator) {
        // Same as tryFrozenFromExtra, but for details overlapping one split date; debris is
        // recorded against the split's entry id with no date.
        if (CheckUtils.isZero(expectApplyValue)) {
            return expectApplyValue;
        }
        for (AffluentQTLineDetail detailWrapper : mergedSortDetailList) {
            QTLineDetail detail = detailWrapper.getSrc();
            boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                    WTCDateUtils.getZeroDate(entryDate.getDate()),
                    WTCDateUtils.getDayLastDate(entryDate.getDate()),
                    detail.getUseStartDate(), detail.getUseEndDateDayLast());
            if (!intersect || isUnUsableDetailType(detail, runtime)) {
                continue;
            }
            // 跳过可用值与担保值均为负的异常明细
            if (CheckUtils.isNegative(detail.getUsableValue()) && CheckUtils.isNegative(
                    detailWrapper.getActualCanBeUseExtraValue())) {
                LOG.warn(
                        "frozenBillEntry warn[batchNum={}]: detected a QTDetail[id={}, usableValue={}, extraValue={}] "
                                + "occur negative value, billEntry={}", runtime.getBatchNum(),
                        detail.getId(),
                        detail.getUsableValue(), detailWrapper.getExtraValue(), entryDate);
                continue;
            }

            if (CheckUtils.isNonZero(expectApplyValue) && CheckUtils.isPositive(
                    detailWrapper.getActualCanBeUseExtraValue()) && CheckUtils.isPositive(
                    detailWrapper.getExtraValue())) {
                runtime.markDirty(detail);
                BigDecimal actualApplyValue = min(detailWrapper.getActualCanBeUseExtraValue(), expectApplyValue);
                detailWrapper.setExtraValue(detailWrapper.getExtraValue().subtract(actualApplyValue));
                expectApplyValue = expectApplyValue.subtract(actualApplyValue);
                debrisAccumulator.addParentDebris(entryDate.getEntryId(), detail.getId(), null, actualApplyValue);
            }
            if (CheckUtils.isZero(expectApplyValue)) {
                break;
            }
        }
        return expectApplyValue;
    }

    /**
     * 按天：尝试从可用余额中扣除
     *
     * @param entryDate                    待扣日期拆分
     * @param runtime                      环境
     * @param mergedSortDetailList         定额行（有序）
     * @param expectApplyValue             总扣减值
     * @param debrisAccumulator            扣减碎片累加器
     * @return 返回未满足的值
     */
    private static BigDecimal tryFrozenFromUsableByDay(BillEntryDateSplit entryDate, QTRuntime runtime,
            List<AffluentQTLineDetail> mergedSortDetailList, BigDecimal expectApplyValue,
            QTDRDebrisAccumulator debrisAccumulator) {
        // Same as tryFrozenFromUsable, for details overlapping one split date; moves usable into
        // freezeValue.
        if (CheckUtils.isZero(expectApplyValue)) {
            return expectApplyValue;
        }
        for (AffluentQTLineDetail detailWrapper : mergedSortDetailList) {
            if (CheckUtils.isZero(expectApplyValue)) {
                break;
            }
            QTLineDetail detail = detailWrapper.getSrc();
            boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                    WTCDateUtils.getZeroDate(entryDate.getDate()),
                    WTCDateUtils.getDayLastDate(entryDate.getDate()),
                    detail.getUseStartDate(), detail.getUseEndDateDayLast());
            if (!intersect || isUnUsableDetailType(detail, runtime)) {
                continue;
            }
            // 准备从可用冻结
            if (CheckUtils.isNonZero(expectApplyValue) && CheckUtils.isPositive(
                    detail.getUsableValue())) {
                if (checkDetailImbalance(detail) && reBalanceDetail(detail)) {
                    LOG.warn(
                            "frozenBillEntry fail[batchNum={}]: QTDetail imbalance on tryFrozenFromUsable. "
                                    + "detail={}", runtime.getBatchNum(), detailWrapper.getSrc());
                    throw new IllegalStateException("QTDetail imbalance.");
                }
                runtime.markDirty(detail);
                BigDecimal actualApplyValue = min(detail.getUsableValue(), expectApplyValue);
                detail.setUsableValue(detail.getUsableValue().subtract(actualApplyValue));
                detail.setFreezeValue(detail.getFreezeValue().add(actualApplyValue));
                expectApplyValue = expectApplyValue.subtract(actualApplyValue);
                debrisAccumulator.addPoolDebris(entryDate.getEntryId(), detail.getId(), null, actualApplyValue);
            }
            if (CheckUtils.isZero(expectApplyValue)) {
                break;
            }
        }
        return expectApplyValue;
    }

    /**
     * 按天：尝试从泡泡中扣除
     *
     * @param entryDate                    待扣日期拆分
     * @param runtime                      环境
     * @param mergedSortDetailList         定额行（有序）
     * @param expectApplyValue             总扣减值
     * @param debrisAccumulator            扣减碎片累加器
     * @return 返回未满足的值
     */
    private static BigDecimal tryFrozenFromOverdrawnByDay(BillEntryDateSplit entryDate, QTRuntime runtime,
            List<AffluentQTLineDetail> mergedSortDetailList, BigDecimal expectApplyValue,
            QTDRDebrisAccumulator debrisAccumulator) {
        // Same as tryFrozenFromOverdrawn, for details overlapping one split date; moves canBeOd
        // into frozenOdValue and freezeValue.
        if (CheckUtils.isZero(expectApplyValue)) {
            return expectApplyValue;
        }
        for (AffluentQTLineDetail detailWrapper : mergedSortDetailList) {
            if (CheckUtils.isZero(expectApplyValue)) {
                break;
            }
            QTLineDetail detail = detailWrapper.getSrc();
            boolean intersect = WTCDateUtils.hasIntersectionLCRC(
                    WTCDateUtils.getZeroDate(entryDate.getDate()),
                    WTCDateUtils.getDayLastDate(entryDate.getDate()),
                    detail.getUseStartDate(), detail.getUseEndDateDayLast());
            if (!intersect || isUnUsableDetailType(detail, runtime)) {
                continue;
            }
            // 准备从泡泡申请
            if (CheckUtils.isNonZero(expectApplyValue) && CheckUtils.isPositive(
                    detail.getCanBeOdValue())) {
                if (checkDetailImbalance(detail) && reBalanceDetail(detail)) {
                    LOG.warn(
                            "frozenBillEntry fail[batchNum={}]: QTDetail imbalance on tryFrozenFromOverdrawn. "
                                    + "detail={}", runtime.getBatchNum(), detailWrapper.getSrc());
                    throw new IllegalStateException("QTDetail imbalance.");
                }
                runtime.markDirty(detail);
                BigDecimal actualApplyValue = min(detail.getCanBeOdValue(), expectApplyValue);
                detail.setCanBeOdValue(detail.getCanBeOdValue().subtract(actualApplyValue));
                detail.setFrozenOdValue(detail.getFrozenOdValue().add(actualApplyValue));
                detail.setFreezeValue(detail.getFreezeValue().add(actualApplyValue));
                expectApplyValue = expectApplyValue.subtract(actualApplyValue);
                debrisAccumulator.addPoolDebris(entryDate.getEntryId(), detail.getId(), null, actualApplyValue);
            }
            if (CheckUtils.isZero(expectApplyValue)) {
                break;
            }
        }
        return expectApplyValue;
    }

}

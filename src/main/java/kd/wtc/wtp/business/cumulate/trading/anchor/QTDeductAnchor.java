/*
 * Static hook points called at fixed steps of a deduct run. Each one logs the run's batch number,
 * plus the detail id where one is given, at info level, and returns without changing the runtime
 * or the detail.
 */
package kd.wtc.wtp.business.cumulate.trading.anchor;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtp.business.cumulate.trading.QTRuntime;
import kd.wtc.wtp.business.cumulate.trading.model.QTLineDetail;

/**
 * 扣减锚点：扣减流程中的钩子，默认只记录日志，不改变计算
 */
public class QTDeductAnchor {

    private static final Log LOG = LogFactory.getLog(QTDeductAnchor.class);

    public static void beforeDoBatchDeductAtom(QTRuntime runtime) {
        LOG.info("batchNum={} anchor beforeDoBatchDeductAtom", runtime.getBatchNum());
    }

    public static void beforeUnFrozen(QTRuntime runtime) {
        LOG.info("batchNum={} anchor beforeUnFrozen", runtime.getBatchNum());
    }

    /**
     * detail must be non-null, since its id is read for the log line.
     */
    public static void beforeRefundCarryDownedQTLine(QTRuntime runtime, QTLineDetail detail) {
        LOG.info("batchNum={} anchor beforeRefundCarryDownedQTLine detailId={}", runtime.getBatchNum(), detail.getId());
    }

    public static void afterFlushLineDetail(QTRuntime runtime) {
        LOG.info("batchNum={} anchor afterFlushLineDetail", runtime.getBatchNum());
    }
}

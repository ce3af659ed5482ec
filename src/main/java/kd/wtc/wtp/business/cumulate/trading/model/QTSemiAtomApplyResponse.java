/*
 * Wraps a QTRuntime that has not yet been persisted; it can only be built through newOne because
 * the constructor is private, and the runtime reference is final.
 */
package kd.wtc.wtp.business.cumulate.trading.model;

import kd.wtc.wtp.business.cumulate.trading.QTRuntime;

/**
 * 半原子申请结果：持有未落库的 runtime，由调用方决定 flush
 */
public class QTSemiAtomApplyResponse {

    private final QTRuntime runtime;

    private QTSemiAtomApplyResponse(QTRuntime runtime) {
        this.runtime = runtime;
    }

    public static QTSemiAtomApplyResponse newOne(QTRuntime runtime) {
        return new QTSemiAtomApplyResponse(runtime);
    }

    public QTRuntime getRuntime() {
        return runtime;
    }
}

/*
 * Value key built from a detail's attendance file, quota type, cycle id and period number. equals
 * and hashCode use all four, so it can key maps, and toQFilter turns it into an AND filter over
 * the matching stored columns.
 */
package kd.wtc.wtp.business.cumulate.trading.model;

import java.util.Objects;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 明细逻辑主键：考勤档案、定额类型、周期与期间号，重新下发的明细与原明细逻辑主键相同
 */
public class DetailLogicKey {

    private final long attFileBoId;
    private final long qtTypeId;
    private final long pCycleId;
    private final int periodNum;

    /**
     * The four values are copied at construction, so later changes to the detail do not change the
     * key.
     */
    public DetailLogicKey(QTLineDetail detail) {
        this.attFileBoId = detail.getAttFileBoId();
        this.qtTypeId = detail.getQtTypeId();
        this.pCycleId = detail.getpCycleId();
        this.periodNum = detail.getPeriodNum();
    }

    public long getAttFileBoId() {
        return attFileBoId;
    }

    public long getQtTypeId() {
        return qtTypeId;
    }

    public QFilter toQFilter() {
        QFilter filter = new QFilter("attfilebo", QCP.equals, attFileBoId);
        filter.and("qttype", QCP.equals, qtTypeId);
        // pCycleId is matched on the periodcircleid column.
        filter.and("periodcircleid", QCP.equals, pCycleId);
        filter.and("periodnum", QCP.equals, periodNum);
        return filter;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DetailLogicKey)) {
            return false;
        }
        DetailLogicKey that = (DetailLogicKey) o;
        return attFileBoId == that.attFileBoId && qtTypeId == that.qtTypeId && pCycleId == that.pCycleId
                && periodNum == that.periodNum;
    }

    @Override
    public int hashCode() {
        return Objects.hash(attFileBoId, qtTypeId, pCycleId, periodNum);
    }
}

/*
 * Mutable holder that groups quota line details for one attendance file bo id and a quota type id,
 * with plain getters and setters.
 */
package kd.wtc.wtp.business.cumulate.calculate.model.result;

import java.util.List;

import kd.wtc.wtp.business.cumulate.trading.model.QTLineDetail;

/**
 * 一个考勤档案（可选：一个定额类型）的明细池
 */
public class QTPool {

    private long attFileBoId;
    /**
     * Defaults to 0 when it is never set, because the field is a primitive long.
     */
    private long qtTypeId;
    private List<QTLineDetail> lineDetailList;

    public long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public long getQtTypeId() {
        return qtTypeId;
    }

    public void setQtTypeId(long qtTypeId) {
        this.qtTypeId = qtTypeId;
    }

    public List<QTLineDetail> getLineDetailList() {
        return lineDetailList;
    }

    public void setLineDetailList(List<QTLineDetail> lineDetailList) {
        this.lineDetailList = lineDetailList;
    }
}

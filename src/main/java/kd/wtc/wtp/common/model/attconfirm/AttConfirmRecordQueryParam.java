/*
 * Holds the criteria for querying confirmation records: file boids, an optional caller filter, a
 * date window, and a switch to include records that are not effective.
 */
package kd.wtc.wtp.common.model.attconfirm;

import java.util.Date;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 考勤确认记录查询参数
 */
public class AttConfirmRecordQueryParam {

    /**
     * These are file boids, the same kind of id that AttConfirmRecordModel keeps in attFile.
     */
    private Set<Long> attFileBoIdSet;

    /**
     * Optional QFilter supplied by the caller; it stays null when not set.
     */
    private QFilter customQFilter;

    /**
     * 与 [startDate, endDate] 有交集的记录
     */
    private Date startDate;

    /**
     * Pairs with startDate to form the window. A record matches when its range overlaps the
     * window; for example, a record covering days 1–31 overlaps a window covering days 15–45.
     */
    private Date endDate;

    /**
     * 是否包含失效记录
     */
    private boolean queryNotEffect;

    public Set<Long> getAttFileBoIdSet() {
        return attFileBoIdSet;
    }

    public void setAttFileBoIdSet(Set<Long> attFileBoIdSet) {
        this.attFileBoIdSet = attFileBoIdSet;
    }

    public QFilter getCustomQFilter() {
        return customQFilter;
    }

    public void setCustomQFilter(QFilter customQFilter) {
        this.customQFilter = customQFilter;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Defaults to false, so only effective records are wanted unless the switch is set.
     */
    public boolean isQueryNotEffect() {
        return queryNotEffect;
    }

    public void setQueryNotEffect(boolean queryNotEffect) {
        this.queryNotEffect = queryNotEffect;
    }
}

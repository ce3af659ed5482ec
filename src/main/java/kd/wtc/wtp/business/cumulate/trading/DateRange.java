/*
 * Holds a fixed pair of start and end dates and turns them into a query filter by passing both
 * dates and the caller's two property names to WTCHisServiceHelper.getDateQFilter.
 */
package kd.wtc.wtp.business.cumulate.trading;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;

/**
 * 日期范围，起止日期均包含
 */
public class DateRange {

    private final Date startDate;
    private final Date endDate;

    /**
     * Neither date is checked for null here.
     */
    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * 与本范围有交集（左闭右闭）的条件：startProp <= 本范围结束日 且 endProp >= 本范围开始日
     */
    public QFilter getFilterIntersectionLCRC(String startProp, String endProp) {
        return WTCHisServiceHelper.getDateQFilter(startDate, endDate, startProp, endProp);
    }
}

package kd.wtc.wtp.business.cumulate.trading;

import java.util.Date;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 日期范围，起止日期均包含
 */
public class DateRange {

    private final Date startDate;
    private final Date endDate;

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * 与本范围有交集（左闭右闭）的条件：startProp <= 本范围结束日 且 endProp >= 本范围开始日
     */
    public QFilter getFilterIntersectionLCRC(String startProp, String endProp) {
        return new QFilter(startProp, QCP.less_equals, endDate).and(endProp, QCP.large_equals, startDate);
    }
}

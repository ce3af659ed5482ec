// Stand-in of the platform class: helpers of the history model. A history entity keeps one current row
// (iscurrentversion true, id = boid) and dated versions (iscurrentversion false, bsed..bsled, datastatus).
package kd.wtc.wtbs.business.history.service;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.api.revise.HisReviseRecordReturnParamBo;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.wtc.wtbs.common.util.WTCDateUtils;

public class WTCHisServiceHelper {
    public static Date getMaxEndDate() {
        return WTCDateUtils.getMaxEndDate();
    }

    /** The open start of a dated range: 1900-01-01. */
    public static Date getMinEndDate() {
        return new java.util.GregorianCalendar(1900, java.util.Calendar.JANUARY, 1).getTime();
    }

    /** Rows whose [startField, endField] overlaps [startDate, endDate]. */
    public static QFilter getDateQFilter(Date startDate, Date endDate, String startField, String endField) {
        return new QFilter(startField, "<=", endDate).and(endField, ">=", startDate);
    }

    /** The keys of the history model that a copy of a version must not take over; the copy keeps the boid and
     * sourcevid (a caller that must not take them over adds them). */
    public static Set<String> getHisIgnoreKeysSet() {
        return new HashSet<>(Arrays.asList("id", "iscurrentversion", "datastatus"));
    }

    /** Versions in a valid data status: pending (0), effective (1) or expired (2). */
    public static QFilter dataStatusValidQFilter() {
        return new QFilter("datastatus", "in", Arrays.asList("0", "1", "2"));
    }

    public static QFilter isCurrentVersion(boolean current) {
        return new QFilter("iscurrentversion", "=", current);
    }

    /** The revise records of the given versions of a business object: one per version. */
    public static HrApiResponse<List<HisReviseRecordReturnParamBo>> getReviseRecord(String entity, Long boId,
        List<Long> versionIds) {
        return HrApiResponse.success(versionIds.stream().map(id -> new HisReviseRecordReturnParamBo(boId, id))
            .collect(Collectors.toList()));
    }
}

// Stand-in of the platform's remote service wtbs/IMobileSchemeQueryService, computed on the store:
// schemes are wtbs_mobilescheme rows (status, entry attfileentry.attfileboid, entry itementry.attitem);
// daily item values are wtbs_dailyattitem rows (attfileboid, date, attitem, value); period values are
// wtbs_periodattitem rows (attfilevid, periodid, attitem, value).
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class MobileSchemeQueryService {
    /** file boid -> id of the first scheme in the status that lists the file. */
    public Map<Long, Long> batchMatchMobileSchemeByFileBoId(Set<Long> fileBoIds, String status) {
        Map<Long, Long> result = new HashMap<>();
        for (DynamicObject scheme : DataStore.load("wtbs_mobilescheme", new QFilter[] {new QFilter("status", "=", status)}, null)) {
            for (DynamicObject row : scheme.getDynamicObjectCollection("attfileentry")) {
                Long boId = row.getLong("attfileboid");
                if (fileBoIds.contains(boId)) {
                    result.putIfAbsent(boId, scheme.getLong("id"));
                }
            }
        }
        return result;
    }

    /** file boid -> yyyy-MM-dd -> item -> value, for the items of the file's scheme on the given days. */
    public Map<Long, Map<String, Map<Long, String>>> getDailyAttItemsDetail(Map<Long, Long> fileSchemeMap,
        List<Date> dates, Boolean withValue) {
        Set<String> days = dates.stream().map(d -> HRDateTimeUtils.format(d, "yyyy-MM-dd")).collect(Collectors.toSet());
        Map<Long, Map<String, Map<Long, String>>> result = new HashMap<>();
        fileSchemeMap.forEach((boId, schemeId) -> {
            Set<Long> items = schemeItems(schemeId);
            for (DynamicObject row : DataStore.load("wtbs_dailyattitem", new QFilter[] {new QFilter("attfileboid", "=", boId)}, null)) {
                String day = HRDateTimeUtils.format(row.getDate("date"), "yyyy-MM-dd");
                if (days.contains(day) && items.contains(row.getLong("attitem"))) {
                    result.computeIfAbsent(boId, k -> new HashMap<>()).computeIfAbsent(day, k -> new LinkedHashMap<>())
                        .put(row.getLong("attitem"), row.getString("value"));
                }
            }
        });
        return result;
    }

    /** file boid -> period id -> item -> sum over all file versions, for the items of the file's scheme. */
    public Map<Long, Map<String, Map<Long, BigDecimal>>> getPerSumAttItems(Map<Long, Long> fileSchemeMap,
        Map<Long, List<Long>> fileBoToVidMap, List<String> periodIds, Boolean withValue) {
        Map<Long, Map<String, Map<Long, BigDecimal>>> result = new HashMap<>();
        fileSchemeMap.forEach((boId, schemeId) -> {
            Set<Long> items = schemeItems(schemeId);
            List<Long> vids = fileBoToVidMap.get(boId);
            if (vids == null) {
                return;
            }
            for (DynamicObject row : DataStore.load("wtbs_periodattitem", new QFilter[] {new QFilter("attfilevid", "in", vids),
                new QFilter("periodid", "in", periodIds)}, null)) {
                if (items.contains(row.getLong("attitem"))) {
                    result.computeIfAbsent(boId, k -> new HashMap<>())
                        .computeIfAbsent(row.getString("periodid"), k -> new LinkedHashMap<>())
                        .merge(row.getLong("attitem"), row.getBigDecimal("value"), BigDecimal::add);
                }
            }
        });
        return result;
    }

    private static Set<Long> schemeItems(Long schemeId) {
        return DataStore.load("wtbs_mobilescheme", new QFilter[] {new QFilter("id", "=", schemeId)}, null).stream()
            .flatMap(s -> s.getDynamicObjectCollection("itementry").stream()).map(r -> r.getLong("attitem"))
            .collect(Collectors.toSet());
    }
}

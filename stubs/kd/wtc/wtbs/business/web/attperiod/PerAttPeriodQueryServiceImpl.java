// Stand-in of the platform class: queries of per-person attendance periods (wtp_perattperiod) on the store.
package kd.wtc.wtbs.business.web.attperiod;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.model.period.PerAttPeriod;
import kd.wtc.wtbs.common.model.period.PerAttPeriodQueryParam;

public class PerAttPeriodQueryServiceImpl {
    private static final PerAttPeriodQueryServiceImpl INSTANCE = new PerAttPeriodQueryServiceImpl();

    public static PerAttPeriodQueryServiceImpl getInstance() {
        return INSTANCE;
    }

    /** The matching rows with the param's properties (all when none are given). */
    public List<DynamicObject> queryPerAttPeriodDy(PerAttPeriodQueryParam param) {
        String properties = param.getProperties() == null ? "*" : param.getProperties();
        return Arrays.asList(new HRBaseServiceHelper("wtp_perattperiod").queryOriginalArray(properties, filters(param)));
    }

    /** The matching rows as period models: primary id = row id, id = the period entry id. */
    public List<PerAttPeriod> queryPerAttPeriodEntity(PerAttPeriodQueryParam param) {
        return Arrays.stream(new HRBaseServiceHelper("wtp_perattperiod").loadDynamicObjectArray(filters(param)))
            .map(dy -> {
                PerAttPeriod period = new PerAttPeriod();
                period.setPrimaryId(dy.getLong("id"));
                period.setId(String.valueOf(dy.getLong("periodentry")));
                return period;
            }).collect(Collectors.toList());
    }

    private static QFilter[] filters(PerAttPeriodQueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        if (param.getBusiStatus() != null) {
            filters.add(new QFilter("busistatus", "=", param.getBusiStatus()));
        }
        if (param.getAttFileBoIdSet() != null) {
            filters.add(new QFilter("attfileid", "in", param.getAttFileBoIdSet()));
        }
        filters.add(param.getExtendQFilter());
        return filters.toArray(new QFilter[0]);
    }
}

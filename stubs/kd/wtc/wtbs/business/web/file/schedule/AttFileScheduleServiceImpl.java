// Stand-in of the platform class: the schedule rows of attendance files, per schedule page, grouped by the
// boid of their file (attfileid). A time-history page gives its versions, another page its current rows,
// unless the current-version flag is ignored.
package kd.wtc.wtbs.business.web.file.schedule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;

public class AttFileScheduleServiceImpl {
    private static final AttFileScheduleServiceImpl INSTANCE = new AttFileScheduleServiceImpl();

    public static AttFileScheduleServiceImpl getInstance() {
        return INSTANCE;
    }

    public Map<Long, List<DynamicObject>> queryAttFileSchedule(AttFileScheduleEnum scheduleEnum, AttFileScheduleQueryParam param) {
        List<QFilter> filters = new ArrayList<>();
        if (param.getFileBoIdSet() != null) {
            filters.add(new QFilter("attfileid", "in", param.getFileBoIdSet()));
        }
        if (param.getqFilter() != null) {
            filters.add(param.getqFilter());
        }
        if (!param.isIgnoreIsCurrentVersion()) {
            filters.add(WTCHisServiceHelper.isCurrentVersion(!scheduleEnum.isTimeHis()));
        }
        if (param.getStartDate() != null && param.getEndDate() != null) {
            String pageId = scheduleEnum.getPageId();
            filters.add(WTCHisServiceHelper.getDateQFilter(param.getStartDate(), param.getEndDate(),
                AttFileScheduleEnum.getDateStrByPageId(true, pageId), AttFileScheduleEnum.getDateStrByPageId(false, pageId)));
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(scheduleEnum.getPageId());
        QFilter[] array = filters.toArray(new QFilter[0]);
        DynamicObject[] rows = param.isLoad() || param.getProperties() == null ? helper.loadDynamicObjectArray(array)
            : helper.query(param.getProperties() + ",attfileid", array);
        return Arrays.stream(rows).collect(Collectors.groupingBy(dy -> dy.getLong("attfileid"), LinkedHashMap::new,
            Collectors.toList()));
    }

    /** The rows of queryAttFileSchedule in one list. */
    public List<DynamicObject> queryAttFileScheduleByList(AttFileScheduleEnum scheduleEnum, AttFileScheduleQueryParam param) {
        return queryAttFileSchedule(scheduleEnum, param).values().stream().flatMap(List::stream).collect(Collectors.toList());
    }
}

// Stand-in of the platform class: attendance person (wtp_attendperson) queries on the store.
package kd.wtc.wtbs.business.web.attendperson;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AttendPersonServiceImpl {
    private static final AttendPersonServiceImpl INSTANCE = new AttendPersonServiceImpl();

    public static AttendPersonServiceImpl getInstance() {
        return INSTANCE;
    }

    /** The persons with these ids, with the given properties (all when null). */
    public DynamicObject[] batchQueryAttendPersonByPersonIds(Set<Long> personIds, String properties) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_attendperson");
        QFilter[] filters = {new QFilter("id", "in", personIds)};
        return properties == null ? helper.loadDynamicObjectArray(filters) : helper.queryOriginalArray(properties, filters);
    }
}

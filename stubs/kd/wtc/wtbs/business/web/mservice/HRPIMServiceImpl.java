// Stand-in of the platform class: person data of the HR master data app, read from its entities in the
// store. A row is handed back as a map of its properties; a base-data property gives its id, under its
// own name and under name_id.
package kd.wtc.wtbs.business.web.mservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;

public class HRPIMServiceImpl {
    private static final HRPIMServiceImpl INSTANCE = new HRPIMServiceImpl();

    public static HRPIMServiceImpl getInstance() {
        return INSTANCE;
    }

    /** The direct superiors (hrpi_superiorrel rows) of each department employment, by depemp id. */
    public Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depEmpIds) {
        return rows("hrpi_superiorrel", new QFilter("depemp", "in", depEmpIds)).stream()
            .collect(Collectors.groupingBy(map -> (Long) map.get("depemp"), LinkedHashMap::new, Collectors.toList()));
    }

    /** The main persons in charge (haos_orgcharge rows) of the admin orgs. */
    public List<Map<String, Object>> getMainChargeByOrg(List<Long> adminOrgIds) {
        return rows("haos_orgcharge", new QFilter("adminorg", "in", adminOrgIds));
    }

    /** The rows of an employee-attached entity (hrpi_empentrel, ...) of the employees. */
    public List<Map<String, Object>> listBatchEmployeeAttachs(List<Long> employeeIds, Map<String, Object> param, String entity) {
        return rows(entity, new QFilter("employee", "in", employeeIds));
    }

    /** The given properties of the rows of an HR entity that match the filter. */
    public DynamicObject[] listFieldsFilterInfo(String properties, QFilter filter, String entity) {
        return new HRBaseServiceHelper(entity).query(properties, new QFilter[] {filter});
    }

    /** The given properties of the persons' versions of an HR entity whose bsed..bsled overlaps [start, end]. */
    public List<DynamicObject> listIntersectBusinessInfo(String entity, String properties, java.util.Date start,
        java.util.Date end, List<Long> personIds, Object extFilter, Object orderBy) {
        return Arrays.asList(new HRBaseServiceHelper(entity).query(properties, new QFilter[] {
            new QFilter("person", "in", personIds), WTCHisServiceHelper.getDateQFilter(start, end, "bsed", "bsled")}));
    }

    /** The rows of the entity that match the filter, as maps (also for HSPMServiceImpl). */
    static List<Map<String, Object>> rows(String entity, QFilter filter) {
        return Arrays.stream(new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[] {filter}))
            .map(HRPIMServiceImpl::toMap).collect(Collectors.toList());
    }

    private static Map<String, Object> toMap(DynamicObject dy) {
        Map<String, Object> map = new HashMap<>();
        for (String name : dy.propertyNames()) {
            Object value = dy.get(name);
            if (value instanceof DynamicObject) {
                value = DynamicObject.toLong(value);
                map.put(name + "_id", value);
            }
            map.put(name, value);
        }
        return map;
    }
}

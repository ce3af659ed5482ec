// Stand-in of the platform class: employment files of the HR personnel app (hspm_ermanfile rows) as maps;
// a base-data property gives its id as name_id.
package kd.wtc.wtbs.business.web.mservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HSPMServiceImpl {
    private static final HSPMServiceImpl INSTANCE = new HSPMServiceImpl();

    public static HSPMServiceImpl getInstance() {
        return INSTANCE;
    }

    public List<Map<String, Object>> queryErManFileDetail(long personId, long depEmpId) {
        DynamicObject[] files = new HRBaseServiceHelper("hspm_ermanfile").loadDynamicObjectArray(new QFilter[] {
            new QFilter("person", "=", personId), new QFilter("depemp", "=", depEmpId)});
        return Arrays.stream(files).map(file -> {
            Map<String, Object> map = new HashMap<>();
            for (String name : file.propertyNames()) {
                Object value = file.get(name);
                map.put(value instanceof DynamicObject ? name + "_id" : name,
                    value instanceof DynamicObject ? DynamicObject.toLong(value) : value);
            }
            return map;
        }).collect(Collectors.toList());
    }
}

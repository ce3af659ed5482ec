// Stand-in of the remote service wtis/IPayAttDataService: attendance data pushed to payroll, rows of
// wtis_payattdata naming their file's boid in "attfile".
package kd.bos.stub;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PayAttDataService {
    /** The pushed rows of the files (with the given properties, null: all), by file boid. */
    public Map<Long, List<DynamicObject>> queryPushData(List<Long> fileBoIds, String properties, Object extParam) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtis_payattdata");
        QFilter[] filters = {new QFilter("attfile", "in", fileBoIds)};
        DynamicObject[] rows = properties == null ? helper.loadDynamicObjectArray(filters)
            : helper.query(properties + ",attfile", filters);
        return Arrays.stream(rows).collect(Collectors.groupingBy(dy -> dy.getLong("attfile"), LinkedHashMap::new,
            Collectors.toList()));
    }
}

// Stand-in of the remote service hrpi/IHRPIPersonSyncService: the versions of an HR business object as maps;
// a base-data value is given as "<name>_id", iscurrentversion as a Boolean.
package kd.bos.stub;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PersonSyncService {
    public List<Map<String, Object>> listInfo(String entityName, Object properties, Long boId, Object date) {
        DynamicObject[] versions = new HRBaseServiceHelper(entityName)
            .loadDynamicObjectArray(new QFilter[] {new QFilter("boid", "=", boId)});
        return Arrays.stream(versions).map(version -> {
            Map<String, Object> row = new HashMap<>();
            for (String name : version.propertyNames()) {
                Object value = version.get(name);
                if (value instanceof DynamicObject) {
                    row.put(name + "_id", DynamicObject.toLong(value));
                } else {
                    row.put(name, value);
                }
            }
            row.put("iscurrentversion", version.getBoolean("iscurrentversion"));
            return row;
        }).collect(Collectors.toList());
    }
}

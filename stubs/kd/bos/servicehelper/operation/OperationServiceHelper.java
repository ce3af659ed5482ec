// Stand-in of the platform class: runs an operation on the store ("delete" deletes, "discard" saves the objects
// discarded (usablestatus -1), any other op saves). A new object (id 0) of a time-history entity is saved as a new
// business object: its current version, with id = boid.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class OperationServiceHelper {
    /** The time-history entities that the code saves through operations. */
    private static final Set<String> TIME_HIS_ENTITIES = Collections.singleton("wtp_attfilebase");

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        if ("delete".equals(operationKey)) {
            DataStore.delete(entityNumber, new QFilter[] {new QFilter("id", "in",
                Arrays.stream(dataEntities).map(DynamicObject::getPkValue).collect(Collectors.toList()))});
        } else {
            for (DynamicObject dy : dataEntities) {
                if ("discard".equals(operationKey)) {
                    dy.set("usablestatus", "-1");
                }
                // a new object is a new business object, whatever boid a copy of another file left on it
                if (dy.getLong("id") == 0L && TIME_HIS_ENTITIES.contains(entityNumber.toLowerCase())) {
                    dy.set("id", DB.genGlobalLongId());
                    dy.set("boid", dy.get("id"));
                    dy.set("iscurrentversion", "1");
                }
            }
            DataStore.save(entityNumber, dataEntities);
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.setSuccessPkIds(Arrays.stream(dataEntities).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        return result;
    }
}

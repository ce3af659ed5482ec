// Stand-in of the platform class: runs an operation on the store ("delete" deletes, any other op saves).
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option) {
        if ("delete".equals(operationKey)) {
            DataStore.delete(entityNumber, new QFilter[] {new QFilter("id", "in",
                Arrays.stream(dataEntities).map(DynamicObject::getPkValue).collect(Collectors.toList()))});
        } else {
            DataStore.save(entityNumber, dataEntities);
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        result.setSuccessPkIds(Arrays.stream(dataEntities).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        return result;
    }
}

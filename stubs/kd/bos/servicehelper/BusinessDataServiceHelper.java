// Stand-in of the platform class: business data access, served by the in-memory store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return DataStore.newObject(entityName);
    }
}

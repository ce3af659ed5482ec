// Stand-in of the platform class: the type of an entity, with the properties its stored rows hold.
package kd.bos.servicehelper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.stub.DataStore;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        Set<String> names = new LinkedHashSet<>();
        for (DynamicObject row : DataStore.rows(entityName)) {
            names.addAll(row.propertyNames());
        }
        return new MainEntityType(entityName, names);
    }
}

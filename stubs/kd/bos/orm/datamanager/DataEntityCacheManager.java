// Stand-in of the platform class: the cache of loaded data objects of one entity type, kept in the
// in-memory store (so DataStore.clear() empties it too).
package kd.bos.orm.datamanager;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class DataEntityCacheManager {
    private final String typeName;

    public DataEntityCacheManager(IDataEntityType type) {
        this.typeName = type.getName();
    }

    private List<DynamicObject> rows() {
        return DataStore.rows("~cache~" + typeName);
    }

    public void put(Object[] dataEntities) {
        for (Object o : dataEntities) {
            DynamicObject dy = (DynamicObject) o;
            rows().removeIf(row -> QFilter.compare(row.getPkValue(), dy.getPkValue()) == 0);
            rows().add(dy);
        }
    }

    public DynamicObject get(Object pk) {
        return rows().stream().filter(row -> QFilter.compare(row.getPkValue(), pk) == 0).findFirst().orElse(null);
    }
}

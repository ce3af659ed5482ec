// Stand-in of the platform class: base-data reference check on the in-memory store.
package kd.wtc.wtbs.business.util;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class BaseDataUtils {
    /**
     * For each id, whether a stored row of another entity holds a base-data value (a nested object, also inside
     * nested objects and entry rows, or a reference saved as a plain id) of that entity with that id. The keys are the
     * ids as given.
     */
    public static Map<Object, BaseDataCheckRefrenceResult> existReferences(String entityName, Object[] ids) {
        Set<Object> referenced = new HashSet<>();
        for (String other : DataStore.entities()) {
            if (!other.equalsIgnoreCase(entityName)) {
                DataStore.load(other, null, null).forEach(row -> collect(row, entityName, ids, referenced, true));
            }
        }
        Map<Object, BaseDataCheckRefrenceResult> result = new LinkedHashMap<>();
        for (Object id : ids) {
            result.put(id, new BaseDataCheckRefrenceResult(referenced.contains(id)));
        }
        return result;
    }

    private static void collect(Object value, String entityName, Object[] ids, Set<Object> referenced, boolean top) {
        if (value instanceof Collection) {
            ((Collection<?>) value).forEach(row -> collect(row, entityName, ids, referenced, true));
        } else if (value instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) value;
            if (!top && (dy.entityName() == null || dy.entityName().equalsIgnoreCase(entityName))) {
                for (Object id : ids) {
                    if (QFilter.compare(dy.getPkValue(), id) == 0) {
                        referenced.add(id);
                    }
                }
            }
            dy.propertyNames().forEach(name -> collect(dy.get(name), entityName, ids, referenced, false));
        }
    }
}

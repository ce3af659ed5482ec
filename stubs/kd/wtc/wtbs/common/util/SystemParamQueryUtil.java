// Stand-in of the platform class: app parameters, read from the store entity "bos_appparameter"
// (rows with app, key, value); a parameter not set gives null.
package kd.wtc.wtbs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class SystemParamQueryUtil {
    public static Object loadAppParameterFromCache(String key, String app) {
        QFilter filter = new QFilter("key", "=", key).and("app", "=", app);
        return DataStore.load("bos_appparameter", new QFilter[] {filter}, null).stream().findFirst()
            .map(dy -> dy.get("value")).orElse(null);
    }
}

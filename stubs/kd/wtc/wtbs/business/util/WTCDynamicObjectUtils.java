// Stand-in of the platform class: reading values of data objects.
package kd.wtc.wtbs.business.util;

import kd.bos.dataentity.entity.DynamicObject;

public class WTCDynamicObjectUtils {
    /** The id of a base-data property, whether it holds the object or the plain id. */
    public static long getBaseDataId(DynamicObject dy, String property) {
        return DynamicObject.toLong(dy.get(property));
    }
}

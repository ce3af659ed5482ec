// Stand-in of the platform class: emptiness of a value.
package kd.bos.dataentity.utils;

import kd.hr.hbp.common.util.HRObjectUtils;

public class ObjectUtils {
    public static boolean isEmpty(Object obj) {
        return HRObjectUtils.isEmpty(obj);
    }
}

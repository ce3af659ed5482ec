// Stand-in of the platform class: copying between data objects.
package kd.hr.hbp.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDynamicObjectUtils {
    /** Copies every property of src onto dst except the ignored names. */
    public static void copy(DynamicObject src, DynamicObject dst, Set<String> ignoreProperties) {
        copy(src, dst, ignoreProperties, false);
    }

    public static void copy(DynamicObject src, DynamicObject dst) {
        copy(src, dst, null);
    }

    /** As copy above; with deep true, nested objects, entries and multi-language texts are copies (DynamicObject.copy), not shared. */
    public static void copy(DynamicObject src, DynamicObject dst, Set<String> ignoreProperties, boolean deep) {
        DynamicObject from = deep ? src.copy() : src;
        for (String name : from.propertyNames()) {
            if (ignoreProperties == null || ignoreProperties.stream().noneMatch(name::equalsIgnoreCase)) {
                dst.set(name, from.get(name));
            }
        }
    }
}

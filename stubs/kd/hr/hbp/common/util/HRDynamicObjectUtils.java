// Stand-in of the platform class: copying between data objects.
package kd.hr.hbp.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class HRDynamicObjectUtils {
    /** Copies every property of src onto dst except the ignored names. */
    public static void copy(DynamicObject src, DynamicObject dst, Set<String> ignoreProperties) {
        for (String name : src.propertyNames()) {
            if (ignoreProperties == null || ignoreProperties.stream().noneMatch(name::equalsIgnoreCase)) {
                dst.set(name, src.get(name));
            }
        }
    }

    public static void copy(DynamicObject src, DynamicObject dst) {
        copy(src, dst, null);
    }

    /** As copy above; with deep true, nested objects, entries and multi-language texts are copies, not shared. */
    public static void copy(DynamicObject src, DynamicObject dst, Set<String> ignoreProperties, boolean deep) {
        DynamicObject from = deep ? src.copy() : src;
        for (String name : from.propertyNames()) {
            if (ignoreProperties == null || ignoreProperties.stream().noneMatch(name::equalsIgnoreCase)) {
                Object value = from.get(name);
                if (deep && value instanceof ILocaleString) {
                    LocaleString text = new LocaleString();
                    text.putAll((ILocaleString) value);
                    value = text;
                }
                dst.set(name, value);
            }
        }
    }
}

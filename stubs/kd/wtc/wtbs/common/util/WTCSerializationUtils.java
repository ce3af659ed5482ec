// Stand-in of the platform class: JSON text of objects and back (done with fastjson).
package kd.wtc.wtbs.common.util;

import com.alibaba.fastjson.JSON;

public class WTCSerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> java.util.List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}

// Stand-in of the platform class: string helpers.
package kd.wtc.wtbs.common.util;

public class WTCStringUtils {
    public static String joinOnComma(String[] parts) {
        return String.join(",", parts);
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static String joinStr(String... parts) {
        return String.join("", parts);
    }

    public static String joinOnDot(String first, String second) {
        return first + "." + second;
    }

    public static String join(java.util.List<String> parts, String separator) {
        return String.join(separator, parts);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}

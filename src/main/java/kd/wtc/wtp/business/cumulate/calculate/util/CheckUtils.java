/*
 * Provides null-tolerant comparisons for BigDecimal and Date. Every numeric test goes through
 * signum or compare, which both read null as zero. The date helpers return the other argument when
 * one of the two is null.
 */
package kd.wtc.wtp.business.cumulate.calculate.util;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 数值与日期比较工具，null 数值按 0 处理
 */
public class CheckUtils {

    private static int signum(BigDecimal value) {
        return value == null ? 0 : value.signum();
    }

    private static int compare(BigDecimal a, BigDecimal b) {
        // compareTo ignores scale, so 1.0 and 1.00 compare equal here, unlike with equals.
        return (a == null ? BigDecimal.ZERO : a).compareTo(b == null ? BigDecimal.ZERO : b);
    }

    public static boolean isZero(BigDecimal value) {
        return signum(value) == 0;
    }

    public static boolean isNonZero(BigDecimal value) {
        return signum(value) != 0;
    }

    public static boolean isNegative(BigDecimal value) {
        return signum(value) < 0;
    }

    public static boolean isPositive(BigDecimal value) {
        return signum(value) > 0;
    }

    /** a > b */
    public static boolean isLarge(BigDecimal a, BigDecimal b) {
        // For example, isLarge(null, -1) is true because null counts as 0.
        return compare(a, b) > 0;
    }

    /** a >= b */
    public static boolean isLargeEqual(BigDecimal a, BigDecimal b) {
        return compare(a, b) >= 0;
    }

    /** a <= b */
    public static boolean isLessEqual(BigDecimal a, BigDecimal b) {
        return compare(a, b) <= 0;
    }

    public static boolean isEqual(BigDecimal a, BigDecimal b) {
        return compare(a, b) == 0;
    }

    public static boolean isNotEqual(BigDecimal a, BigDecimal b) {
        return compare(a, b) != 0;
    }

    /**
     * 是否从下限起（梯度门槛）：value 不低于 limit，includeLimit 为 false 时须高于 limit
     */
    public static boolean isNFrom(BigDecimal value, BigDecimal limit, boolean includeLimit) {
        // Example: with value 8 and limit 8, cmp is 0, which passes only when includeLimit is
        // true; value 9 gives cmp 1 and passes either way.
        int cmp = compare(value, limit);
        return includeLimit ? cmp >= 0 : cmp > 0;
    }

    public static Date getMinDate(Date a, Date b) {
        if (a == null || b == null) {
            // Two nulls give null; otherwise the non-null argument is returned.
            return a == null ? b : a;
        }
        // Equal dates return b, because a.before(b) is false.
        return a.before(b) ? a : b;
    }

    public static Date getMaxDate(Date a, Date b) {
        if (a == null || b == null) {
            return a == null ? b : a;
        }
        // Equal dates return b here too, because a.after(b) is false.
        return a.after(b) ? a : b;
    }
}

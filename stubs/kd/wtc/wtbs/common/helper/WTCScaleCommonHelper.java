// Stand-in of the platform class: the system setting of the scale and rounding of attendance values.
package kd.wtc.wtbs.common.helper;

import java.math.RoundingMode;

public class WTCScaleCommonHelper {
    private static final int ACCURACY = 2;

    public static Integer getWTCAccuracy() {
        return ACCURACY;
    }

    public static RoundingMode getWTCAccuracyRoundingMode() {
        return RoundingMode.HALF_UP;
    }
}

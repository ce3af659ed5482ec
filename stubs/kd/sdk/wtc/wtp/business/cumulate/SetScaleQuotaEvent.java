// Stand-in of the platform class: the event in which a plugin sets the scale and rounding of a person's
// displayed quota.
package kd.sdk.wtc.wtp.business.cumulate;

import java.math.RoundingMode;

public class SetScaleQuotaEvent {
    private int accuracy;
    private RoundingMode roundingMode;

    public SetScaleQuotaEvent(int accuracy, long personId, long attFileBoId, long attFileVId,
        RoundingMode roundingMode) {
        this.accuracy = accuracy;
        this.roundingMode = roundingMode;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    public void setRoundingMode(RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
    }
}

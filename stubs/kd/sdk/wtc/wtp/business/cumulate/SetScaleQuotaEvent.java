// Stand-in of the platform class: the event in which a plugin sets the scale and rounding of a person's
// displayed quota.
package kd.sdk.wtc.wtp.business.cumulate;

import java.math.RoundingMode;

public class SetScaleQuotaEvent {
    private int accuracy;
    private final long personId;
    private final long attFileBoId;
    private final long attFileVId;
    private RoundingMode roundingMode;

    public SetScaleQuotaEvent(int accuracy, long personId, long attFileBoId, long attFileVId,
        RoundingMode roundingMode) {
        this.accuracy = accuracy;
        this.personId = personId;
        this.attFileBoId = attFileBoId;
        this.attFileVId = attFileVId;
        this.roundingMode = roundingMode;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public long getPersonId() {
        return personId;
    }

    public long getAttFileBoId() {
        return attFileBoId;
    }

    public long getAttFileVId() {
        return attFileVId;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    public void setRoundingMode(RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
    }
}

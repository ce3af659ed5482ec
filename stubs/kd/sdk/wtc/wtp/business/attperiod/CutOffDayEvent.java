// Stand-in of the platform class: the event a cut-off day extension fills with the float value in milliseconds.
package kd.sdk.wtc.wtp.business.attperiod;

public class CutOffDayEvent {
    private Long floatValueInMilliseconds;

    public CutOffDayEvent(String unit, Long floatValue) {
    }

    public Long getFloatValueInMilliseconds() {
        return floatValueInMilliseconds;
    }

    public void setFloatValueInMilliseconds(Long floatValueInMilliseconds) {
        this.floatValueInMilliseconds = floatValueInMilliseconds;
    }
}

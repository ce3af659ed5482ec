// Stand-in of the platform interface: the extension point that turns a deadline rule's float value into milliseconds.
package kd.sdk.wtc.wtp.business.attperiod;

public interface CutOffDayExtPlugin {
    void genCutOffDayOfFloatValueByUnit(CutOffDayEvent event);
}

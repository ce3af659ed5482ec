// Stand-in of the platform class: ids of preset accounting steps.
package kd.wtc.wtbs.common.predata.wtp;

public class PreDataAccountSteps {
    public static final long PD_AT_1020_S = 1020L;
}

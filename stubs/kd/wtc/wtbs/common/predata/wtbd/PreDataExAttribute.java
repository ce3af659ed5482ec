// Stand-in of the platform class: ids of preset exception attributes.
package kd.wtc.wtbs.common.predata.wtbd;

public interface PreDataExAttribute {
    long PD_1030_S = 1030L;
    long PD_1050_S = 1050L;
    long PD_1060_S = 1060L;
}

// Stand-in of the platform class: ids of preset business objects.
package kd.wtc.wtbs.common.predata.hbss;

public interface PreDataObjectType {
    Long PD_1010L = 1010L;
}

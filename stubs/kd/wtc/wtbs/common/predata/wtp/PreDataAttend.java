// Stand-in of the platform class: ids of preset attendance tags (wtbd_attendtag).
package kd.wtc.wtbs.common.predata.wtp;

public interface PreDataAttend {
    long PD_LEAVE = 1020L;
    long PD_SHIFT = 1030L;
}

// Stand-in of the platform enum: preset attendance tags (wtbd_attendtag ids).
package kd.wtc.wtbs.common.enums;

public enum AttendEnum {
    LEAVE(1020L);

    private final Long id;

    AttendEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}

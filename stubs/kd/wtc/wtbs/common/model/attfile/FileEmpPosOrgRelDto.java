// Stand-in of the platform class: the position relation of an attendance file version (its admin org).
package kd.wtc.wtbs.common.model.attfile;

public class FileEmpPosOrgRelDto implements java.io.Serializable {
    private final long adminOrgId;

    public FileEmpPosOrgRelDto(long adminOrgId) {
        this.adminOrgId = adminOrgId;
    }

    public long getAdminOrgId() {
        return adminOrgId;
    }
}

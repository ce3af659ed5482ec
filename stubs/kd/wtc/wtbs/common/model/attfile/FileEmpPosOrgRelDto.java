// Stand-in of the platform class: the position relation of an attendance file version.
package kd.wtc.wtbs.common.model.attfile;

public class FileEmpPosOrgRelDto implements java.io.Serializable {
    private final long empPosOrgRelId;
    private final long adminOrgId;
    private final long positionId;

    public FileEmpPosOrgRelDto(long empPosOrgRelId, long adminOrgId, long positionId) {
        this.empPosOrgRelId = empPosOrgRelId;
        this.adminOrgId = adminOrgId;
        this.positionId = positionId;
    }

    public long getEmpPosOrgRelId() {
        return empPosOrgRelId;
    }

    public long getAdminOrgId() {
        return adminOrgId;
    }

    public long getPositionId() {
        return positionId;
    }
}

// Stand-in of the platform class: the input of the scene-expansion extension point.
package kd.sdk.wtc.wtp.business.coordination;

public class CoordinationExpandParam {
    private long personId;
    private long empPosOrgRelId;

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public void setEmpPosOrgRelId(long empPosOrgRelId) {
        this.empPosOrgRelId = empPosOrgRelId;
    }
}

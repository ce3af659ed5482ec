// Stand-in of the platform class: the input of the scene-expansion extension point (no plugin reads it
// here, so nothing is kept).
package kd.sdk.wtc.wtp.business.coordination;

public class CoordinationExpandParam {
    public void setPersonId(long personId) {
    }

    public void setEmpPosOrgRelId(long empPosOrgRelId) {
    }
}

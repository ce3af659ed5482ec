// Stand-in of the platform class: the input of the entry-coordination extension point (no plugin reads it
// here, so nothing is kept).
package kd.sdk.wtc.wtis.business.coordination;

public class EntryCoordinationParam {
    public void setLogNo(String logNo) {
    }

    public void setPersonId(long personId) {
    }

    public void setEmpPosOrgRelId(long empPosOrgRelId) {
    }
}

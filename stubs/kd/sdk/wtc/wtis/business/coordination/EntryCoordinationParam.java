// Stand-in of the platform class: the input of the entry-coordination extension point.
package kd.sdk.wtc.wtis.business.coordination;

public class EntryCoordinationParam {
    private String logNo;
    private long personId;
    private long empPosOrgRelId;

    public void setLogNo(String logNo) {
        this.logNo = logNo;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public void setEmpPosOrgRelId(long empPosOrgRelId) {
        this.empPosOrgRelId = empPosOrgRelId;
    }
}

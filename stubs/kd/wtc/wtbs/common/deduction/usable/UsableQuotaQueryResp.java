// Stand-in of the platform class: the answer to a usable-quota query, one result per deduction rule.
package kd.wtc.wtbs.common.deduction.usable;

import java.io.Serializable;
import java.util.List;

public class UsableQuotaQueryResp implements Serializable {
    private static final long serialVersionUID = 1L;
    private long id;
    private long attFileBoId;
    private long attFileVId;
    private long personId;
    private List<UsableQuotaQueryResult> result;

    public void setId(long id) {
        this.id = id;
    }

    public void setAttFileBoId(long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }

    public void setAttFileVId(long attFileVId) {
        this.attFileVId = attFileVId;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public List<UsableQuotaQueryResult> getResult() {
        return result;
    }

    public void setResult(List<UsableQuotaQueryResult> result) {
        this.result = result;
    }
}

// Stand-in of the platform class: the core parameters of a coordination run handed to extension plugins (only
// the person id is read here, so only it is kept).
package kd.sdk.wtc.wtp.business.coordination;

import java.io.Serializable;
import java.util.Date;

public class CoreCoordinationParam implements Serializable {
    private long personId;

    public CoreCoordinationParam() {
    }

    public CoreCoordinationParam(long configId, String msgSubNo, long personId, Date effectTime) {
        this.personId = personId;
    }

    public long getPersonId() {
        return personId;
    }
}

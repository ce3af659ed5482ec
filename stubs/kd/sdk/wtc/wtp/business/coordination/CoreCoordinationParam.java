// Stand-in of the platform class: the core parameters of a coordination run handed to extension plugins.
package kd.sdk.wtc.wtp.business.coordination;

import java.io.Serializable;
import java.util.Date;

public class CoreCoordinationParam implements Serializable {
    private long configId;
    private String msgSubNo;
    private long personId;
    private Date effectTime;

    public CoreCoordinationParam() {
    }

    public CoreCoordinationParam(long configId, String msgSubNo, long personId, Date effectTime) {
        this.configId = configId;
        this.msgSubNo = msgSubNo;
        this.personId = personId;
        this.effectTime = effectTime;
    }

    public long getConfigId() {
        return configId;
    }

    public String getMsgSubNo() {
        return msgSubNo;
    }

    public long getPersonId() {
        return personId;
    }

    public Date getEffectTime() {
        return effectTime;
    }
}

// Stand-in of the platform class: one detail (one attendance file) of a calculation task.
package kd.wtc.wtbs.business.caltask.common;

import java.io.Serializable;

public class WTCCalTaskDetailEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long attFileBoId;

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(Long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }
}

// Stand-in of the platform class: one detail (one attendance file) of a calculation task.
package kd.wtc.wtbs.business.caltask.common;

import java.io.Serializable;

public class WTCCalTaskDetailEntity implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private Long taskId;
    private Long subTaskId;
    private Long attFileBoId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getSubTaskId() {
        return subTaskId;
    }

    public void setSubTaskId(Long subTaskId) {
        this.subTaskId = subTaskId;
    }

    public Long getAttFileBoId() {
        return attFileBoId;
    }

    public void setAttFileBoId(Long attFileBoId) {
        this.attFileBoId = attFileBoId;
    }
}

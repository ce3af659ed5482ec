// Stand-in of the platform class: what a sub-task of a sharding task runs on: its ids, category, the task
// parameters and the shard's details.
package kd.wtc.wtbs.business.task.executor;

import java.util.List;
import java.util.Map;

public class WTCTaskParam {
    private final long mainTaskId;
    private final long subTaskId;
    private final String category;
    private final Map<String, Object> params;
    private List<Object> taskShardingDetails;

    public WTCTaskParam(long mainTaskId, long subTaskId, String category, Map<String, Object> params) {
        this.mainTaskId = mainTaskId;
        this.subTaskId = subTaskId;
        this.category = category;
        this.params = params;
    }

    public long getMainTaskId() {
        return mainTaskId;
    }

    public long getSubTaskId() {
        return subTaskId;
    }

    public String getCategory() {
        return category;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public List<Object> getTaskShardingDetails() {
        return taskShardingDetails;
    }

    public void setTaskShardingDetails(List<Object> taskShardingDetails) {
        this.taskShardingDetails = taskShardingDetails;
    }
}

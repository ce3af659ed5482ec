// Stand-in of the platform class: a sharding task as the scheduler runs one sub-task of it. The task
// parameters name "taskId", "subTaskId" and "category"; the sub-task row ("<category>subtask") holds the
// status, and "terminate" when the sub-task was stopped before it ran.
package kd.wtc.wtbs.business.task.executor;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.helper.WTCTaskInstanceHelper;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;

public abstract class WTCShardingAbleTask extends AbstractTask {
    /** Loads the shard, runs it and marks the sub-task SUCCESS; a failure propagates. */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        WTCTaskParam taskParam = new WTCTaskParam(DynamicObject.toLong(params.get("taskId")),
            DynamicObject.toLong(params.get("subTaskId")), (String) params.get("category"), params);
        DynamicObject subTask = subTaskHelper(taskParam).loadSingle(taskParam.getSubTaskId());
        if (subTask != null && subTask.getBoolean("terminate") && !onSubTaskTerminatedBeforeExecute(taskParam)) {
            return;
        }
        taskParam.setTaskShardingDetails(doGetShardingDetailList(taskParam.getMainTaskId(), taskParam.getSubTaskId(),
            taskParam.getCategory()));
        subTaskTerminated(taskParam, WTCSubTaskStatus.RUNNING);
        execute(requestContext, taskParam);
        subTaskTerminated(taskParam, WTCSubTaskStatus.SUCCESS);
    }

    protected abstract void execute(RequestContext requestContext, WTCTaskParam taskParam);

    /** Whether a sub-task stopped before it ran still runs. */
    protected boolean onSubTaskTerminatedBeforeExecute(WTCTaskParam taskParam) {
        return false;
    }

    protected abstract List<Object> doGetShardingDetailList(long mainTaskId, long subTaskId, String category);

    /** Records the status of the sub-task. */
    protected void subTaskTerminated(WTCTaskParam taskParam, WTCSubTaskStatus status) {
        HRBaseServiceHelper helper = subTaskHelper(taskParam);
        DynamicObject subTask = helper.loadSingle(taskParam.getSubTaskId());
        if (subTask != null) {
            subTask.set("status", status.name());
            helper.updateOne(subTask);
        }
    }

    private static HRBaseServiceHelper subTaskHelper(WTCTaskParam taskParam) {
        return new HRBaseServiceHelper(WTCTaskInstanceHelper.getObjectFactory(taskParam.getCategory()).getSubTaskEntity());
    }
}

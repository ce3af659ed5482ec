/*
 * A scheduled job that finds coordination tasks whose execution status is EXECUTING and maps each
 * task's coordination log id to its task id. It loads those logs through the wtis
 * ICoordinationService "load" service. Each returned log that maps to a non-zero task id is
 * handed, together with a response carrying that task id, to the CoordinationTask singleton to
 * run. When no task is executing, no service call is made.
 */
package kd.wtc.wtp.business.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtp.business.coordination.CoordinationTask;
import kd.wtc.wtp.common.model.coordination.CoordinationTaskResponse;
import kd.wtc.wtp.enums.coordination.CoordinationExecutionStatusEnum;

/**
 * @Description 定时任务-执行协助任务
 */
public class CoordinationTaskExecuteTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(CoordinationTaskExecuteTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("CoordinationTaskExecuteTask.execute start");
        }
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("wtp_coordinationtask");
        //查询所有状态为执行中的子任务
        QFilter qFilter = new QFilter("executionstatus", "=", CoordinationExecutionStatusEnum.EXECUTING.getCode());
        // Keyed by log id so the loaded logs can be matched back to their tasks. If several tasks
        // point to the same log, only the first task id is kept.
        Map<Long, Long> coordinationLogIdMap = Arrays.stream(taskHelper.query("id,coordinationlog", new QFilter[]{qFilter}))
                .collect(Collectors.toMap(d -> d.getLong("coordinationlog"), d -> d.getLong("id"),(a,b)->a));
        if (LOG.isDebugEnabled()) {
            LOG.debug("CoordinationTaskExecuteTask.execute logDyArray size {}", coordinationLogIdMap.size());
        }
        // Skipping the remote load when the map is empty avoids a service call with an empty id
        // list.
        if (WTCCollections.isNotEmpty(coordinationLogIdMap)) {
            //查询子任务对应日志
            DynamicObject[] logDyArray = DispatchServiceHelper.invokeBizService("wtc", "wtis",
                    "ICoordinationService", "load",
                    new Object[]{new ArrayList<>(coordinationLogIdMap.keySet())});
            if (logDyArray != null && logDyArray.length > 0) {
                for (DynamicObject logDy : logDyArray) {
                    // Matching is by the log's "id". Logs that map to no task, or to a task id of
                    // 0, are not executed.
                    if (coordinationLogIdMap.get(logDy.getLong("id")) != null && coordinationLogIdMap.get(logDy.getLong("id")) != 0) {
                        CoordinationTaskResponse coordinationTaskResponse = new CoordinationTaskResponse();
                        // The response carries the task id so CoordinationTask can tell which task
                        // the run belongs to.
                        coordinationTaskResponse.setTaskId(coordinationLogIdMap.get(logDy.getLong("id")));
                        //循环执行
                        CoordinationTask.getInstance().execute(coordinationTaskResponse, logDy);
                    }
                }
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("CoordinationTaskExecuteTask.execute end");
        }
    }
}

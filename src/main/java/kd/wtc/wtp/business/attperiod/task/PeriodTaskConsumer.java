/*
 * Runs one shard of a period task and then releases the shard's file ids from Redis. execute hands
 * the work to PeriodTaskHandleService; on any exception it logs the error, marks the sub-task
 * ERROR and rethrows it wrapped in KDException. Whatever the outcome, the finally block builds a
 * list of att file BO ids from the shard details. It drops the ids that appear in the
 * existsFileBoIdMap carried by the serialized "PerPeriodTaskRepVo" parameter and asks
 * PeriodSyncFormService to remove the rest from Redis. doGetShardingDetailList supplies those
 * shard details.
 */
package kd.wtc.wtp.business.attperiod.task;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.monitor.log.KDException;
import kd.wtc.wtbs.business.caltask.common.WTCCalTaskDetailEntity;
import kd.wtc.wtbs.business.helper.WTCTaskInstanceHelper;
import kd.wtc.wtbs.business.task.WTCTaskObjectFactory;
import kd.wtc.wtbs.business.task.common.WTCSubTaskStatus;
import kd.wtc.wtbs.business.task.executor.WTCShardingAbleTask;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtbs.business.task.repository.std.WTCCalTaskRepository;
import kd.wtc.wtbs.common.log.WTCLogFactory;
import kd.wtc.wtp.business.attperiod.PeriodSyncFormService;
import kd.wtc.wtp.business.attperiod.task.model.PeriodTaskDetail;
import kd.wtc.wtp.business.attperiod.task.model.PeriodTaskRepVo;

public class PeriodTaskConsumer extends WTCShardingAbleTask {

    private static final Log LOG = WTCLogFactory.getLog(PeriodTaskConsumer.class);

    @Override
    protected void execute(RequestContext requestContext, WTCTaskParam taskParams) {
        try {
            PeriodTaskHandleService.getInstance().executePerPeriodTask(requestContext, taskParams);
        } catch (Exception ex) {
            LOG.error("PerPeriodTaskConsumer.execute error:", ex);
            // The sub-task status is set to ERROR before the rethrow, so the failure is recorded
            // even though the exception leaves this method.
            subTaskTerminated(taskParams, WTCSubTaskStatus.ERROR);
            throw new KDException(ex);
        } finally {
            // Runs after both success and failure. Every sharding detail must be a
            // PeriodTaskDetail, or the cast below throws.
            List<Object> taskShardingDetails = taskParams.getTaskShardingDetails();
            List<PeriodTaskDetail> periodTaskDetails = taskShardingDetails.stream()
                .map(PeriodTaskDetail.class::cast).collect(Collectors.toList());
            List<Long> fileBoIdList = periodTaskDetails.stream()
                .map(WTCCalTaskDetailEntity::getAttFileBoId)
                .collect(Collectors.toList());
            Map<Long, String> existsFileBoIdMap = ((PeriodTaskRepVo) SerializationUtils.deSerializeFromBase64(
                String.valueOf(taskParams.getParams().get("PerPeriodTaskRepVo"))))
                .getExistsFileBoIdMap();
            // Worked example: the shard holds BO ids 1, 2 and 3, and the map has key 2, so only 1
            // and 3 are removed from Redis. A null map removes all three.
            List<Long> fileBoIds = fileBoIdList.stream().filter(fileBoId -> existsFileBoIdMap == null
                || !existsFileBoIdMap.containsKey(fileBoId)).collect(Collectors.toList());
            PeriodSyncFormService.getInstance().removeFileBoIdInRedis(fileBoIds);
        }
    }

    @Override
    protected boolean onSubTaskTerminatedBeforeExecute(WTCTaskParam taskParam) {
        // A sub-task stopped before it ran is recorded as TERMINATED, not ERROR.
        subTaskTerminated(taskParam, WTCSubTaskStatus.TERMINATED);
        return false;
    }

    /**
     * 获取分片详情列表
     */
    @Override
    protected List<Object> doGetShardingDetailList(long mainTaskId, long subTaskId, String category) {
        WTCTaskObjectFactory objectFactory = WTCTaskInstanceHelper.getObjectFactory(category);
        WTCCalTaskRepository repository = (WTCCalTaskRepository)objectFactory.getRepository();
        List<WTCCalTaskDetailEntity> detailList = repository.batchLoadTaskDetailByTaskIdAndSubTaskId(mainTaskId, subTaskId, null);

        // Null detail rows are skipped, so the shard list can be shorter than what the repository
        // returned.
        return detailList.stream().filter(Objects::nonNull).map(this::genPeriodTaskDetail)
            .collect(Collectors.toList());
    }

    private PeriodTaskDetail genPeriodTaskDetail(WTCCalTaskDetailEntity wtcCalTaskDetailEntity) {
        // The JSON round trip copies properties that share a name. PeriodTaskDetail fields with no
        // match keep their defaults.
        return JSON.parseObject(JSON.toJSONString(wtcCalTaskDetailEntity), PeriodTaskDetail.class);
    }


}

/*
 * Declares the lifecycle calls of a coordination task. createTask builds a response from a
 * coordination record and an ifManual flag. beforeExecute and execute each take that response
 * together with a log record, and afterExecute takes it with a map of execution statuses.
 * discardTask works only from a list of task ids.
 */
package kd.wtc.wtp.business.coordination;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtp.common.model.ResultMap;
import kd.wtc.wtp.common.model.coordination.CoordinationTaskResponse;
import kd.wtc.wtp.enums.coordination.CoordinationExecutionStatusEnum;

/**
 * 协作任务：创建、执行、记录执行结果、废弃
 */
public interface ICoordinationTask {

    CoordinationTaskResponse createTask(DynamicObject coordinationDy, boolean ifManual);

    void beforeExecute(CoordinationTaskResponse taskResponse, DynamicObject logDynamicObject);

    void execute(CoordinationTaskResponse taskResponse, DynamicObject logDynamicObject);

    void afterExecute(CoordinationTaskResponse taskResponse, ResultMap<CoordinationExecutionStatusEnum> resultMap);

    void discardTask(List<Object> taskIds);
}

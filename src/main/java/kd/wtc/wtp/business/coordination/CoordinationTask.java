/*
 * Manages the lifecycle of coordination task records in the wtp_coordinationtask entity, each tied
 * to one coordination log record. createTask either reuses the task already linked to a log or
 * builds a new one, and in both cases marks it executing. execute runs the coordination under a
 * distributed lock keyed by the log's message-center business object id, wrapped by optional
 * before and after extension plugins, and afterExecute writes the outcome back to the task.
 * discardTask marks tasks discarded and resets their logs through the remote ICoordinationService
 * so new tasks can be generated. The task id held in CoordinationTaskResponse links these calls,
 * so createTask must run before execute.
 */
package kd.wtc.wtp.business.coordination;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.log.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtp.business.coordination.AfterCoordinationEvent;
import kd.sdk.wtc.wtp.business.coordination.BeforeCoordinationEvent;
import kd.sdk.wtc.wtp.business.coordination.CoordinationExecuteExtPlugin;
import kd.sdk.wtc.wtp.business.coordination.CoreCoordinationParam;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxy;
import kd.wtc.wtbs.business.extplugin.WTCPluginProxyFactory;
import kd.wtc.wtbs.business.web.DataBaseEditService;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.business.coordination.helper.CoordinationHelper;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;
import kd.wtc.wtp.common.kdstring.AttFileKDString;
import kd.wtc.wtp.common.kdstring.CoordinationKDString;
import kd.wtc.wtp.common.model.ResultMap;
import kd.wtc.wtp.common.model.coordination.CoordinationTaskResponse;
import kd.wtc.wtp.enums.coordination.CoordinationExecutionModeEnum;
import kd.wtc.wtp.enums.coordination.CoordinationExecutionStatusEnum;
import kd.wtc.wtp.enums.coordination.CoordinationTaskStatusEnum;
import kd.wtc.wtp.enums.coordination.TaskCreateStatusEnum;

/**
 * Holds no instance state apart from the static logger, so one shared bean can serve every caller.
 */
public class CoordinationTask implements ICoordinationTask {
    private final static Log log = LogFactory.getLog(CoordinationTask.class);

    /**
     * Fetches the managed bean from the application context through WTCAppContextHelper instead of
     * constructing a new object.
     */
    public static CoordinationTask getInstance() {
        return WTCAppContextHelper.getBean(CoordinationTask.class);
    }

    @Override
    public CoordinationTaskResponse createTask(DynamicObject coordinationDy, boolean ifManual) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_coordinationtask");
        CoordinationTaskResponse taskResponse = new CoordinationTaskResponse();
        // The filter matches on the log id only, with no status condition, so any existing task
        // for this log is reused, whatever state it is in.
        QFilter qFilter = new QFilter("coordinationlog", "=", coordinationDy.getLong("id"));
        // 找出是否有N次执行失败的任务，被协同此数据的
        // 如果有同一个协同数据多个的情况，以下代码不兼容可能会找出多个！！
        DynamicObject taskDy = helper.loadDynamicObject(qFilter);
        // ifManual true selects the MANUAL code and false the AUTOMATIC code; the mode is applied
        // in both branches below.
        String executeMode = ifManual ? CoordinationExecutionModeEnum.MANUAL.getCode() : CoordinationExecutionModeEnum.AUTOMATIC.getCode();
        // Reuse path: the task keeps its id and number, goes back to executing and available, and
        // loses its previous run message so a stale error is not shown during the retry.
        if (taskDy != null) {
            taskResponse.setTaskId(taskDy.getLong("id"));
            taskDy.set("executionstatus", CoordinationExecutionStatusEnum.EXECUTING.getCode());
            taskDy.set("taskstatus", CoordinationTaskStatusEnum.AVAILABLE.getCode());
            Date date = new Date();
            taskDy.set("executiondate", date);
            taskDy.set("taskrunmsg", null);
            taskDy.set("executionmode", executeMode);
            // The audit fields are set by hand here, while the new-task path fills them through
            // DataBaseEditService.setSysField.
            taskDy.set("modifier", RequestContext.get().getCurrUserId());
            taskDy.set("modifytime", date);

            helper.updateOne(taskDy);
        } else {
            taskDy = helper.generateEmptyDynamicObject();
            genCoordinationTaskDy(taskDy, coordinationDy, taskResponse);
            taskDy.set("executionmode",executeMode);
            helper.saveOne(taskDy);
        }
        return taskResponse;
    }

    private void genCoordinationTaskDy(DynamicObject dy, DynamicObject coordinationDy, CoordinationTaskResponse taskResponse) {
        dy.set("number", taskResponse.getNumber());
        dy.set("coordinationlog", coordinationDy.getLong("id"));
        long orgId = coordinationDy.getLong("org");
        // An org id of 0 means the log carries no attendance org, so creation aborts with
        // KDException before anything is saved.
        if (orgId == 0) {
            throw new KDException(ResManager.loadKDString("业务事件日志中未获取到考勤组织，无法生成任务。", "CoordinationTask_2", "wtc-wtp-business"));
        } else {
            dy.set("org", coordinationDy.getLong("org"));
        }
        // The localized "%s任务" template is filled with the log name's value in the current locale.
        dy.set("name", ResManager.loadKDString("%s任务", "CoordinationTask_0", "wtc-wtp-business", coordinationDy.getLocaleString("name").getLocaleValue()));
        dy.set("coordinationlogname", coordinationDy.getLocaleString("name"));
        String msgActionName = coordinationDy.getString("msgaction.name");
        if (HRStringUtils.isEmpty(msgActionName)) {
            // msgaction may be empty on the coordination data; load it again from the coordination service.
            DynamicObject[] logDyArray = DispatchServiceHelper
                    .invokeBizService("wtc", "wtis", "ICoordinationService", "load",
                            new Object[]{Collections.singletonList(coordinationDy.getLong("id"))});
            // Only one id is requested, so only the first returned record is read; if nothing
            // comes back, msgactionname stays empty.
            if (logDyArray != null && logDyArray.length > 0)
                msgActionName = logDyArray[0].getString("msgaction.name");
        }
        dy.set("msgactionname", msgActionName);
        dy.set("executionstatus", CoordinationExecutionStatusEnum.EXECUTING.getCode());
        dy.set("executionmode", taskResponse.getExecutionMode());
        dy.set("taskstatus", CoordinationTaskStatusEnum.AVAILABLE.getCode());
        Date date = new Date();
        dy.set("executiondate", date);
        DataBaseEditService.setSysField(dy, date);
        // The id comes from the response rather than being generated here, so the id the caller
        // already holds matches the saved record.
        dy.set("id", taskResponse.getTaskId());
    }

    @Override
    public void beforeExecute(CoordinationTaskResponse taskResponse,DynamicObject logDynamicObject) {
        // afterExecute later uses msgsubno together with the action type to decide whether to
        // append the stop-attendance tip.
        taskResponse.setMsgSubNo(logDynamicObject.getString("msgsubno"));
    }

    @Override
    public void execute(CoordinationTaskResponse taskResponse,DynamicObject logDynamicObject) {
        try {
            long msgCenterBoId = logDynamicObject.getLong("msgcenterbo_id");
            // The log's contextobject JSON supplies the config id, sub number, person, effect time
            // and action type used below.
            TranChangeWrapper tranChangeWrapper = SerializationUtils
                    .fromJsonString(logDynamicObject.getString("contextobject"), TranChangeWrapper.class);
            //协同执行前
            WTCPluginProxy<CoordinationExecuteExtPlugin> coordinationExecuteExtPlugin = WTCPluginProxyFactory
                    .create(CoordinationExecuteExtPlugin.class, CoordinationExecuteExtPlugin.class.getName());
            // Plugins run only when one is registered. If a before-plugin sets stopCoordination,
            // execution returns at once, without taking the lock and without changing the task,
            // which stays as createTask left it.
            if (coordinationExecuteExtPlugin.hasPlugin()) {
                CoreCoordinationParam coreCoordinationParam = new CoreCoordinationParam(
                        tranChangeWrapper.getConfigId(), tranChangeWrapper.getMsgSubNo(), tranChangeWrapper.getPersonId(),
                        tranChangeWrapper.getEffectTime());
                BeforeCoordinationEvent beforeCoordinationEvent = new BeforeCoordinationEvent(coreCoordinationParam,
                        logDynamicObject, false);
                coordinationExecuteExtPlugin
                        .invokeReplace(executeExtPlugin -> executeExtPlugin.beforeExecuteCoordination(beforeCoordinationEvent));
                if (beforeCoordinationEvent.isStopCoordination()) {
                    return;
                }
            }

            // tryLock does not wait. A second run for the same msgCenterBoId is rejected with
            // "Task is running", and the outer catch then marks the task EXEFAILED if it is still
            // executing.
            try (DLock lock = DLock.create("CoordinationTaskExecute" + msgCenterBoId)) {
                if (lock.tryLock()) {
                    HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_coordinationtask");
                    DynamicObject taskDy = helper.loadSingle(taskResponse.getTaskId());
                    // Only EXECUTING or UNEXECUTED tasks may proceed, so a task already finished
                    // is rejected. If no task is found, the check is skipped and execution
                    // continues.
                    if (taskDy != null) {
                        String executionStatus = taskDy.getString("executionstatus");
                        if (!CoordinationExecutionStatusEnum.EXECUTING.getCode().equals(executionStatus) &&
                                !CoordinationExecutionStatusEnum.UNEXECUTED.getCode().equals(executionStatus)) {
                            log.warn("CoordinationTaskExecute Task has ended");
                            throw new KDBizException("Task has ended");
                        }
                    }
                    taskResponse.setActionTypeId(tranChangeWrapper == null ? 0 : tranChangeWrapper.getActionTypeId());
                    // 1. 协同执行前
                    beforeExecute(taskResponse,logDynamicObject);
                    // 2. 协同执行
                    ResultMap<CoordinationExecutionStatusEnum> resultMap = null;
                    // Every failure of callCoordination is turned into an EXEFAILED result instead
                    // of propagating, so afterExecute always records an outcome. Business
                    // exceptions keep their own message; any other exception is logged and
                    // replaced by a generic message.
                    try {
                        resultMap = CoordinationHelper.getInstance().callCoordination(taskResponse,logDynamicObject);
                    } catch (KDBizException kdBizException) {
                        resultMap = new ResultMap<>();
                        resultMap.setData(CoordinationExecutionStatusEnum.EXEFAILED);
                        resultMap.setMessage(kdBizException.getMessage());
                    } catch (Exception ex) {
                        log.error("CoordinationTask execute error :", ex);
                        resultMap = new ResultMap<>();
                        resultMap.setData(CoordinationExecutionStatusEnum.EXEFAILED);
                        resultMap.setMessage(CoordinationKDString.sysUnKnowError());
                    }

                    // 3. 协同执行后
                    afterExecute(taskResponse, resultMap);

                } else {
                    log.warn("CoordinationTaskExecute Task is running");
                    throw new KDBizException("Task is running");
                }
            }

            //协同执行后
            if (coordinationExecuteExtPlugin.hasPlugin()) {

                // Runs after the lock has been released and gets the core parameter and success pk
                // map that are held on taskResponse.
                coordinationExecuteExtPlugin
                        .invokeReplace(executeExtPlugin -> executeExtPlugin.afterExecuteCoordination(new AfterCoordinationEvent(taskResponse.getCoreCoordinationParam(),
                                logDynamicObject, taskResponse.getSuccessPkIdMap()
                        )));
            }

        } catch (Exception exception) {
            // Any exception reaches here, including the "running" and "ended" rejections. The task
            // is reloaded and only EXECUTING is changed to EXEFAILED, so a status already written
            // by afterExecute is kept. A generic KDBizException is always rethrown, so the
            // original cause appears only in the log.
            log.warn("kd.wtc.wtp.business.coordination.CoordinationTask.execute error", exception);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_coordinationtask");
            DynamicObject taskDy = helper.loadSingle(taskResponse.getTaskId());
            if (CoordinationExecutionStatusEnum.EXECUTING.getCode().equals(taskDy.getString("executionstatus"))) {
                taskDy.set("executionstatus", CoordinationExecutionStatusEnum.EXEFAILED.getCode());
                taskDy.set("taskrunmsg", CoordinationKDString.sysUnKnowError());
                helper.updateOne(taskDy);
            }
            throw new KDBizException(CoordinationKDString.sysUnKnowError());
        }
    }

    @Override
    public void afterExecute(CoordinationTaskResponse taskResponse, ResultMap<CoordinationExecutionStatusEnum> resultMap) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_coordinationtask");
        DynamicObject taskDy = helper.loadSingle(taskResponse.getTaskId());
        CoordinationExecutionStatusEnum executionStatusEnum = resultMap.getData();
        // On failure, the message is stored both on the task and on the response for the caller.
        if (CoordinationExecutionStatusEnum.EXEFAILED == executionStatusEnum) {
            taskDy.set("taskrunmsg", resultMap.getMessage());
            // 将错误消息赋值到任务响应中
            taskResponse.setTaskMsg(resultMap.getMessage());
        }
        // On success, the message starts empty and takes the result message only when tips are
        // configured. For example, with tips set, a result message "X" and a resign action, it
        // becomes "X" followed by the stop-attendance tip; with no tips and no resign action it
        // stays "".
        if (CoordinationExecutionStatusEnum.EXESUCCESS == executionStatusEnum) {
            taskDy.set("taskrunmsg", null);
            String msg = "";
            //判断是否配置提示信息
            if (WTCStringUtils.isNotEmpty(taskResponse.getTipsMsg()))
                msg = resultMap.getMessage();
            //判断是否是离职项，如果是则追加停止考勤成功提示
            if (CoordinationHelper.getInstance().isResign(taskResponse.getActionTypeId(),taskResponse.getMsgSubNo())) {
                msg = msg + AttFileKDString.getStopAttendanceSuccessTips();
            }
            taskDy.set("taskrunmsg", msg);
        }
        // The status code is written for every result. Results other than success and failure
        // leave taskrunmsg unchanged.
        taskDy.set("executionstatus", executionStatusEnum.getCode());
        taskResponse.setExecutionStatus(executionStatusEnum.getCode());
        helper.updateOne(taskDy);
    }

    @Override
    public void discardTask(List<Object> taskIds) {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("wtp_coordinationtask");
        DynamicObject[] taskDys = taskHelper.loadDynamicObjectArray(taskIds.toArray());
        // Every loaded task is marked DISCARD, and any task still executing is also forced to
        // EXEFAILED so that none is left looking active.
        Arrays.stream(taskDys).forEach(taskDy -> taskDy.set("taskstatus", CoordinationTaskStatusEnum.DISCARD.getCode()));
        for (DynamicObject taskDy : taskDys) {
            String executionStatus = taskDy.getString("executionstatus");
            if (CoordinationExecutionStatusEnum.EXECUTING.getCode().equalsIgnoreCase(executionStatus)) {
                taskDy.set("executionstatus", CoordinationExecutionStatusEnum.EXEFAILED.getCode());
            }
        }
        // Tasks are saved before the logs are reset, so if the remote calls below fail, the tasks
        // stay discarded.
        taskHelper.update(taskDys);

        // One log id is collected per task, using the coordinationlog field that
        // genCoordinationTaskDy sets.
        List<Long> logIds = Arrays.stream(taskDys).map(taskDy -> taskDy.getLong("coordinationlog"))
                .collect(Collectors.toList());
        // 丢弃协同任务时，将协同数据状态也清除，重置成待生成任务
        DynamicObject[] logDyArray = DispatchServiceHelper
                .invokeBizService("wtc", "wtis", "ICoordinationService", "load",
                        new Object[]{logIds});
        for (DynamicObject logDy : logDyArray) {
            logDy.set("taskcreatestatus", TaskCreateStatusEnum.TOBE_CREATE.getCode());
            // 组织、上下文字段置空
            logDy.set("org", null);
            logDy.set("contextobject", null);
        }
        // The reset logs are sent back through the same remote service that loaded them, which
        // persists the TOBE_CREATE status.
        DispatchServiceHelper
                .invokeBizService("wtc", "wtis", "ICoordinationService", "update",
                        new Object[]{Arrays.asList(logDyArray)});

    }
}

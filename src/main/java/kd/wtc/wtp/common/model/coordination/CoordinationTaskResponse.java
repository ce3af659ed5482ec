/*
 * Describes one coordination task from creation to execution. It holds the task's identity,
 * execution mode and status, message subscriber number, action type, log and tip texts, core
 * parameters, successful keys and rollback data. A new instance already has a generated id, the
 * number "CT" + that id, and the automatic mode. The number is computed only once, so a later
 * setTaskId leaves it built from the generated id.
 */
package kd.wtc.wtp.common.model.coordination;

import java.util.List;
import java.util.Map;

import kd.bos.id.ID;
import kd.sdk.wtc.wtp.business.coordination.CoreCoordinationParam;
import kd.wtc.wtp.enums.coordination.CoordinationExecutionModeEnum;

/**
 * 协作任务的创建及执行结果；新建时已生成任务的 id 和编码
 */
public class CoordinationTaskResponse {
    /**
     * ID.genLongId runs once per instance; for example, an id of 123 gives the number "CT123".
     */
    private long taskId = ID.genLongId();
    private String number = "CT" + taskId;
    /**
     * Holds the code "0" of AUTOMATIC; no setter changes it.
     */
    private String executionMode = CoordinationExecutionModeEnum.AUTOMATIC.getCode();
    /**
     * Stays null until set; callers pass a code from CoordinationExecutionStatusEnum.
     */
    private String executionStatus;
    private String msgSubNo;
    private long actionTypeId;
    private String taskMsg;
    private String tipsMsg;
    private CoreCoordinationParam coreCoordinationParam;
    /**
     * Maps string keys to lists of primary keys that succeeded; stays null until set.
     */
    private Map<String, List<Object>> successPkIdMap;
    private Map<String, Object> rollbackResult;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getNumber() {
        return number;
    }

    public String getExecutionMode() {
        return executionMode;
    }

    public void setExecutionStatus(String executionStatus) {
        this.executionStatus = executionStatus;
    }

    public String getMsgSubNo() {
        return msgSubNo;
    }

    public void setMsgSubNo(String msgSubNo) {
        this.msgSubNo = msgSubNo;
    }

    public long getActionTypeId() {
        return actionTypeId;
    }

    public void setActionTypeId(long actionTypeId) {
        this.actionTypeId = actionTypeId;
    }

    public void setTaskMsg(String taskMsg) {
        this.taskMsg = taskMsg;
    }

    public String getTipsMsg() {
        return tipsMsg;
    }

    public void setTipsMsg(String tipsMsg) {
        this.tipsMsg = tipsMsg;
    }

    public CoreCoordinationParam getCoreCoordinationParam() {
        return coreCoordinationParam;
    }

    public void setCoreCoordinationParam(CoreCoordinationParam coreCoordinationParam) {
        this.coreCoordinationParam = coreCoordinationParam;
    }

    public Map<String, List<Object>> getSuccessPkIdMap() {
        return successPkIdMap;
    }

    public void setSuccessPkIdMap(Map<String, List<Object>> successPkIdMap) {
        this.successPkIdMap = successPkIdMap;
    }

    public Map<String, Object> getRollbackResult() {
        return rollbackResult;
    }

    public void setRollbackResult(Map<String, Object> rollbackResult) {
        this.rollbackResult = rollbackResult;
    }
}

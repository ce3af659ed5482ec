/*
 * Holds the whole context of one personnel change event as it passes through the attendance
 * coordination steps: ids, the event's sub-number and action type, the person record, position
 * relations, effect date, config list and retry flags. Most members are plain fields with get/set
 * pairs that return the stored references, so any step that changes a returned map or list changes
 * it for every later step. Two getters add logic: getEffectTime normalises the stored date on each
 * read, and getSuccessPkIdMap creates its map lazily. UpdateAttFileCoordination reads msgSubNo,
 * actionTypeId, onlySyncName, hrPiPerson and effectTime from it.
 */
package kd.wtc.wtp.business.coordination.wrapper;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sdk.wtc.wtp.business.coordination.CoreCoordinationParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtp.common.model.coordination.CoordinationConfigModel;

/**
 * 异动协同处理使用的数据包装类
 *
 */
public class TranChangeWrapper implements Serializable {

	/**
	 * Filled once, in the static block below, with the 11 hrpi entity numbers; the expected size
	 * matches that count. The set is public and static, so every instance and caller shares it.
	 */
	public final static Set<String> ATTEND_NEED_ENTITY_SET = Sets.newHashSetWithExpectedSize(11);
	
	static{
		ATTEND_NEED_ENTITY_SET.add("hrpi_person");
		ATTEND_NEED_ENTITY_SET.add("hrpi_pertsprop");
		ATTEND_NEED_ENTITY_SET.add("hrpi_pernontsprop");
		ATTEND_NEED_ENTITY_SET.add("hrpi_employee");
		ATTEND_NEED_ENTITY_SET.add("hrpi_empentrel");
		ATTEND_NEED_ENTITY_SET.add("hrpi_trialperiod");
		ATTEND_NEED_ENTITY_SET.add("hrpi_empjobrel");
		ATTEND_NEED_ENTITY_SET.add("hrpi_cmpemp");
		ATTEND_NEED_ENTITY_SET.add("hrpi_contrworkloc");
		ATTEND_NEED_ENTITY_SET.add("hrpi_empposorgrel");
		ATTEND_NEED_ENTITY_SET.add("hrpi_fertilityinfo");
	}
	
	/**
	 * Fixed value; changing it makes previously serialised instances fail to deserialise.
	 */
	private static final long serialVersionUID = 8991848334833129299L;
	/**
	 * 错误信息
	 */
	private String errMsg;

	private String createErrMsg;

	private String createTaskErrTipsType;

	/**
	 * 配置id
	 */
	private long configId;

	/**
	 * Keyed by a string, each value a map of field names to values; the class only stores it and
	 * never reads into it.
	 */
	private Map<String, Map<String, Object>> changeAll;

	/**
	 * One field map per entry; stored and returned as given.
	 */
	private List<Map<String, Object>> attendNeedChange;

	/**
	 * 变动子事件
	 */
	private String msgSubNo;

	/**
	 * 人员id
	 */
	private long personId;

	/**
	 * 人员索引id
	 */
	private long personIndexId;
	/**
	 * HRPI_PERSON
	 */
	private Map<String, Object> hrPiPerson;

	/**
	 * Stored as set; nothing here keeps it in step with newEmpPosOrgRel or newEmpPosOrgRelId.
	 */
	private List<Map<String, Object>> empPosOrgRelList;

	/**
	 * HRPI_EMPPOSORGREL id
	 */
	private long newEmpPosOrgRelId;

	/**
	 * 新的多任职记录
	 */
	private Map<String, Object> newEmpPosOrgChgRel;

	/**
	 * 新的任职主岗
	 */
	private Map<String, Object> newEmpPosOrgRel;

	/**
	 * 事件生效日期
	 */
	private Date effectTime;

	/**
	 * 新的部门 组织id
	 */
	private long newOrgId;

	/**
	 *  异动日志编号
	 */
	private String logNo;

	/**
	 * 异动行政事件id
	 */
	private long msgActionId;

	/**
	 * ModificationType
	 */
	private long actionTypeId;

	/**
	 * Like every long id here, it reads as 0 until a setter is called, never null.
	 */
	private long revertAttFileBoId;

	/**
	 * Stays null until set; unlike effectTime, it is returned exactly as stored.
	 */
	private Date revertAttFileEndDate;

	/**
	 * 协同配置列表
	 */

	private List<CoordinationConfigModel> coordinationConfigModelList;

	/**
	 * 仅做姓名同步
	 */
	private boolean onlySyncName;

	/**
	 * 执行状态失败之后重试
	 */
	private boolean ignoreExecutionStatusFail;


	/**
	 * 重新计算回退result
	 */
	private Map<String, Object> rollbackResult;

	/**
	 * 自动调整执行成功pkids索引
	 */
	private Map<String, List<Object>> successPkIdMap;

	/**
	 * 协同任务参数
	 */
	private CoreCoordinationParam coreCoordinationParam;

	public Date getRevertAttFileEndDate() {
		return revertAttFileEndDate;
	}

	public void setRevertAttFileEndDate(Date revertAttFileEndDate) {
		this.revertAttFileEndDate = revertAttFileEndDate;
	}

	public long getRevertAttFileBoId() {
		return revertAttFileBoId;
	}

	public void setRevertAttFileBoId(long revertAttFileBoId) {
		this.revertAttFileBoId = revertAttFileBoId;
	}

	public String getErrMsg() {
		return errMsg;
	}

	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getCreateErrMsg() {
		return createErrMsg;
	}

	public void setCreateErrMsg(String createErrMsg) {
		this.createErrMsg = createErrMsg;
	}

	public long getConfigId() {
		return this.configId;
	}

	public void setConfigId(long configId) {
		this.configId = configId;
	}

	public Map<String, Map<String, Object>> getChangeAll() {
		return this.changeAll;
	}

	public void setChangeAll(Map<String, Map<String, Object>> changeAll) {
		this.changeAll = changeAll;
	}

	public List<Map<String, Object>> getAttendNeedChange() {
		return attendNeedChange;
	}

	public void setAttendNeedChange(List<Map<String, Object>> attendNeedChange) {
		this.attendNeedChange = attendNeedChange;
	}

	public String getMsgSubNo() {
		return this.msgSubNo;
	}

	public void setMsgSubNo(String msgSubNo) {
		this.msgSubNo = msgSubNo;
	}

	public long getPersonId() {
		return this.personId;
	}

	public void setPersonId(long personId) {
		this.personId = personId;
	}

	public long getPersonIndexId() {
		return this.personIndexId;
	}

	public void setPersonIndexId(long personIndexId) {
		this.personIndexId = personIndexId;
	}

	public Map<String, Object> getHrPiPerson() {
		return hrPiPerson;
	}

	public void setHrPiPerson(Map<String, Object> hrPiPerson) {
		this.hrPiPerson = hrPiPerson;
	}

	public List<Map<String, Object>> getEmpPosOrgRelList() {
		return this.empPosOrgRelList;
	}

	public void setEmpPosOrgRelList(List<Map<String, Object>> empPosOrgRelList) {
		this.empPosOrgRelList = empPosOrgRelList;
	}

	public long getNewEmpPosOrgRelId() {
		return this.newEmpPosOrgRelId;
	}

	public void setNewEmpPosOrgRelId(long newEmpPosOrgRelId) {
		this.newEmpPosOrgRelId = newEmpPosOrgRelId;
	}

	public Map<String, Object> getNewEmpPosOrgChgRel() {
		return this.newEmpPosOrgChgRel;
	}

	public void setNewEmpPosOrgChgRel(Map<String, Object> newEmpPosOrgChgRel) {
		this.newEmpPosOrgChgRel = newEmpPosOrgChgRel;
	}

	public Map<String, Object> getNewEmpPosOrgRel() {
		return this.newEmpPosOrgRel;
	}

	public void setNewEmpPosOrgRel(Map<String, Object> newEmpPosOrgRel) {
		this.newEmpPosOrgRel = newEmpPosOrgRel;
	}


	public Date getEffectTime() {
		// An unset effect time stays null instead of reaching WTCDateUtils.
		if (effectTime == null) {
			return null;
		}
		// Each read returns the value passed through WTCDateUtils.getZeroDate, while the field
		// keeps the raw date. Callers such as the bsed assignment in UpdateAttFileCoordination
		// therefore see the normalised value.
		return WTCDateUtils.getZeroDate(effectTime);
	}

	public void setEffectTime(Date effectTime) {
		this.effectTime = effectTime;
	}

	public long getNewOrgId() {
		return this.newOrgId;
	}

	public void setNewOrgId(long newOrgId) {
		this.newOrgId = newOrgId;
	}

	public String getLogNo() {
		return this.logNo;
	}

	public void setLogNo(String logNo) {
		this.logNo = logNo;
	}

	public long getMsgActionId() {
		return this.msgActionId;
	}

	public void setMsgActionId(long msgActionId) {
		this.msgActionId = msgActionId;
	}

	public List<CoordinationConfigModel> getCoordinationConfigModelList() {
		return this.coordinationConfigModelList;
	}

	public void setCoordinationConfigModelList(List<CoordinationConfigModel> coordinationConfigModelList) {
		this.coordinationConfigModelList = coordinationConfigModelList;
	}

	/**
	 * Named get rather than is, and callers use it that way. It defaults to false, so the
	 * name-only path runs only after an explicit setOnlySyncName(true).
	 */
	public boolean getOnlySyncName() {
		return this.onlySyncName;
	}

	public void setOnlySyncName(boolean onlySyncName) {
		this.onlySyncName = onlySyncName;
	}

	public String getCreateTaskErrTipsType() {
		return this.createTaskErrTipsType;
	}

	public void setCreateTaskErrTipsType(String createTaskErrTipsType) {
		this.createTaskErrTipsType = createTaskErrTipsType;
	}

	public Map<String, Object> getRollbackResult() {
		return this.rollbackResult;
	}

	public void setRollbackResult(Map<String, Object> rollbackResult) {
		this.rollbackResult = rollbackResult;
	}

	public boolean isIgnoreExecutionStatusFail() {
		return this.ignoreExecutionStatusFail;
	}

	public void setIgnoreExecutionStatusFail(boolean ignoreExecutionStatusFail) {
		this.ignoreExecutionStatusFail = ignoreExecutionStatusFail;
	}

	public Map<String, List<Object>> getSuccessPkIdMap() {
		// The map is also replaced when it is empty, not just when null. If setSuccessPkIdMap was
		// given an empty map, the caller's map is dropped and a new one is returned. After that,
		// entries added through the returned map stay, because it becomes the field.
		if(WTCCollections.isEmpty(successPkIdMap)){
			successPkIdMap=Maps.newHashMapWithExpectedSize(16);
		}
		return this.successPkIdMap;
	}

	public void setSuccessPkIdMap(Map<String, List<Object>> successPkIdMap) {
		this.successPkIdMap = successPkIdMap;
	}

	public CoreCoordinationParam getCoreCoordinationParam() {
		return coreCoordinationParam;
	}

	public void setCoreCoordinationParam(CoreCoordinationParam coreCoordinationParam) {
		this.coreCoordinationParam = coreCoordinationParam;
	}

	/**
	 * CoordinationHelper tests this id to tell resignations from person-info changes; 0 when never
	 * set.
	 */
	public long getActionTypeId() {
		return actionTypeId;
	}

	public void setActionTypeId(long actionTypeId) {
		this.actionTypeId = actionTypeId;
	}
}

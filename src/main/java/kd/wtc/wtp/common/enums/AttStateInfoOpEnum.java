/*
 * Operation types on personnel attendance state info, each carrying the operation string it stands
 * for.
 */
package kd.wtc.wtp.common.enums;

/**
 * 人事考勤信息状态操作类型
 */
public enum AttStateInfoOpEnum {
	OP_FROZEN("frozen"), OP_UNFROZEN("unfrozen"), OP_LOCK_TO("lockTo"), OP_UNLOCK_TO("unlockTo");

	private final String opType;

	AttStateInfoOpEnum(String opType) {
		this.opType = opType;
	}

	public String getOpType() {
		return opType;
	}
}

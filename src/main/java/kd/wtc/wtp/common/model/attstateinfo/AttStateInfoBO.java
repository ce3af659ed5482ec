/*
 * Mutable holder of one state row for a file: the record id, file boid and person id, several
 * cut-off dates, an allowed re-accounting time, a frozen range, and an exception flag with its own
 * range. Every field has a setter, but only fileBoid, lockTo and allowReaccountTime have getters.
 */
package kd.wtc.wtp.common.model.attstateinfo;

import java.util.Date;

/**
 * 人事考勤信息状态
 */
public class AttStateInfoBO {
	private long id;
	private long fileBoid;
	private long personId;
	private Date accountTo;
	private Date lockTo;
	private Date storageTo;
	private Date allowReaccountTime;
	private Date frozenStartDate;
	private Date frozenEndDate;
	private boolean infoExc;
	private Date excStartDate;
	private Date excEndDate;

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Autoboxes the primitive field, so the result is never null and is 0 when the field was never
	 * set.
	 */
	public Long getFileBoid() {
		return fileBoid;
	}

	public void setFileBoid(long fileBoid) {
		this.fileBoid = fileBoid;
	}

	public void setPersonId(long personId) {
		this.personId = personId;
	}

	public void setAccountTo(Date accountTo) {
		this.accountTo = accountTo;
	}

	public Date getLockTo() {
		return lockTo;
	}

	public void setLockTo(Date lockTo) {
		this.lockTo = lockTo;
	}

	public void setStorageTo(Date storageTo) {
		this.storageTo = storageTo;
	}

	public Date getAllowReaccountTime() {
		return allowReaccountTime;
	}

	public void setAllowReaccountTime(Date allowReaccountTime) {
		this.allowReaccountTime = allowReaccountTime;
	}

	public void setFrozenStartDate(Date frozenStartDate) {
		this.frozenStartDate = frozenStartDate;
	}

	/**
	 * Despite its spelling, this setter writes frozenEndDate, the end of the frozen range that
	 * begins at frozenStartDate.
	 */
	public void setFronzenEnDate(Date frozenEndDate) {
		this.frozenEndDate = frozenEndDate;
	}

	/**
	 * Primitive, so the flag is false until set.
	 */
	public void setInfoExc(boolean infoExc) {
		this.infoExc = infoExc;
	}

	public void setExcStartDate(Date excStartDate) {
		this.excStartDate = excStartDate;
	}

	public void setExcEndDate(Date excEndDate) {
		this.excEndDate = excEndDate;
	}
}

/*
 * Immutable input for initializing a state row. All four values are fixed in the constructor, and
 * any of them may be null because they are boxed.
 */
package kd.wtc.wtp.common.model.attstateinfo;

import java.util.Date;

/**
 * 人事考勤信息状态初始化模型
 */
public class AttStateInfoInitModel {
	private final Long id;
	private final Long fileBoId;
	private final Long personId;
	private final Date allowReAccountTime;

	/**
	 * Stores the arguments as given, without any check.
	 */
	public AttStateInfoInitModel(Long id, Long fileBoId, Long personId, Date allowReAccountTime) {
		this.id = id;
		this.fileBoId = fileBoId;
		this.personId = personId;
		this.allowReAccountTime = allowReAccountTime;
	}

	public Long getId() {
		return id;
	}

	public Long getFileBoId() {
		return fileBoId;
	}

	public Long getPersonId() {
		return personId;
	}

	public Date getAllowReAccountTime() {
		return allowReAccountTime;
	}
}

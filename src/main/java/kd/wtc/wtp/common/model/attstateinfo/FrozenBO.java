/*
 * Frozen date range of one file. The setter takes the boid as a primitive long, while the getter
 * returns a Long that stays null until the setter is called.
 */
package kd.wtc.wtp.common.model.attstateinfo;

import java.util.Date;

/**
 * 档案冻结时间范围
 */
public class FrozenBO {
	private Long fileBoid;
	private Date start;
	private Date end;

	public Long getFileBoid() {
		return fileBoid;
	}

	public void setFileBoid(long fileBoid) {
		this.fileBoid = fileBoid;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getEnd() {
		return end;
	}

	public void setEnd(Date end) {
		this.end = end;
	}
}

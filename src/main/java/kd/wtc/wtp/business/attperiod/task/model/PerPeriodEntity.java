/*
 * Holds one personal attendance period computed by the period task, on top of the fields inherited
 * from PerAttPeriod. A new period carries status "1" plus its file, person, entry, scheme, dates,
 * day count and number. An update reuses a stored primary id with update set to true. An
 * invalidation carries only a primary id and status "0". The two storage flags mark the boundary
 * between stored and not-yet-stored periods.
 */
package kd.wtc.wtp.business.attperiod.task.model;

import kd.wtc.wtbs.common.model.period.PerAttPeriod;

/**
 * 人员考勤期间计算结果（对应 wtp_perattperiod 一行）
 */
public class PerPeriodEntity extends PerAttPeriod {

    private static final long serialVersionUID = 1L;

    /**
     * 业务状态：1 有效，0 失效
     */
    private String businessStatus;

    /**
     * 已存在的期间只更新入账标识
     */
    private boolean update;

    /**
     * 第一个未入账期间
     */
    private boolean firstNotStorage;

    /**
     * 最后一个已入账期间
     */
    private boolean lastStorage;

    /**
     * Boid of the attendance file, shared by all of its versions; fileId holds the version.
     */
    private Long fileBoId;

    /**
     * 考勤档案版本id
     */
    private Long fileId;

    /**
     * Attendance person id taken from the file's attperson field.
     */
    private Long personId;

    /**
     * 考勤期间分录id
     */
    private Long attPeriodId;

    /**
     * 期间方案id
     */
    private Long periodId;

    /**
     * Day count of the period with both ends included.
     */
    private Integer totalDays;

    /**
     * File number joined by an underscore to the entry's period code.
     */
    private String number;

    public String getBusinessStatus() {
        return businessStatus;
    }

    public void setBusinessStatus(String businessStatus) {
        this.businessStatus = businessStatus;
    }

    /**
     * Set only for a matched stored period whose storage flags changed.
     */
    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    /**
     * At most one period per file gets this flag: the first one after the stored ones.
     */
    public boolean isFirstNotStorage() {
        return firstNotStorage;
    }

    public void setFirstNotStorage(boolean firstNotStorage) {
        this.firstNotStorage = firstNotStorage;
    }

    public boolean isLastStorage() {
        return lastStorage;
    }

    public void setLastStorage(boolean lastStorage) {
        this.lastStorage = lastStorage;
    }

    public Long getFileBoId() {
        return fileBoId;
    }

    public void setFileBoId(Long fileBoId) {
        this.fileBoId = fileBoId;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public Long getPersonId() {
        return personId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getAttPeriodId() {
        return attPeriodId;
    }

    public void setAttPeriodId(Long attPeriodId) {
        this.attPeriodId = attPeriodId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Integer getTotalDays() {
        return totalDays;
    }

    public void setTotalDays(Integer totalDays) {
        this.totalDays = totalDays;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}

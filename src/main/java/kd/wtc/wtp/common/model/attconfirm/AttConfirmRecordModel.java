/*
 * In-memory form of one wtam_attconrecord row. It is used to generate bills, to write confirm and
 * revoke fields, and to compare a record with earlier ones. Type, status, data status and confirm
 * mode are enums rather than stored codes. File, version and period are plain ids. The object ids
 * are nullable Long, while receiver, confirmer and revoker are primitive long and default to 0.
 */
package kd.wtc.wtp.common.model.attconfirm;

import java.util.Date;

import kd.wtc.wtp.common.enums.attconfirm.AttConRecordModeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordStatusEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordTypeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmDataStatusEnum;

/**
 * 考勤确认记录（wtam_attconrecord）
 */
public class AttConfirmRecordModel {

    /**
     * 考勤确认记录id
     */
    private Long id;

    /**
     * 记录类型
     */
    private AttConRecordTypeEnum type;

    /**
     * 记录状态
     */
    private AttConRecordStatusEnum status;

    /**
     * 数据状态
     */
    private AttConfirmDataStatusEnum dataStatus;

    /**
     * 考勤档案boid
     */
    private Long attFile;

    /**
     * 考勤档案版本id
     */
    private Long attFileVersion;

    /**
     * 人员考勤期间id
     */
    private Long perAttPeriod;

    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 接收人
     */
    private long receiver;

    /**
     * 确认人
     */
    private long conFirmer;

    /**
     * 确认方式
     */
    private AttConRecordModeEnum confirmMode;

    /**
     * 确认时间
     */
    private Date confirmTime;

    /**
     * 撤销人
     */
    private long revoker;

    /**
     * 撤销时间
     */
    private Date revokeTime;

    /**
     * 创建时间
     */
    private Date createTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public AttConRecordTypeEnum getType() {
        return type;
    }

    public void setType(AttConRecordTypeEnum type) {
        this.type = type;
    }

    public AttConRecordStatusEnum getStatus() {
        return status;
    }

    public void setStatus(AttConRecordStatusEnum status) {
        this.status = status;
    }

    public AttConfirmDataStatusEnum getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(AttConfirmDataStatusEnum dataStatus) {
        this.dataStatus = dataStatus;
    }

    /**
     * attFile holds the boid shared by all versions of a file; attFileVersion holds the id of one
     * version.
     */
    public Long getAttFile() {
        return attFile;
    }

    public void setAttFile(Long attFile) {
        this.attFile = attFile;
    }

    public Long getAttFileVersion() {
        return attFileVersion;
    }

    public void setAttFileVersion(Long attFileVersion) {
        this.attFileVersion = attFileVersion;
    }

    /**
     * Id of a wtp_perattperiod row, used by BY_PERIOD records. In the helper test, an id with no
     * matching row still gets a bill, but the bill has no entries.
     */
    public Long getPerAttPeriod() {
        return perAttPeriod;
    }

    public void setPerAttPeriod(Long perAttPeriod) {
        this.perAttPeriod = perAttPeriod;
    }

    /**
     * startDate and endDate bound the days the record covers; a BY_DATE record for a single day
     * has both set to that day.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Because the field is primitive, 0 stands for no value, and the helper test treats 0 and null
     * fields as not to be written.
     */
    public long getReceiver() {
        return receiver;
    }

    public void setReceiver(long receiver) {
        this.receiver = receiver;
    }

    /**
     * The confirmer is written together with confirmMode and confirmTime. The test stores
     * RECEIVER_CONFIRM as "A" and CONFIRM as "C".
     */
    public long getConFirmer() {
        return conFirmer;
    }

    public void setConFirmer(long conFirmer) {
        this.conFirmer = conFirmer;
    }

    public AttConRecordModeEnum getConfirmMode() {
        return confirmMode;
    }

    public void setConfirmMode(AttConRecordModeEnum confirmMode) {
        this.confirmMode = confirmMode;
    }

    public Date getConfirmTime() {
        return confirmTime;
    }

    public void setConfirmTime(Date confirmTime) {
        this.confirmTime = confirmTime;
    }

    /**
     * The revoker is written together with revokeTime. A revoke model whose status is null leaves
     * the stored status unchanged, which is "B" in the test.
     */
    public long getRevoker() {
        return revoker;
    }

    public void setRevoker(long revoker) {
        this.revoker = revoker;
    }

    public Date getRevokeTime() {
        return revokeTime;
    }

    public void setRevokeTime(Date revokeTime) {
        this.revokeTime = revokeTime;
    }

    /**
     * createTime orders the records. checkLastRecordInvalidAndReconfirmed compares a record with
     * the employee's latest earlier-created record.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}

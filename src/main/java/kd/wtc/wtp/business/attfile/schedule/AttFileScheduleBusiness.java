/*
 * Builds schedule records that belong to an attendance file. genNewFileSchDy reads the scheme
 * value stored under the schedule type's key on the file. When that value is present, it creates a
 * current record whose id and boid are both the given new id. The record links to the file's boid
 * and version id and carries the scheme, the attendance status, the org and the file's bsed/bsled
 * range. setOrgDy attaches an org reference that holds only an id.
 */
package kd.wtc.wtp.business.attfile.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;

/**
 * 考勤档案的定时档案
 */
public class AttFileScheduleBusiness {

    /**
     * 设置定时档案的考勤管理组织
     */
    public static void setOrgDy(long orgId, DynamicObject scheduleDy) {
        // Only the id is set, so the org is stored as a reference to an existing org row.
        DynamicObject orgDy = new HRBaseServiceHelper("bos_org").generateEmptyDynamicObject();
        orgDy.set("id", orgId);
        scheduleDy.set("org", orgDy);
    }

    /**
     * 按档案的方案及生效范围生成一条新的当前版本定时档案
     *
     * @param scheduleEnum 定时档案类型
     * @param newId        定时档案id
     * @param attFile      考勤档案
     * @return 档案无此类方案时返回null
     */
    public static DynamicObject genNewFileSchDy(AttFileScheduleEnum scheduleEnum, long newId, DynamicObject attFile) {
        Object value = attFile.get(scheduleEnum.getKey());
        // An empty value means the file has no scheme of this type, so no record is built.
        if (HRObjectUtils.isEmpty(value)) {
            return null;
        }
        HRBaseServiceHelper fileHelper = new HRBaseServiceHelper("wtp_attfilebase");
        // Two references to the same file entity: attfileid gets the boid and attfilevid the exact
        // version id.
        DynamicObject fileBo = fileHelper.generateEmptyDynamicObject();
        fileBo.set("id", attFile.getLong("boid"));
        DynamicObject fileVersion = fileHelper.generateEmptyDynamicObject();
        fileVersion.set("id", attFile.getLong("id"));
        DynamicObject scheduleDy = new HRBaseServiceHelper(scheduleEnum.getPageId()).generateEmptyDynamicObject();
        scheduleDy.set("id", newId);
        // id and boid are equal, which makes this record the first and only version of its
        // business object.
        scheduleDy.set("boid", newId);
        scheduleDy.set("iscurrentversion", Boolean.TRUE);
        scheduleDy.set("attfileid", fileBo);
        scheduleDy.set("attfilevid", fileVersion);
        scheduleDy.set(scheduleEnum.getKey(), value);
        // Attendance status is read through the file's atttag reference, so the file must be
        // loaded with that field.
        scheduleDy.set("attendstatus", attFile.getString("atttag.attendstatus"));
        setOrgDy(WTCDynamicObjectUtils.getBaseDataId(attFile, "org"), scheduleDy);
        // 时间型按业务生效日期，非时间型按开始结束日期
        scheduleDy.set(AttFileScheduleEnum.getDateStrByPageId(true, scheduleEnum.getPageId()), attFile.getDate("bsed"));
        scheduleDy.set(AttFileScheduleEnum.getDateStrByPageId(false, scheduleEnum.getPageId()), attFile.getDate("bsled"));
        return scheduleDy;
    }
}

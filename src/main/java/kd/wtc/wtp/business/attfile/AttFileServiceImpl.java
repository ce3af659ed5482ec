package kd.wtc.wtp.business.attfile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;

/**
 * 考勤档案服务
 */
public class AttFileServiceImpl {

    public static AttFileServiceImpl getInstance() {
        return WTCAppContextHelper.getBean(AttFileServiceImpl.class);
    }

    /**
     * 修订考勤档案：在原版本上保存修改，不产生新版本
     *
     * @param attFiles 档案版本
     */
    public void attFileRevise(DynamicObject[] attFiles) {
        new HRBaseServiceHelper("wtp_attfilebase").update(attFiles);
    }

    /**
     * 修订定时档案：在原版本上保存修改，不产生新版本
     *
     * @param scheduleDys  定时档案版本
     * @param scheduleEnum 定时档案类型
     */
    public void attFileRevise(DynamicObject[] scheduleDys, AttFileScheduleEnum scheduleEnum) {
        new HRBaseServiceHelper(scheduleEnum.getPageId()).update(scheduleDys);
    }
}

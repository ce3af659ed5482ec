/*
 * Saves revisions of attendance files and of their schedule records in place through update,
 * without creating new versions. For each revised non-current file version, the file's current
 * version is also overwritten when its sourcevid points at that version.
 */
package kd.wtc.wtp.business.attfile;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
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
     * 修订考勤档案：在原版本上保存修改，不产生新版本；当前版本取自被修订的版本时随之修订
     *
     * @param attFiles 档案版本
     */
    public void attFileRevise(DynamicObject[] attFiles) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_attfilebase");
        helper.update(attFiles);
        // Keys the history service ignores, plus sourcevid, are not copied, so the current version
        // keeps its own link to the version it came from.
        Set<String> ignoreKeys = WTCHisServiceHelper.getHisIgnoreKeysSet();
        ignoreKeys.add("sourcevid");
        for (DynamicObject attFile : attFiles) {
            DynamicObject current = helper.loadSingle(attFile.getLong("boid"));
            // Only a non-current version whose id equals the current row's sourcevid is mirrored.
            // Revising the current version itself, or an unrelated older version, leaves the
            // current row as saved above.
            if (current != null && !attFile.getBoolean("iscurrentversion") && current.getLong("sourcevid") == attFile.getLong("id")) {
                HRDynamicObjectUtils.copy(attFile, current, ignoreKeys);
                helper.update(new DynamicObject[]{current});
            }
        }
    }

    /**
     * 修订定时档案：在原版本上保存修改，不产生新版本
     *
     * @param scheduleDys  定时档案版本
     * @param scheduleEnum 定时档案类型
     */
    public void attFileRevise(DynamicObject[] scheduleDys, AttFileScheduleEnum scheduleEnum) {
        // The entity updated is the page id of the given schedule type.
        new HRBaseServiceHelper(scheduleEnum.getPageId()).update(scheduleDys);
    }
}

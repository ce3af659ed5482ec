/*
 * Locks and unlocks the personal attendance periods (wtp_perattperiod) of attendance files up to a
 * date. A valid period (busistatus "1") of a file is locked when it starts on or before the file's
 * lock-to date, so the period holding that date counts as locked. Locking sets lockstatus "1" on
 * those periods; unlocking to a date sets lockstatus "0" on the periods that start after it, or on
 * all of the file's periods when the date is null.
 */
package kd.wtc.wtp.business.attperiod;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 人员考勤期间锁定服务
 */
public class AttPeriodService {

    private static final Log LOG = LogFactory.getLog(AttPeriodService.class);

    /**
     * 锁定人员考勤期间
     * @param lockToMap 档案bo和锁定至日期
     */
    public void lockAttPeriod(Map<Long, Date> lockToMap) {
        updateLockStatus(lockToMap, true);
    }

    /**
     * 解锁人员考勤期间
     * @param unLockToMap 档案bo和解锁后的锁定至日期
     */
    public void unLockAttPeriod(Map<Long, Date> unLockToMap) {
        updateLockStatus(unLockToMap, false);
    }

    private void updateLockStatus(Map<Long, Date> map, boolean lock) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_perattperiod");
        DynamicObject[] perAttPeriodDys = helper.loadDynamicObjectArray(new QFilter[]{
                new QFilter("attfileid", "in", map.keySet()), new QFilter("busistatus", "=", "1")});
        // A period is inside the locked range when it starts on or before the file's date.
        DynamicObject[] changedDys = Arrays.stream(perAttPeriodDys).filter(dy -> {
            Date date = map.get(dy.getLong("attfileid"));
            return lock == (date != null && !dy.getDate("startdate").after(date));
        }).toArray(DynamicObject[]::new);
        for (DynamicObject dy : changedDys) {
            dy.set("lockstatus", lock ? "1" : "0");
        }
        helper.save(changedDys);
        LOG.info("AttPeriodService.updateLockStatus lock={}, size={}", lock, changedDys.length);
    }
}

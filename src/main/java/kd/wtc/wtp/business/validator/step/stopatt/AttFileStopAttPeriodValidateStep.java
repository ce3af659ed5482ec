/*
 * Flags stop-attendance rows whose stop date falls in a locked personal attendance period. For
 * each stopped, non-excluded row in the success list, it reads the file's lock-to date from the
 * shared custom map and finds the period that contains that date. It reports an error when the day
 * before the row's bsed lies inside that period, recording it under the row's boid and under its
 * row index.
 */
package kd.wtc.wtp.business.validator.step.stopatt;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.model.period.PerAttPeriod;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.business.validator.ValidateResult;
import kd.wtc.wtp.business.validator.step.AbstractBaseValidateStep;
import kd.wtc.wtp.common.model.attstateinfo.AttStateInfoBO;

/**
 * 停止考勤日期所在人员考勤期间需为未锁定校验
 */
public class AttFileStopAttPeriodValidateStep extends AbstractBaseValidateStep {

    @Override
    protected void initData(ValidateResult validateResult) {

    }

    @Override
    protected void doValidate(ValidateResult validateResult) {
        List<DynamicObject> successDataList = validateResult.getSuccessDataList();
        if (WTCCollections.isEmpty(successDataList)) {
            return;
        }
        Map<String, Object> param = validateResult.getCustomMap();
        // frozeAllInfoMap, perAttPeriod and excludeFileBoIdSet must already be in the custom map
        // before this step runs; initData here loads nothing.
        Map<Long, AttStateInfoBO> frozeAllInfoMap =
            (Map<Long, AttStateInfoBO>) param.get("frozeAllInfoMap");

        Map<Long, List<PerAttPeriod>> perAttPeriodMapGroupByFileBoId =
            (Map<Long, List<PerAttPeriod>>) param.get("perAttPeriod");

        Set<Long> excludeFileBoIdSet = (Set<Long>) param.get("excludeFileBoIdSet");

        Long fileBoId;
        Map<Long, Set<String>> errMsgMap = validateResult.getErrMsgMap();
        Map<Integer, Set<String>> tipsMap = validateResult.getErrTipsMap();

        Set<String> msgSet;
        Set<String> tipsSet;
        for (int i = 0; i < successDataList.size(); i++) {
            DynamicObject dy = successDataList.get(i);
            if (!AttStatusEnum.ATT_STOP.getCode().equals(dy.getString("atttag.attendstatus"))) {
                continue;
            }
            fileBoId = dy.getLong("boid");

            //排除的档案不校验
            if (excludeFileBoIdSet.contains(fileBoId)){
                continue;
            }

            // A message set is registered for every checked boid even when no error follows, so
            // the map can hold empty sets.
            msgSet = errMsgMap.get(fileBoId);
            if (WTCCollections.isEmpty(msgSet)) {
                msgSet = new HashSet<>(2);
                errMsgMap.put(fileBoId, msgSet);
            }

            AttStateInfoBO attStateInfoBO = frozeAllInfoMap.get(fileBoId);
            Date lockToDate = attStateInfoBO.getLockTo();
            // Without a lock-to date nothing is locked, so the row passes.
            if (lockToDate == null){
                continue;
            }
            List<PerAttPeriod> perAttPeriodList = perAttPeriodMapGroupByFileBoId.get(fileBoId);
            // Picks any period that encloses the lock-to date, with both the begin and end dates
            // inclusive.
            Optional<PerAttPeriod> any =
                perAttPeriodList.stream().filter(d -> d != null && d.getPerAttBeginDate().compareTo(lockToDate) <= 0 && d.getPerAttEndDate().compareTo(lockToDate) >= 0).findAny();

            if (!any.isPresent()){
                continue;
            }
            PerAttPeriod perAttPeriod = any.get();
            Date bsed = dy.getDate("bsed");
            // The stop date is taken as the day before bsed. Example: with a period from day 1 to
            // day 31, a bsed of day 15 gives day 14, which is inside, so the error is raised. A
            // bsed of day 1 of the next period gives day 31, which is not before the end date, so
            // the row passes.
            Date fileBseDate = WTCDateUtils.addDays(bsed, -1);
            if (fileBseDate.compareTo(perAttPeriod.getPerAttBeginDate()) < 0 || !fileBseDate.before(perAttPeriod.getPerAttEndDate())) {
                continue;
            }

            String msg = ResManager.loadKDString("停止考勤日期所在人员考勤期间为锁定状态，请先解锁再操作。", "AttFileStopAttPeriodValidateStep_1", "wtc-wtp-business", new Object[]{});
            // Tips are keyed by the row index i in successDataList, not by boid.
            tipsSet = tipsMap.get(i);
            if (WTCCollections.isEmpty(tipsSet)) {
                tipsSet = new HashSet<>(2);
                tipsMap.put(i, tipsSet);
            }
            msgSet.add(msg);
            tipsSet.add(msg);
        }
    }

    @Override
    protected void releaseInitData(ValidateResult validateResult) {

    }
}

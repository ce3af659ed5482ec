/*
 * Rejects stopping attendance for a file that still has business data after the stop date. For
 * each stopped, non-excluded row in the success list, it asks AttFileHelper.callIfHasBusinessData
 * for a message, passing the row and its atttag id. It records any non-empty message under the
 * row's boid and under its row index.
 */
package kd.wtc.wtp.business.validator.step.stopatt;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtp.business.attfile.AttFileHelper;
import kd.wtc.wtp.business.validator.ValidateResult;
import kd.wtc.wtp.business.validator.step.AbstractBaseValidateStep;

/**
 * description:停止考勤业务，如果存在生效日期(停止考勤日期）之后日期存在档案的业务数据，则无法停止考勤
 */
public class StopDateAfterHaveBillDataValidateStep extends AbstractBaseValidateStep {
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
        // excludeFileBoIdSet must already be in the custom map; this step loads nothing in
        // initData.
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

            // The boid's message set is created before the check, so a boid without errors still
            // ends up with an empty set.
            msgSet = errMsgMap.get(fileBoId);
            if (WTCCollections.isEmpty(msgSet)) {
                msgSet = new HashSet<>(2);
                errMsgMap.put(fileBoId, msgSet);
            }

            long attStatusId = WTCDynamicObjectUtils.getBaseDataId(dy, "atttag");
            // The returned text is the error itself; the row fails only when that text is
            // non-empty.
            final String msg = AttFileHelper.callIfHasBusinessData(dy, attStatusId);

            // Like the message set, the tip set for index i is created even when no message is
            // added.
            tipsSet = tipsMap.get(i);
            if (WTCCollections.isEmpty(tipsSet)) {
                tipsSet = new HashSet<>(2);
                tipsMap.put(i, tipsSet);
            }
            if (WTCStringUtils.isNotEmpty(msg)) {
                msgSet.add(msg);
                tipsSet.add(msg);
            }
        }
    }

    @Override
    protected void releaseInitData(ValidateResult validateResult) {
    }
}

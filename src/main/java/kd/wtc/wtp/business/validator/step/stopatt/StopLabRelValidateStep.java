/*
 * Checks that a stop-attendance row belongs to an employee whose employment has ended, and that
 * the stop date comes after the employment end date. initData fetches the hrpi_empentrel records
 * for every row in the check list in one batch call and stores a summary per employee in the
 * custom map under labrelstatusprd_stop. doValidate reads that summary for stopped, non-excluded
 * success rows. releaseInitData then removes the key from the ValidateResult shared with other
 * steps.
 */
package kd.wtc.wtp.business.validator.step.stopatt;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.mservice.HRPIMServiceImpl;
import kd.wtc.wtbs.common.enums.file.AttStatusEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtp.business.validator.ValidateResult;
import kd.wtc.wtp.business.validator.step.AbstractBaseValidateStep;
import kd.wtc.wtp.common.constants.AttFileConstants;

/**
 * 停止考勤日期需晚于用工结束日期，用工结束日期不存在为错误
 */
public class StopLabRelValidateStep extends AbstractBaseValidateStep {

    @Override
    protected void initData(ValidateResult validateResult) {
        // With no rows to check, nothing is fetched and the key is never put, which makes
        // doValidate return early.
        if (WTCCollections.isEmpty(validateResult.getCheckDataList())) {
            return;
        }
        List<DynamicObject> checkDataList = validateResult.getCheckDataList();
        // 用工结束日期
        Map<Long, Map<String, Object>> hrPiEmpEntrElCheckMap = Maps.newHashMapWithExpectedSize(checkDataList.size());

        // Ids come from the check list, not the success list, so the summary covers every
        // candidate row.
        List<Long> employeeIdList =
            checkDataList.stream().map(d -> WTCDynamicObjectUtils.getBaseDataId(d, "employee")).collect(Collectors.toList());
        List<Map<String, Object>> employeeDataMapList =
            HRPIMServiceImpl.getInstance().listBatchEmployeeAttachs(employeeIdList, null, "hrpi_empentrel");

        for (Map<String, Object> hrPiEmpEntrElMap : employeeDataMapList) {
            // Each summary holds labrelstatusprd_stop, false by default. It holds enddate only
            // when the relationship status id equals LABRELSTATUSPRD_STOP_ID, so a stored end date
            // always comes with a stopped status.
            Map<String, Object> res = Maps.newHashMapWithExpectedSize(2);
            res.put("labrelstatusprd_stop", Boolean.FALSE);
            if (hrPiEmpEntrElMap != null && AttFileConstants.LABRELSTATUSPRD_STOP_ID.equals(hrPiEmpEntrElMap.get("labrelstatusprd_id"))) {
                res.put("labrelstatusprd_stop", Boolean.TRUE);
                res.put("enddate", hrPiEmpEntrElMap.get("enddate"));
            }
            // Records without an employee value are dropped; if an employee appears twice, the
            // last record wins.
            if (hrPiEmpEntrElMap != null && hrPiEmpEntrElMap.get("employee") != null) {
                hrPiEmpEntrElCheckMap.put((Long)hrPiEmpEntrElMap.get("employee"), res);
            }
        }
        Map<String, Object> customMap = validateResult.getCustomMap();
        customMap.put("labrelstatusprd_stop", hrPiEmpEntrElCheckMap);
    }

    @Override
    protected void doValidate(ValidateResult validateResult) {
        List<DynamicObject> successDataList = validateResult.getSuccessDataList();
        if (WTCCollections.isEmpty(successDataList)) {
            return;
        }
        Map<String, Object> param = validateResult.getCustomMap();
        Map<Long, Map<String, Object>> hrPiEmpEntrElCheckMap =
            (Map<Long, Map<String, Object>>)param.get("labrelstatusprd_stop");
        // Without summaries, no row is checked and no message is produced.
        if (WTCCollections.isEmpty(hrPiEmpEntrElCheckMap)) {
            return;
        }
        Set<Long> excludeFileBoIdSet = (Set<Long>) param.get("excludeFileBoIdSet");

        Map<Integer, Set<String>> tipsMap = validateResult.getErrTipsMap();
        Map<Long, Set<String>> errMsgMap = validateResult.getErrMsgMap();
        Set<String> msgSet;
        Long fileBoId;
        Set<String> tipsSet;
        Date bSed;
        for (int i = 0; i < successDataList.size(); i++) {
            DynamicObject dy = successDataList.get(i);
            if (!AttStatusEnum.ATT_STOP.getCode().equals(dy.getString("atttag.attendstatus"))) {
                continue;
            }
            fileBoId = dy.getLong("boid");
            bSed = dy.getDate("bsed");
            //排除的档案不校验
            if (excludeFileBoIdSet.contains(fileBoId)){
                continue;
            }
            msgSet = errMsgMap.get(fileBoId);
            if (WTCCollections.isEmpty(msgSet)) {
                msgSet = new HashSet<>(2);
                errMsgMap.put(fileBoId, msgSet);
            }
            Long employeeId = dy.getLong("employee.id");
            Map<String, Object> checkEmp = hrPiEmpEntrElCheckMap.get(employeeId);
            // An employee with no fetched record gets no message, although its empty message set
            // was already registered.
            if(WTCCollections.isEmpty(checkEmp)){
                continue;
            }
            Object empEndDateObj = checkEmp.get("enddate");
            tipsSet = tipsMap.get(i);
            if (WTCCollections.isEmpty(tipsSet)) {
                tipsSet = new HashSet<>(2);
                tipsMap.put(i, tipsSet);
            }
            //未用工终止或用工结束日期为空
            if (Boolean.FALSE.equals(checkEmp.get("labrelstatusprd_stop")) || empEndDateObj == null){
                String msg = ResManager.loadKDString("该人员未用工终止，不允许停止考勤。", "AttFileStopLabRelValidateStep_1", "wtc-wtp-business", new Object[]{});
                msgSet.add(msg);
                tipsSet.add(msg);
            }
            //用工结束日期不为空
            if (empEndDateObj != null) {
                Date empEndDate = (Date)empEndDateObj;
                String empEndDateStr = WTCInteDateUtil.formatDateBySysTzAndUserFmt(empEndDate);
                // The stop date must be strictly later. Example: with an end date of day 10, a
                // bsed of day 10 is not after it and fails, and the message shows the formatted
                // end date; a bsed of day 11 passes.
                if (!(bSed.after(empEndDate))) {
                    String msg = ResManager.loadKDString("停止考勤的生效日期只能晚于用工结束日期{0}。", "AttFileStopLabRelValidateStep_2", "wtc-wtp-business", new Object[]{empEndDateStr});
                    msgSet.add(msg);
                    tipsSet.add(msg);
                }
            }
        }
    }

    @Override
    protected void releaseInitData(ValidateResult validateResult) {
        // Drops the summary put by initData so it does not stay in the shared custom map after
        // this step.
        Map<String, Object> customMap = validateResult.getCustomMap();
        customMap.remove("labrelstatusprd_stop");
    }
}

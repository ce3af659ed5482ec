/*
 * Reverses a quit by writing a file version that repeats the version that was active before
 * attendance stopped. dataMapping takes the non-current versions of the file being reverted, sorts
 * them newest first, and copies the second one into a new record. That record gets the first
 * version's start date and the wrapper's revert end date. coordinationExecute saves it through
 * updateAttFile and, on success, records the reverted file bo id in the wrapper.
 */
package kd.wtc.wtp.business.coordination.impl;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtp.business.attfile.AttFileHelper;
import kd.wtc.wtp.business.coordination.helper.CoordinationHelper;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;

/**
 * 离职撤回协作：停止考勤的档案从停止日起还原为停止前的版本
 */
public class QuitRollbackCoordination extends AttFileCoordination {

    @Override
    public Map<String, List<DynamicObject>> dataMapping(DynamicObject messageDy, TranChangeWrapper tranChangeWrapper) {
        // 档案版本按生效日期降序：停止考勤的版本在前，停止前的版本其次
        List<DynamicObject> versions = CoordinationHelper.getInstance().queryAttListByBoId(tranChangeWrapper.getRevertAttFileBoId())
                .stream().filter(dy -> !dy.getBoolean("iscurrentversion"))
                .sorted(Comparator.comparing((DynamicObject dy) -> dy.getDate("bsed")).reversed()).collect(Collectors.toList());
        // With fewer than two non-current versions there is no earlier version to copy. The empty
        // map then makes coordinationExecute return an empty list.
        if (versions.size() < 2) {
            return Collections.emptyMap();
        }
        // A fresh record is filled in below, so the stored prior version itself is left untouched.
        DynamicObject revertAttFile = new HRBaseServiceHelper("wtp_attfilebase").generateEmptyDynamicObject();
        // Copies every field except those in getHisIgnoreKeysSet from the prior version, which is
        // index 1.
        HRDynamicObjectUtils.copy(versions.get(1), revertAttFile, WTCHisServiceHelper.getHisIgnoreKeysSet());
        // The copy starts on the stopped version's start date. If attendance stopped on day S, the
        // prior content applies again from day S on, up to getRevertAttFileEndDate.
        revertAttFile.set("bsed", versions.get(0).getDate("bsed"));
        revertAttFile.set("bsled", tranChangeWrapper.getRevertAttFileEndDate());
        return Collections.singletonMap(ATT_FILE, Collections.singletonList(revertAttFile));
    }

    @Override
    public List<OperationResult> coordinationExecute(DynamicObject messageDy, TranChangeWrapper tranChangeWrapper,
                                                     Map<String, List<DynamicObject>> dyMap) {
        List<DynamicObject> attFiles = dyMap.get(ATT_FILE);
        if (attFiles == null) {
            return Collections.emptyList();
        }
        OperationResult operationResult = updateAttFile(attFiles, messageDy, tranChangeWrapper);
        if (operationResult.isSuccess()) {
            // 记录还原的档案
            tranChangeWrapper.setRollbackResult(new HashMap<>(AttFileHelper.processingDiscardReturnResults(
                    Collections.singletonList(tranChangeWrapper.getRevertAttFileBoId()))));
        }
        return Collections.singletonList(operationResult);
    }
}

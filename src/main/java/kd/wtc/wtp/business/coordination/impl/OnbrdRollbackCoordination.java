/*
 * Handles an onboarding rollback by discarding the attendance files linked to the person.
 * dataMapping collects the distinct file bo ids from the person's file versions and loads those
 * file records. coordinationExecute asks the executor to discard them. On success it stores the
 * processed discard results for the successful ids in the wrapper.
 */
package kd.wtc.wtp.business.coordination.impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.business.attfile.AttFileHelper;
import kd.wtc.wtp.business.coordination.execute.CoordinationOperateExecutor;
import kd.wtc.wtp.business.coordination.helper.CoordinationHelper;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;

/**
 * 入职撤回协作：废弃人员的当前考勤档案
 */
public class OnbrdRollbackCoordination extends AttFileCoordination {

    @Override
    public Map<String, List<DynamicObject>> dataMapping(DynamicObject messageDy, TranChangeWrapper tranChangeWrapper) {
        // 人员的档案版本所属档案的当前版本
        Object[] fileBoIds = CoordinationHelper.getInstance().queryAttListByPersonId(tranChangeWrapper.getPersonId())
                .stream().map(dy -> dy.get("boid")).distinct().toArray();
        List<DynamicObject> currentAttFiles = Arrays.asList(new HRBaseServiceHelper("wtp_attfilebase").loadDynamicObjectArray(fileBoIds));
        return Collections.singletonMap(ATT_FILE, currentAttFiles);
    }

    @Override
    public List<OperationResult> coordinationExecute(DynamicObject messageDy, TranChangeWrapper tranChangeWrapper,
                                                     Map<String, List<DynamicObject>> dyMap) {
        OperationResult operationResult = CoordinationOperateExecutor.getInstance().discardAttFile(messageDy, tranChangeWrapper, dyMap.get(ATT_FILE));
        if (operationResult.isSuccess()) {
            // 记录废弃的档案
            List<Long> fileBoIds = operationResult.getSuccessPkIds().stream().map(id -> (Long) id).collect(Collectors.toList());
            // Wrapped in a new HashMap, so the wrapper holds its own map rather than the helper's
            // return value.
            tranChangeWrapper.setRollbackResult(new HashMap<>(AttFileHelper.processingDiscardReturnResults(fileBoIds)));
        }
        return Collections.singletonList(operationResult);
    }
}

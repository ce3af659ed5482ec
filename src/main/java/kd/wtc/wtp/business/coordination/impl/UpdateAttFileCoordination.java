/*
 * Turns one personnel change into an attendance-file update and then carries it out. dataMapping
 * either renames the current file in place (name-only sync) or builds a fresh attendance-file
 * object copied from it, with new start and end dates and, for resignations, a leave attendance
 * tag. It returns the result under the ATT_FILE key. coordinationExecute must get that same map.
 * On the name-only path it revises the files and then runs the attend-person coordination from
 * CoordinationDefaultFactory; otherwise it stamps the source type and passes the list to the
 * inherited updateAttFile.
 */
package kd.wtc.wtp.business.coordination.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.common.enums.AttendEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtp.business.attfile.AttFileServiceImpl;
import kd.wtc.wtp.business.coordination.ICoordination;
import kd.wtc.wtp.business.coordination.helper.CoordinationHelper;
import kd.wtc.wtp.business.coordination.wrapper.TranChangeWrapper;

public class UpdateAttFileCoordination extends AttFileCoordination {

    private static final Log LOG = LogFactory.getLog(UpdateAttFileCoordination.class);

    @Override
    public Map<String, List<DynamicObject>> dataMapping(DynamicObject dy, TranChangeWrapper tranChangeWrapper) {
        // initCurrentFile may return null; dataMapping then returns an empty map and
        // coordinationExecute adds no result.
        DynamicObject currentAttFile = initCurrentFile(tranChangeWrapper);
        String msgSubNo = tranChangeWrapper.getMsgSubNo();
        //新建考勤档案，修改结束时间，人员信息调整开始
        Map<String, List<DynamicObject>> dyMap = Maps.newHashMapWithExpectedSize(1);
        if (currentAttFile != null) {
            CoordinationHelper instance = CoordinationHelper.getInstance();
            //根据onlySyncName的值判断是否是仅做姓名同步。
            if (tranChangeWrapper.getOnlySyncName() && instance.actionTypeIsPersonInfoMdf(tranChangeWrapper.getActionTypeId())) {
                // 仅做姓名同步
                currentAttFile.set("name", tranChangeWrapper.getHrPiPerson().get("name"));
                // Both name fields are set on the current file itself, not on a copy, so the
                // returned object keeps its existing dates and id.
                currentAttFile.set("textname", tranChangeWrapper.getHrPiPerson().get("name"));
                dyMap.put(ATT_FILE, Collections.singletonList(currentAttFile));
                return dyMap;
            }
            /*
            这么做可以针对UpdateAttFile创建一个原始考勤档案
             */
            HRBaseServiceHelper attFileServiceHelper = new HRBaseServiceHelper("wtp_attfilebase");
            // The update starts from an empty wtp_attfilebase object. Keys in
            // WTCHisServiceHelper.getHisIgnoreKeysSet() are not copied and keep the empty object's
            // values.
            DynamicObject updateAttFile = attFileServiceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(currentAttFile, updateAttFile, WTCHisServiceHelper.getHisIgnoreKeysSet());
            // Resignation is tested first. An action that is both a resignation and a person-info
            // change gets the leave tag, but its name is not refreshed.
            if (instance.isResign(tranChangeWrapper.getActionTypeId(), tranChangeWrapper.getMsgSubNo())) {
                // 离职转编制考勤状态默认为离职
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("wtbd_attendtag");
                DynamicObject attend = hrBaseServiceHelper.loadSingle(AttendEnum.LEAVE.getId());
                updateAttFile.set("atttag", attend);
            } else if (instance.actionTypeIsPersonInfoMdf(tranChangeWrapper.getActionTypeId())) {
                //人员信息调整  考勤姓名保持一致
                updateAttFile.set("name", tranChangeWrapper.getHrPiPerson().get("name"));
            }

            LOG.info("coordination log attFileId: {0} endDate: {1}", currentAttFile.getLong("id"),
                    currentAttFile.getDate("enddate"));
            // getEffectTime is null when no effect time was set. bsled keeps the old end date, so
            // the new record runs from the effect date to where the current one ended.
            updateAttFile.set("bsed", tranChangeWrapper.getEffectTime());
            updateAttFile.set("bsled", currentAttFile.getDate("enddate"));
            dyMap.put(ATT_FILE, Collections.singletonList(updateAttFile));
        }
        return dyMap;
    }

    @Override
    public List<OperationResult> coordinationExecute(DynamicObject messageDy, TranChangeWrapper tranChangeWrapper, Map<String, List<DynamicObject>> dyMap) {
        List<OperationResult> resultList = Lists.newArrayListWithExpectedSize(1);
        // The same test as in dataMapping: the flag and a person-info action type.
        if (tranChangeWrapper.getOnlySyncName() && CoordinationHelper.getInstance().actionTypeIsPersonInfoMdf(tranChangeWrapper.getActionTypeId())) {//姓名变更
            return handleOnlySyncName(messageDy, tranChangeWrapper, dyMap, resultList);
        } else {
            if (WTCCollections.isNotEmpty(dyMap)) {
                List<DynamicObject> attFileList = dyMap.get(ATT_FILE);
                if (WTCCollections.isNotEmpty(attFileList)) {
                    // sourcetype is overwritten only when msgSubNo is non-empty; otherwise the
                    // value copied from the current file stays.
                    if (WTCStringUtils.isNotEmpty(tranChangeWrapper.getMsgSubNo())) {
                        for (DynamicObject dynamicObject : attFileList) {
                            dynamicObject.set("sourcetype", tranChangeWrapper.getMsgSubNo());
                        }
                    }
                    // The whole list is handled by a single updateAttFile call and yields one
                    // result.
                    resultList.add(updateAttFile(attFileList, messageDy, tranChangeWrapper));
                }
            }
        }
        // Empty when dyMap or its ATT_FILE list was empty.
        return resultList;
    }

    /**
     * 处理姓名变更
     */
    private List<OperationResult> handleOnlySyncName(DynamicObject messageDy, TranChangeWrapper tranChangeWrapper, Map<String, List<DynamicObject>> dyMap, List<OperationResult> resultList) {
        // When no files were mapped, checkOperationResult has already added a failed result, so
        // the caller still gets one entry.
        List<DynamicObject> attFiles = checkOperationResult(dyMap, resultList);
        if (CollectionUtils.isEmpty(attFiles)) {
            return resultList;
        }
        try {
            //修订考勤档案
            AttFileServiceImpl.getInstance().attFileRevise(attFiles.toArray(new DynamicObject[0]));

            //修订考勤人员
            CoordinationDefaultFactory factory = new CoordinationDefaultFactory();
            ICoordination iCoordination = factory.makeAttendPersonCoordination(tranChangeWrapper);
            // clear() empties the caller's map, which is the same object. The reassignment that
            // follows only changes the local variable, so the caller sees an empty map afterwards.
            dyMap.clear();
            dyMap = iCoordination.dataMapping(messageDy, tranChangeWrapper);
            List<OperationResult> operationResultList = iCoordination.coordinationExecute(messageDy, tranChangeWrapper, dyMap);
            resultList.addAll(operationResultList);
            return resultList;
        } catch (Exception ex) {
            LOG.error("UpdateAttFileCoordination#handleOnlySyncName#error", ex);
            throw new KDBizException("UpdateAttFileCoordination#handleOnlySyncName#error");
        }
    }

    /**
     * 检查修订考勤档案结果
     */
    private List<DynamicObject> checkOperationResult(Map<String, List<DynamicObject>> dyMap, List<OperationResult> resultList) {
        // May be null as well as empty; both count as a failed revision.
        List<DynamicObject> attFiles = dyMap.get(ATT_FILE);
        if (CollectionUtils.isEmpty(attFiles)) {
            //修订失败  直接返回
            OperationResult operationResult = new OperationResult();
            // The failed result carries no message, only success = false.
            operationResult.setSuccess(false);
            resultList.add(operationResult);
        }
        return attFiles;
    }
}

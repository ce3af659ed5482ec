/*
 * Reads attendance confirmation records (wtam_attconrecord) and changes their data status.
 * queryAttConfirmRecordModelList turns a query parameter into filters: the file boids, overlap
 * with a date range, effective records only unless asked otherwise, and a custom filter. It loads
 * the matching rows and turns each into an AttConfirmRecordModel through toModel.
 * updateDataStatusAttConfirmRecord loads the rows matching one filter, sets each row's datastatus
 * to the given code, writes them back with update and returns their ids. The instance comes from
 * the application context through getInstance, and it keeps no state besides the logger.
 */
package kd.wtc.wtp.business.attconfirm.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordModeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordStatusEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConRecordTypeEnum;
import kd.wtc.wtp.common.enums.attconfirm.AttConfirmDataStatusEnum;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordModel;
import kd.wtc.wtp.common.model.attconfirm.AttConfirmRecordQueryParam;

/**
 * 考勤确认记录（wtam_attconrecord）查询与数据状态更新
 */
public class AttConfirmQueryServiceImpl {

    private static final Log LOG = LogFactory.getLog(AttConfirmQueryServiceImpl.class);

    public static AttConfirmQueryServiceImpl getInstance() {
        return WTCAppContextHelper.getBean(AttConfirmQueryServiceImpl.class);
    }

    /**
     * 查询考勤确认记录：档案boid、与日期范围有交集、自定义条件；默认只查有效记录
     */
    public List<AttConfirmRecordModel> queryAttConfirmRecordModelList(AttConfirmRecordQueryParam queryParam) {
        // The boid filter and the date-overlap filter on startdate and enddate are always added.
        // The effective-status filter is added only when queryNotEffect is false, and the custom
        // filter goes last.
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("attfile", "in", queryParam.getAttFileBoIdSet()));
        qFilters.add(WTCHisServiceHelper.getDateQFilter(queryParam.getStartDate(), queryParam.getEndDate(), "startdate", "enddate"));
        if (!queryParam.isQueryNotEffect()) {
            qFilters.add(new QFilter("datastatus", "=", AttConfirmDataStatusEnum.EFFECT.getCode()));
        }
        qFilters.add(queryParam.getCustomQFilter());
        DynamicObject[] recordDys = new HRBaseServiceHelper("wtam_attconrecord").loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));
        // Each loaded row becomes one model through toModel, in load order.
        return Arrays.stream(recordDys).map(this::toModel).collect(Collectors.toList());
    }

    /**
     * 把符合条件的考勤确认记录的数据状态改为 dataStatus
     * @return 被更新的记录id
     */
    public List<Long> updateDataStatusAttConfirmRecord(QFilter qFilter, AttConfirmDataStatusEnum dataStatus) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("wtam_attconrecord");
        // Every row matching the filter is loaded, changed in memory and written back with one
        // update call. When nothing matches, the arrays stay empty and an empty id list is
        // returned.
        DynamicObject[] recordDys = helper.loadDynamicObjectArray(new QFilter[]{qFilter});
        for (DynamicObject recordDy : recordDys) {
            recordDy.set("datastatus", dataStatus.getCode());
        }
        helper.update(recordDys);
        List<Long> ids = Arrays.stream(recordDys).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        if (LOG.isInfoEnabled()) {
            LOG.info("AttConfirmQueryServiceImpl.updateDataStatusAttConfirmRecord ids:{}", ids);
        }
        return ids;
    }

    /**
     * Type, status, data status and confirm mode go through their enums' getEnumByCode. Reference
     * fields give only their ids through getBaseDataId, and dates are copied as read.
     */
    private AttConfirmRecordModel toModel(DynamicObject dy) {
        AttConfirmRecordModel model = new AttConfirmRecordModel();
        model.setId(dy.getLong("id"));
        model.setType(AttConRecordTypeEnum.getEnumByCode(dy.getString("type")));
        model.setStatus(AttConRecordStatusEnum.getEnumByCode(dy.getString("status")));
        model.setDataStatus(AttConfirmDataStatusEnum.getEnumByCode(dy.getString("datastatus")));
        model.setAttFile(WTCDynamicObjectUtils.getBaseDataId(dy, "attfile"));
        model.setAttFileVersion(WTCDynamicObjectUtils.getBaseDataId(dy, "attfilevid"));
        model.setPerAttPeriod(WTCDynamicObjectUtils.getBaseDataId(dy, "perattperiod"));
        model.setStartDate(dy.getDate("startdate"));
        model.setEndDate(dy.getDate("enddate"));
        model.setReceiver(WTCDynamicObjectUtils.getBaseDataId(dy, "receiver"));
        model.setConFirmer(WTCDynamicObjectUtils.getBaseDataId(dy, "confirmer"));
        model.setConfirmMode(AttConRecordModeEnum.getEnumByCode(dy.getString("confirmmode")));
        model.setConfirmTime(dy.getDate("confirmtime"));
        model.setRevoker(WTCDynamicObjectUtils.getBaseDataId(dy, "revoker"));
        model.setRevokeTime(dy.getDate("revoketime"));
        model.setCreateTime(dy.getDate("createtime"));
        return model;
    }
}

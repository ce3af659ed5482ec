/*
 * Collects the business data that ties attendance files down, by data key: original sign cards
 * (signCardData) and the leave (vaBillData), batch leave (batchVaBillData), trip (tpBillData),
 * overtime (otBillData) and supplement-sign (supBillData) bills of the files, plus shift-swap bills
 * (swsBillData) when asked for. Bills and sign cards name their file by the file's boid in
 * "attfile". The stop-attendance check keeps only the data in a date range; the discard check
 * takes all of it.
 */
package kd.wtc.wtp.business.attfile;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtp.common.constants.AttFileConstants;
import kd.wtc.wtp.common.enums.FileCheckBusDataEnum;

/**
 * 考勤档案关联业务数据检查
 */
public class AttFileCheckService {

    public static AttFileCheckService getInstance() {
        return WTCAppContextHelper.getBean(AttFileCheckService.class);
    }

    /**
     * 档案的全部业务数据（废弃校验）
     *
     * @param fileBoIds 档案BoId
     * @return 数据类型 -> 业务数据
     */
    public Map<String, List<DynamicObject>> getCheckDataMap(List<Long> fileBoIds) {
        return getStopAttCheckDataMap(fileBoIds, false, null, null);
    }

    /**
     * 档案在日期范围内的业务数据（停止考勤校验），日期为空时不限
     *
     * @param fileBoIds 档案BoId
     * @param containSwShift 是否包含调班单
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 数据类型 -> 业务数据
     */
    public Map<String, List<DynamicObject>> getStopAttCheckDataMap(List<Long> fileBoIds, boolean containSwShift,
        Date startDate, Date endDate) {
        Map<String, List<DynamicObject>> checkDataMap = new LinkedHashMap<>(8);
        checkDataMap.put(FileCheckBusDataEnum.SIGN_CARD.getCode(),
            queryData(AttFileConstants.SIGN_CARD_ENTITY, "signtime", "signtime", fileBoIds, startDate, endDate));
        checkDataMap.put(FileCheckBusDataEnum.VA.getCode(), queryBill(BillTypeEnum.VACATIONBILL, fileBoIds, startDate, endDate));
        checkDataMap.put("batchVaBillData", queryBill(BillTypeEnum.VACATIONBILLBATCH, fileBoIds, startDate, endDate));
        checkDataMap.put(FileCheckBusDataEnum.BUS.getCode(), queryBill(BillTypeEnum.EVECTIONBILL, fileBoIds, startDate, endDate));
        checkDataMap.put(FileCheckBusDataEnum.OT.getCode(), queryBill(BillTypeEnum.OVERTIMEBILL, fileBoIds, startDate, endDate));
        checkDataMap.put(FileCheckBusDataEnum.SUP.getCode(), queryBill(BillTypeEnum.SUPPLEMENTBILL, fileBoIds, startDate, endDate));
        if (containSwShift) {
            checkDataMap.put(FileCheckBusDataEnum.SWS.getCode(),
                queryBill(BillTypeEnum.ADJUSTMENTBILL, fileBoIds, startDate, endDate));
        }
        return checkDataMap;
    }

    private List<DynamicObject> queryBill(BillTypeEnum billType, List<Long> fileBoIds, Date startDate, Date endDate) {
        return queryData(billType.getBillEntity(), "startdate", "enddate", fileBoIds, startDate, endDate);
    }

    /**
     * 档案的数据，与日期范围有交集的
     */
    private List<DynamicObject> queryData(String entity, String startField, String endField, List<Long> fileBoIds,
        Date startDate, Date endDate) {
        QFilter filter = new QFilter("attfile", "in", fileBoIds);
        if (endDate != null) {
            filter.and(startField, "<=", endDate);
        }
        if (startDate != null) {
            filter.and(endField, ">=", startDate);
        }
        return Arrays.asList(new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[] {filter}));
    }
}

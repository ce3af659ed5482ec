/*
 * Recomputes personal attendance periods for the files of one task shard. executePerPeriodTask
 * loads in bulk each file's current version, its period-scheme schedules, the scheme entries, the
 * stored valid periods and the storage-to date. For each file it then runs genPerPeriodEntities,
 * markStorage and compareWithStored in that order, since the comparison depends on the storage
 * flags already being set. The changes for all files, together with a FILE_VERSION cut request for
 * the files processed, go to PeriodServiceHelper in one savePerPeriodDynData call. Skipped files
 * are left out of both the changes and the cut request.
 */
package kd.wtc.wtp.business.attperiod.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.task.executor.WTCTaskParam;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.attperiod.PerAttPeriodQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.business.web.file.schedule.AttFileScheduleServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleEnum;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.log.WTCLogFactory;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.model.attfile.AttFileScheduleQueryParam;
import kd.wtc.wtbs.common.model.period.PerAttPeriodQueryParam;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.business.attperiod.PeriodServiceHelper;
import kd.wtc.wtp.business.attperiod.task.model.PerPeriodEntity;
import kd.wtc.wtp.business.attperiod.task.model.PeriodTaskDetail;
import kd.wtc.wtp.business.cumulate.calculate.util.CheckUtils;
import kd.wtc.wtp.enums.attperiod.PeriodCutTypeEnum;

/**
 * 人员考勤期间计算：按分片中的考勤档案，根据档案的考勤期间方案和档案日期生成人员考勤期间，
 * 与已有的有效期间比较后新增、更新入账标识或失效，并重建切分数据
 */
public class PeriodTaskHandleService {

    private static final Log LOG = WTCLogFactory.getLog(PeriodTaskHandleService.class);

    public static PeriodTaskHandleService getInstance() {
        return WTCAppContextHelper.getBean(PeriodTaskHandleService.class);
    }

    public void executePerPeriodTask(RequestContext requestContext, WTCTaskParam taskParams) {
        // LinkedHashSet keeps the shard order and drops repeated boids, so each file is handled
        // once.
        Set<Long> fileBoIds = taskParams.getTaskShardingDetails().stream()
                .map(detail -> ((PeriodTaskDetail) detail).getAttFileBoId()).collect(Collectors.toCollection(LinkedHashSet::new));
        // 档案当前版本
        AttFileQueryParam fileQueryParam = new AttFileQueryParam();
        fileQueryParam.setAuthCheck(false);
        fileQueryParam.setBeCurrent(Boolean.TRUE);
        fileQueryParam.setSetBoIds(fileBoIds);
        fileQueryParam.setProperties("id,boid,number,attperson,startdate,enddate");
        // Keyed by boid; if the query returns two rows for one boid, the first one wins.
        Map<Long, DynamicObject> fileMap = AttFileQueryServiceImpl.getInstance().queryAttFiles(fileQueryParam).stream()
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy, (a, b) -> a));
        // 档案的考勤期间方案（时序）
        AttFileScheduleQueryParam scheduleQueryParam = new AttFileScheduleQueryParam();
        scheduleQueryParam.setFileBoIdSet(fileBoIds);
        scheduleQueryParam.setProperties("period,bsed,bsled");
        Map<Long, List<DynamicObject>> scheduleMap = AttFileScheduleServiceImpl.getInstance()
                .queryAttFileSchedule(AttFileScheduleEnum.PERIOD, scheduleQueryParam);
        // Every scheme referenced by any schedule of any file is collected, so each scheme is
        // loaded only once.
        Set<Long> periodIds = scheduleMap.values().stream().flatMap(List::stream)
                .map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "period")).collect(Collectors.toSet());
        // Grouped by scheme id; genPerPeriodEntities reads one period entry per row of each list
        // through the attperiodentry fields.
        Map<Long, List<DynamicObject>> periodEntryMap = PeriodServiceHelper.getInstance().getPeriodByIds(periodIds).stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("id")));
        // 已有的有效期间
        PerAttPeriodQueryParam periodQueryParam = new PerAttPeriodQueryParam();
        periodQueryParam.setAttFileBoIdSet(fileBoIds);
        periodQueryParam.setBusiStatus("1");
        periodQueryParam.setProperties("id,attfileid,periodentry,startdate,enddate,firstnotstorage,laststorage");
        // Only valid periods are compared. A file with no stored period compares against an empty
        // list, so all of its generated periods become inserts.
        Map<Long, List<DynamicObject>> storedMap = PerAttPeriodQueryServiceImpl.getInstance().queryPerAttPeriodDy(periodQueryParam)
                .stream().collect(Collectors.groupingBy(dy -> dy.getLong("attfileid")));
        // 入账日期
        Map<Long, Date> storageToMap = Arrays.stream(new HRBaseServiceHelper("wtp_attstateinfo").queryOriginalArray("fileboid,storageto",
                new QFilter[]{new QFilter("fileboid", "in", fileBoIds)})).filter(dy -> dy.getDate("storageto") != null)
                .collect(Collectors.toMap(dy -> dy.getLong("fileboid"), dy -> dy.getDate("storageto"), (a, b) -> a));

        List<PerPeriodEntity> perPeriodEntityList = new ArrayList<>(16);
        Set<Long> doneFileBoIds = new LinkedHashSet<>(fileBoIds.size());
        for (Long fileBoId : fileBoIds) {
            DynamicObject fileDy = fileMap.get(fileBoId);
            List<DynamicObject> scheduleDys = scheduleMap.get(fileBoId);
            // 档案不存在、无开始日期或无期间方案时跳过
            if (fileDy == null || fileDy.getDate("startdate") == null || CollectionUtils.isEmpty(scheduleDys)) {
                LOG.warn("PeriodTaskHandleService.executePerPeriodTask skip fileBoId:{}, no current file, start date or period schedule", fileBoId);
                continue;
            }
            List<PerPeriodEntity> latestList = genPerPeriodEntities(fileDy, scheduleDys, periodEntryMap);
            // The flags must be set before comparing, because compareWithStored decides whether a
            // stored period needs an update by comparing these flags.
            markStorage(latestList, storageToMap.get(fileBoId));
            perPeriodEntityList.addAll(compareWithStored(latestList, storedMap.getOrDefault(fileBoId, Collections.emptyList())));
            // Only files that get this far have their cut data rebuilt.
            doneFileBoIds.add(fileBoId);
        }
        // With no processed file an empty map is passed, so no cut type is rebuilt.
        Map<PeriodCutTypeEnum, Set<Long>> periodCutTypeEnumSetMap = doneFileBoIds.isEmpty() ? Collections.emptyMap()
                : Collections.singletonMap(PeriodCutTypeEnum.FILE_VERSION, doneFileBoIds);
        PeriodServiceHelper.getInstance().savePerPeriodDynData(perPeriodEntityList, periodCutTypeEnumSetMap);
        if (LOG.isInfoEnabled()) {
            LOG.info("PeriodTaskHandleService.executePerPeriodTask files:{}, periods:{}", doneFileBoIds, perPeriodEntityList.size());
        }
    }

    /**
     * 期间方案每个分录与档案日期、方案生效日期的交集为一个人员考勤期间，按开始日期排序
     */
    private List<PerPeriodEntity> genPerPeriodEntities(DynamicObject fileDy, List<DynamicObject> scheduleDys,
                                                       Map<Long, List<DynamicObject>> periodEntryMap) {
        List<PerPeriodEntity> list = new ArrayList<>(16);
        for (DynamicObject scheduleDy : scheduleDys) {
            long periodId = WTCDynamicObjectUtils.getBaseDataId(scheduleDy, "period");
            // A scheme with no loaded entries contributes no period.
            for (DynamicObject entryDy : periodEntryMap.getOrDefault(periodId, Collections.emptyList())) {
                Date entryBegin = entryDy.getDate("attperiodentry.begindate");
                Date entryEnd = entryDy.getDate("attperiodentry.enddate");
                // An entry missing either bound is skipped instead of producing an open-ended
                // period.
                if (entryBegin == null || entryEnd == null) {
                    continue;
                }
                // Start is the latest of entry begin, schedule bsed and file start. For example,
                // entry 1–31 May, schedule from 10 May and file from 1 January give 10 May.
                Date begin = CheckUtils.getMaxDate(CheckUtils.getMaxDate(entryBegin, scheduleDy.getDate("bsed")),
                        fileDy.getDate("startdate"));
                // End is the earliest of entry end, schedule bsled and file end. Continuing the
                // example, a file ending 20 May gives the period 10–20 May.
                Date end = CheckUtils.getMinDate(CheckUtils.getMinDate(entryEnd, scheduleDy.getDate("bsled")),
                        fileDy.getDate("enddate"));
                // A range with no overlap ends up with begin after end and is dropped.
                if (begin.after(end)) {
                    continue;
                }
                long entryId = entryDy.getLong("attperiodentry.id");
                PerPeriodEntity entity = new PerPeriodEntity();
                entity.setBusinessStatus("1");
                entity.setFileBoId(fileDy.getLong("boid"));
                entity.setFileId(fileDy.getLong("id"));
                entity.setPersonId(WTCDynamicObjectUtils.getBaseDataId(fileDy, "attperson"));
                entity.setAttPeriodId(entryId);
                entity.setPeriodId(periodId);
                entity.setPerAttBeginDate(begin);
                entity.setPerAttEndDate(end);
                // Adding one counts the end day as well, so a period that starts and ends on the
                // same day gets 1 when the day difference is zero.
                entity.setTotalDays(WTCDateUtils.daysBetween(begin, end) + 1);
                // The number is the file number, an underscore, then the entry's period code.
                entity.setNumber(fileDy.getString("number") + "_" + entryDy.getString("attperiodentry.periodcode"));
                list.add(entity);
            }
        }
        // Sorting by begin date lets markStorage treat list positions as time order.
        list.sort(Comparator.comparing(PerPeriodEntity::getPerAttBeginDate));
        return list;
    }

    /**
     * 结束日期不晚于入账日期的期间已入账：最后一个已入账期间、第一个未入账期间打标识
     */
    private void markStorage(List<PerPeriodEntity> list, Date storageTo) {
        // Counts the periods ending on or before storageTo, or 0 when there is no date. The count
        // is then used as an index, which relies on the stored periods being the leading part of
        // the sorted list. For example, periods ending 31 Jan, 28 Feb and 31 Mar with storageTo 28
        // Feb give 2: the second period gets lastStorage and the third firstNotStorage.
        int storedCount = (int) list.stream().filter(e -> storageTo != null && !e.getPerAttEndDate().after(storageTo)).count();
        if (storedCount > 0) {
            list.get(storedCount - 1).setLastStorage(true);
        }
        // When every period is stored, no firstNotStorage flag is set; an empty list sets neither
        // flag.
        if (storedCount < list.size()) {
            list.get(storedCount).setFirstNotStorage(true);
        }
    }

    /**
     * 与已有有效期间比较：新期间新增；相同期间（分录与日期相同）只在入账标识变化时更新；未再生成的已有期间失效
     */
    private List<PerPeriodEntity> compareWithStored(List<PerPeriodEntity> latestList, List<DynamicObject> storedDys) {
        // Stored periods are keyed by entry id, start and end; two stored rows with the same key
        // leave only the later one in the map.
        Map<String, DynamicObject> storedMap = new LinkedHashMap<>(storedDys.size());
        storedDys.forEach(dy -> storedMap.put(key(dy.getLong("periodentry"), dy.getDate("startdate"), dy.getDate("enddate")), dy));
        List<PerPeriodEntity> result = new ArrayList<>(latestList.size());
        for (PerPeriodEntity entity : latestList) {
            // remove both finds the match and consumes it, so the entries left afterwards are
            // stored periods that were not generated again.
            DynamicObject storedDy = storedMap.remove(key(entity.getAttPeriodId(), entity.getPerAttBeginDate(), entity.getPerAttEndDate()));
            if (storedDy == null) {
                result.add(entity);
            } else if (storedDy.getBoolean("firstnotstorage") != entity.isFirstNotStorage()
                    || storedDy.getBoolean("laststorage") != entity.isLastStorage()) {
                // Same period with changed flags: the stored id is reused and the entity is marked
                // as an update. A match with unchanged flags adds nothing to the result.
                entity.setPrimaryId(storedDy.getLong("id"));
                entity.setUpdate(true);
                result.add(entity);
            }
        }
        // Each leftover becomes an entity with status "0" that carries only the stored primary id.
        for (DynamicObject storedDy : storedMap.values()) {
            PerPeriodEntity invalidEntity = new PerPeriodEntity();
            invalidEntity.setPrimaryId(storedDy.getLong("id"));
            invalidEntity.setBusinessStatus("0");
            result.add(invalidEntity);
        }
        return result;
    }

    private static String key(long periodEntryId, Date startDate, Date endDate) {
        // Uses millisecond times, so the same calendar day at a different time of day gives a
        // different key.
        return periodEntryId + "_" + startDate.getTime() + "_" + endDate.getTime();
    }
}

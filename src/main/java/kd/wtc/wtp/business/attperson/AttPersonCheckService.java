/*
 * Checks the "system earliest quota generation date" in each row against attendance file start
 * dates. All persons in the rows are gathered into a single query for current files, grouped by
 * attperson id. Then each row is compared with either its one file's start date or its earliest
 * file's start date, and a localized error message is recorded under that row's number.
 */
package kd.wtc.wtp.business.attperson;

import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Maps;

/**
 * 考勤人员业务校验
 */
public class AttPersonCheckService {

    // 服务实例获取
    public static AttPersonCheckService getInstance() {
        // The instance comes from the application context, not from a constructor call.
        return WTCAppContextHelper.getBean(AttPersonCheckService.class);
    }

    /**
     * 校验“系统最早定额生成日期”与档案开始日期的关系。
     * 入参的key为行号，值为该行的字段数据；
     * 返回结果的key为行号，校验通过为null值，校验失败为错误提示。
     */
    public Map<Integer, String> checkQTFirstEffectDate(Map<Integer, Map<String, String>> otherInfoMap) {

        // 第一步，封装每一行的人员id
        Set<Long> attPersonIds = otherInfoMap.values().stream()
                .map(map -> JSONObject.parseObject(map.get("person"), Long.class))
                .collect(Collectors.toSet());


        //  第二步，批量查询档案和档案的开始日期。
        Map<Long, List<DynamicObject>> existsFileMap = getAttFileMap(attPersonIds);

        // 第三步，错误提示的塞值
        Map<Integer, String> errMap = Maps.newHashMapWithExpectedSize(otherInfoMap.size());
        // Rows are read by index from 0 to size-1, so the row keys must be exactly those
        // consecutive integers.
        for (int i = 0; i < otherInfoMap.size(); i++) {
            Map<String, String> map = otherInfoMap.get(i);
            String currentSaveDateStr = map.get("qtfirsteffectdate");
            // A row with no quota date gets no entry in errMap at all, which is not the same as a
            // null entry.
            if (HRStringUtils.isEmpty(currentSaveDateStr)) {
                continue;
            }
            Date currentSaveDate = JSONObject.parseObject(currentSaveDateStr, Date.class);
            Date currentFileStartDate = JSONObject.parseObject(map.get("startdate"), Date.class);


            Long personId = JSONObject.parseObject(map.get("person"), Long.class);
            List<DynamicObject> existsFileDyList = existsFileMap.get(personId);
            // With exactly one stored file, that file's start date replaces the start date typed
            // in the row. With no stored file, the row's own start date is used.
            if (!CollectionUtils.isEmpty(existsFileDyList) && existsFileDyList.size() == 1) {
                // 只有一份档案时
                currentFileStartDate = existsFileDyList.get(0).getDate("startdate");
            }
            // The date string can parse to null, and such a row counts as passing.
            if (currentSaveDate == null) {
                errMap.put(i, null);
            } else {
                if (CollectionUtils.isEmpty(existsFileDyList) || existsFileDyList.size() == 1) {
                    // Worked example: a quota date on day 5 and a file start on day 10 fail, while
                    // day 10 against day 10 passes. A null start date always passes.
                    if (currentFileStartDate != null && currentSaveDate.compareTo(currentFileStartDate) < 0) {
                        errMap.put(i, ResManager.loadKDString("“系统最早定额生成日期”应晚于等于“档案开始日期”。",
                                "AttPersonCheckService_2", "wtc-wtp-business", new Object[0]));
                    } else {
                        errMap.put(i, null);
                    }
                } else {
                    // 多份档案时与最早一份档案的开始日期比较
                    existsFileDyList.sort(Comparator.comparing(dynamicObject -> dynamicObject.getDate("startdate")));

                    Date firstFileStartDate = existsFileDyList.get(0).getDate("startdate");
                    // When several files exist and the check passes, no entry is added. The
                    // single-file branch puts an explicit null instead.
                    if (firstFileStartDate != null && firstFileStartDate.compareTo(currentSaveDate) > 0) {
                        String tips = ResManager.loadKDString("“系统最早定额生成日期”应晚于或等于员工首份档案的开始日期%s。", "AttPersonCheckService_1", "wtc-wtp-business", new Object[0]);
                        errMap.put(i, String.format(tips, WTCInteDateUtil.formatDateBySysTzAndUserFmt(firstFileStartDate)));
                    }
                }
            }
        }


        return errMap;
    }


    /**
     * Only current files are queried, and only the attperson id and start date are loaded. Persons
     * with no current file are absent from the result map.
     */
    private Map<Long, List<DynamicObject>> getAttFileMap(Set<Long> attPersonIds) {
        AttFileQueryParam queryParam = new AttFileQueryParam(false);
        queryParam.setPersonSetIds(attPersonIds);
        queryParam.setBeCurrent(true);

        queryParam.setProperties("attperson.id, startdate");
        List<DynamicObject> attFiles = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
        return attFiles.stream().collect(Collectors.groupingBy(dy -> dy.getLong("attperson.id")));
    }
}

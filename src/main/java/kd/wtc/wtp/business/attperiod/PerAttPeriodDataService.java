/*
 * Rebuilds one cut type's split data for a set of attendance files. It first deletes the existing
 * rows of that type for those files. It then loads the files' valid personal periods and their
 * non-current file versions and writes one cut row per overlapping period and version pair,
 * clipped to the overlap. Because deletion comes first, running it twice with the same input
 * replaces the rows rather than adding to them.
 */
package kd.wtc.wtp.business.attperiod;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtp.business.cumulate.calculate.util.CheckUtils;
import kd.wtc.wtp.enums.attperiod.PeriodCutTypeEnum;

/**
 * 人员考勤期间切分数据服务：按考勤档案重建有效期间的切分数据（wtp_perattperiodcut）
 */
public class PerAttPeriodDataService {

    private static final Log LOG = LogFactory.getLog(PerAttPeriodDataService.class);

    public static PerAttPeriodDataService getInstance() {
        return WTCAppContextHelper.getBean(PerAttPeriodDataService.class);
    }

    /**
     * 删除档案的该类切分数据，再按档案当前的有效期间重新生成
     * @param entry 切分类型 与 考勤档案boid集合
     * @param cutType 切分类型
     */
    public void saveAndDeleteCutData(Map.Entry<PeriodCutTypeEnum, Set<Long>> entry, PeriodCutTypeEnum cutType) {
        // Only the entry's value is read; the cut type written to each row comes from the separate
        // cutType argument, not from the entry's key.
        Set<Long> fileBoIds = entry.getValue();
        HRBaseServiceHelper cutHelper = new HRBaseServiceHelper("wtp_perattperiodcut");
        cutHelper.deleteByFilter(new QFilter[]{new QFilter("attfileid", "in", fileBoIds),
                new QFilter("cuttype", "=", cutType.getCode())});
        DynamicObject[] periodDys = new HRBaseServiceHelper("wtp_perattperiod").queryOriginalArray(
                "id,attfileid,startdate,enddate", new QFilter[]{new QFilter("attfileid", "in", fileBoIds),
                        new QFilter("busistatus", "=", "1")});
        // 按档案版本切分：期间内每个生效的档案版本一段
        DynamicObject[] fileDys = new HRBaseServiceHelper("wtp_attfilebase").queryOriginalArray("id,boid,bsed,bsled",
                new QFilter[]{new QFilter("boid", "in", fileBoIds), new QFilter("iscurrentversion", "=", Boolean.FALSE)});
        // Capacity assumes about one cut per period; periods covered by several versions simply
        // grow the list.
        List<DynamicObject> cutDys = new ArrayList<>(periodDys.length);
        for (DynamicObject periodDy : periodDys) {
            for (DynamicObject fileDy : fileDys) {
                // The overlap starts at the later of period start and bsed and ends at the earlier
                // of period end and bsled. For example, period 1–31 March and version 10 March–31
                // December give 10–31 March.
                Date start = CheckUtils.getMaxDate(periodDy.getDate("startdate"), fileDy.getDate("bsed"));
                Date end = CheckUtils.getMinDate(periodDy.getDate("enddate"), fileDy.getDate("bsled"));
                // Pairs from different files and pairs that do not overlap are skipped. Every
                // version is tested against every period, so the work grows with their product.
                if (fileDy.getLong("boid") != periodDy.getLong("attfileid") || start.after(end)) {
                    continue;
                }
                DynamicObject cutDy = cutHelper.generateEmptyDynamicObject();
                cutDy.set("perattperiod", periodDy.getLong("id"));
                cutDy.set("attfileid", periodDy.getLong("attfileid"));
                cutDy.set("attfilevid", fileDy.getLong("id"));
                cutDy.set("cuttype", cutType.getCode());
                cutDy.set("startdate", start);
                cutDy.set("enddate", end);
                cutDys.add(cutDy);
            }
        }
        // When nothing overlaps, an empty array is saved, and the old rows are already gone.
        cutHelper.save(cutDys.toArray(new DynamicObject[0]));
        if (LOG.isInfoEnabled()) {
            LOG.info("PerAttPeriodDataService.saveAndDeleteCutData cutType:{}, size:{}", cutType, cutDys.size());
        }
    }
}

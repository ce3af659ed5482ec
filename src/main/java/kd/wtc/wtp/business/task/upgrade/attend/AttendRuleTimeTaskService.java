/*
 * Converts old attendance rules into entries of new rules. getEntryIdAndCustomAttId and
 * getDataRangeData load what convertRuleDyToRuleCal reads. These are the first custom attendance
 * time of each current-version rule entry, and the data-range rows of the rules.
 * convertRuleDyToRuleCal then fills one new entry from one old rule's header, its matching
 * data-range row and the custom times of its entries, so both loads must come before it.
 */
package kd.wtc.wtp.business.task.upgrade.attend;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 考勤规则升级：旧考勤规则转为新规则的分录
 */
public class AttendRuleTimeTaskService {
    private static final Log LOG = LogFactory.getLog(AttendRuleTimeTaskService.class);

    /**
     * 当前版本规则的分录id -> 分录的自定义出勤时间id（取第一个）
     */
    public Map<Long, Long> getEntryIdAndCustomAttId(Set<Long> ruleBoIds) {
        // An entry with no custom time gets no key, so a later lookup for it returns null and adds
        // nothing.
        Map<Long, Long> result = new HashMap<>(16);
        // Rules are matched by boid, and only current versions ("1") are loaded.
        DynamicObject[] rules = new HRBaseServiceHelper("wtp_attendrule").loadDynamicObjectArray(new QFilter[]{
            new QFilter("boid", "in", ruleBoIds), new QFilter("iscurrentversion", "=", "1")});
        for (DynamicObject rule : rules) {
            for (DynamicObject entry : rule.getDynamicObjectCollection("attendruleentity")) {
                DynamicObjectCollection cusTimes = entry.getDynamicObjectCollection("attcustimes");
                if (!cusTimes.isEmpty()) {
                    // Only the first custom time is kept: an entry with times 11 and 12 maps to
                    // 11.
                    result.put(entry.getLong("id"), cusTimes.get(0).getLong("fbasedataid.id"));
                }
            }
        }
        return result;
    }

    /**
     * 规则的数据范围：wtp_datarange中按规则id（attendrule）关联的行
     */
    public DynamicObject[] getDataRangeData(Set<Long> ruleIds) {
        // Rows are matched on attendrule.id, so this takes rule ids, not the boids that
        // getEntryIdAndCustomAttId takes.
        return new HRBaseServiceHelper("wtp_datarange")
            .loadDynamicObjectArray(new QFilter[]{new QFilter("attendrule.id", "in", ruleIds)});
    }

    /**
     * 旧规则转为新规则的第index行分录：出勤配置、出勤时间、出勤天数取自旧规则表头，数据范围取自旧规则的数据范围行，
     * 自定义出勤时间取自旧规则的分录；没有旧规则时分录留空
     */
    public void convertRuleDyToRuleCal(DynamicObject oldRule, DynamicObject newEntry, int index,
        DynamicObject[] dataRangeData, Map<Long, Long> entryIdToCusAttTimeId) {
        // Without an old rule the new entry is left unchanged; only a warning with the index is
        // logged.
        if (oldRule == null) {
            LOG.warn("convertRuleDyToRuleCal no current rule, index: {}", index);
            return;
        }
        newEntry.set("attendconfig", oldRule.get("attendconfigrule"));
        newEntry.set("attendancetime", oldRule.get("attendancetimerule"));
        newEntry.set("attendanceday", oldRule.get("attendancedayrule"));
        // Only the first data-range row whose rule id equals the old rule's id is used. With no
        // such row, datarange stays unset.
        for (DynamicObject dataRange : dataRangeData) {
            if (dataRange.getLong("attendrule.id") == oldRule.getLong("id")) {
                newEntry.set("datarange", dataRange);
                break;
            }
        }
        DynamicObjectCollection cusTimes = newEntry.getDynamicObjectCollection("attcustimes");
        // The map is keyed by old entry ids, so it must be built from the same rules. Two entries
        // mapping to one time id add two rows.
        for (DynamicObject oldEntry : oldRule.getDynamicObjectCollection("attendruleentity")) {
            Long cusTimeId = entryIdToCusAttTimeId.get(oldEntry.getLong("id"));
            if (cusTimeId != null) {
                cusTimes.addNew().set("fbasedataid_id", cusTimeId);
            }
        }
    }
}

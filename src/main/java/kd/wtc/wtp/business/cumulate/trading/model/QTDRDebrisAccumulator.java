/*
 * Collects deduction fragments in arrival order, each tagged with an entry, detail, date, value
 * and source by one of four add methods, and merges them on demand. mergeDebris sums fragments by
 * detail and source into numbered entry-deal details. mergeDebris2DeductInfo also splits them by
 * date and adds the quota type looked up from the runtime. Neither merge reads the entry id, so
 * all of one accumulator's fragments are merged as though they belong to a single entry.
 */
package kd.wtc.wtp.business.cumulate.trading.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.wtc.wtp.business.cumulate.trading.QTRuntime;

/**
 * 扣减碎片累加器：记录一个分录从各明细、以何种来源申请了多少时长
 */
public class QTDRDebrisAccumulator {

    /**
     * Kept in insertion order. The merges never clear it, so calling a merge twice gives the same
     * result.
     */
    private final List<Debris> debrisList = new ArrayList<>(16);

    public void addPoolDebris(long entryId, long detailId, Date date, BigDecimal value) {
        debrisList.add(new Debris(entryId, detailId, date, value, DeductSource.pool));
    }

    public void addPoolInvalidDebris(long entryId, long detailId, Date date, BigDecimal value) {
        debrisList.add(new Debris(entryId, detailId, date, value, DeductSource.pool_ivd));
    }

    public void addParentDebris(long entryId, long detailId, Date date, BigDecimal value) {
        debrisList.add(new Debris(entryId, detailId, date, value, DeductSource.parent));
    }

    public void addEmptyDebris(long entryId, long detailId, Date date, BigDecimal value) {
        debrisList.add(new Debris(entryId, detailId, date, value, DeductSource.empty));
    }

    /**
     * 按明细与来源合并碎片，按首次出现的顺序编号
     *
     * @return 分录处理记录明细
     */
    public List<QTBillEntryDealDetail> mergeDebris() {
        // LinkedHashMap keeps first-appearance order, which fixes both the output order and the
        // seq values.
        Map<String, QTBillEntryDealDetail> merged = new LinkedHashMap<>(16);
        for (Debris debris : debrisList) {
            QTBillEntryDealDetail detail = merged.computeIfAbsent(debris.detailId + "|" + debris.source, key -> {
                QTBillEntryDealDetail tmp = new QTBillEntryDealDetail();
                // size() is read before the new entry is inserted, so seq runs 1, 2, 3. For
                // example, fragments (d1 pool 2), (d2 pool 1), (d1 pool 3) and (d1 parent 1) give
                // seq 1 d1 pool 5, seq 2 d2 pool 1 and seq 3 d1 parent 1.
                tmp.setSeq(merged.size() + 1);
                tmp.setQtSummaryDetailId(debris.detailId);
                tmp.setDeductSource(debris.source.name());
                tmp.setApplyValue(BigDecimal.ZERO);
                return tmp;
            });
            // A null fragment value makes add throw a NullPointerException.
            detail.setApplyValue(detail.getApplyValue().add(debris.value));
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * 按明细、来源与日期合并碎片，附上明细的定额类型，作为申请返回的涉及明细信息
     *
     * @param runtime 运行时（只查定额类型，不标脏）
     * @return 涉及明细的扣减信息
     */
    public Object mergeDebris2DeductInfo(QTRuntime runtime) {
        Map<String, Map<String, Object>> merged = new LinkedHashMap<>(16);
        for (Debris debris : debrisList) {
            // The key adds the date in milliseconds, left empty for a null date, so the same
            // detail and source on two dates yield two entries.
            Map<String, Object> info = merged.computeIfAbsent(
                    debris.detailId + "|" + debris.source + "|" + (debris.date == null ? "" : debris.date.getTime()),
                    key -> {
                        Map<String, Object> tmp = new HashMap<>(8);
                        tmp.put("qtLineDetailId", debris.detailId);
                        // The type is looked up once per merged key, on the first fragment that
                        // creates it.
                        tmp.put("qtTypeId", runtime.lookDetailQTTypeId(debris.detailId));
                        tmp.put("deductSource", debris.source.name());
                        tmp.put("date", debris.date);
                        tmp.put("applyValue", BigDecimal.ZERO);
                        return tmp;
                    });
            info.put("applyValue", ((BigDecimal) info.get("applyValue")).add(debris.value));
        }
        // The result is a list of maps typed as Object, so callers must cast it.
        return new ArrayList<>(merged.values());
    }

    @Override
    public String toString() {
        return "QTDRDebrisAccumulator" + debrisList;
    }

    /**
     * Immutable fragment that holds the date and value exactly as passed in.
     */
    private static class Debris {
        final long entryId;
        final long detailId;
        final Date date;
        final BigDecimal value;
        final DeductSource source;

        Debris(long entryId, long detailId, Date date, BigDecimal value, DeductSource source) {
            this.entryId = entryId;
            this.detailId = detailId;
            this.date = date;
            this.value = value;
            this.source = source;
        }

        @Override
        public String toString() {
            return "{entryId=" + entryId + ", detailId=" + detailId + ", date=" + date + ", value=" + value
                    + ", source=" + source + "}";
        }
    }
}

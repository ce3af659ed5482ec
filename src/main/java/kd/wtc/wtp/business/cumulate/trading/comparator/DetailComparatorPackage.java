/*
 * Builds one comparator from a deduction rule and sorts pool details in place with it. The order
 * is total because the last key is the detail id.
 */
package kd.wtc.wtp.business.cumulate.trading.comparator;

import java.util.Comparator;
import java.util.List;

import kd.wtc.wtp.business.cumulate.calculate.model.QTDeductRule;
import kd.wtc.wtp.business.cumulate.trading.model.AffluentQTLineDetail;

/**
 * 按扣减规则排列明细：先按规则中定额类型的顺序，同类型内先到期的先用，再按开始日期与 ID
 */
public class DetailComparatorPackage {

    private final Comparator<AffluentQTLineDetail> comparator;

    public DetailComparatorPackage(QTDeductRule deductRule) {
        // A detail's rank is the index of the first deduct-order entry whose id equals the
        // detail's type. For example, order [A, B] ranks a B detail 1, and a type missing from the
        // order gets Integer.MAX_VALUE, so it sorts last. The order list is scanned on each
        // comparison.
        Comparator<AffluentQTLineDetail> byType = Comparator.comparingInt(detail -> {
            for (int i = 0; i < deductRule.getDeductOrder().size(); i++) {
                if (deductRule.getDeductOrder().get(i).getId() == detail.getSrc().getQtTypeId()) {
                    return i;
                }
            }
            return Integer.MAX_VALUE;
        });
        this.comparator = byType
                .thenComparing(detail -> detail.getSrc().getUseEndDate(), Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(detail -> detail.getSrc().getUseStartDate(), Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparingLong(detail -> detail.getSrc().getId());
    }

    public void sort(List<AffluentQTLineDetail> detailList) {
        detailList.sort(comparator);
    }
}

/*
 * Shared checks of the exception configuration. checkAttItem tells whether a row's duration
 * range stays clear of the ranges already accepted. Bounds are compared in seconds, "second" as
 * given and any other unit as minutes, as ExConfigService.checkValue does; ranges that only touch
 * overlap when both touching bounds are closed (">=" and "<=").
 */
package kd.wtc.wtp.business.ex;

import java.math.BigDecimal;
import java.util.List;

import kd.wtc.wtp.common.ex.rule.vo.ExEntryEntityAttItemVo;

/**
 * description: 异常配置公共服务
 */
public class ExCommonService {

    private static final BigDecimal MINUTE = BigDecimal.valueOf(60);

    private ExCommonService() {
    }

    public static boolean checkAttItem(List<ExEntryEntityAttItemVo> attItemVoList, ExEntryEntityAttItemVo attItemVo) {
        for (ExEntryEntityAttItemVo accepted : attItemVoList) {
            if (!before(accepted, attItemVo) && !before(attItemVo, accepted)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 区间first整体在区间second之前
     */
    private static boolean before(ExEntryEntityAttItemVo first, ExEntryEntityAttItemVo second) {
        int compare = seconds(first.getMaxValue(), first.getMaxUnit()).compareTo(seconds(second.getCulValue(), second.getCulUnit()));
        return compare < 0 || (compare == 0 && !(">=".equals(second.getAre()) && "<=".equals(first.getBre())));
    }

    private static BigDecimal seconds(BigDecimal value, String unit) {
        BigDecimal v = value == null ? BigDecimal.ZERO : value;
        return "second".equals(unit) ? v : v.multiply(MINUTE);
    }
}

// Stand-in of the platform class: the usable quota of one quota detail line plus the extra value a
// locked parent bill lends to it.
package kd.wtc.wtbs.common.deduction.usable;

import java.math.BigDecimal;

public class AffluentUsableQuotaInfo extends UsableQuotaInfo {
    private static final long serialVersionUID = 1L;
    private BigDecimal extraValue;

    public void setExtraValue(BigDecimal extraValue) {
        this.extraValue = extraValue;
    }
}

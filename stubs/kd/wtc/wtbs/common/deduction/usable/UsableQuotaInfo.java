// Stand-in of the platform class: the usable quota of one quota detail line.
package kd.wtc.wtbs.common.deduction.usable;

import java.io.Serializable;
import java.math.BigDecimal;

public class UsableQuotaInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private long detailId;
    private long qtTypeId;
    private String unit;
    private BigDecimal usableValue;
    private BigDecimal canBeOdValue;

    public void setDetailId(long detailId) {
        this.detailId = detailId;
    }

    public void setQtTypeId(long qtTypeId) {
        this.qtTypeId = qtTypeId;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setUsableValue(BigDecimal usableValue) {
        this.usableValue = usableValue;
    }

    public void setCanBeOdValue(BigDecimal canBeOdValue) {
        this.canBeOdValue = canBeOdValue;
    }
}

// Stand-in of the platform class: type, length, scale and rounding of an item a formula reads or writes;
// the stand-in calculation rounds results to the scale and rounding, so only those are kept.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.math.RoundingMode;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

public class CalItemVO implements java.io.Serializable {
    private final int scale;
    private final RoundingMode roundingMode;

    public CalItemVO(String uniqueCode, String name, DataTypeEnum dataType, int dataLength, int scale,
        RoundingMode roundingMode) {
        this.scale = scale;
        this.roundingMode = roundingMode;
    }

    public int getScale() {
        return scale;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }
}

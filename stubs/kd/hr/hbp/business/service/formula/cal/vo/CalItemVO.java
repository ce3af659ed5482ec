// Stand-in of the platform class: type, length, scale and rounding of an item a formula reads or writes.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.math.RoundingMode;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

public class CalItemVO implements java.io.Serializable {
    private final String uniqueCode;
    private final String name;
    private final DataTypeEnum dataType;
    private final int dataLength;
    private final int scale;
    private final RoundingMode roundingMode;

    public CalItemVO(String uniqueCode, String name, DataTypeEnum dataType, int dataLength, int scale,
        RoundingMode roundingMode) {
        this.uniqueCode = uniqueCode;
        this.name = name;
        this.dataType = dataType;
        this.dataLength = dataLength;
        this.scale = scale;
        this.roundingMode = roundingMode;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public String getName() {
        return name;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public int getDataLength() {
        return dataLength;
    }

    public int getScale() {
        return scale;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }
}

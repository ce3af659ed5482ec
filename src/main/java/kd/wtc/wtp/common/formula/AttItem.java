/*
 * What the formula calculation needs to know of an item it reads or writes: its code, type,
 * length, scale and rounding. AttCalItem and AttResultItem are its two uses.
 */
package kd.wtc.wtp.common.formula;

import java.math.RoundingMode;

import kd.wtc.wtbd.common.constants.retrieval.WTCDataTypeEnum;

/**
 * description: 公式项目
 */
public abstract class AttItem {

    /**
     * id, name and uniqueCode start null, and dataLength and scale start at 0, until set.
     */
    private Long id;
    private String name;
    private String uniqueCode;
    private WTCDataTypeEnum dataType;
    private int dataLength;
    private int scale;
    /**
     * Null until set; no default rounding is chosen here.
     */
    private RoundingMode roundingMode;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public WTCDataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(WTCDataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public int getScale() {
        return scale;
    }

    /**
     * The setters do no checks, so a scale larger than dataLength is stored as given.
     */
    public void setScale(int scale) {
        this.scale = scale;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    public void setRoundingMode(RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
    }

    /**
     * getClass().getSimpleName() names the runtime class, so an AttCalItem prints as
     * "AttCalItem{...}" and an AttResultItem as "AttResultItem{...}".
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + "id=" + id + ", name='" + name + '\'' + ", uniqueCode='" + uniqueCode
            + '\'' + ", dataType=" + dataType + ", dataLength=" + dataLength + ", scale=" + scale
            + ", roundingMode=" + roundingMode + '}';
    }
}

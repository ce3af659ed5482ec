// Stand-in of the platform class: an item a formula can write its result to.
package kd.hr.hbp.business.service.formula.entity.item;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

public class ResultItem extends Item {
    private DataTypeEnum dataType;
    private int dataLength;
    private int scale;
    private String entityNumber;
    private boolean calProportionItem;
    private String propertyField;

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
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

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public boolean isCalProportionItem() {
        return calProportionItem;
    }

    public String getPropertyField() {
        return propertyField;
    }
}

// Stand-in of the platform class: a calculation item (leaf) of the formula editor's tree.
package kd.hr.hbp.business.service.formula.entity.item;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

public class CalItem extends TreeNodeItem {
    private DataTypeEnum dataType;
    private boolean checkHourMinSec;

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public boolean isCheckHourMinSec() {
        return checkHourMinSec;
    }

    public void setCheckHourMinSec(boolean checkHourMinSec) {
        this.checkHourMinSec = checkHourMinSec;
    }
}

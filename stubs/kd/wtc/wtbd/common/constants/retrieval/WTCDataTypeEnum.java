// Stand-in of the platform enum: data types of retrieved items.
package kd.wtc.wtbd.common.constants.retrieval;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

public enum WTCDataTypeEnum {
    NUM, TEXT, DATE, BOOLEAN, ARRAY_OBJECT, OBJECT;

    /** The type of a scene field's item type (number, string, enum, boolean, date, array, ...). */
    public static WTCDataTypeEnum ofItemType(String itemType) {
        if (itemType == null) {
            return OBJECT;
        }
        switch (itemType) {
            case "number":
            case "dynamicObject":
                return NUM;
            case "string":
            case "enum":
                return TEXT;
            case "boolean":
                return BOOLEAN;
            case "date":
                return DATE;
            case "array":
                return ARRAY_OBJECT;
            default:
                return OBJECT;
        }
    }

    /** The same type of the formula library, or null for none. */
    public static WTCDataTypeEnum of(DataTypeEnum dataType) {
        return dataType == null ? null : valueOf(dataType.name());
    }
}

// Stand-in of the platform enum: data types of formula items.
package kd.hr.hbp.business.service.formula.enums;

public enum DataTypeEnum {
    NUM, TEXT, DATE, BOOLEAN, ARRAY_OBJECT, OBJECT;

    /** The type of a code (its name, any letter case), or null for an unknown code. */
    public static DataTypeEnum getDataType(String code) {
        for (DataTypeEnum e : values()) {
            if (e.name().equalsIgnoreCase(code)) {
                return e;
            }
        }
        return null;
    }
}

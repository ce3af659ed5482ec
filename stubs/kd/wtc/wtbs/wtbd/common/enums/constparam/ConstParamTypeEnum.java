// Stand-in of the platform enum: types of a constant parameter, by stored code.
package kd.wtc.wtbs.wtbd.common.enums.constparam;

public enum ConstParamTypeEnum {
    STRING("TEXT"), NUMBER("NUM"), DATE("DATE"), BOOLEAN("BOOLEAN");

    private final String code;

    ConstParamTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}

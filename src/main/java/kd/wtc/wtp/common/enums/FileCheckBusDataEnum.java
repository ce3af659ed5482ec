/*
 * Kinds of business data that block stopping attendance on a file. The code of each kind is the
 * key under which AttFileCheckService collects that data, so a check result row names its kind by
 * that key.
 */
package kd.wtc.wtp.common.enums;

import java.util.Arrays;

/**
 * 档案校验业务数据类型
 */
public enum FileCheckBusDataEnum {

    /**
     * 加班单
     */
    OT("otBillData"),
    /**
     * 休假单
     */
    VA("vaBillData"),
    /**
     * 出差单
     */
    BUS("tpBillData"),
    /**
     * 补签单
     */
    SUP("supBillData"),
    /**
     * 原始卡
     */
    SIGN_CARD("signCardData"),
    /**
     * 调班单
     */
    SWS("swsBillData");

    private final String code;

    FileCheckBusDataEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static FileCheckBusDataEnum getEnumByCode(String code) {
        return Arrays.stream(values()).filter(value -> value.code.equals(code)).findFirst().orElse(null);
    }
}

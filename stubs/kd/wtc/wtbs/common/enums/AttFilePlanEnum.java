// Stand-in of the platform enum: the plan fields of an attendance file, by their field sign.
package kd.wtc.wtbs.common.enums;

public enum AttFilePlanEnum {
    VP("vp"), TP("tp"), OTP("otp"), EX("ex"), AD("ad"), IDP("idp"), MHS("mhs"), ATT("att"), CP("cp"), FM("fm"), QF("qf"),
    QT("qt"), SWSHIFT("swshift");

    private final String sign;

    AttFilePlanEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}

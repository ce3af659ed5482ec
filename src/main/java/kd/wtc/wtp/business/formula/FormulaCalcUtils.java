/*
 * Reads the unique codes the formula editor gives to attendance items and constant parameters:
 * FM$B$wtbd_attitem$<id> and FM$B$wtbd_constparam$<id>.
 */
package kd.wtc.wtp.business.formula;

/**
 * description: 公式计算工具类
 */
public class FormulaCalcUtils {

    private static final String ATT_ITEM_PREFIX = "FM$B$wtbd_attitem$";

    private static final String CONST_PARAM_PREFIX = "FM$B$wtbd_constparam$";

    private FormulaCalcUtils() {
    }

    public static boolean isAttItemCode(String uniqueCode) {
        return uniqueCode != null && uniqueCode.startsWith(ATT_ITEM_PREFIX);
    }

    /**
     * The id after the prefix, or null when the code is not an attendance-item code.
     */
    public static Long getAttItemBoIdByCode(String uniqueCode) {
        return isAttItemCode(uniqueCode) ? Long.valueOf(uniqueCode.substring(ATT_ITEM_PREFIX.length())) : null;
    }

    public static boolean isConstParamCode(String uniqueCode) {
        return uniqueCode != null && uniqueCode.startsWith(CONST_PARAM_PREFIX);
    }

    /**
     * The id after the prefix, or null when the code is not a constant-parameter code.
     */
    public static Long getConstParamBoIdByCode(String uniqueCode) {
        return isConstParamCode(uniqueCode) ? Long.valueOf(uniqueCode.substring(CONST_PARAM_PREFIX.length())) : null;
    }
}

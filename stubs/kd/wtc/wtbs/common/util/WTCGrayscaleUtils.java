// Stand-in of the platform class: grayscale switches of features, open when an enabled wtbs_grayscale row
// of that number is in the store.
package kd.wtc.wtbs.common.util;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WTCGrayscaleUtils {
    public static boolean isFormulaOpen() {
        return isOpen("formula");
    }

    public static boolean isQTFormulaOpen() {
        return isOpen("qtformula");
    }

    private static boolean isOpen(String number) {
        return new HRBaseServiceHelper("wtbs_grayscale").isExists(new QFilter[] {new QFilter("number", "=", number),
            new QFilter("enable", "=", "1")});
    }
}

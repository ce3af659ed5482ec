// Stand-in of the platform class: a function the formulas may call, with its code and imports (the
// stand-in calculation calls no functions, so nothing of it is kept).
package kd.hr.hbp.business.service.formula.cal.vo;

import java.util.Set;

public class FunctionVO implements java.io.Serializable {
    public FunctionVO(String uniqueCode, String name, String executeCode, Set<String> importPackages) {
    }
}

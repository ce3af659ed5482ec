// Stand-in of the platform class: a function the formulas may call, with its code and imports.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.util.Set;

public class FunctionVO implements java.io.Serializable {
    private final String uniqueCode;
    private final String name;
    private final String executeCode;
    private final Set<String> importPackages;

    public FunctionVO(String uniqueCode, String name, String executeCode, Set<String> importPackages) {
        this.uniqueCode = uniqueCode;
        this.name = name;
        this.executeCode = executeCode;
        this.importPackages = importPackages;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public String getName() {
        return name;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public Set<String> getImportPackages() {
        return importPackages;
    }
}

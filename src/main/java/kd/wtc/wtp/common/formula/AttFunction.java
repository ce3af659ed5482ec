/*
 * A function (hrcs_function) formulas may call: its code and the packages it imports.
 */
package kd.wtc.wtp.common.formula;

import java.util.Set;

/**
 * description: 公式函数
 */
public class AttFunction {

    private String name;
    private String executeCode;
    private Set<String> importPackages;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    public Set<String> getImportPackages() {
        return importPackages;
    }

    public void setImportPackages(Set<String> importPackages) {
        this.importPackages = importPackages;
    }
}

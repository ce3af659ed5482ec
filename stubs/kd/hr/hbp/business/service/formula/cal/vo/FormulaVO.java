// Stand-in of the platform class: a formula to calculate: its id, name and code
// ("<result code> = <expression>", several separated by ";").
package kd.hr.hbp.business.service.formula.cal.vo;

public class FormulaVO implements java.io.Serializable {
    private final String id;
    private final String name;
    private final String executeCode;

    public FormulaVO(String id, String name, String executeCode) {
        this.id = id;
        this.name = name;
        this.executeCode = executeCode;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExecuteCode() {
        return executeCode;
    }
}

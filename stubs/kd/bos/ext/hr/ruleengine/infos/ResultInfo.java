// Stand-in of the platform class: one result of a rule (param, operator, and the display texts of param and value).
package kd.bos.ext.hr.ruleengine.infos;

public class ResultInfo implements java.io.Serializable {
    private String param;
    private String displayParam;
    private String operators;
    private String displayValue;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getDisplayParam() {
        return displayParam;
    }

    public void setDisplayParam(String displayParam) {
        this.displayParam = displayParam;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }
}

// Stand-in of the platform class: one condition of a condition expression (JSON bean).
package kd.wtc.wtbs.business.daterange.access;

public class ConditionDto {
    public int index;
    public String name;
    public boolean target;
    public String valueType;
    public String valueDataType;
    public String objectId;
    public String objectNumber;
    private String displayParam;
    private String param;
    private String paramType;
    private String operators;
    private String displayValue;
    private Object value;

    public String getDisplayParam() {
        return displayParam;
    }

    public void setDisplayParam(String displayParam) {
        this.displayParam = displayParam;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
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

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}

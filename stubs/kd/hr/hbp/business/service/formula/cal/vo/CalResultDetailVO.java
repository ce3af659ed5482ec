// Stand-in of the platform class: the outcome of a calculation for one parameter id: the values
// written (result unique code -> value) and the errors by formula id.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.util.LinkedHashMap;
import java.util.Map;

public class CalResultDetailVO implements java.io.Serializable {
    private final Map<String, Object> resultMap = new LinkedHashMap<>();
    private final Map<String, String> errorMap = new LinkedHashMap<>();

    public Map<String, Object> getResultMap() {
        return resultMap;
    }

    public Map<String, String> getErrorMap() {
        return errorMap;
    }
}

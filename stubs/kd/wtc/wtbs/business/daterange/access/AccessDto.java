// Stand-in of the platform class: a condition expression (JSON bean): its conditions and how they combine.
package kd.wtc.wtbs.business.daterange.access;

import java.util.List;
import java.util.Map;

public class AccessDto {
    public String conditionExpressType;
    public List<Map<String, Object>> conditionExpressList;
    public String conditionExpressStr;
    private List<ConditionDto> conditionList;

    public List<ConditionDto> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionDto> conditionList) {
        this.conditionList = conditionList;
    }
}

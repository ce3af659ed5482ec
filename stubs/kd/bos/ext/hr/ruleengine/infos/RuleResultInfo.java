// Stand-in of the platform class: the results of a rule.
package kd.bos.ext.hr.ruleengine.infos;

import java.util.List;

public class RuleResultInfo implements java.io.Serializable {
    private List<ResultInfo> resultList;

    public List<ResultInfo> getResultList() {
        return resultList;
    }

    public void setResultList(List<ResultInfo> resultList) {
        this.resultList = resultList;
    }
}

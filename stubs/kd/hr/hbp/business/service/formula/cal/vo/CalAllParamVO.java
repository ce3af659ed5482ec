// Stand-in of the platform class: everything one calculation needs: formulas, functions, item
// types, the item values per parameter id (unique code -> value) and the loop limit. The stand-in
// calculation calls no functions, so they are not kept.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.util.List;
import java.util.Map;

public class CalAllParamVO implements java.io.Serializable {
    private int loopLimit;
    private Map<String, Map<String, Object>> paramIdToParamMap;
    private List<FormulaVO> formulaVOList;
    private Map<String, CalItemVO> uniqueCodeCalItemMap;

    public int getLoopLimit() {
        return loopLimit;
    }

    public void setLoopLimit(int loopLimit) {
        this.loopLimit = loopLimit;
    }

    public Map<String, Map<String, Object>> getParamIdToParamMap() {
        return paramIdToParamMap;
    }

    public void setParamIdToParamMap(Map<String, Map<String, Object>> paramIdToParamMap) {
        this.paramIdToParamMap = paramIdToParamMap;
    }

    public List<FormulaVO> getFormulaVOList() {
        return formulaVOList;
    }

    public void setFormulaVOList(List<FormulaVO> formulaVOList) {
        this.formulaVOList = formulaVOList;
    }

    public void setFunctionVOList(List<FunctionVO> functionVOList) {
    }

    public Map<String, CalItemVO> getUniqueCodeCalItemMap() {
        return uniqueCodeCalItemMap;
    }

    public void setUniqueCodeCalItemMap(Map<String, CalItemVO> uniqueCodeCalItemMap) {
        this.uniqueCodeCalItemMap = uniqueCodeCalItemMap;
    }
}

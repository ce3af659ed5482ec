// Stand-in of the platform class: one condition of a rule (name, and param, operator, value and their display texts).
package kd.bos.ext.hr.ruleengine.infos;

public class ConditionInfo extends ResultInfo {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

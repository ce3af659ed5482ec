// Stand-in of the platform class: one condition of a rule (name, and param, operator and the display texts of param and value).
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

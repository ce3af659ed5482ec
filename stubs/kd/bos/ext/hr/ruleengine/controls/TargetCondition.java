// Stand-in of the platform class: the rule-condition control; keeps the page state it was set to.
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;

public class TargetCondition extends Control {
    private String pageState;

    public TargetCondition(String key) {
        super(key);
    }

    public void setPageState(String pageState) {
        this.pageState = pageState;
    }

    public String getPageState() {
        return pageState;
    }
}

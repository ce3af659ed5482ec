// Stand-in of the platform class: the rule-condition control, with its page state (VIEW or EDIT).
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;

public class TargetCondition extends Control {
    public TargetCondition(String key) {
        super(key);
    }

    private String pageState;

    public String getPageState() {
        return pageState;
    }

    public void setPageState(String pageState) {
        this.pageState = pageState;
    }
}

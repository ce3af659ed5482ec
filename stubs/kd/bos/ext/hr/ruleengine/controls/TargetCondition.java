// Stand-in of the platform class: the rule-condition control; nothing reads its page state back here.
package kd.bos.ext.hr.ruleengine.controls;

import kd.bos.form.control.Control;

public class TargetCondition extends Control {
    public TargetCondition(String key) {
        super(key);
    }

    public void setPageState(String pageState) {
    }
}

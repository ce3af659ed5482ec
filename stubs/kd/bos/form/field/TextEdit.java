// Stand-in of the platform class: a text field control with its required flag.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {
    private boolean mustInput;

    public TextEdit(String key) {
        super(key);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}

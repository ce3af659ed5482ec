// Stand-in of the platform class: which plug-in gets the close event of a shown form, under which action id
// (only the action id is kept).
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack implements java.io.Serializable {
    private final String actionId;

    public CloseCallBack(String className, String actionId) {
        this.actionId = actionId;
    }

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}

// Stand-in of the platform class: the metadata of a flex panel; createControl gives the control's description
// (its key; the stand-in draws nothing, so the style is not kept).
package kd.bos.metadata.form.container;

import java.util.HashMap;
import java.util.Map;

import kd.bos.metadata.form.Style;

public class FlexPanelAp {
    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public void setStyle(Style style) {
    }

    public Map<String, Object> createControl() {
        Map<String, Object> control = new HashMap<>(4);
        control.put("key", key);
        return control;
    }
}

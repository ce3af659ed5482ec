// Stand-in of the platform class: a container control; keeps the keys of the controls put into it, in order.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<String> items = new ArrayList<>();

    public Container(String key) {
        super(key);
    }

    public void insertControls(int index, List<Map<String, Object>> controls) {
        int at = Math.min(index, items.size());
        for (Map<String, Object> control : controls) {
            items.add(at++, String.valueOf(control.get("key")));
        }
    }

    public void deleteControls(String... keys) {
        items.removeAll(Arrays.asList(keys));
    }

    /** The keys of the controls inside, in order. */
    public List<String> getItems() {
        return items;
    }
}

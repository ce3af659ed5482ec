// Stand-in of the platform class: typed values in a view's page cache, kept as JSON text.
package kd.wtc.wtbs.common.util;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;

public class WTCPageCache {
    private final IFormView view;

    public WTCPageCache(IFormView view) {
        this.view = view;
    }

    public <T> T get(String key, Class<T> type) {
        String text = view.getPageCache().get(key);
        if (text == null) {
            return null;
        }
        return type == String.class ? type.cast(text) : JSON.parseObject(text, type);
    }

    public void put(String key, Object value) {
        if (value == null) {
            view.getPageCache().remove(key);
        } else {
            view.getPageCache().put(key, value instanceof String ? (String) value : JSON.toJSONString(value));
        }
    }
}

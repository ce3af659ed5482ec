// Stand-in of the platform class: fills a multi-language text from a format, language by language; a
// multi-language argument gives its text in that language.
package kd.wtc.wtbs.common.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

public class WTCResManager {
    public static void setLocaleString(ILocaleString target, String format, String resId, String project, Object... args) {
        Set<String> languages = new LinkedHashSet<>(target.keySet());
        languages.add(LocaleString.CURRENT);
        for (Object arg : args) {
            if (arg instanceof ILocaleString) {
                languages.addAll(((ILocaleString) arg).keySet());
            }
        }
        Map<String, String> texts = new LinkedHashMap<>();
        for (String language : languages) {
            String text = format;
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg instanceof ILocaleString) {
                    ILocaleString localeArg = (ILocaleString) arg;
                    arg = localeArg.get(language) != null ? localeArg.get(language) : localeArg.getLocaleValue();
                }
                text = text.replace("{" + i + "}", String.valueOf(arg));
            }
            texts.put(language, text);
        }
        target.putAll(texts);
    }
}

// Stand-in of the platform class: a resource text is its given text, with the arguments filled in
// ("%1$s" or "{0}" places) when any are given.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        String result = text.contains("%") ? String.format(text, args) : text;
        for (int i = 0; i < args.length; i++) {
            result = result.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }
}

// Stand-in for the host platform: resource texts; gives the text it is handed and fills %1, %2... in formats.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }

    public static String loadResFormat(String pattern, String resourceId, String project, Object... args) {
        String result = pattern;
        for (int i = args.length; i >= 1; i--) {
            result = result.replace("%" + i, String.valueOf(args[i - 1]));
        }
        for (Object arg : args) {
            result = result.replaceFirst("%s", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        return result;
    }
}

package net.obdefen.util.string;

/**
 * String checks used by the input dialogs and the kamon search.
 */
public class StringUtil {

    /** True only for a non-empty string of ASCII digits 0-9. */
    public static boolean isNumber(String str) {
        return str != null && str.matches("[0-9]+");
    }

    /** Removes leading and trailing white space, the full-width space U+3000 included. */
    public static String trimUni(String str) {
        if (str == null) {
            return null;
        }
        return str.replaceAll("^[\\s\\u3000]+|[\\s\\u3000]+$", "");
    }
}

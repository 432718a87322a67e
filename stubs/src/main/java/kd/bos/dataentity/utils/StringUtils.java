// Stand-in for the host platform's kd.bos.dataentity.utils.StringUtils: null-safe string checks.
package kd.bos.dataentity.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /** True when both are null or both hold the same text. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** True when the text holds at least one character that is not white space. */
    public static boolean isNotBlank(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}

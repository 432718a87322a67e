// Stand-in for the host platform's kd.bos.dataentity.resource.ResManager: gives back the default text (no translations).
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public final class ResManager {

    private ResManager() {
    }

    /**
     * Returns the given text; the resource key and project are not looked up. When arguments are
     * given, the text is a MessageFormat pattern filled with them.
     */
    public static String loadKDString(String text, String resKey, String project, Object... args) {
        if (args == null || args.length == 0) {
            return text;
        }
        return MessageFormat.format(text, args);
    }
}

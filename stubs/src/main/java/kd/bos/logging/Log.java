// Stand-in for the host platform's kd.bos.logging.Log: "{}" placeholder logging over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * info goes to FINE, warn to WARNING, error to SEVERE, so a default run prints warnings and
 * errors only. Each "{}" takes the next argument; an argument left over after the placeholders
 * that is a Throwable is logged as the exception.
 */
public final class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String format, Object... args) {
        log(Level.FINE, format, args);
    }

    public void warn(String format, Object... args) {
        log(Level.WARNING, format, args);
    }

    public void error(String format, Object... args) {
        log(Level.SEVERE, format, args);
    }

    public void error(Throwable thrown) {
        logger.log(Level.SEVERE, String.valueOf(thrown), thrown);
    }

    private void log(Level level, String format, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Object[] values = args == null ? new Object[0] : args;
        String text = String.valueOf(format);
        StringBuilder message = new StringBuilder();
        int used = 0;
        int from = 0;
        int at = text.indexOf("{}");
        while (at >= 0 && used < values.length) {
            message.append(text, from, at).append(values[used++]);
            from = at + 2;
            at = text.indexOf("{}", from);
        }
        message.append(text.substring(from));

        Throwable thrown = null;
        if (used < values.length && values[values.length - 1] instanceof Throwable) {
            thrown = (Throwable) values[values.length - 1];
        }
        logger.log(level, message.toString(), thrown);
    }
}

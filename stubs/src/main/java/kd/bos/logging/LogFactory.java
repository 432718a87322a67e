// Stand-in for the host platform's kd.bos.logging.LogFactory: hands out a Log named after the class.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}

// Stand-in for the host platform's kd.hr.hbp.business.service.diff.HRPluginProxy: calls every plugin of one type.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

public class HRPluginProxy<T> {

    private final Class<T> type;

    HRPluginProxy(Class<T> type) {
        this.type = type;
    }

    /**
     * Applies {@code call} to each implementation of the type that ServiceLoader finds through
     * the context class loader, and returns the results in that order (empty when there is none).
     */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : ServiceLoader.load(type, Thread.currentThread().getContextClassLoader())) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}

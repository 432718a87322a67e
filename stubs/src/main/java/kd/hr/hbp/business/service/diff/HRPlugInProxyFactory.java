// Stand-in for the host platform's kd.hr.hbp.business.service.diff.HRPlugInProxyFactory: makes plugin proxies.
package kd.hr.hbp.business.service.diff;

public final class HRPlugInProxyFactory {

    private HRPlugInProxyFactory() {
    }

    /** Only {@code type} matters to the stand-in; the other arguments are ignored. */
    public static <T> HRPluginProxy<T> create(Object context, Class<T> type, String extensionName, Object filter) {
        return new HRPluginProxy<>(type);
    }
}

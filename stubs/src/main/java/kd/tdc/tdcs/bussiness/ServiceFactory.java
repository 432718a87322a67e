// Stand-in for the host platform's kd.tdc.tdcs.bussiness.ServiceFactory: creates a service from its class.
package kd.tdc.tdcs.bussiness;

public final class ServiceFactory {

    private ServiceFactory() {
    }

    /** A new instance of the class, made through its no-argument constructor. */
    public static Object getService(Class<?> serviceClass) {
        try {
            return serviceClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
        }
    }
}

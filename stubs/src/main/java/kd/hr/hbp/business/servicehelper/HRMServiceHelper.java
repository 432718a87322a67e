// Stand-in for the host platform's kd.hr.hbp.business.servicehelper.HRMServiceHelper: calls a micro service by app, service and method name.
package kd.hr.hbp.business.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.standin.BRMPolicyService;
import kd.hr.hbp.business.servicehelper.standin.BRMRuleService;
import kd.hr.hbp.business.servicehelper.standin.CADMService;
import kd.hr.hbp.business.servicehelper.standin.HRCSBizDataPermissionService;
import kd.hr.hbp.business.servicehelper.standin.HRCSStrategyService;
import kd.hr.hbp.business.servicehelper.standin.HRPIEmployeeService;
import kd.hr.hbp.business.servicehelper.standin.HRTIService;
import kd.hr.hbp.business.servicehelper.standin.InterviewCtlInfoService;
import kd.hr.hbp.business.servicehelper.standin.ReviewResultService;
import kd.hr.hbp.business.servicehelper.standin.TJGAService;

/**
 * Each service name leads to a stand-in object in the standin package; the method of the given
 * name that takes as many arguments as are given (and accepts their types) is called by
 * reflection. An unknown service or method throws KDBizException; an exception thrown by the
 * stand-in reaches the caller as it is.
 */
public class HRMServiceHelper {
    /**
     * Only the ten services put into this map can be called, and each runs as a local object in
     * the same process; the platform's helper instead dispatches the call to the micro service
     * deployed for that app and service.
     */
    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(key("hrcs", "IHRCSStrategyService"), new HRCSStrategyService());
        SERVICES.put(key("hrcs", "IHRCSBizDataPermissionService"), new HRCSBizDataPermissionService());
        SERVICES.put(key("hrpi", "IHRPIEmployeeService"), new HRPIEmployeeService());
        SERVICES.put(key("brm", "IBRMPolicyService"), new BRMPolicyService());
        SERVICES.put(key("brm", "IBRMRuleService"), new BRMRuleService());
        SERVICES.put(key("hrti", "IHRTIService"), new HRTIService());
        SERVICES.put(key("tdc", "cadm", "ICADMService"), new CADMService());
        SERVICES.put(key("tsc", "tsirm", "IInterviewCtlInfoService"), new InterviewCtlInfoService());
        SERVICES.put(key("tdc", "tdcs", "IReviewResultService"), new ReviewResultService());
        SERVICES.put(key("tdc", "tjga", "ITJGAService"), new TJGAService());
    }

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        return invoke(key(app, service), method, args);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object[] args) {
        return invoke(key(cloud, app, service), method, args);
    }

    private static String key(String... parts) {
        return String.join("/", parts);
    }

    private static Object invoke(String serviceKey, String methodName, Object[] args) {
        Object service = SERVICES.get(serviceKey);
        if (service == null) {
            throw new KDBizException("Unknown service " + serviceKey);
        }
        Object[] actual = args == null ? new Object[0] : args;
        Method target = null;
        for (Method method : service.getClass().getMethods()) {
            if (method.getDeclaringClass() == service.getClass() && method.getName().equals(methodName)
                    && method.getParameterCount() == actual.length && accepts(method, actual)) {
                target = method;
                break;
            }
        }
        if (target == null) {
            throw new KDBizException("Service " + serviceKey + " has no method " + methodName + " for "
                    + actual.length + " argument(s) of these types");
        }
        try {
            return target.invoke(service, actual);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean accepts(Method method, Object[] args) {
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}

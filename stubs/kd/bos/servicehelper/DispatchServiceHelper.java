// Stand-in for the host platform: calls a business service registered under (cloud, app, service) (registrations in kd.bos.standin.Extras).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.standin.Host;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** Stand-in internal: makes a service object callable under that name. */
    public static void register(String cloudId, String appId, String serviceName, Object service) {
        SERVICES.put(cloudId + "." + appId + "." + serviceName, service);
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        Host.init();
        Object service = SERVICES.get(cloudId + "." + appId + "." + serviceName);
        if (service == null) {
            throw new KDBizException("No service " + cloudId + "." + appId + "." + serviceName + " is running.");
        }
        // Only the name and argument count choose the method, with no check of argument types, so
        // among same-arity overloads the first that getMethods lists is called.
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == paras.length) {
                try {
                    return (T) m.invoke(service, paras);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().toString());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("Service " + serviceName + " has no method " + methodName + ".");
    }
}

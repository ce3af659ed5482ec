// Stand-in of the platform class: remote service calls. One registry maps "app/service" to a stand-in
// service object in stubs/ that does the work on the store; the method is found by name and argument count.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.stub.BRMPolicyService;

public class DispatchServiceHelper {
    public static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put("brm/IBRMPolicyService", new BRMPolicyService());
        SERVICES.put("brm/IBRMRuleService", new kd.bos.stub.BRMRuleService());
        SERVICES.put("brm/IBRMSceneParamService", new kd.bos.stub.BRMSceneParamService());
        SERVICES.put("wtis/ICoordinationService", new kd.bos.stub.CoordinationLogService());
        SERVICES.put("hpfs/IHPFSPersonChgService", new kd.bos.stub.PersonChgService());
        SERVICES.put("hrpi/IHRPIPersonSyncService", new kd.bos.stub.PersonSyncService());
        SERVICES.put("hrcs/IHRCSStrategyService", new kd.bos.stub.StrategyService());
        SERVICES.put("hrcs/IHRCSMsgService", new kd.bos.stub.MsgService());
        SERVICES.put("wtbs/IMobileSchemeQueryService", new kd.bos.stub.MobileSchemeQueryService());
        SERVICES.put("wtis/IPayAttDataService", new kd.bos.stub.PayAttDataService());
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName,
        Object... args) {
        // The cloudId argument is ignored, and the service is looked up by appId and serviceName
        // alone, whereas the platform's call also uses cloudId to reach the service.
        return (T) invoke(appId, serviceName, methodName, args);
    }

    /** Calls the registered stand-in of appId/serviceName; an unknown service or method throws naming it. */
    public static Object invoke(String appId, String serviceName, String methodName, Object[] args) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new KDBizException("unknown service " + appId + "/" + serviceName);
        }
        int count = args == null ? 0 : args.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                        : new KDBizException(e.getCause().toString());
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.toString());
                }
            }
        }
        throw new KDBizException("unknown method " + appId + "/" + serviceName + "." + methodName);
    }
}

// Stand-in of the platform class: remote service calls, served by the stand-ins registered in DispatchServiceHelper.
package kd.wtc.wtbs.business.servicehelper;

import kd.bos.servicehelper.DispatchServiceHelper;

public class WTCServiceHelper {
    @SuppressWarnings("unchecked")
    public static <T> T invokeHRMPService(String appId, String serviceName, String methodName, Object[] args) {
        return (T) DispatchServiceHelper.invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeHRService(String appId, String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invoke(appId, serviceName, methodName, args);
    }

    public static Object invokeWtcWtisBizService(String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invoke("wtis", serviceName, methodName, args);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object[] args) {
        return DispatchServiceHelper.invoke(appId, serviceName, methodName, args);
    }
}

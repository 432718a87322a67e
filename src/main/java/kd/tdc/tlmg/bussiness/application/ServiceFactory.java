/*
 * Maps short service names to fully qualified class names and creates a new instance of the
 * matching class by reflection on every call, with no caching. The static map is filled once when
 * the class loads. The Class overload looks up only the simple class name, so the package of the
 * argument plays no part in which entry is picked.
 */
package kd.tdc.tlmg.bussiness.application;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {
    /**
     * Keys must equal the simple class name for the typed overload to find them; each value must
     * name a class loadable by Class.forName with an accessible no-argument constructor.
     */
    private static final Map<String, String> SERVICE_MAP = new HashMap<>(16);

    static {
        SERVICE_MAP.put("TDCSApplicationService", "kd.tdc.tlmg.bussiness.application.external.TDCSApplicationService");
        SERVICE_MAP.put("HRApplicationService", "kd.tdc.tlmg.bussiness.application.external.HRApplicationService");
        SERVICE_MAP.put("ExternalApplicationService", "kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService");
        SERVICE_MAP.put("TalentFileApplicationService", "kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService");
        SERVICE_MAP.put("PortraitConfigApplicationService", "kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService");
        SERVICE_MAP.put("TalentManageApplicationService", "kd.tdc.tlmg.bussiness.application.service.TalentManageApplicationService");
        SERVICE_MAP.put("TDCApplicationService", "kd.tdc.tlmg.bussiness.application.external.TDCApplicationService");
        SERVICE_MAP.put("ExpireFileBatchFormService","kd.tdc.tlmg.bussiness.batchconfirm.ExpireFileBatchFormService");
        SERVICE_MAP.put("TalentFileAnchorApplicationService", "kd.tdc.tlmg.bussiness.application.service.TalentFileAnchorApplicationService");
        SERVICE_MAP.put("TalentFileCoopRuleApplicationService", "kd.tdc.tlmg.bussiness.application.service.TalentFileCoopRuleApplicationService");
    }

    public static <T> T getService(Class<T> clazz){
        // The cast is unchecked, so the object built from the map entry is only checked against T
        // when the caller assigns it.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName){
        String className = SERVICE_MAP.get(serviceName);
        // An unknown name throws a RuntimeException carrying the localized "not found" message,
        // before any class loading is tried.
        if (className == null){
            String exception = MessageFormat.format(ResManager.loadKDString("{0}对应的服务实现未找到", "ServiceFactory_0", "tdc-tlmg-business"), serviceName);
            throw new RuntimeException(exception);
        } else {
            try{
                Class clz = Class.forName(className);
                // Each call builds a fresh object, so services obtained here share no instance
                // state between callers.
                return clz.newInstance();
            }catch (Exception exp){
                // Any reflection failure, such as a missing class or a constructor that throws, is
                // rethrown with the same message as an unknown name but keeps the original
                // exception as its cause.
                String exception = MessageFormat.format(ResManager.loadKDString("{0}对应的服务实现未找到", "ServiceFactory_0", "tdc-tlmg-business"), serviceName);
                throw new RuntimeException(exception,exp);
            }

        }
    }
}

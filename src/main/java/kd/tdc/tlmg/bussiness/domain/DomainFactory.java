/*
 * Maps a service name to a fully qualified class name through a static registry and returns a new
 * instance created by reflection on every call. The class-based overload looks up by simple name
 * only, so the package of its argument is ignored. An unregistered name and a reflection failure
 * both raise RuntimeException with the same localized message, and only the second keeps the
 * cause.
 */
package kd.tdc.tlmg.bussiness.domain;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

public class DomainFactory {
    /**
     * @param clazz :
     * @return T
     * @description 描述 获取服务类
     */
    public static <T> T getService(Class<T> clazz) {
        // The result is an unchecked cast of whatever class is registered under that simple name.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * @param serviceName : serviceName
     * @return Object
     * @description 描述 获取服务类
     */
    public static Object getService(String serviceName) {
        String className = SERVICE_MAP.get(serviceName);
        if (className == null) {
            String exception = MessageFormat.format(ResManager.loadKDString("{0}对应的服务实现未找到","DomainFactory_0","tdc-tlmg-business"), serviceName);
            throw new RuntimeException(exception);
        }
        try {
            Class clz = Class.forName(className);
            // Needs an accessible no-argument constructor, and nothing is cached, so each call
            // builds a fresh object.
            return clz.newInstance();
        } catch (Exception exp) {
            String exception = MessageFormat.format(ResManager.loadKDString("{0}对应的服务实现未找到","DomainFactory_0","tdc-tlmg-business"), serviceName);
            throw new RuntimeException(exception, exp);
        }
    }

    //放置自定义服务的实现类
    private static final Map<String, String> SERVICE_MAP = new HashMap<>(16);

    //初始化
    static {

        // Keys must equal the simple class name for getService(Class) to find them.
        SERVICE_MAP.put("TalentFileDomainService","kd.tdc.tlmg.bussiness.domain.file.service.TalentFileDomainService");

        SERVICE_MAP.put("PortraitConfigDomainService",
                "kd.tdc.tlmg.bussiness.domain.portraitconfig.service.PortraitConfigDomainService");

        SERVICE_MAP.put("TalentManageDomainService",
                "kd.tdc.tlmg.bussiness.domain.roster.service.TalentManageDomainService");

        SERVICE_MAP.put("TalentFileAnchorDomainService",
                "kd.tdc.tlmg.bussiness.domain.file.service.TalentFileAnchorDomainService");

        SERVICE_MAP.put("TalentFileCoopRuleDomainService",
                "kd.tdc.tlmg.bussiness.domain.file.service.TalentFileCoopRuleDomainService");

    }

}

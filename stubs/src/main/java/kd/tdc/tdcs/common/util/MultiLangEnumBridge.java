// Stand-in for the host platform's kd.tdc.tdcs.common.util.MultiLangEnumBridge: an enum text resolved through ResManager.
package kd.tdc.tdcs.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * Looks up the stored description, resource key and project through ResManager.loadKDString on
 * every call.
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceKey;
    private final String project;

    public MultiLangEnumBridge(String description, String resourceKey, String project) {
        this.description = description;
        this.resourceKey = resourceKey;
        this.project = project;
    }

    public String getLoadKDString() {
        return ResManager.loadKDString(description, resourceKey, project);
    }
}

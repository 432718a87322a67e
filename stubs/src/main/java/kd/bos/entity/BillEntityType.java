// Stand-in for the host platform's kd.bos.entity.BillEntityType: an entity number and the app that owns it.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BillEntityType extends DynamicObjectType {

    public BillEntityType(String name) {
        super(name);
    }

    /**
     * The owning app is the part of the entity number before the first "_", e.g. "cadm" for
     * "cadm_dismissbill".
     */
    public String getAppId() {
        String name = getName();
        int index = name.indexOf('_');
        return index < 0 ? name : name.substring(0, index);
    }
}

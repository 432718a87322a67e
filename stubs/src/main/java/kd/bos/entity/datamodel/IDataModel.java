// Stand-in for the host platform's kd.bos.entity.datamodel.IDataModel: the data behind an open form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {

    void setValue(String key, Object value);

    Object getValue(String key);

    DynamicObject getDataEntity();
}

// Stand-in for the host platform's kd.bos.entity.AppMenuInfo: one menu of an app (id, form, name, parent menu).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo {
    private final String id;
    private final String formId;
    private final LocaleString name;
    private final String parentId;

    public AppMenuInfo(String id, String formId, LocaleString name, String parentId) {
        this.id = id;
        this.formId = formId;
        this.name = name;
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public String getFormId() {
        return formId;
    }

    public LocaleString getName() {
        return name;
    }

    public String getParentId() {
        return parentId;
    }
}

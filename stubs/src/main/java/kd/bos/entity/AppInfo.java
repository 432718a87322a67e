// Stand-in for the host platform's kd.bos.entity.AppInfo: an app's name.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private final LocaleString name;

    public AppInfo(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }
}

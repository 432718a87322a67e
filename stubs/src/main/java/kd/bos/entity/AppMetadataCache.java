// Stand-in for the host platform's kd.bos.entity.AppMetadataCache: apps and their menus, read from the stand-in store.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Apps are bos_devportal_bizapp rows (number, name); menus are bos_devportal_appmenu rows (app:
 * the app number, menuid, formid, name, parentid). Nothing is cached: each call reads the store.
 */
public final class AppMetadataCache {
    private static final HRBaseServiceHelper APP = new HRBaseServiceHelper("bos_devportal_bizapp");
    private static final HRBaseServiceHelper MENU = new HRBaseServiceHelper("bos_devportal_appmenu");
    private static final String MENU_FIELDS = "menuid,formid,name,parentid";

    private AppMetadataCache() {
    }

    /** The menus of the app, in store order; empty when none. */
    public static List<AppMenuInfo> getAppMenusInfoByAppNum(String appNum) {
        List<AppMenuInfo> menus = new ArrayList<>();
        if (appNum == null) {
            return menus;
        }
        for (DynamicObject row : MENU.queryOriginalArray(MENU_FIELDS, new QFilter[]{new QFilter("app", "=", appNum)})) {
            menus.add(menu(row));
        }
        return menus;
    }

    /** The app's menu with that id, or null. */
    public static AppMenuInfo getAppMenuInfoByAppNumAndMenuId(String appNum, String menuId) {
        if (appNum == null || menuId == null) {
            return null;
        }
        DynamicObject row = MENU.queryOriginalOne(MENU_FIELDS,
                new QFilter[]{new QFilter("app", "=", appNum), new QFilter("menuid", "=", menuId)});
        return row == null ? null : menu(row);
    }

    /** The app with that number, or null. */
    public static AppInfo getAppInfoByNumber(String appNum) {
        if (appNum == null) {
            return null;
        }
        DynamicObject row = APP.queryOriginalOne("number,name", new QFilter[]{new QFilter("number", "=", appNum)});
        return row == null ? null : new AppInfo(new LocaleString(row.getString("name")));
    }

    private static AppMenuInfo menu(DynamicObject row) {
        return new AppMenuInfo(row.getString("menuid"), row.getString("formid"),
                new LocaleString(row.getString("name")), row.getString("parentid"));
    }
}

/*
 * Reads one portrait view configuration record by primary key, loading only the requested fields
 * through a shared entity helper.
 */
package kd.tdc.tlmg.bussiness.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 画像视图配置
 */
public class PortraitConfigQueryHelper {
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("tlmg_portraitconfig");

    public static DynamicObject queryConfigById(String selectFields, long pkId) {
        return HELPER.queryOriginalOne(selectFields, pkId);
    }
}

// Stand-in for the host platform's hrti talent portrait service (IHRTIService): portrait views and the portrait setting form.
package kd.hr.hbp.business.servicehelper.standin;

import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;

/** Portrait views live in hrti_portraitview: number (the view scheme number), scene (scene number) and schemeid. */
public class HRTIService {
    /** Form id of the portrait setting form this stand-in opens. */
    public static final String PORTRAIT_SETTING_FORM = "hrti_portraitsetting";
    private static final HRBaseServiceHelper VIEW = new HRBaseServiceHelper("hrti_portraitview");

    /** Deletes the views of the scene except the one of the given scheme. */
    public void deleteViewSaveOne(String sceneNumber, String strSchemeId) {
        if (sceneNumber == null) {
            return;
        }
        VIEW.deleteByFilter(new QFilter[]{new QFilter("scene", "=", sceneNumber), new QFilter("schemeid", "!=", strSchemeId)});
    }

    /** Deletes the view with that number. */
    public void deleteViewBeforeClose(String schemeNumber) {
        if (schemeNumber == null) {
            return;
        }
        VIEW.deleteByFilter(new QFilter[]{new QFilter("number", "=", schemeNumber)});
    }

    /** Deletes the views with those numbers. */
    public void deleteViewByIds(List<String> schemeNumbers) {
        if (schemeNumbers != null && !schemeNumbers.isEmpty()) {
            VIEW.deleteByFilter(new QFilter[]{new QFilter("number", "in", schemeNumbers)});
        }
    }

    /** The show parameter of the portrait setting form, carrying each custom parameter. */
    public HRMServiceResult configTalentPortrait(Map<String, Object> customParam) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(PORTRAIT_SETTING_FORM);
        if (customParam != null) {
            customParam.forEach(showParameter::setCustomParam);
        }
        return HRMServiceResult.success(showParameter);
    }
}

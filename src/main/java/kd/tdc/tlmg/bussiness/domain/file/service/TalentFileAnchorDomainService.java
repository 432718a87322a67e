/*
 * Read access to the tlmg_talentfileanchor entity: query passes the selected fields, filters and
 * ordering straight to one shared static HRBaseServiceHelper.
 */
package kd.tdc.tlmg.bussiness.domain.file.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class TalentFileAnchorDomainService {
    private static final HRBaseServiceHelper ANCHOR_REPOSITORY = new HRBaseServiceHelper("tlmg_talentfileanchor");
    private static final Log logger = LogFactory.getLog(TalentFileAnchorDomainService.class);

    /**
     * Returns the helper's result unchanged.
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBys) {
        return ANCHOR_REPOSITORY.query(selectProperties, filters, orderBys);
    }
}

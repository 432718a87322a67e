/*
 * Serves the enabled main anchors of the talent file from the anchor domain service, already
 * sorted for display.
 */
package kd.tdc.tlmg.bussiness.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tdc.tlmg.bussiness.domain.DomainFactory;
import kd.tdc.tlmg.bussiness.domain.file.service.TalentFileAnchorDomainService;

/**
 * 人才档案主要锚点服务
 */
public class TalentFileAnchorApplicationService {

    private static final Log LOG = LogFactory.getLog(TalentFileAnchorApplicationService.class);

    private static final TalentFileAnchorDomainService anchorDomainService = DomainFactory
        .getService(TalentFileAnchorDomainService.class);

    /**
     * 主要锚点查询
     */
    public DynamicObject[] query() {
        String selectProperties = "number,name,anchornumber,index";
        // Only rows with enable equal to "1" are returned, with four fields each, in ascending
        // index order.
        QFilter[] filters = new QFilter[] {new QFilter("enable", "=", "1")};
        String orderBys = "index asc";
        return anchorDomainService.query(selectProperties, filters, orderBys);
    }
}

/*
 * Checks that the anchor query returns only enabled anchors, ordered by their index field rather
 * than by save order. Three anchors are saved out of order with index 2 disabled, and the result
 * must be index 1, then index 3.
 */
package kd.tdc.tlmg.bussiness.application.service;

import static kd.tdc.tlmg.testsupport.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.testsupport.HostFixture;

class TalentFileAnchorApplicationServiceTest {

    @Test
    void a1_query_givesEnabledAnchorsInIndexOrder() {
        HostFixture.create();
        save("tlmg_talentfileanchor", "number", "career", "name", "Career", "anchornumber", "A3", "index", 3, "enable", "1");
        save("tlmg_talentfileanchor", "number", "hidden", "name", "Hidden", "anchornumber", "A2", "index", 2, "enable", "0");
        save("tlmg_talentfileanchor", "number", "basic", "name", "Basic", "anchornumber", "A1", "index", 1, "enable", "1");

        // `query` takes no filter arguments, so both the enabled filter and the ordering come from
        // the service.
        DynamicObject[] anchors = ServiceFactory.getService(TalentFileAnchorApplicationService.class).query();

        assertEquals(2, anchors.length);
        assertEquals("basic", anchors[0].getString("number"));
        assertEquals("A1", anchors[0].getString("anchornumber"));
        assertEquals("Career", anchors[1].getString("name"));
    }
}

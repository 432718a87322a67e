/*
 * Checks the TDCSApplicationService queries over host-fixture data: the holder, appointment and
 * qualification lookups for one employee, and the pending-business lookups for a set of employees.
 * Every result is a DynamicObject array, and ids reads one long field from each row by path. A
 * test can therefore compare either row ids or an employee id reached through a reference, such as
 * tenure.employee. Three employees are created per test, and each query's data includes rows that
 * differ by employee or by status, so the test shows that those rows are filtered out.
 */
package kd.tdc.tlmg.bussiness.application.external;

import static kd.tdc.tlmg.testsupport.HostFixture.date;
import static kd.tdc.tlmg.testsupport.HostFixture.id;
import static kd.tdc.tlmg.testsupport.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.testsupport.HostFixture;

class TDCSApplicationServiceTest {
    private final TDCSApplicationService service = ServiceFactory.getService(TDCSApplicationService.class);
    private long ann;
    private long bob;
    private long cat;

    @BeforeEach
    void setUp() {
        HostFixture host = HostFixture.create();
        ann = host.employee("ann");
        bob = host.employee("bob");
        cat = host.employee("cat");
    }

    private static List<Long> ids(DynamicObject[] rows, String path) {
        // path may cross a reference, for example cerapply.employee, so a row hanging off another
        // bill is matched by that bill's employee.
        return Arrays.stream(rows).map(row -> row.getLong(path)).collect(Collectors.toList());
    }

    @Test
    void e3_queryCommOrgUserDynamicObject_givesTheEmployeesCurrentHolderRecords() {
        long current = id(save("tdcs_commorguser", "person", ann, "iscurrentversion", "1", "joindate", date(2024, 1, 1), "userstatus", "1"));
        // ann's non-current version and bob's current row must both be excluded.
        save("tdcs_commorguser", "person", ann, "iscurrentversion", "0", "joindate", date(2023, 1, 1));
        save("tdcs_commorguser", "person", bob, "iscurrentversion", "1", "joindate", date(2024, 1, 1));

        DynamicObject[] rows = service.queryCommOrgUserDynamicObject(ann);

        assertEquals(Collections.singletonList(current), ids(rows, "id"));
        // joindate is checked so the test shows that the returned row's fields are loaded, not
        // only its id.
        assertEquals(date(2024, 1, 1), rows[0].getDate("joindate"));
    }

    @Test
    void e3_queryAppointRecordDynamicObject_givesTheEmployeesAppointments() {
        long first = id(save("tdcs_appointrecord", "employee", ann, "appointdate", date(2023, 1, 1)));
        long second = id(save("tdcs_appointrecord", "employee", ann, "appointdate", date(2024, 1, 1)));
        save("tdcs_appointrecord", "employee", bob, "appointdate", date(2024, 1, 1));

        // Compared as sets, because this test makes no claim about the order of appointments.
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(ids(service.queryAppointRecordDynamicObject(ann), "id")));
    }

    @Test
    void e3_qualificationRecords_byEnableDateAscending_andBySubmitTimeDescending() {
        // The dates are chosen so the two orders differ. By enabledate ascending, a, b and c fall
        // in March, January and February, giving b, c, a. By submittime descending they give c
        // (March), b (February), a (January).
        long a = id(save("tdcs_cerprocessrecord", "employee", ann, "enabledate", date(2024, 3, 1), "submittime", date(2024, 1, 1)));
        long b = id(save("tdcs_cerprocessrecord", "employee", ann, "enabledate", date(2024, 1, 1), "submittime", date(2024, 2, 1)));
        long c = id(save("tdcs_cerprocessrecord", "employee", ann, "enabledate", date(2024, 2, 1), "submittime", date(2024, 3, 1)));
        // bob's row has dates between ann's, so any failure to filter by employee would show up
        // inside the ordered list.
        save("tdcs_cerprocessrecord", "employee", bob, "enabledate", date(2024, 1, 15), "submittime", date(2024, 1, 15));

        assertEquals(Arrays.asList(b, c, a), ids(service.queryByEmpIdOrderByMs("id,enabledate", ann), "id"));
        assertEquals(Arrays.asList(c, b, a), ids(service.queryQualificationDynamicObject(ann), "id"));
    }

    @Test
    void e3_pendingBusinessQueries_findTheAskedEmployeesWithBillsInAPendingStatus() {
        Set<Long> asked = new HashSet<>(Arrays.asList(ann, bob));
        List<Long> onlyAnn = Collections.singletonList(ann);
        // per entity: ann matches, bob's status does not, cat matches but is not asked
        save("cadm_dismissbill", "employee", ann, "appointstatus", "1", "applykind", "20");
        // bob has two dismiss bills that each fail one part of the match, one with applykind 10
        // and one with appointstatus 2, so both fields must be checked.
        save("cadm_dismissbill", "employee", bob, "appointstatus", "1", "applykind", "10");
        save("cadm_dismissbill", "employee", bob, "appointstatus", "2", "applykind", "20");
        save("cadm_dismissbill", "employee", cat, "appointstatus", "1", "applykind", "20");
        // The tenure ids are kept because the exped bills refer to tenures; ann's tenure in status
        // 10 is also what queryNonLeaveDataByEmployee must return, while bob's status 40 tenure is
        // not.
        long annTenure = id(save("cadm_tenure", "employee", ann, "tenurestatus", "10"));
        long bobTenure = id(save("cadm_tenure", "employee", bob, "tenurestatus", "40"));
        long catTenure = id(save("cadm_tenure", "employee", cat, "tenurestatus", "10"));
        save("cadm_expedbill", "tenure", annTenure, "expedstatus", "30");
        save("cadm_expedbill", "tenure", bobTenure, "expedstatus", "10");
        save("cadm_expedbill", "tenure", catTenure, "expedstatus", "20");
        // These bills serve two queries: getCerApplyByEmployee reads their cerstatus directly, and
        // the appeal bills below refer to them, so appeal results are compared through
        // cerapply.employee.
        long annApply = id(save("caqm_cerapplybill", "employee", ann, "cerstatus", "20"));
        long bobApply = id(save("caqm_cerapplybill", "employee", bob, "cerstatus", "10"));
        long catApply = id(save("caqm_cerapplybill", "employee", cat, "cerstatus", "20"));
        save("caqm_appealdealbill", "cerapply", annApply, "dealstatus", "10");
        save("caqm_appealdealbill", "cerapply", bobApply, "dealstatus", "30");
        save("caqm_appealdealbill", "cerapply", catApply, "dealstatus", "20");
        save("tjga_cerapply", "employee", ann, "assessstatus", "20");
        save("tjga_cerapply", "employee", bob, "assessstatus", "30");
        save("tjga_cerapply", "employee", cat, "assessstatus", "10");
        // save returns the saved talent file, which is passed directly as the review object's
        // talentfile reference.
        save("oatr_reviewobject", "talentfile", save("tlmg_talentfile", "employee", ann), "reviewstatus", "D");
        save("oatr_reviewobject", "talentfile", save("tlmg_talentfile", "employee", bob), "reviewstatus", "A");
        save("oatr_reviewobject", "talentfile", save("tlmg_talentfile", "employee", cat), "reviewstatus", "B");

        // Each query must return exactly one row, ann's, read through the path that leads to the
        // employee on that entity; bob, though asked, has no row in a matching status.
        assertEquals(onlyAnn, ids(service.getDismissBillInAppointByEmployee(asked), "employee"));
        assertEquals(onlyAnn, ids(service.queryNonLeaveDataByEmployee(asked), "employee"));
        assertEquals(onlyAnn, ids(service.queryExpedDataByEmployee(asked), "tenure.employee"));
        assertEquals(onlyAnn, ids(service.getCerApplyByEmployee(asked), "employee"));
        assertEquals(onlyAnn, ids(service.getAppealDealByEmployee(asked), "cerapply.employee"));
        assertEquals(onlyAnn, ids(service.getEmpApplyByEmployee(asked), "employee"));
        assertEquals(onlyAnn, ids(service.getReviewObjectByEmployee(asked), "talentfile.employee"));
    }
}

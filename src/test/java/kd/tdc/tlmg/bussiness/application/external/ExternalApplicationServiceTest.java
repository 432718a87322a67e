/*
 * Tests ExternalApplicationService against HostFixture, whose save writes rows into host tables
 * that the service then queries. setUp builds a fresh fixture before each test, supplying admin
 * orgs A to C, business units bu1 and bu2, an employee helper and an active labor status. Each
 * test saves extra rows, calls one service method and checks the ids or fields that come back.
 * Rows are chosen so each query must exclude some: old versions, invalid data, other persons, or
 * ids outside the request.
 */
package kd.tdc.tlmg.bussiness.application.external;

import static kd.tdc.tlmg.testsupport.HostFixture.id;
import static kd.tdc.tlmg.testsupport.HostFixture.rows;
import static kd.tdc.tlmg.testsupport.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.testsupport.HostFixture;

class ExternalApplicationServiceTest {
    /**
     * JUnit builds a new test instance per test, so this service is fetched once per test.
     */
    private final ExternalApplicationService service = ServiceFactory.getService(ExternalApplicationService.class);
    private HostFixture host;

    @BeforeEach
    void setUp() {
        host = HostFixture.create();
    }

    /**
     * Reads the key as Number, so rows holding Integer or Long ids both compare as Long.
     */
    private static Set<Long> longs(Collection<? extends Map<String, Object>> rows, String key) {
        return rows.stream().map(row -> ((Number) row.get(key)).longValue()).collect(Collectors.toSet());
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * Saves a bare person row and returns its id.
     */
    private static long person() {
        return id(save("hrpi_person", "name", "p"));
    }

    @Test
    void e1_getHrBuByBusinessType_mapsEachAdminOrgToItsTalentBusinessUnit() {
        List<Map<String, Long>> result = service.getHrBuByBusinessType(Arrays.asList(host.adminOrgA, host.adminOrgB, host.adminOrgC));

        // Org C gets no entry, so the exact map comparison also checks that unmapped orgs are left
        // out.
        Map<Long, Long> orgToBu = result.stream().collect(Collectors.toMap(m -> m.get("adminOrgId"), m -> m.get("hrBuId")));
        Map<Long, Long> expected = new HashMap<>();
        expected.put(host.adminOrgA, host.bu1);
        expected.put(host.adminOrgB, host.bu2);
        assertEquals(expected, orgToBu);
    }

    @Test
    void e1_getHRBUFromManageEmpStrategy_asksTheStrategyOfTheDesignerBusinessField() {
        // Only this row links org C to bu2, and the lookup must find it through that strategy row.
        save("hrcs_orgbustrategy", "adminorg", host.adminOrgC, "hrbu", host.bu2, "businessfield", 1180L);

        assertEquals(host.bu2, service.getHRBUFromManageEmpStrategy(host.adminOrgC, 1L, 0L).get("hrBuId"));
        // org A only has a strategy for the talent business field
        assertTrue(service.getHRBUFromManageEmpStrategy(host.adminOrgA, 1L, 0L).isEmpty());
    }

    @Test
    void e1_listAgeByPerson_and_listEduByPerson_readCurrentValidRowsOfThePersons() {
        long ann = person();
        long bob = person();
        long other = person();
        // Ann has a current row (age 30) and an older one (age 29); only the current one may come
        // back.
        save("hrpi_pernontsprop", "person", ann, "age", 30, "iscurrentversion", "1", "datastatus", "1");
        save("hrpi_pernontsprop", "person", ann, "age", 29, "iscurrentversion", "0", "datastatus", "1");
        save("hrpi_pernontsprop", "person", bob, "age", 40, "iscurrentversion", "1", "datastatus", "1");
        // Other's row is current, but Other is not asked for, so the person filter must drop it.
        save("hrpi_pernontsprop", "person", other, "age", 50, "iscurrentversion", "1", "datastatus", "1");
        long college = id(save("hbss_college", "name", "Uni"));
        save("hrpi_pereduexp", "person", ann, "college", college, "ishighestdegree", "1", "iscurrentversion", "1", "datastatus", "1");
        save("hrpi_pereduexp", "person", ann, "college", college, "ishighestdegree", "0", "iscurrentversion", "1", "datastatus", "1");
        // Bob's only education row has datastatus 0, and ann's second row is not a highest degree,
        // so the highest-degree query returns ann's single row.
        save("hrpi_pereduexp", "person", bob, "college", college, "ishighestdegree", "1", "iscurrentversion", "1", "datastatus", "0");

        List<DynamicObject> ages = service.listAgeByPerson(set(ann, bob), "person,age", 4);
        Map<Long, Long> ageByPerson = ages.stream().collect(Collectors.toMap(r -> r.getLong("person"), r -> r.getLong("age")));
        Map<Long, Long> expected = new HashMap<>();
        expected.put(ann, 30L);
        expected.put(bob, 40L);
        assertEquals(expected, ageByPerson);

        List<DynamicObject> edu = service.listEduByPerson(set(ann, bob), "person,college", new QFilter("ishighestdegree", "=", "1"), 4);
        assertEquals(1, edu.size());
        assertEquals(ann, edu.get(0).getLong("person"));
        assertEquals(college, edu.get(0).getLong("college"));
    }

    @Test
    void e1_batchedQueries_fromHundredThousandIds_mergeTheRowsOfAllChunks() {
        long ann = person();
        long bob = person();
        save("hrpi_pernontsprop", "person", ann, "age", 30, "iscurrentversion", "1", "datastatus", "1");
        save("hrpi_pernontsprop", "person", bob, "age", 40, "iscurrentversion", "1", "datastatus", "1");
        save("hrpi_pereduexp", "person", bob, "ishighestdegree", "1", "iscurrentversion", "1", "datastatus", "1");
        long employee = host.employee("eve");
        save("hrpi_empcadre", "employee", employee, "cadrelevel", "L1");
        // ann's id comes first, bob's last, so they fall in different chunks
        Set<Long> personIds = new LinkedHashSet<>();
        personIds.add(ann);
        // range(1, 99_999) adds 99,998 negative ids that match no person, giving 100,000 ids with
        // ann first and bob last; LinkedHashSet keeps that order.
        LongStream.range(1, 100_000 - 1).forEach(i -> personIds.add(-i));
        personIds.add(bob);
        // 99,999 negative employee ids plus eve's make 100,000, and only eve has a cadre row.
        List<Long> employeeIds = LongStream.range(1, 100_000).map(i -> -i).boxed().collect(Collectors.toList());
        employeeIds.add(employee);

        assertEquals(set(ann, bob), service.listAgeByPerson(personIds, "person", 4).stream().map(r -> r.getLong("person")).collect(Collectors.toSet()));
        // Only bob has an education row, so ann must not appear here.
        assertEquals(set(bob), service.listEduByPerson(personIds, "person", new QFilter("ishighestdegree", "=", "1"), 3)
                .stream().map(r -> r.getLong("person")).collect(Collectors.toSet()));
        List<Map<String, Object>> cadres = service.listBatchPropEmployeeAttach(employeeIds, "employee,cadrelevel", "hrpi_empcadre", 3);
        assertEquals(1, cadres.size());
        assertEquals("L1", cadres.get(0).get("cadrelevel"));
    }

    @Test
    void e1_listBatchPropEmployeeAttach_givesTheSelectedFieldsOfTheEmployeesRows() {
        long ann = host.employee("ann");
        long bob = host.employee("bob");
        long cat = host.employee("cat");
        save("hrpi_empcadre", "employee", ann, "cadrelevel", "L1");
        save("hrpi_empcadre", "employee", bob, "cadrelevel", "L2");
        save("hrpi_empcadre", "employee", cat, "cadrelevel", "L3");

        // Cat has a row but is not asked for, so two rows come back.
        List<Map<String, Object>> result = service.listBatchPropEmployeeAttach(Arrays.asList(ann, bob), "employee,cadrelevel", "hrpi_empcadre", 2);

        assertEquals(set(ann, bob), longs(result, "employee"));
        assertEquals(new HashSet<>(Arrays.asList("L1", "L2")), result.stream().map(r -> r.get("cadrelevel")).collect(Collectors.toSet()));
    }

    @Test
    void e1_queryPortraitPolicy_byNumbers_givesTheIdsOfThosePolicies() {
        long p1 = id(save("brm_policy_edit", "number", "P1", "name", "one"));
        save("brm_policy_edit", "number", "P2", "name", "two");
        long p3 = id(save("brm_policy_edit", "number", "P3", "name", "three"));

        // PX names no policy and P2 is not asked for, so only p1 and p3 come back.
        DynamicObject[] result = service.queryPortraitPolicy(new HashSet<>(Arrays.asList("P1", "P3", "PX")));

        assertEquals(set(p1, p3), Arrays.stream(result).map(r -> r.getLong("id")).collect(Collectors.toSet()));
    }

    @Test
    void e1_deletePolicy_removesThePoliciesAndGivesTheirCount() {
        long p1 = id(save("brm_policy_edit", "number", "P1"));
        long p2 = id(save("brm_policy_edit", "number", "P2"));
        long p3 = id(save("brm_policy_edit", "number", "P3"));

        // The count is of deleted rows; rows then shows that only p3 is left.
        assertEquals(2, service.deletePolicy(Arrays.asList(p1, p2)));

        assertEquals(set(p3), Arrays.stream(rows("brm_policy_edit")).map(r -> r.getLong("id")).collect(Collectors.toSet()));
    }

    @Test
    void e1_getEmpJob_loadsTheCurrentJobRelationInForce() {
        long employee = id(save("hrpi_employee", "number", "E1", "iscurrentversion", "1"));
        // There are three relations: an old version, a current one whose businessstatus is 2, and
        // a current one whose businessstatus is 1. Only the last must load.
        save("hrpi_empjobrel", "employee", employee, "joblevel", 1L, "iscurrentversion", "0", "businessstatus", "1");
        save("hrpi_empjobrel", "employee", employee, "joblevel", 2L, "iscurrentversion", "1", "businessstatus", "2");
        long current = id(save("hrpi_empjobrel", "employee", employee, "joblevel", 3L, "iscurrentversion", "1", "businessstatus", "1"));

        DynamicObject job = service.getEmpJob(employee);

        assertEquals(current, job.getLong("id"));
        assertEquals(3L, job.getLong("joblevel.id"));
    }

    @Test
    void e1_queryCollege_givesTheCollegeOfTheId() {
        // Another college is saved first, so a wrong id would show up in number and name.
        save("hbss_college", "number", "U0", "name", "Other");
        long college = id(save("hbss_college", "number", "U1", "name", "Uni"));

        DynamicObject row = service.queryCollege("id,number,name", college);

        assertEquals("U1", row.getString("number"));
        assertEquals("Uni", row.getString("name"));
    }

    @Test
    void e1_queryJobLevelIds_and_queryJobGradeIds_giveTheIdsWithinTheBounds() {
        long l3 = id(save("hbjm_joblevelhr", "joblevelseq", 3));
        long l5 = id(save("hbjm_joblevelhr", "joblevelseq", 5));
        save("hbjm_joblevelhr", "joblevelseq", 7);
        save("hbjm_jobgradehr", "jobgradeseq", 1);
        long g2 = id(save("hbjm_jobgradehr", "jobgradeseq", 2));

        // The list order is checked as well: l3 comes before l5, while seq 7 is above the upper
        // bound. For grades, seq 1 is below the lower bound.
        assertEquals(Arrays.asList(l3, l5), service.queryJobLevelIds(new QFilter[]{new QFilter("joblevelseq", ">=", 3), new QFilter("joblevelseq", "<=", 5)}));
        assertEquals(Collections.singletonList(g2), service.queryJobGradeIds(new QFilter[]{new QFilter("jobgradeseq", ">=", 2)}));
    }

    @Test
    void e1_queryLaborRelStatus_givesEnabledAuditedStatusesOfTheInServicePeriod() {
        // Two more statuses in the same period are saved, one with enable 0 and one with status A.
        // The result must still be only the fixture's active status.
        save("hbss_laborrelstatus", "number", "OFF", "labrelstatusprd", 1010L, "enable", "0", "status", "C");
        save("hbss_laborrelstatus", "number", "DRAFT", "labrelstatusprd", 1010L, "enable", "1", "status", "A");

        assertEquals(Collections.singletonList(HostFixture.LABOR_STATUS_ACTIVE), service.queryLaborRelStatus());
    }

    @Test
    void e1_getAdminOrgSetByPermItem_givesTheCurrentUsersPermittedOrgs() {
        // Users 1 and 2 both have org rows, and the result equals user 1's orgs, so the fixture
        // runs as user 1.
        save("hrcs_userorgperm", "user", 1L, "allorg", "0", "adminorg", host.adminOrgA);
        save("hrcs_userorgperm", "user", 1L, "allorg", "0", "adminorg", host.adminOrgB);
        save("hrcs_userorgperm", "user", 2L, "allorg", "0", "adminorg", host.adminOrgC);

        assertEquals(set(host.adminOrgA, host.adminOrgB),
                service.getAdminOrgSetByPermItem("tlmg", "tlmg_talentfile", "47150e89000000ac", "affiliateadminorg"));
    }

    @Test
    void getAdminOrgSetByPermItem_noOrgsGivesEmptySet_allOrgsGivesNull() {
        // A full-access row for another user changes nothing: the current user has no rows, which
        // gives an empty set.
        save("hrcs_userorgperm", "user", 2L, "allorg", "1");
        assertEquals(Collections.emptySet(), service.getAdminOrgSetByPermItem("tlmg", "tlmg_talentfile", "47150e89000000ac", "affiliateadminorg"));

        // Once the current user has full access, null is returned, so callers must tell null (all
        // orgs) apart from an empty set (none).
        save("hrcs_userorgperm", "user", 1L, "allorg", "1");
        assertNull(service.getAdminOrgSetByPermItem("tlmg", "tlmg_talentfile", "47150e89000000ac", "affiliateadminorg"));
    }

    @Test
    void getBosOrg_withNoId_givesAnEmptyOrgInsteadOfNull() {
        // null and 0 are both treated as no id and give an empty bos_org object whose id is 0.
        for (Long noId : new Long[]{null, 0L}) {
            DynamicObject org = service.getBosOrg(noId, "number");
            assertNotNull(org);
            assertEquals(0L, org.getLong("id"));
            assertEquals("bos_org", org.getDynamicObjectType().getName());
        }
        // A real id still loads the unit's stored number.
        assertEquals("BU1", service.getBosOrg(host.bu1, "number").getString("number"));
    }
}

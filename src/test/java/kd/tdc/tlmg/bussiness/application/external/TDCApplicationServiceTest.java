/*
 * Checks that TDCApplicationService, obtained through ServiceFactory, returns only the asked
 * employee's or record's rows within the given range and in the expected order. Each test gets
 * fresh employees ann and bob, and bob's rows act as the other-employee control. Every query
 * except listInventoryRecord returns a list of maps, which ids unwraps to saved ids;
 * listInventoryRecord returns a DynamicObject array. The last test covers the error path, where
 * each query must come back empty instead of failing.
 */
package kd.tdc.tlmg.bussiness.application.external;

import static kd.tdc.tlmg.testsupport.HostFixture.date;
import static kd.tdc.tlmg.testsupport.HostFixture.id;
import static kd.tdc.tlmg.testsupport.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.testsupport.HostFixture;

class TDCApplicationServiceTest {
    private final TDCApplicationService service = ServiceFactory.getService(TDCApplicationService.class);
    private HostFixture host;
    private long ann;
    private long bob;

    @BeforeEach
    void setUp() {
        host = HostFixture.create();
        ann = host.employee("ann");
        bob = host.employee("bob");
    }

    private static List<Long> ids(List<Map<String, Object>> rows) {
        // The id in each map is read as a Number and converted with longValue, so any integral
        // type the service returns compares equal to the long ids saved.
        return rows.stream().map(row -> ((Number) row.get("id")).longValue()).collect(Collectors.toList());
    }

    @Test
    void e2_listNominateRecord_and_listTenureRecord_giveTheEmployeesRecordsInTheRange() {
        // The 2023 nomination falls before the range and bob's row belongs to another employee, so
        // only n1 qualifies.
        save("cadm_nominaterecord", "employee", ann, "nominatedate", date(2023, 6, 1));
        long n1 = id(save("cadm_nominaterecord", "employee", ann, "nominatedate", date(2024, 2, 1)));
        save("cadm_nominaterecord", "employee", bob, "nominatedate", date(2024, 2, 1));
        long t1 = id(save("cadm_tenure", "employee", ann, "startdate", date(2024, 3, 1), "tenurestatus", "10"));
        // The 2025 tenure starts after the end date and is excluded.
        save("cadm_tenure", "employee", ann, "startdate", date(2025, 3, 1), "tenurestatus", "10");

        assertEquals(Collections.singletonList(n1), ids(service.listNominateRecord(ann, date(2024, 1, 1), date(2024, 12, 31))));
        assertEquals(Collections.singletonList(t1), ids(service.listTenureRecord(ann, date(2024, 1, 1), date(2024, 12, 31))));
    }

    @Test
    void e2_listInterviewRecord_givesTheEmployeesRecordsInTheRange() {
        long r1 = id(save("tsirm_interviewrecord", "employee", ann, "interviewdate", date(2024, 5, 1)));
        // The 2022 record falls before the range, and bob's 2024 record belongs to another
        // employee.
        save("tsirm_interviewrecord", "employee", ann, "interviewdate", date(2022, 5, 1));
        save("tsirm_interviewrecord", "employee", bob, "interviewdate", date(2024, 5, 1));

        assertEquals(Collections.singletonList(r1), ids(service.listInterviewRecord(ann, date(2024, 1, 1), date(2024, 12, 31))));
    }

    @Test
    void e2_listInterviewDetail_dropsRowsWithoutResultAndOrdersNewestFirst() {
        long record = id(save("tsirm_interviewrecord", "employee", ann, "interviewdate", date(2024, 5, 1)));
        long other = id(save("tsirm_interviewrecord", "employee", ann, "interviewdate", date(2024, 6, 1)));
        // older and newer fall on the same day, at 09:30 and 14:00, so the newest-first order has
        // to use the time of day and not only the date.
        long older = id(save("tsirm_interviewdetail", "record", record, "interviewTotalResult", "pass",
                "interviewTime", new GregorianCalendar(2024, 0, 5, 9, 30).getTime()));
        // This row has no result and the next has an empty one; both are dropped even though their
        // times are later than the kept rows.
        save("tsirm_interviewdetail", "record", record, "interviewTime", date(2024, 7, 1));
        save("tsirm_interviewdetail", "record", record, "interviewTotalResult", "", "interviewTime", date(2024, 8, 1));
        long newer = id(save("tsirm_interviewdetail", "record", record, "interviewTotalResult", "fail",
                "interviewTime", new GregorianCalendar(2024, 0, 5, 14, 0).getTime()));
        // A row on another record must not appear, which shows the query is bound to the given
        // record id.
        save("tsirm_interviewdetail", "record", other, "interviewTotalResult", "pass", "interviewTime", date(2024, 9, 1));

        List<Map<String, Object>> details = service.listInterviewDetail(record);

        assertEquals(Arrays.asList(newer, older), ids(details));
        // interviewTime is returned as text in the form yyyy-MM-dd HH:mm:ss.
        assertEquals("2024-01-05 14:00:00", details.get(0).get("interviewTime"));
    }

    @Test
    void e2_listInventoryRecord_givesTheEmployeesReviewResultsUpToTheEndDate() {
        long first = id(save("tdcs_reviewresult", "employee", ann, "reviewdate", date(2023, 1, 1)));
        long second = id(save("tdcs_reviewresult", "employee", ann, "reviewdate", date(2024, 1, 1)));
        save("tdcs_reviewresult", "employee", ann, "reviewdate", date(2025, 1, 1));
        save("tdcs_reviewresult", "employee", bob, "reviewdate", date(2023, 1, 1));

        // With only an end date there is no lower bound, so the 2023 and 2024 reviews both come
        // back in ascending date order and the 2025 review is left out.
        DynamicObject[] result = service.listInventoryRecord(ann, date(2024, 6, 1));

        assertEquals(Arrays.asList(first, second), Arrays.stream(result).map(r -> r.getLong("id")).collect(Collectors.toList()));
    }

    @Test
    void e2_queryApplyInfoByEmployeeId_givesTheEmployeesApplicationsMatchingTheParams() {
        long done = id(save("tjga_cerapply", "employee", ann, "assessstatus", "20"));
        save("tjga_cerapply", "employee", ann, "assessstatus", "10");
        save("tjga_cerapply", "employee", bob, "assessstatus", "20");

        // The params are a list of field/value maps; the single map asking for assessstatus 20
        // keeps done and drops ann's status 10 row.
        List<Map<String, Object>> result = service.queryApplyInfoByEmployeeId(ann,
                Collections.singletonList(Collections.singletonMap("assessstatus", "20")));

        assertEquals(Collections.singletonList(done), ids(result));
    }

    @Test
    void failingRemoteCalls_areLoggedAndGiveEmptyResults() {
        // each stand-in service throws KDBizException for a null employee or record id
        assertTrue(service.listNominateRecord(null, null, null).isEmpty());
        assertTrue(service.listTenureRecord(null, null, null).isEmpty());
        assertTrue(service.listInterviewRecord(null, null, null).isEmpty());
        assertTrue(service.listInterviewDetail(null).isEmpty());
        // The array-returning query must give a zero-length array here, not null.
        assertEquals(0, service.listInventoryRecord(null, null).length);
        assertTrue(service.queryApplyInfoByEmployeeId(null, Collections.emptyList()).isEmpty());
    }
}

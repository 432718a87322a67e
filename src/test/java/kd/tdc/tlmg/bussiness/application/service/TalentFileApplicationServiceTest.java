/*
 * Tests the talent-file application service, and some domain-service calls, on a host fixture with
 * employees and positions in admin orgs A and B (units `bu1` and `bu2`) and C (no unit). A file is
 * a current row plus a history row, found through `sourcevid` and sharing `boid`. Attachments list
 * positions on the history row, and link rows tie positions to the file's boid with status "1"
 * active or "0". Datastatus "2" marks an invalid row. Most tests file an employee with
 * `generateFile`, change positions or relations through the fixture, call one service operation
 * and read rows back. Several entry points are expected to report licence refusal under
 * `certExceptExpIds`.
 */
package kd.tdc.tlmg.bussiness.application.service;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;
import static kd.tdc.tlmg.testsupport.HostFixture.date;
import static kd.tdc.tlmg.testsupport.HostFixture.id;
import static kd.tdc.tlmg.testsupport.HostFixture.load;
import static kd.tdc.tlmg.testsupport.HostFixture.rows;
import static kd.tdc.tlmg.testsupport.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.domain.DomainFactory;
import kd.tdc.tlmg.bussiness.domain.file.enums.InsertTalentFileErrorEnum;
import kd.tdc.tlmg.bussiness.domain.file.service.TalentFileDomainService;
import kd.tdc.tlmg.testsupport.HostFixture;

class TalentFileApplicationServiceTest {
    /**
     * Obtained when the test instance is built; the host it works against is set up afterwards in
     * `setUp`.
     */
    private final TalentFileApplicationService service = ServiceFactory.getService(TalentFileApplicationService.class);
    private HostFixture host;

    @BeforeEach
    void setUp() {
        // A new host per test, kept for its employee, position, org and unit ids.
        host = HostFixture.create();
    }

    /**
     * Current and valid rows of the employee. Exactly one is required, so this helper fails when
     * an employee has no file or files in two units.
     */
    private DynamicObject currentFile(long employee) {
        DynamicObject[] files = rows("tlmg_talentfile", new QFilter("employee", "=", employee),
                new QFilter("iscurrentversion", "=", "1"), new QFilter("datastatus", "=", "1"));
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * Runs batch generation for one employee and requires that employee to be reported as a
     * success, then returns the id of its current file.
     */
    private long generateFile(long employee) {
        Map<String, Object> result = service.batchGeneTalentFile(Collections.singleton(employee));
        assertEquals(Collections.singleton(employee), result.get("successEmpIdSet"));
        return currentFile(employee).getLong("id");
    }

    @Test
    void f5_batchGeneTalentFile_savesCurrentFileHistoryAttachmentAndLink() {
        long employee = host.employee("ann");
        long position = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));

        generateFile(employee);

        DynamicObject file = currentFile(employee);
        assertEquals(host.bu1, file.getLong("org.id"));
        assertEquals(position, file.getLong("empposrel.id"));
        assertEquals("ann", file.getString("name"));
        // `sourcevid` of the current row points at the history row.
        DynamicObject history = load("tlmg_talentfile", file.getLong("sourcevid"));
        assertEquals("0", history.getString("iscurrentversion"));
        assertEquals(file.getLong("boid"), history.getLong("boid"));
        // Attachments hang off the history row, not the current one.
        DynamicObject[] attachments = rows("tlmg_talentfileatt", new QFilter("talentfile", "=", history.getLong("id")));
        assertEquals(1, attachments.length);
        assertEquals(position, attachments[0].getLong("empposrel.id"));
        // Links are keyed by `boid`, and only active ones are counted here.
        DynamicObject[] links = rows("tlmg_talentfile_rel", new QFilter("boid", "=", file.getLong("boid")), new QFilter("status", "=", "1"));
        assertEquals(1, links.length);
        assertEquals(position, links[0].getLong("empposrel.id"));
    }

    @Test
    void f7_updateForPartTimeType_primaryPositionInSameUnitMovesTheFileOntoIt() {
        long employee = host.employee("bob");
        // The first position is secondary, so when the file is generated it sits on a non-primary
        // position.
        long first = host.position(employee, host.adminOrgA, false, date(2024, 1, 1));
        generateFile(employee);
        // Captured before the call because the move gives the file a new history row.
        long oldHistory = currentFile(employee).getLong("sourcevid");
        long second = host.position(employee, host.adminOrgA, true, date(2024, 6, 1));

        // Arguments are the new primary position, the labour relation row, null for the job
        // relation, and the file's unit.
        ApiResult result = service.updateForPartTimeType(load("hrpi_empposorgrel", second), load("hrpi_empentrel", rows("hrpi_empentrel",
                new QFilter("employee", "=", employee))[0].getLong("id")), null, host.bu1);

        assertTrue(result.getSuccess());
        DynamicObject file = currentFile(employee);
        assertEquals(second, file.getLong("empposrel.id"));
        // The old history is invalidated, not deleted.
        assertEquals("2", load("tlmg_talentfile", oldHistory).getString("datastatus"));
        DynamicObject[] attachments = rows("tlmg_talentfileatt", new QFilter("talentfile", "=", file.getLong("sourcevid")));
        // The new history lists both positions, old and new.
        assertEquals(2, attachments.length);
        Set<Long> attached = new java.util.HashSet<>();
        for (DynamicObject attachment : attachments) {
            attached.add(attachment.getLong("empposrel.id"));
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(first, second)), attached);
    }

    @Test
    void f7_updateForPartTimeType_secondaryPositionOnlyAttachesToTheFile() {
        long employee = host.employee("cat");
        long first = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        generateFile(employee);
        DynamicObject before = currentFile(employee);
        long second = host.position(employee, host.adminOrgA, false, date(2024, 6, 1));

        // A secondary position in the same unit leaves the file on the primary.
        service.updateForPartTimeType(load("hrpi_empposorgrel", second), rows("hrpi_empentrel", new QFilter("employee", "=", employee))[0], null, host.bu1);

        DynamicObject file = currentFile(employee);
        assertEquals(first, file.getLong("empposrel.id"));
        // The same history row is kept and gets a second attachment, and the boid gets a second
        // link.
        assertEquals(before.getLong("sourcevid"), file.getLong("sourcevid"));
        assertEquals(2, rows("tlmg_talentfileatt", new QFilter("talentfile", "=", file.getLong("sourcevid"))).length);
        assertEquals(2, rows("tlmg_talentfile_rel", new QFilter("boid", "=", file.getLong("boid"))).length);
    }

    @Test
    void f8_terminateFile_invalidatesFilesAndLinksWithTheRelationsLabourStatus() {
        long employee = host.employee("dan");
        host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        long fileId = generateFile(employee);
        DynamicObject relation = rows("hrpi_empentrel", new QFilter("employee", "=", employee))[0];
        // The relation is saved with the left status first, so the relation queried in the call
        // carries that status and the file must copy it.
        relation.set("laborrelstatus", HostFixture.LABOR_STATUS_LEFT);
        new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("hrpi_empentrel").saveOne(relation);

        ApiResult result = service.terminateFile(employee, new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("hrpi_empentrel")
                .queryOriginalOne("id,employee.id,laborreltype.id,laborrelstatus.id", new QFilter[]{new QFilter("employee", "=", employee)}));

        assertTrue(result.getSuccess());
        DynamicObject file = load("tlmg_talentfile", fileId);
        assertEquals("2", file.getString("datastatus"));
        assertEquals(HostFixture.LABOR_STATUS_LEFT, file.getLong("laborrelstatus.id"));
        // Termination marks the file as revocable and leaves no active link for the employee.
        assertTrue(file.getBoolean("canrevokeinvalid"));
        assertEquals(0, rows("tlmg_talentfile_rel", new QFilter("employee", "=", employee), new QFilter("status", "=", "1")).length);
    }

    // ---- helpers of the tests below

    private final TalentFileDomainService domain = DomainFactory.getService(TalentFileDomainService.class);

    /**
     * Sets field/value pairs in order, then saves the row. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException on the last pair.
     */
    private static void update(String entity, long id, Object... fieldValues) {
        DynamicObject row = load(entity, id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        new HRBaseServiceHelper(entity).saveOne(row);
    }

    /**
     * The first labour relation row of the employee. An employee without one throws
     * ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject relation(long employee) {
        return rows("hrpi_empentrel", new QFilter("employee", "=", employee))[0];
    }

    private static DynamicObject jobRelation(long employee) {
        return rows("hrpi_empjobrel", new QFilter("employee", "=", employee))[0];
    }

    /** Position id -> status of the links of a file (boid). */
    private static Map<Long, String> links(long boid) {
        // Keyed by position, so two links of one position collapse into one entry, and entry order
        // is not kept.
        Map<Long, String> links = new HashMap<>();
        for (DynamicObject link : rows("tlmg_talentfile_rel", new QFilter("boid", "=", boid))) {
            links.put(link.getLong("empposrel.id"), link.getString("status"));
        }
        return links;
    }

    /**
     * Position ids attached to a history row, as a set, so order and duplicates are ignored.
     */
    private static Set<Long> attachments(long historyId) {
        return java.util.Arrays.stream(rows("tlmg_talentfileatt", new QFilter("talentfile", "=", historyId)))
                .map(att -> att.getLong("empposrel.id")).collect(Collectors.toSet());
    }

    @SuppressWarnings("unchecked")
    private static <T> T data(HRMServiceResult result, String key) {
        // Fails with the service message when the call was not a success.
        assertTrue(result.isSuccess(), result.getMessage());
        Map<String, Object> data = (Map<String, Object>) result.getReturnData();
        // Reads the key from the return data, else from its `failInfo` sub-map, so success and
        // failure lists are read the same way. A key in neither gives null.
        return (T) (data.containsKey(key) ? data.get(key) : ((Map<String, Object>) data.get("failInfo")).get(key));
    }

    private static void removePid(long employee) {
        // Clears the pid on the employee's person row. The tests use this for cases where the
        // licence has no valid data to occupy.
        update("hrpi_person", load("hrpi_employee", employee).getLong("person.id"), "pid", null);
    }

    // ---- F1 classify positions, parameter checks

    @Test
    void f1_checkSameBuTalentFileByEmpPosOrgRel_sortsInvalidNoUnitFiledAndNotFiled() {
        // Builds three positions: one filed in A, one unfiled in B, and one in C, which has no
        // unit.
        long employee = host.employee("eve");
        long filed = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        generateFile(employee);
        long notFiled = host.position(employee, host.adminOrgB, false, date(2024, 2, 1));
        long noUnit = host.position(employee, host.adminOrgC, false, date(2024, 3, 1));

        // The input also holds the unknown id 999 and the filed position twice. Each id is sorted
        // into one category, and the duplicate appears only once.
        HRMServiceResult result = service.checkSameBuTalentFileByEmpPosOrgRel(asList(filed, notFiled, noUnit, 999L, filed));

        assertEquals(singletonList(999L), data(result, "invalidExpIds"));
        assertEquals(singletonList(noUnit), data(result, "notHrBuExpIds"));
        assertEquals(singletonList(filed), data(result, "existTalentFileExpIds"));
        assertEquals(singletonList(notFiled), data(result, "notExistTalentFileExpIds"));
    }

    @Test
    void f1_checkParam_refusesAnEmptyListAndMoreThan1000Ids() {
        // 1001 ids, one over the limit. The first 1000 of them are accepted, since a null from
        // `checkParam` means no error.
        List<Long> tooMany = LongStream.rangeClosed(1, 1001).boxed().collect(Collectors.toList());
        assertEquals("expIdList is empty.", service.checkParam(emptyList()).getMessage());
        assertEquals("The number of expIdList exceeded 1000", service.checkParam(tooMany).getMessage());
        assertNull(service.checkParam(tooMany.subList(0, 1000)));
        // The same empty and over-limit checks apply through the classifying and invalidating
        // entry points.
        assertEquals("expIdList is empty.", service.checkSameBuTalentFileByEmpPosOrgRel(emptyList()).getMessage());
        assertEquals("The number of expIdList exceeded 1000", service.checkSameBuTalentFileByEmpPosOrgRel(tooMany).getMessage());
        assertFalse(service.invalidTalentFileByEmpPosOrgRel(tooMany).isSuccess());
    }

    // ---- F2, F3 end at the licence refusal

    @Test
    void f2_createTalentFileByEmpPosOrgRel_licenceRefusalCreatesNothing() {
        long employee = host.employee("fay");
        // A primary position in unit one with no file yet.
        long position = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));

        HRMServiceResult result = service.createTalentFileByEmpPosOrgRel(singletonList(position));

        // The licence refuses the position, so no file row of any version is written.
        assertEquals(singletonList(position), data(result, "certExceptExpIds"));
        assertEquals(emptyList(), data(result, "successExpIds"));
        assertEquals(0, rows("tlmg_talentfile").length);
    }

    @Test
    void f3_updateTalentFileByEmpPosOrgRel_licenceRefusalLinksNothing() {
        long employee = host.employee("gus");
        long first = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        long fileId = generateFile(employee);
        long second = host.position(employee, host.adminOrgA, false, date(2024, 6, 1));

        // Linking the second position is refused by the licence, so the file stays on the first
        // position and only its link is active.
        HRMServiceResult result = service.updateTalentFileByEmpPosOrgRel(singletonList(second));

        assertEquals(singletonList(second), data(result, "certExceptExpIds"));
        assertEquals(emptyList(), data(result, "successExpIds"));
        assertEquals(first, currentFile(employee).getLong("empposrel.id"));
        assertEquals(Collections.singletonMap(first, "1"), links(load("tlmg_talentfile", fileId).getLong("boid")));
    }

    // ---- F4 invalidation

    @Test
    void f4_invalidTalentFileByEmpPosOrgRel_noLinkLeftInvalidatesFileAndLinksUnlessBusinessIsPending() {
        // Both employees are filed and their positions ended. One of them also has a dismissal
        // bill saved against them.
        long plain = host.employee("hal");
        long plainPosition = host.position(plain, host.adminOrgA, true, date(2024, 1, 1));
        long plainFile = generateFile(plain);
        long pending = host.employee("ida");
        long pendingPosition = host.position(pending, host.adminOrgA, true, date(2024, 1, 1));
        long pendingFile = generateFile(pending);
        save("cadm_dismissbill", "employee", pending, "appointstatus", "1", "applykind", "20");
        HostFixture.endPosition(plainPosition);
        HostFixture.endPosition(pendingPosition);

        // The plain file and its history become invalid and its link drops to "0". The file with
        // pending business is reported separately and left valid with its link active.
        HRMServiceResult result = service.invalidTalentFileByEmpPosOrgRel(asList(plainPosition, pendingPosition));

        assertEquals(singletonList(plainPosition), data(result, "successExpIds"));
        assertEquals(singletonList(pendingPosition), data(result, "existUnderwayBusinessExpIds"));
        DynamicObject file = load("tlmg_talentfile", plainFile);
        assertEquals("2", file.getString("datastatus"));
        assertEquals("2", load("tlmg_talentfile", file.getLong("sourcevid")).getString("datastatus"));
        assertEquals(Collections.singletonMap(plainPosition, "0"), links(file.getLong("boid")));
        assertEquals("1", load("tlmg_talentfile", pendingFile).getString("datastatus"));
        assertEquals(Collections.singletonMap(pendingPosition, "1"), links(pendingFile));
    }

    /** Employee with a primary and a secondary position in unit one, filed; the primary ended. */
    private long[] fileWithTwoPositions(String name) {
        // Returns {employee, primary, secondary, current file id}. The file is generated while
        // both positions are open, and then the primary is ended.
        long employee = host.employee(name);
        long primary = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        long secondary = host.position(employee, host.adminOrgA, false, date(2024, 2, 1));
        service.batchGeneTalentFile(singleton(employee));
        HostFixture.endPosition(primary);
        return new long[]{employee, primary, secondary, currentFile(employee).getLong("id")};
    }

    @Test
    void f4_invalidTalentFileByEmpPosOrgRel_otherLinkLeftMovesTheFileOrKeepsItOnLicenceRefusal() {
        long[] moved = fileWithTwoPositions("jon");
        // Only this employee loses its pid. The other is expected to hit the licence refusal.
        removePid(moved[0]);
        long[] kept = fileWithTwoPositions("kim");
        // Read before the call because moving the file replaces `sourcevid`.
        long oldHistory = load("tlmg_talentfile", moved[3]).getLong("sourcevid");

        // For the moved employee, the file shifts onto the secondary position with a new history
        // row, the old history is invalidated, the primary link drops to "0" and the secondary's
        // stays "1". The other file keeps its position and both links.
        HRMServiceResult result = service.invalidTalentFileByEmpPosOrgRel(asList(moved[1], kept[1]));

        assertEquals(singletonList(moved[1]), data(result, "successExpIds"));
        assertEquals(singletonList(kept[1]), data(result, "certExceptExpIds"));
        DynamicObject file = currentFile(moved[0]);
        assertEquals(moved[2], file.getLong("empposrel.id"));
        assertNotEquals(oldHistory, file.getLong("sourcevid"));
        assertEquals("2", load("tlmg_talentfile", oldHistory).getString("datastatus"));
        Map<Long, String> expected = new HashMap<>();
        expected.put(moved[1], "0");
        expected.put(moved[2], "1");
        assertEquals(expected, links(moved[3]));
        assertEquals(kept[1], currentFile(kept[0]).getLong("empposrel.id"));
        assertEquals(asList("1", "1"), asList(links(kept[3]).get(kept[1]), links(kept[3]).get(kept[2])));
    }

    // ---- F5 batch generation

    @Test
    void f5_batchGeneTalentFile_reportsExistingFileNoUnitAndNoRelation() {
        long filed = host.employee("lea");
        host.position(filed, host.adminOrgA, true, date(2024, 1, 1));
        // Already filed, so a second generation reports FILE_EXIST.
        generateFile(filed);
        long noUnit = host.employee("max");
        // Only a position in org C, which has no unit, so it is reported as BU_IS_ZERO.
        host.position(noUnit, host.adminOrgC, true, date(2024, 1, 1));
        long noRelation = host.employee("ned");
        host.position(noRelation, host.adminOrgA, true, date(2024, 1, 1));
        // Marks the labour relation as not current, so generation finds no relation for this
        // employee and reports EMPINFO_IS_NULL.
        update("hrpi_empentrel", relation(noRelation).getLong("id"), "iscurrentversion", "0");

        Map<String, Object> result = service.batchGeneTalentFile(new HashSet<>(asList(filed, noUnit, noRelation)));

        assertEquals(Collections.emptySet(), result.get("successEmpIdSet"));
        Map<?, ?> errors = (Map<?, ?>) result.get("errorInfo");
        assertEquals(singleton(filed), errors.get(InsertTalentFileErrorEnum.FILE_EXIST.getNumber()));
        assertEquals(singleton(noUnit), errors.get(InsertTalentFileErrorEnum.BU_IS_ZERO.getNumber()));
        assertEquals(singleton(noRelation), errors.get(InsertTalentFileErrorEnum.EMPINFO_IS_NULL.getNumber()));
        // Nothing new is written. The single current row is the pre-existing file's.
        assertEquals(1, rows("tlmg_talentfile", new QFilter("iscurrentversion", "=", "1")).length);
    }

    @Test
    void f5_batchGeneTalentFile_positionsInTwoUnitsGiveOneLinkedFilePerUnitAndNoneWithoutUnit() {
        long employee = host.employee("oli");
        long inA = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        long inB = host.position(employee, host.adminOrgB, false, date(2024, 2, 1));
        // The position in org C has no unit, so it gets no file.
        host.position(employee, host.adminOrgC, false, date(2024, 3, 1));

        assertEquals(singleton(employee), service.batchGeneTalentFile(singleton(employee)).get("successEmpIdSet"));

        Map<Long, Long> positionByUnit = new HashMap<>();
        // Rows are read directly because `currentFile` allows only one file, and this employee has
        // one per unit.
        for (DynamicObject file : rows("tlmg_talentfile", new QFilter("employee", "=", employee), new QFilter("iscurrentversion", "=", "1"))) {
            positionByUnit.put(file.getLong("org.id"), file.getLong("empposrel.id"));
            // Each unit's file links only its own position.
            assertEquals(Collections.singletonMap(file.getLong("empposrel.id"), "1"), links(file.getLong("boid")));
        }
        Map<Long, Long> expected = new HashMap<>();
        expected.put(host.bu1, inA);
        expected.put(host.bu2, inB);
        assertEquals(expected, positionByUnit);
    }

    // ---- F6 single file, F15 link backfill

    @Test
    void f6_createTalentFile_savesFileHistoryAndAttachmentButNoLinkOnce() {
        long employee = host.employee("pam");
        long position = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));

        // The domain call is given the position, the labour relation, the job relation and the
        // unit.
        ApiResult result = domain.createTalentFile(load("hrpi_empposorgrel", position), relation(employee), jobRelation(employee), host.bu1);

        assertTrue(result.getSuccess());
        DynamicObject file = currentFile(employee);
        assertEquals(host.bu1, file.getLong("org.id"));
        assertEquals(position, file.getLong("empposrel.id"));
        // Job level and labour status are copied from the relation rows that the fixture created.
        assertEquals(8101L, file.getLong("joblevel.id"));
        assertEquals(HostFixture.LABOR_STATUS_ACTIVE, file.getLong("laborrelstatus.id"));
        assertEquals("0", load("tlmg_talentfile", file.getLong("sourcevid")).getString("iscurrentversion"));
        assertEquals(singleton(position), attachments(file.getLong("sourcevid")));
        // This path writes a file, a history and an attachment, but no link rows.
        assertTrue(links(file.getLong("boid")).isEmpty());
        long other = host.position(employee, host.adminOrgB, false, date(2024, 2, 1));
        // A second call for the same employee, even in another unit, returns the already-processed
        // message as data. The row count stays at two, the current row plus its history.
        assertEquals("此消息已处理，请勿重复推送。", domain.createTalentFile(load("hrpi_empposorgrel", other), relation(employee), null, host.bu2).getData());
        assertEquals(2, rows("tlmg_talentfile").length);
    }

    @Test
    void f15_upgradeTalentFileRelData_linksTheUnitsPositionsOfFilesWithoutLinks() {
        long employee = host.employee("quin");
        long primary = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        // A file created through the domain, which therefore has no links.
        domain.createTalentFile(load("hrpi_empposorgrel", primary), relation(employee), null, host.bu1);
        long secondary = host.position(employee, host.adminOrgA, false, date(2024, 2, 1));
        // Another position in A and one in C are added after filing.
        host.position(employee, host.adminOrgC, false, date(2024, 3, 1));

        // Backfilling links the file's unit positions only: both A positions are active, and the C
        // position gets no link.
        service.upgradeTalentFileRelData();

        DynamicObject file = currentFile(employee);
        Map<Long, String> expected = new HashMap<>();
        expected.put(primary, "1");
        expected.put(secondary, "1");
        assertEquals(expected, links(file.getLong("boid")));
        assertEquals(host.bu1, rows("tlmg_talentfile_rel")[0].getLong("org.id"));
    }

    // ---- F7 transfer

    @Test
    void f7_updateForTransfer_toAnotherUnitInvalidatesTheOldFileAndCreatesOneThere() {
        long employee = host.employee("rex");
        // The old primary in A is filed and then ended, and a new primary is opened in B.
        long old = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        long oldFile = generateFile(employee);
        HostFixture.endPosition(old);
        long moved = host.position(employee, host.adminOrgB, true, date(2024, 6, 1));

        // Arguments are the new position, relations and unit, followed by the old position and old
        // unit.
        ApiResult result = service.updateForTransfer(load("hrpi_empposorgrel", moved), relation(employee), jobRelation(employee), host.bu2,
                load("hrpi_empposorgrel", old), host.bu1);

        assertTrue(result.getSuccess());
        assertEquals("2", load("tlmg_talentfile", oldFile).getString("datastatus"));
        DynamicObject file = currentFile(employee);
        assertEquals(host.bu2, file.getLong("org.id"));
        assertEquals(moved, file.getLong("empposrel.id"));
        assertEquals(Collections.singletonMap(moved, "1"), links(file.getLong("boid")));
    }

    @Test
    void f7_updateEmpTermination_positionLeftOnlyInAnOrgWithoutUnitInvalidatesTheFile() {
        // The A primary is filed and then ended, and the remaining position is in C, which has no
        // unit.
        long employee = host.employee("sam");
        long ended = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        host.position(employee, host.adminOrgC, false, date(2024, 2, 1));
        long fileId = generateFile(employee);
        HostFixture.endPosition(ended);

        // With no position left in a unit, the file is invalidated.
        ApiResult result = service.updateEmpTermination(load("hrpi_empposorgrel", ended), relation(employee), jobRelation(employee), host.bu1);

        assertTrue(result.getSuccess());
        assertEquals("2", load("tlmg_talentfile", fileId).getString("datastatus"));
    }

    // ---- F9 move, F10 job level, F12 fields

    @Test
    void f9_update_movesFileToAnotherUnitWithNewHistoryAndLinks() {
        long employee = host.employee("tia");
        long position = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        long fileId = generateFile(employee);
        long oldHistory = load("tlmg_talentfile", fileId).getLong("sourcevid");

        // Arguments are the file id, the target unit, the admin org and the employee group id.
        service.update(fileId, host.bu2, host.adminOrgB, 1060L);

        DynamicObject file = load("tlmg_talentfile", fileId);
        assertEquals(host.bu2, file.getLong("org.id"));
        assertEquals(host.adminOrgB, file.getLong("affiliateadminorg.id"));
        assertEquals(1060L, file.getLong("empgroup.id"));
        // The move invalidates the old history and writes a new one in `bu2` that keeps the same
        // attachment. The link row's org follows the move.
        assertEquals("2", load("tlmg_talentfile", oldHistory).getString("datastatus"));
        DynamicObject history = load("tlmg_talentfile", file.getLong("sourcevid"));
        assertEquals(host.bu2, history.getLong("org.id"));
        assertEquals(singleton(position), attachments(history.getLong("id")));
        assertEquals(host.bu2, rows("tlmg_talentfile_rel", new QFilter("boid", "=", fileId))[0].getLong("org.id"));
    }

    @Test
    void f10_changeEmpjobrel_writesTheNewJobLevelAndGradeFromTheChangeRecord() {
        long employee = host.employee("uma");
        host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        long fileId = generateFile(employee);
        // A new job relation row with another level and grade.
        long newJob = id(save("hrpi_empjobrel", "employee", employee, "joblevel", 8102L, "jobgrade", 8202L));
        // A change record with two entries, one for the employee and one for the new job relation.
        long record = id(save("hpfs_chgrecord", "entryentity", asList(entry("hrpi_employee", employee, "1"), entry("hrpi_empjobrel", newJob, "0"))));
        Map<String, Object> message = new HashMap<>();
        message.put("recordId", record);
        message.put("chgcategoryId", 1L);

        ApiResult result = service.changeEmpjobrel(message);

        assertTrue(result.getSuccess());
        DynamicObject file = load("tlmg_talentfile", fileId);
        assertEquals(8102L, file.getLong("joblevel.id"));
        assertEquals(8202L, file.getLong("jobgrade.id"));
        // An unknown record id gives a failed result.
        message.put("recordId", 999L);
        assertFalse(service.changeEmpjobrel(message).getSuccess());
    }

    /**
     * One entry row of a change record: the entity, the id after the change, and the change mode.
     */
    private static Map<String, Object> entry(String entity, long idAfter, String chgMode) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("entity", entity);
        entry.put("idafter", idAfter);
        entry.put("chgmode", chgMode);
        return entry;
    }

    @Test
    void f12_updateTalentFileByParams_setsFieldsOnValidFiles() {
        long employee = host.employee("vic");
        host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        long fileId = generateFile(employee);
        // Only the fields in the map are set.
        HashMap<String, Object> params = new HashMap<>();
        params.put("name", "Victoria");

        service.updateTalentFileByParams(employee, params);

        assertEquals("Victoria", load("tlmg_talentfile", fileId).getString("name"));
        // The new value is written to the history row as well as the current row.
        assertEquals("Victoria", load("tlmg_talentfile", load("tlmg_talentfile", fileId).getLong("sourcevid")).getString("name"));
    }

    // ---- F11 revocable invalidation

    private long terminatedFile(String name) {
        // Files an employee and terminates the file with the relation as it stands. Returns the
        // file id.
        long employee = host.employee(name);
        host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        long fileId = generateFile(employee);
        service.terminateFile(employee, relation(employee));
        return fileId;
    }

    @Test
    void f11_refreshRevokeFlagAndUpdateRevokeTalentFile_clearTheFlagOrRestoreTheFile() {
        // Two revocable invalid files.
        long cleared = terminatedFile("wes");
        long restored = terminatedFile("xia");
        DynamicObject restoredFile = load("tlmg_talentfile", restored);

        // Clearing the flag leaves the file invalid.
        service.refreshRevokeFlag(singleton(load("tlmg_talentfile", cleared).getLong("employee.id")));
        // Revoking restores the file: valid again, flag cleared, `brled` emptied and `bsled` set
        // to 2199-12-31.
        service.updateRevokeTalentFile(restoredFile.getLong("employee.id"), restoredFile.getLong("person.id"));

        assertFalse(load("tlmg_talentfile", cleared).getBoolean("canrevokeinvalid"));
        assertEquals("2", load("tlmg_talentfile", cleared).getString("datastatus"));
        DynamicObject file = load("tlmg_talentfile", restored);
        assertEquals("1", file.getString("datastatus"));
        assertFalse(file.getBoolean("canrevokeinvalid"));
        assertNull(file.getDate("brled"));
        assertEquals(date(2199, 12, 31), file.getDate("bsled"));
    }

    @Test
    void f11_refreshRevokeFlagByTask_keepsTheFlagAtExactlyOneDayAndClearsItPast() {
        long fileId = terminatedFile("yan");
        // The invalidation date to count from.
        long brled = load("tlmg_talentfile", fileId).getDate("brled").getTime();

        // Exactly one day (86,400,000 ms) after the invalidation date keeps the flag set.
        service.refreshRevokeFlagByTask(new Date(brled + 86_400_000L), 7L);
        assertTrue(load("tlmg_talentfile", fileId).getBoolean("canrevokeinvalid"));
        // One millisecond more clears the flag and records the given user id 7 as modifier.
        service.refreshRevokeFlagByTask(new Date(brled + 86_400_001L), 7L);
        DynamicObject file = load("tlmg_talentfile", fileId);
        assertFalse(file.getBoolean("canrevokeinvalid"));
        assertEquals(7L, file.getLong("modifier.id"));
    }

    // ---- F13 résumé lists

    @Test
    void f13_resumeLists_readCurrentRecordsOfThePersonNewestFirst() {
        long employee = host.employee("zoe");
        long person = load("hrpi_employee", employee).getLong("person.id");
        host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        // A second, later position in org B.
        host.position(employee, host.adminOrgB, false, date(2024, 6, 1));
        for (String entity : asList("hrpi_preworkexp", "hrpi_perprojexp", "hrpi_pertrainexp")) {
            // For each résumé entity there are two current records (2019 and 2021) and one
            // non-current record (2022), which must be skipped.
            save(entity, "person", person, "name", "old", "unitname", "old", "startdate", date(2019, 1, 1), "iscurrentversion", "1", "datastatus", "1");
            save(entity, "person", person, "name", "new", "unitname", "new", "startdate", date(2021, 1, 1), "iscurrentversion", "1", "datastatus", "1");
            save(entity, "person", person, "name", "gone", "unitname", "gone", "startdate", date(2022, 1, 1), "iscurrentversion", "0", "datastatus", "1");
        }
        // An unsaved file that only carries the person and the data status the calls read.
        DynamicObject file = new HRBaseServiceHelper("tlmg_talentfile").generateEmptyDynamicObject();
        file.set("person", person);
        file.set("datastatus", "1");

        List<Map<String, String>> positions = service.getEmpPosOrgRelInfo(file);
        // Positions come newest start first, so B (2024-06-01) comes before A.
        assertEquals(asList("Org B", "Org A"), asList(positions.get(0).get("empadminorg"), positions.get(1).get("empadminorg")));
        assertEquals("2024-06-01", positions.get(0).get("empstartdate"));
        file.set("datastatus", "2");
        // With the file invalid and `brled` set to 2024-03-01, only one of the two positions is
        // returned.
        file.set("brled", date(2024, 3, 1));
        assertEquals(1, service.getEmpPosOrgRelInfo(file).size());
        assertEquals(asList("new", "old"), names(service.getPreWorkInfo(person), "unitname"));
        assertEquals(asList("new", "old"), names(service.getProjectInfo(person), "name"));
        assertEquals(asList("new", "old"), names(service.getTrainInfo(person), "name"));
    }

    /**
     * One string per row in row order.
     */
    private static List<String> names(DynamicObject[] rows, String field) {
        return java.util.Arrays.stream(rows).map(row -> row.getString(field)).collect(Collectors.toList());
    }

    // ---- F14 queries

    @Test
    void f14_fileQueries_findTheEmployeesValidCurrentFile() {
        // A filed employee and a second employee without a file.
        long employee = host.employee("abe");
        long position = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        long fileId = generateFile(employee);
        long other = host.employee("bea");
        QFilter[] current = {new QFilter("iscurrentversion", "=", "1")};

        assertEquals(1, service.queryFilter(fileId).length);
        assertEquals(host.bu1, service.queryFilter("org", fileId).getLong("org.id"));
        assertTrue(service.isExistEnableFile(employee));
        assertFalse(service.isExistEnableFile(other));
        assertEquals(employee, service.queryOriginalOneById("employee", fileId).getLong("employee"));
        assertEquals(1, service.loadDynamicObjectArray(current).length);
        assertEquals(position, service.onlyQueryFieldsByFilter("empposrel", current)[0].getLong("empposrel"));
        // The current row and its history both belong to the employee, so two rows. A page of size
        // 1 gives one row, and the count is two.
        assertEquals(2, service.onlyQueryFieldsByFilterOrderById("id", new QFilter[]{new QFilter("employee", "=", employee)}).length);
        assertEquals(1, service.onlyQueryFieldsByFilterOrderByIdPage(asList(new QFilter("employee", "=", employee)), "id", 1).size());
        assertEquals(2, service.onlyQueryFieldsByFilterOrderByIdCount(asList(new QFilter("employee", "=", employee))));
        // Keyed by employee, with the person id among each employee's values.
        Map<Long, Map<String, Object>> all = service.listAllInfoFromTalentFile(asList(current));
        assertEquals(singleton(employee), all.keySet());
        assertEquals(load("hrpi_employee", employee).getLong("person.id"), all.get(employee).get("person"));
        // The employee without a file adds nothing.
        assertEquals(fileId, service.queryTalentFileByEmployeeIds(asList(employee, other))[0].getLong("id"));
        // The unknown id 999 gets no entry.
        assertEquals(singleton(employee), service.getEmployeeMap(new HashSet<>(asList(employee, 999L))).keySet());
        // Org C has no unit, so it gets no entry.
        assertEquals(Collections.singletonMap(host.adminOrgA, host.bu1), service.batchGetAdminOrg2BuMap(asList(host.adminOrgA, host.adminOrgC)));
    }

    @Test
    void f14_getMainEmpPosOrgRel_takesThePrimaryElseTheLatestStart() {
        long employee = host.employee("cal");
        // Two secondary positions (January and June) and a primary that starts earlier than both.
        DynamicObject early = load("hrpi_empposorgrel", host.position(employee, host.adminOrgA, false, date(2024, 1, 1)));
        DynamicObject late = load("hrpi_empposorgrel", host.position(employee, host.adminOrgA, false, date(2024, 6, 1)));
        DynamicObject primary = load("hrpi_empposorgrel", host.position(employee, host.adminOrgA, true, date(2023, 1, 1)));

        // The primary wins even with the earliest start.
        assertEquals(primary.getLong("id"), service.getMainEmpPosOrgRel(asList(early, primary, late)).getLong("id"));
        // Without a primary, the latest start wins.
        assertEquals(late.getLong("id"), service.getMainEmpPosOrgRel(asList(early, late)).getLong("id"));
        // An empty list gives null.
        assertNull(service.getMainEmpPosOrgRel(emptyList()));
    }

    // ---- F16 licence seats

    @Test
    void f16_updateUsedCertCountByEmployee_isRefusedByTheLicence() {
        long employee = host.employee("dee");
        long withoutPid = host.employee("eli");
        removePid(withoutPid);

        // Seats are released before occupation is tried.
        service.releaseCertByEmployee(singletonList(employee));
        HRMServiceResult result = service.updateUsedCertCountByEmployee(singletonList(employee));

        // The licence refuses to occupy a seat for this employee.
        assertFalse(result.isSuccess());
        assertEquals("cert is not enough, please check.", result.getMessage());
        // Without a pid there is nothing to occupy, which gives a different message.
        assertEquals("no valid data to occupy the cert.", service.updateUsedCertCountByEmployee(singletonList(withoutPid)).getMessage());
    }
}

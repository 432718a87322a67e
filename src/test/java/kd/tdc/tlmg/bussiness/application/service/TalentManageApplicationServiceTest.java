/*
 * Tests TalentManageApplicationService against a fresh HostFixture for each test. The jobs covered
 * are talent ledger rows, pending cadre documents shown as menu paths, employee filtering (by org,
 * labor status, job level or grade bounds and org permissions), batch creation and expiry of
 * talent files, pid lookups, import staging rows, level and grade pickers, and reading app
 * parameters. The batch entry points run in the background, so awaitDone polls getProgressInfo
 * until status 2 and then takes the service's own lock. That makes the assertions wait until the
 * chunk has finished writing. Chunk-level tests first call resetControlParam with the batch total,
 * so progress can tell a partial batch (status 1) from a finished one.
 */
package kd.tdc.tlmg.bussiness.application.service;

import static kd.tdc.tlmg.testsupport.HostFixture.date;
import static kd.tdc.tlmg.testsupport.HostFixture.id;
import static kd.tdc.tlmg.testsupport.HostFixture.load;
import static kd.tdc.tlmg.testsupport.HostFixture.rows;
import static kd.tdc.tlmg.testsupport.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.domain.roster.entity.RosterProgressInfo;
import kd.tdc.tlmg.testsupport.HostFixture;

class TalentManageApplicationServiceTest {
    /**
     * The lock names come from the service, so the tests contend on the same DLock the batch
     * chunks take.
     */
    private static final String NEW_LOCK = TalentManageApplicationService.CACHE_BATCHNEWFILE_LOCK;
    private static final String EXPIRE_LOCK = TalentManageApplicationService.CACHE_EXPIRETALENTDETAIL_LOCK;
    private final TalentManageApplicationService service = ServiceFactory.getService(TalentManageApplicationService.class);
    private HostFixture host;

    @BeforeEach
    void setUp() {
        host = HostFixture.create();
    }

    // ---- small fixture helpers ----

    private static void update(String entity, long id, Object... fieldValues) {
        // Field values are read in name/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException at the last name.
        DynamicObject row = load(entity, id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        new HRBaseServiceHelper(entity).saveOne(row);
    }

    private static long firstId(String entity, long employee) {
        // Takes the first row for the employee; with no row the array index throws.
        return rows(entity, new QFilter("employee", "=", employee))[0].getLong("id");
    }

    /**
     * The shape of one batch input row. Failure details store these maps back, which is why the
     * licence test compares a detail with entry(...) for equality.
     */
    private static Map<String, Object> entry(long employee, String name) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", employee);
        map.put("number", name.toUpperCase());
        map.put("name", name);
        return map;
    }

    private static String batch() {
        // nanoTime gives each call a distinct batch id, so progress from different tests or calls
        // never shares a key.
        return "b" + System.nanoTime();
    }

    /** An employee with a position in the org and a valid talent file. */
    private long employeeWithFile(String name, long adminOrg) {
        long employee = host.employee(name);
        host.position(employee, adminOrg, true, date(2024, 1, 1));
        // The file is made by the file service, and its success is asserted, so callers start with
        // exactly one talent file for the employee.
        Map<String, Object> result = new TalentFileApplicationService().batchGeneTalentFile(Collections.singleton(employee));
        assertEquals(Collections.singleton(employee), result.get("successEmpIdSet"));
        return employee;
    }

    private static Set<Object> failedIds(RosterProgressInfo progress, String code) {
        List<Map<String, Object>> list = progress.getFailDetailMap().get(code);
        // A code with no failures yields an empty set instead of null, so set assertions work
        // either way.
        return list == null ? Collections.emptySet() : list.stream().map(m -> m.get("id")).collect(Collectors.toSet());
    }

    /** Polls until the batch is done, then waits for the chunk to let its lock go. */
    private RosterProgressInfo awaitDone(String batchId, String op, String lockName) throws InterruptedException {
        // A 30-second deadline; each pass sleeps 20 ms before polling again.
        long end = System.currentTimeMillis() + 30_000;
        RosterProgressInfo progress;
        while ((progress = service.getProgressInfo(batchId, op)).getStatus() != 2) {
            assertTrue(System.currentTimeMillis() < end, "batch not done in time");
            Thread.sleep(20);
        }
        // tryLock waits up to 30 s, so a chunk that never lets go fails the test instead of
        // hanging; the lock is released at once so later calls can take it.
        DLock lock = DLock.create(lockName);
        assertTrue(lock.tryLock(30_000));
        lock.unlock();
        return progress;
    }

    private static Set<Object> employees(List<Map<String, Object>> rows) {
        // Collects the "employee" value of each row into a set, so duplicate rows collapse and
        // order does not matter.
        return rows.stream().map(r -> r.get("employee")).collect(Collectors.toSet());
    }

    private static Set<Object> setOf(Object... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Pairs become entries of the filter map passed to getEmployeeByFilter; filter() with no
     * arguments means no conditions.
     */
    private static HashMap<String, Object> filter(Object... fieldValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < fieldValues.length; i += 2) {
            map.put((String) fieldValues[i], fieldValues[i + 1]);
        }
        return map;
    }

    /** A form's data model over one DynamicObject, as the host hands it to the pickers. */
    private static final class Model implements IDataModel {
        /**
         * The model's values live on an empty tlmg_batchnewfile object. setValue and getValue
         * touch it directly with no change events, so bounds the service clears show up as null
         * through getValue.
         */
        private final DynamicObject entity = new HRBaseServiceHelper("tlmg_batchnewfile").generateEmptyDynamicObject();

        @Override
        public void setValue(String key, Object value) {
            entity.set(key, value);
        }

        @Override
        public Object getValue(String key) {
            return entity.get(key);
        }

        @Override
        public DynamicObject getDataEntity() {
            return entity;
        }
    }

    // ---- one test a job ----

    @Test
    void t1_updateAndNewTalent_reopensExistingRowAndAddsMissingOne() {
        // Ann has two positions and an existing ledger row in status "2"; Bert has no position and
        // no row.
        long ann = host.employee("ann");
        host.position(ann, host.adminOrgA, true, date(2023, 1, 1));
        long latest = host.position(ann, host.adminOrgA, true, date(2024, 1, 1));
        long bert = host.employee("bert");
        long annRow = id(save("tlmg_talentmanagelist", "employee", ann, "managestatus", "2"));

        // Ann's row goes back to status "1" and points at her 2024 position. Bert gets a new row
        // in status "1" with his person and no position (id 0), and the ledger then holds two
        // rows.
        service.updateAndNewTalent(new ArrayList<>(Arrays.asList(ann, bert)));

        DynamicObject reopened = service.queryPkId(annRow);
        assertEquals("1", reopened.getString("managestatus"));
        assertEquals(latest, reopened.getLong("empposorgrel.id"));
        DynamicObject[] bertRows = rows("tlmg_talentmanagelist", new QFilter("employee", "=", bert));
        assertEquals(1, bertRows.length);
        assertEquals("1", bertRows[0].getString("managestatus"));
        assertEquals(load("hrpi_employee", bert).getLong("person.id"), bertRows[0].getLong("person.id"));
        assertEquals(0L, bertRows[0].getLong("empposorgrel.id"));
        assertEquals(2, rows("tlmg_talentmanagelist").length);

        // Once Bert has a position, updateTalentManageEmpPos sets it on his existing ledger row.
        long bertPos = host.position(bert, host.adminOrgB, true, date(2024, 2, 1));
        service.updateTalentManageEmpPos(new ArrayList<>(Collections.singletonList(bert)));
        assertEquals(bertPos, load("tlmg_talentmanagelist", bertRows[0].getLong("id")).getLong("empposorgrel.id"));
    }

    @Test
    void t2_getInUnderWayData_givesMenuPathsOfPendingDocuments() {
        long ann = host.employee("ann");
        long bea = host.employee("beatrix");
        // Ann's tenure is in status 10 and has an expiry bill in status 20; Beatrix's tenure is in
        // status 40, and only Ann is expected in the result.
        long tenure = id(save("cadm_tenure", "employee", ann, "tenurestatus", "10"));
        save("cadm_expedbill", "tenure", tenure, "expedstatus", "20");
        save("cadm_tenure", "employee", bea, "tenurestatus", "40");
        save("bos_devportal_bizapp", "number", "cadm", "name", "Cadre");
        save("bos_devportal_appmenu", "app", "cadm", "menuid", "m0", "name", "Staff");
        save("bos_devportal_appmenu", "app", "cadm", "menuid", "m1", "formid", "cadm_tenure", "name", "Tenure", "parentid", "m0");
        save("bos_devportal_appmenu", "app", "cadm", "menuid", "m2", "formid", "cadm_expedbill", "name", "Expiry", "parentid", "m0");

        // Each pending document becomes a path of app name, parent menu name and menu name joined
        // by "_", found through the menu whose formid names the document's entity.
        Map<Long, List<String>> pending = service.getInUnderWayData(new HashSet<>(Arrays.asList(ann, bea)));

        assertEquals(Collections.singletonMap(ann, Arrays.asList("Cadre_Staff_Tenure", "Cadre_Staff_Expiry")), pending);
        // getReasonToString numbers the paths "1、", "2、" after a full-width colon and returns null
        // for an empty list.
        assertTrue(service.getReasonToString(pending.get(ann)).endsWith("：1、Cadre_Staff_Tenure 2、Cadre_Staff_Expiry "));
        assertNull(service.getReasonToString(Collections.emptyList()));
    }

    @Test
    void t3_getEmployeeByFilterAndQueryEmployeeByAll_pickEmployeesOfTheOrgs() {
        long ann = host.employee("ann");
        host.position(ann, host.adminOrgA, true, date(2024, 1, 1));
        long bob = host.employee("bobby");
        host.position(bob, host.adminOrgB, true, date(2024, 1, 1));

        // An org filter of A keeps only Ann and carries her person id as "person";
        // queryEmployeeByAll with an empty org set returns the employees of both orgs.
        List<Map<String, Object>> picked = service.getEmployeeByFilter(filter("adminorg", new ArrayList<>(Collections.singletonList(host.adminOrgA))), false);

        assertEquals(1, picked.size());
        assertEquals(ann, picked.get(0).get("employee"));
        assertEquals(load("hrpi_employee", ann).getLong("person.id"), picked.get(0).get("person"));
        assertEquals(setOf(bob), employees(service.queryEmployeeByAll(Collections.singleton(host.adminOrgB))));
        assertEquals(setOf(ann, bob), employees(service.queryEmployeeByAll(Collections.emptySet())));
    }

    @Test
    void t4_batchNewTalentFile_endsAtTheLicenceRefusalWithItsProgress() throws InterruptedException {
        long ann = host.employee("ann");
        host.position(ann, host.adminOrgA, true, date(2024, 1, 1));
        String batchId = batch();

        // Operation "0" is batch creation. The single employee is refused under "cert_forbidden",
        // the stored detail equals the input map, and no file or ledger row is written.
        service.batchNewTalentFile(new ArrayList<>(Collections.singletonList(entry(ann, "ann"))), batchId);

        RosterProgressInfo progress = awaitDone(batchId, "0", NEW_LOCK);
        assertEquals(1, progress.getTotal());
        assertEquals(1, progress.getFail());
        assertEquals(0, progress.getSuccess());
        List<Map<String, Object>> forbidden = progress.getFailDetailMap().get("cert_forbidden");
        assertEquals(1, forbidden.size());
        assertEquals(entry(ann, "ann"), forbidden.get(0));
        assertEquals(0, rows("tlmg_talentfile").length);
        assertEquals(0, rows("tlmg_talentmanagelist").length);
    }

    @Test
    void t4_updateTalent_createsFilesAndLedgerRowsAndListsFailuresOtherThanFileExists() {
        long ann = host.employee("ann");
        host.position(ann, host.adminOrgA, true, date(2024, 1, 1));
        long cara = employeeWithFile("cara", host.adminOrgA);
        long noPost = host.employee("dominic");
        Set<Long> failIdSet = new HashSet<>();

        // Ann gets a file and a ledger row. Cara already has a file, so she is in neither the
        // success set nor failIdSet. Dominic has no position and is added to failIdSet.
        Map<String, Object> result = service.updateTalent(failIdSet, new HashSet<>(Arrays.asList(ann, cara, noPost)));

        assertEquals(Collections.singleton(ann), result.get("successEmpIdSet"));
        assertEquals(Collections.singleton(noPost), failIdSet);
        assertEquals(1, rows("tlmg_talentfile", new QFilter("employee", "=", ann), new QFilter("iscurrentversion", "=", "1")).length);
        DynamicObject[] ledger = rows("tlmg_talentmanagelist");
        assertEquals(1, ledger.length);
        assertEquals(ann, ledger[0].getLong("employee.id"));
        assertEquals("1", ledger[0].getString("managestatus"));
    }

    @Test
    void t5_batchExpireTalentFile_invalidatesFileLinksAndLedgerRow() throws InterruptedException {
        long ann = employeeWithFile("ann", host.adminOrgA);
        long ledger = id(save("tlmg_talentmanagelist", "employee", ann, "managestatus", "1"));
        String batchId = batch();

        // Operation "1" is expiry. Afterwards Ann has no file with datastatus "1", no file link
        // with status "1", and her ledger row is in status "2".
        service.batchExpireTalentFile(new ArrayList<>(Collections.singletonList(entry(ann, "ann"))), batchId);

        RosterProgressInfo progress = awaitDone(batchId, "1", EXPIRE_LOCK);
        assertEquals(1, progress.getFinish());
        assertEquals(0, progress.getFail());
        assertEquals(0, rows("tlmg_talentfile", new QFilter("employee", "=", ann), new QFilter("datastatus", "=", "1")).length);
        assertEquals(0, rows("tlmg_talentfile_rel", new QFilter("employee", "=", ann), new QFilter("status", "=", "1")).length);
        assertEquals("2", load("tlmg_talentmanagelist", ledger).getString("managestatus"));
    }

    @Test
    void t6_pidLookups_mapEmployeesAndPids() {
        long ann = host.employee("ann");
        long noPid = host.employee("bernard");
        // Clearing Bernard's pid leaves him out of the employee-to-pid map; getPidByEmployee still
        // lists him, as 0.
        update("hrpi_person", load("hrpi_employee", noPid).getLong("person.id"), "pid", null);
        long annPid = load("hrpi_person", load("hrpi_employee", ann).getLong("person.id")).getLong("pid");

        Map<Long, Long> empIdPid = service.getEmpIdPidMap(Arrays.asList(ann, noPid));

        assertEquals(Collections.singletonMap(ann, annPid), empIdPid);
        assertEquals(Collections.singleton(ann), service.getEmpIdByPId(empIdPid, Collections.singletonList(annPid)));
        assertEquals(setOf(annPid, 0L), new HashSet<>(service.getPidByEmployee(new HashSet<>(Arrays.asList(ann, noPid)))));
    }

    @Test
    void t7_importStagingRows_queryAndDeleteByFilter() {
        long ann = host.employee("ann");
        long bob = host.employee("bobby");
        save("tlmg_importemployee", "employee", ann, "batchno", "B1");
        save("tlmg_importemployee", "employee", bob, "batchno", "B2");

        // The selected "employee" field comes back as the raw id. Deleting batch B1 leaves only
        // Bob's B2 row.
        DynamicObject[] found = service.queryImportEmployee("employee,batchno", new QFilter[]{new QFilter("batchno", "=", "B1")});
        service.deleteImportEmployeeByFilter(new QFilter[]{new QFilter("batchno", "=", "B1")});

        assertEquals(1, found.length);
        assertEquals(ann, found[0].get("employee"));
        DynamicObject[] left = rows("tlmg_importemployee");
        assertEquals(1, left.length);
        assertEquals(bob, load("tlmg_importemployee", left[0].getLong("id")).getLong("employee.id"));
    }

    private long[] levels(long scheme, String entity, String schemeField, String seqField) {
        // Saves three rows L0, L1 and L2 under the scheme, where ids[i] has sequence i + 1;
        // pickers and filters work on these sequences, not on the ids.
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = id(save(entity, "number", "L" + i, schemeField, scheme, seqField, i + 1));
        }
        return ids;
    }

    private static List<Long> pick(String entity, BeforeF7SelectEvent event) {
        // Re-runs the filters and order that the service put on the event's list parameter,
        // returning ids in the order the picker would show them.
        ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
        return Arrays.stream(new HRBaseServiceHelper(entity).query("id", parameter.getListFilterParameter().getQFilters().toArray(new QFilter[0]),
                parameter.getListFilterParameter().getOrderBy())).map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void t8_levelPicker_listsLevelsOfTheSchemeUpToTheHighBoundAndResetsBounds() {
        long scheme = id(save("hbjm_joblevelscmhr", "number", "S"));
        long[] level = levels(scheme, "hbjm_joblevelhr", "joblevelscm", "joblevelseq");
        levels(id(save("hbjm_joblevelscmhr", "number", "S2")), "hbjm_joblevelhr", "joblevelscm", "joblevelseq");
        Model model = new Model();
        model.setValue("joblevelscm", load("hbjm_joblevelscmhr", scheme));
        model.setValue("highjoblevel", load("hbjm_joblevelhr", level[1]));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(new ListShowParameter());

        // With high bound level[1] (sequence 2), the low-level picker lists only scheme S levels
        // with sequence 2 or less, highest first: level[1], then level[0]. The S2 levels are left
        // out.
        assertTrue(service.checkJobGradeAndLevel(event, model, "lowjoblevel"));

        assertFalse(event.isCancel());
        assertEquals(Arrays.asList(level[1], level[0]), pick("hbjm_joblevelhr", event));
        model.setValue("lowjoblevel", load("hbjm_joblevelhr", level[0]));
        model.setValue("lowjobgrade", 1L);
        model.setValue("highjobgrade", 2L);
        // After the two reset calls all four bound fields read null.
        service.setLevelValue(model);
        service.setGradeValue(model);
        for (String bound : Arrays.asList("lowjoblevel", "highjoblevel", "lowjobgrade", "highjobgrade")) {
            assertNull(model.getValue(bound), bound);
        }
    }

    @Test
    void t9_getAppSystemPropertyValueMap_readsIdsAndSequences() {
        // Id lists under "fbasedataid" become lists of ids. Objects with a level or grade sequence
        // give that sequence (lowjoblevel gives 3, not its id 5). An object with only an id gives
        // the id. The empty list, the boolean, the null and the missing key are all absent from
        // the result.
        save("bos_appparam", "app", "tlmg", "params", "{\"laborreltype\":[{\"fbasedataid\":{\"id\":11}},{\"fbasedataid\":{\"id\":12}}],"
                + "\"lowjoblevel\":{\"id\":5,\"joblevelseq\":3},\"highjobgrade\":{\"id\":6,\"jobgradeseq\":4},\"joblevelscm\":{\"id\":7},"
                + "\"jobseq\":[],\"flag\":true,\"position\":null}");

        Map<String, Object> values = service.getAppSystemPropertyValueMap(new String[]{"laborreltype", "lowjoblevel", "highjobgrade",
                "joblevelscm", "jobseq", "flag", "position", "missing"});

        Map<String, Object> expected = new HashMap<>();
        expected.put("laborreltype", Arrays.asList(11, 12));
        expected.put("lowjoblevel", 3);
        expected.put("highjobgrade", 4);
        expected.put("joblevelscm", 7);
        assertEquals(expected, values);
    }

    // ---- the rules the jobs rest on ----

    @Test
    void sqlFilter_listSingleIdAndBoundValues_withAndWithoutPermission() {
        long s = id(save("hbjm_joblevelscmhr", "number", "S"));
        long s2 = id(save("hbjm_joblevelscmhr", "number", "S2"));
        long[] level = levels(s, "hbjm_joblevelhr", "joblevelscm", "joblevelseq");
        long[] otherLevel = levels(s2, "hbjm_joblevelhr", "joblevelscm", "joblevelseq");
        long g = id(save("hbjm_jobgradescmhr", "number", "G"));
        long[] grade = levels(g, "hbjm_jobgradehr", "jobgradescm", "jobgradeseq");
        long[] emp = new long[4];
        // Each row holds org, level scheme, level and grade. emp0 has sequences 1/1 in org A. emp1
        // has 2/2 in org B. emp2 is in org B under scheme S2 with grade sequence 3. emp3 matches
        // emp1 except for org A and later gets the left labor status.
        long[][] setup = {{host.adminOrgA, s, level[0], grade[0]}, {host.adminOrgB, s, level[1], grade[1]},
                {host.adminOrgB, s2, otherLevel[1], grade[2]}, {host.adminOrgA, s, level[1], grade[1]}};
        for (int i = 0; i < 4; i++) {
            emp[i] = host.employee("e" + "xxxxx".substring(i));
            host.position(emp[i], setup[i][0], true, date(2024, 1, 1));
            update("hrpi_empjobrel", firstId("hrpi_empjobrel", emp[i]), "joblevelscm", setup[i][1], "joblevel", setup[i][2],
                    "jobgradescm", g, "jobgrade", setup[i][3]);
        }
        update("hrpi_employee", emp[3], "laborrelstatus", HostFixture.LABOR_STATUS_LEFT); // left: out by default

        // Org A would hold emp0 and emp3, but emp3 has left, so only emp0 remains; asking for the
        // left status explicitly brings emp3 back.
        assertEquals(setOf(emp[0]), employees(service.getEmployeeByFilter(filter("adminorg", new ArrayList<>(Arrays.asList(host.adminOrgA))), false)));
        assertEquals(setOf(emp[3]), employees(service.getEmployeeByFilter(filter("laborrelstatus", new ArrayList<>(Arrays.asList(HostFixture.LABOR_STATUS_LEFT))), false)));
        assertEquals(setOf(emp[2]), employees(service.getEmployeeByFilter(filter("joblevelscm", s2), false)));
        // Bounds are sequences, so 2 to 3 in scheme S keeps emp1 (sequence 2). emp0 has sequence
        // 1, and emp3 has left.
        HashMap<String, Object> bounds = filter("joblevelscm", s, "lowjoblevel", 2, "highjoblevel", 3);
        assertEquals(setOf(emp[1]), employees(service.getEmployeeByFilter(bounds, false)));
        // Grades 1 to 2 keep emp0 and emp1; emp2's grade has sequence 3. A low bound of 9 matches
        // nobody.
        assertEquals(setOf(emp[0], emp[1]), employees(service.getEmployeeByFilter(filter("jobgradescm", g, "lowjobgrade", 1, "highjobgrade", 2), false)));
        assertEquals(setOf(), employees(service.getEmployeeByFilter(filter("joblevelscm", s, "lowjoblevel", 9), false)));
        // permission check: only org B is permitted
        long perm = id(save("hrcs_userorgperm", "user", 1L, "adminorg", host.adminOrgB));
        // The permission row for user 1 names only org B. It changes nothing when the flag is
        // false; with true, only emp1 and emp2 of org B remain.
        assertEquals(setOf(emp[0], emp[1], emp[2]), employees(service.getEmployeeByFilter(filter(), false)));
        assertEquals(setOf(emp[1], emp[2]), employees(service.getEmployeeByFilter(filter(), true)));
        assertEquals(setOf(emp[1]), employees(service.getEmployeeByFilter(filter("joblevelscm", s, "lowjoblevel", 2), true)));
        // an org filter outside the rights, or an empty one, still keeps to the permitted orgs
        assertEquals(setOf(), employees(service.getEmployeeByFilter(filter("adminorg", new ArrayList<>(Arrays.asList(host.adminOrgA))), true)));
        assertEquals(setOf(emp[1], emp[2]), employees(service.getEmployeeByFilter(filter("adminorg", new ArrayList<Long>()), true)));
        // an all-orgs user
        update("hrcs_userorgperm", perm, "allorg", "1");
        // With allorg set to "1", the permitted result widens back to all three employees who have
        // not left.
        assertEquals(setOf(emp[0], emp[1], emp[2]), employees(service.getEmployeeByFilter(filter(), true)));
    }

    @Test
    void batchNew_chunkRecordsPidMissingAndSeatForbiddenProgress() {
        long ann = host.employee("ann");
        host.position(ann, host.adminOrgA, true, date(2024, 1, 1));
        long noPid = host.employee("bernard");
        update("hrpi_person", load("hrpi_employee", noPid).getLong("person.id"), "pid", null);
        long noPerson = host.employee("dora");
        update("hrpi_employee", noPerson, "person", null);
        long unknown = 999_999L;
        List<Map<String, Object>> valid = Arrays.asList(entry(ann, "ann"), entry(noPid, "bernard"), entry(unknown, "ghost"), entry(noPerson, "dora"));
        String batchId = batch();
        // A total of 4 means this one chunk of four entries finishes the batch, so status must
        // reach 2.
        service.resetControlParam(4, batchId, TalentManageApplicationService.CACHE_BATCHNEWFILE_KEY);

        // A missing pid, an unknown employee id and an employee without a person all land in
        // "pid_notexist". Ann is refused under "cert_forbidden", no file is written, and
        // getCertCount stays 0.
        service.batchNew(valid, batchId);

        RosterProgressInfo progress = service.getProgressInfo(batchId, "0");
        assertEquals(2, progress.getStatus());
        assertEquals(4, progress.getFail());
        assertEquals(4, progress.getFinish());
        assertEquals(setOf(noPid, unknown, noPerson), failedIds(progress, "pid_notexist"));
        assertEquals(setOf(ann), failedIds(progress, "cert_forbidden"));
        assertEquals(0, rows("tlmg_talentfile").length);
        assertEquals(0, service.getCertCount());
        // Both pids come back in forbiddenPidList, with the used and exception lists empty.
        Map<String, List<Long>> cert = service.verifyAndUsedCert(new ArrayList<>(Arrays.asList(701L, 702L)));
        assertEquals(Arrays.asList(701L, 702L), cert.get("forbiddenPidList"));
        assertTrue(cert.get("usedPidList").isEmpty() && cert.get("exceptPidList").isEmpty());
    }

    @Test
    void batchNew_byLength_mergesTheRefusalsOfItsChunks() {
        long ann = host.employee("ann");
        long cara = host.employee("carabella");
        long noPid = host.employee("bernard");
        update("hrpi_person", load("hrpi_employee", noPid).getLong("person.id"), "pid", null);

        // Three ids with a chunk length of 2 span two chunks. The result merges their sets: Ann
        // and Carabella are forbidden, Bernard has no pid, and the other two sets are empty.
        Map<String, Object> result = service.batchNew(Arrays.asList(ann, noPid, cara), 2);

        assertEquals(setOf(ann, cara), result.get("forbiddenEmployeeIds"));
        assertEquals(setOf(noPid), result.get("pidNullEmployeeIds"));
        assertEquals(Collections.emptySet(), result.get("successEmployeeIds"));
        assertEquals(Collections.emptySet(), result.get("exceptEmployeeIds"));
        assertEquals(0, rows("tlmg_talentfile").length);
    }

    @Test
    void batchNew_chunkWithoutAnyPid_reportsItsEmployeesAsPidNull() {
        long noPid = host.employee("bernard");
        update("hrpi_person", load("hrpi_employee", noPid).getLong("person.id"), "pid", null);

        // A chunk in which no employee has a pid reports all of them under pidNullEmployeeIds.
        Map<String, Object> result = service.batchNew(Collections.singletonList(noPid));

        assertEquals(setOf(noPid), result.get("pidNullEmployeeIds"));
    }

    @Test
    void batchNew_lockHeldElsewhere_reportsTheChunkAsLockOccupied() {
        long ann = host.employee("ann");
        long bob = host.employee("bobby");
        String batchId = batch();
        service.resetControlParam(1, batchId, TalentManageApplicationService.CACHE_BATCHNEWFILE_KEY);
        DLock elsewhere = DLock.create(NEW_LOCK);
        // This thread holds the batch lock for the whole block, and the finally releases it even
        // when a call or a join fails.
        assertTrue(elsewhere.tryLock(30_000));
        Map<String, Object> byLength;
        try {
            // The length-based batchNew runs on another thread while the batch-id chunk runs here,
            // so both are waiting on the held lock at the same time.
            CompletableFuture<Map<String, Object>> chunk = CompletableFuture.supplyAsync(() -> service.batchNew(Collections.singletonList(bob), 1));
            service.batchNew(Collections.singletonList(entry(ann, "ann")), batchId); // waits its 60 s
            byLength = chunk.join(); // waited its 60 s beside it
        } finally {
            elsewhere.unlock();
        }
        RosterProgressInfo progress = service.getProgressInfo(batchId, "0");
        // The batch total was 1, so Ann's lock failure alone completes it with status 2 and one
        // failure under "dlock_occurpy"; the length-based call lists Bob under the same code.
        assertEquals(2, progress.getStatus());
        assertEquals(1, progress.getFail());
        assertEquals(setOf(ann), failedIds(progress, "dlock_occurpy"));
        assertEquals(setOf(bob), ((Map<?, ?>) byLength.get("errorInfoMap")).get("dlock_occurpy"));
    }

    @Test
    void batchExpire_pendingNoFileAndExpired_progressAddsUpOverTwoChunks() {
        long pending = employeeWithFile("pat", host.adminOrgA);
        save("cadm_tenure", "employee", pending, "tenurestatus", "10");
        long expired = employeeWithFile("xavier", host.adminOrgA);
        long noFile = host.employee("nadia");
        String batchId = batch();
        // A total of 3 splits the batch over two chunk calls: after the first two entries status
        // is 1 and finish plus fail is 2.
        service.resetControlParam(3, batchId, TalentManageApplicationService.CACHE_EXPIRETALENTDETAIL_KEY);

        service.batchExipre(new ArrayList<>(Arrays.asList(entry(pending, "pat"), entry(expired, "xavier"))), batchId);
        RosterProgressInfo first = service.getProgressInfo(batchId, "1");
        assertEquals(1, first.getStatus());
        assertEquals(2, first.getFinish() + first.getFail());
        service.batchExipre(new ArrayList<>(Collections.singletonList(entry(noFile, "nadia"))), batchId);

        // After the last entry the status is 2. Xavier is the one finish. Pat fails as "under_way"
        // because of his pending tenure, with a numbered reason, and keeps his valid current file.
        // Nadia fails as "no_effect" because she has no file.
        RosterProgressInfo progress = service.getProgressInfo(batchId, "1");
        assertEquals(2, progress.getStatus());
        assertEquals(1, progress.getFinish());
        assertEquals(2, progress.getFail());
        assertEquals(setOf(pending), failedIds(progress, "under_way"));
        assertTrue(progress.getFailDetailMap().get("under_way").get(0).get("underWayReason").toString().contains("1、"));
        assertEquals(setOf(noFile), failedIds(progress, "no_effect"));
        assertEquals(1, rows("tlmg_talentfile", new QFilter("employee", "=", pending), new QFilter("datastatus", "=", "1"),
                new QFilter("iscurrentversion", "=", "1")).length);
        assertEquals(0, rows("tlmg_talentfile", new QFilter("employee", "=", expired), new QFilter("datastatus", "=", "1")).length);
    }

    @Test
    void pickers_cancelWithoutSchemeAndFilterByTheOtherBound() {
        BeforeF7SelectEvent noLevelScheme = new BeforeF7SelectEvent(new ListShowParameter());
        // With no level or grade scheme on the model, the picker returns true and cancels the
        // selection, for both a level field and a grade field.
        assertTrue(service.checkJobGradeAndLevel(noLevelScheme, new Model(), "highjoblevel"));
        assertTrue(noLevelScheme.isCancel());
        BeforeF7SelectEvent noGradeScheme = new BeforeF7SelectEvent(new ListShowParameter());
        assertTrue(service.checkJobGradeAndLevel(noGradeScheme, new Model(), "lowjobgrade"));
        assertTrue(noGradeScheme.isCancel());

        long g = id(save("hbjm_jobgradescmhr", "number", "G"));
        long[] grade = levels(g, "hbjm_jobgradehr", "jobgradescm", "jobgradeseq");
        levels(id(save("hbjm_jobgradescmhr", "number", "G2")), "hbjm_jobgradehr", "jobgradescm", "jobgradeseq");
        Model model = new Model();
        model.setValue("jobgradescm", load("hbjm_jobgradescmhr", g));
        model.setValue("lowjobgrade", load("hbjm_jobgradehr", grade[1]));
        model.setValue("highjobgrade", load("hbjm_jobgradehr", grade[1]));
        BeforeF7SelectEvent high = new BeforeF7SelectEvent(new ListShowParameter());
        // Both bounds are grade[1] (sequence 2). The high picker lists sequences of 2 or more,
        // highest first: grade[2], grade[1]. The low picker lists 2 or less: grade[1], grade[0].
        // G2 grades never appear.
        assertTrue(service.checkJobGradeAndLevel(high, model, "highjobgrade"));
        assertEquals(Arrays.asList(grade[2], grade[1]), pick("hbjm_jobgradehr", high));
        BeforeF7SelectEvent low = new BeforeF7SelectEvent(new ListShowParameter());
        assertTrue(service.checkJobGradeAndLevel(low, model, "lowjobgrade"));
        assertEquals(Arrays.asList(grade[1], grade[0]), pick("hbjm_jobgradehr", low));

        BeforeF7SelectEvent other = new BeforeF7SelectEvent(new ListShowParameter());
        // A field that is neither a level nor a grade bound returns false and leaves the event
        // uncancelled.
        assertFalse(service.checkJobGradeAndLevel(other, model, "position"));
        assertFalse(other.isCancel());
    }
}

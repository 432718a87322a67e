/*
 * Runs MsgSubApplicationService.changeInPerService against the host fixture. Each test builds
 * employees and positions, then writes a change record whose entries point at the dep-emp rows
 * taken up or left. It sends that record with a change category and a message subscription number.
 * It then checks the ApiResult text and the talent files, relation rows and ledger left in the
 * store. setUp gives units bu1 and bu2 one coop rule each, reached through a sub-event that
 * carries MSG. Tests that need an existing file call generateFiles first, which asserts that the
 * batch reported the employee as a success.
 */
package kd.tdc.tlmg.bussiness.application.external;

import static kd.tdc.tlmg.testsupport.HostFixture.date;
import static kd.tdc.tlmg.testsupport.HostFixture.endPosition;
import static kd.tdc.tlmg.testsupport.HostFixture.id;
import static kd.tdc.tlmg.testsupport.HostFixture.load;
import static kd.tdc.tlmg.testsupport.HostFixture.rows;
import static kd.tdc.tlmg.testsupport.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService;
import kd.tdc.tlmg.testsupport.HostFixture;

/** Personnel-change messages as the host sends them: a change record in the store, a coop rule per unit. */
class MsgSubApplicationServiceTest {
    /**
     * Saved on every sub-event by coopRule and sent by most calls; the one call with "other_msg"
     * expects no coop rule to be found, so rules are reached only through this number.
     */
    private static final String MSG = "hrpi_change";
    private HostFixture host;

    @BeforeEach
    void setUp() {
        host = HostFixture.create();
        // Both units get the same condition, so an employee passes the range check only while
        // their job level id is 8101; the last failure case relies on this by moving an employee
        // to 8102.
        coopRule(host.bu1, "{\"hrpi_empjobrel.joblevel.id\":\"8101\"}");
        coopRule(host.bu2, "{\"hrpi_empjobrel.joblevel.id\":\"8101\"}");
    }

    /** A coop rule of the unit whose policy answers match_result true when the condition holds. */
    private static void coopRule(long bu, String condition) {
        DynamicObject rule = new DynamicObject(new DynamicObjectType("entryrulelist"));
        rule.set("rulenumber", "R" + bu);
        rule.set("ruleorder", 1);
        rule.set("filtercondition", condition);
        rule.set("filterresult", "{\"match_result\":\"true\"}");
        rule.set("ruleenable", "1");
        DynamicObjectCollection rules = new DynamicObjectCollection();
        rules.add(rule);
        // The policy and the coop rule are tied only by the strings P<bu> and R<bu>, so each unit
        // gets its own policy holding its single rule.
        save("brm_policy_edit", "number", "P" + bu, "enable", "1", "entryrulelist", rules);
        // The sub-event carries MSG, and the coop rule below refers to it by id; this is the link
        // a message number follows to reach a unit's rule.
        long subEvent = id(save("evt_subevent", "number", "E" + bu, "msgsubno", MSG));
        // Saved as the current, enabled version in status C; no test changes these fields, so each
        // unit keeps this one rule throughout.
        save("tlmg_cooprule", "createorg", bu, "subevent", subEvent, "policynumber", "P" + bu, "rulenumber", "R" + bu,
                "iscurrentversion", "1", "enable", "1", "status", "C");
    }

    /**
     * Builds one entry of a change record: entity names the table boid points into, and chgmode is
     * set by record to 1 for the employee, 0 for a dep-emp taken up and 2 for one left.
     */
    private static DynamicObject entry(String entity, long boid, String chgmode) {
        DynamicObject entry = new DynamicObject(new DynamicObjectType("entryentity"));
        entry.set("entity", entity);
        entry.set("boid", boid);
        entry.set("chgmode", chgmode);
        return entry;
    }

    /** A change record of the employee: the dep-emp taken up (chgmode 0) and the one left (chgmode 2). */
    private static long record(long employee, long newPosition, long oldPosition) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        // The employee entry always comes first, so a record always names its employee even when
        // only one side of the change exists.
        entries.add(entry("hrpi_employee", employee, "1"));
        // A position id of 0 means that side is absent: a hire sends only the new dep-emp, and a
        // turnover or part-time end sends only the old one.
        if (newPosition != 0L) {
            // Entries refer to the dep-emp, not the position, so the position row is loaded to
            // read its depemp.id.
            entries.add(entry("hrpi_depemp", load("hrpi_empposorgrel", newPosition).getLong("depemp.id"), "0"));
        }
        if (oldPosition != 0L) {
            entries.add(entry("hrpi_depemp", load("hrpi_empposorgrel", oldPosition).getLong("depemp.id"), "2"));
        }
        return id(save("hpfs_chgrecord", "entryentity", entries));
    }

    /**
     * changeType is an Object so that a String id such as "1010" can be sent as well as a long;
     * null leaves chgcategoryId out of the map, which produces the missing-category failure.
     */
    private static ApiResult send(Object changeType, long recordId, String msgSubNo) {
        Map<String, Object> body = new HashMap<>();
        body.put("recordId", recordId);
        body.put("msgsubno", msgSubNo);
        if (changeType != null) {
            body.put("chgcategoryId", changeType);
        }
        return new MsgSubApplicationService().changeInPerService(body);
    }

    private static String text(ApiResult result) {
        // Success results carry their text in data and failures carry it in message, so one string
        // covers both outcomes; for example, the not-pending case succeeds with its text as data.
        return result.getSuccess() ? String.valueOf(result.getData()) : result.getMessage();
    }

    private static void assertResult(boolean success, String message, ApiResult result) {
        // The text is compared before the flag, so a mismatch shows the message actually received
        // rather than only a boolean.
        assertEquals(message, text(result));
        assertEquals(success, result.getSuccess());
    }

    private static void generateFiles(long employee) {
        Map<String, Object> result = ServiceFactory.getService(TalentFileApplicationService.class)
                .batchGeneTalentFile(Collections.singleton(employee));
        // Guards the setup: unless the batch lists exactly this employee as successful, later file
        // assertions would fail for an unrelated reason.
        assertEquals(Collections.singleton(employee), result.get("successEmpIdSet"));
    }

    private static DynamicObject file(long employee, long bu) {
        DynamicObject[] files = rows("tlmg_talentfile", new QFilter("employee", "=", employee), new QFilter("org", "=", bu),
                new QFilter("iscurrentversion", "=", "1"));
        // Exactly one current-version file per employee and unit is required, so zero or duplicate
        // files fail here instead of yielding an arbitrary row.
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    void m1_hire_wouldCreateTheFileAndEndsAtTheLicenceRefusal() {
        long employee = host.employee("ann");
        long position = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));

        ApiResult result = send(1010L, record(employee, position, 0L), MSG);

        // Hire is refused at the licence check, and no file of any version may exist for the
        // employee afterwards.
        assertResult(false, "因人才发展许可异常，人才档案自动创建失败。", result);
        assertEquals(0, rows("tlmg_talentfile", new QFilter("employee", "=", employee)).length);
    }

    @ParameterizedTest
    @ValueSource(longs = {1020L, 1030L})
    void m1_transfer_handlesAfterAndBeforeWithTheCombinedMessage(long changeType) {
        long employee = host.employee("bob");
        long before = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        // Files are generated while only the adminOrgA position exists, so bu1 is the only unit
        // that has a file when the move happens.
        generateFiles(employee);
        endPosition(before);
        long after = host.position(employee, host.adminOrgB, true, date(2024, 6, 1));

        ApiResult result = send(changeType, record(employee, after, before), MSG);

        assertResult(false, "调动后：因人才发展许可异常，人才档案自动创建失败。 调动前：人才档案自动失效成功。", result);
        // The before side invalidates the bu1 file (datastatus 2), while the refused after side
        // creates nothing in bu2.
        assertEquals("2", file(employee, host.bu1).getString("datastatus"));
        assertEquals(0, rows("tlmg_talentfile", new QFilter("employee", "=", employee), new QFilter("org", "=", host.bu2)).length);
    }

    @Test
    void m1_partTimeJob_updatesTheUnitsFileAndEndsAtTheLicenceRefusal() {
        long employee = host.employee("cat");
        long primary = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        generateFiles(employee);
        // sourcevid is captured before the part-time change so the test can show that the refused
        // update leaves the file's history link untouched.
        long history = file(employee, host.bu1).getLong("sourcevid");
        long partTime = host.position(employee, host.adminOrgA, false, date(2024, 6, 1));

        ApiResult result = send(1040L, record(employee, partTime, 0L), MSG);

        assertResult(false, "因人才发展许可异常，人才档案自动更新失败。", result);
        // The file still points at the primary position rather than the part-time one.
        assertEquals(primary, file(employee, host.bu1).getLong("empposrel.id"));
        assertEquals(history, file(employee, host.bu1).getLong("sourcevid"));
    }

    @Test
    void m1_partTimeEnd_invalidatesTheFileOfThePartTimeUnit() {
        long employee = host.employee("dan");
        host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        // The part-time position in adminOrgB exists before generateFiles, so by the time it ends
        // the employee has files in both bu1 and bu2.
        long partTime = host.position(employee, host.adminOrgB, false, date(2024, 2, 1));
        generateFiles(employee);
        endPosition(partTime);

        ApiResult result = send(1050L, record(employee, 0L, partTime), MSG);

        // Only the part-time unit's file moves to 2 while the primary unit's file stays at 1, and
        // this case reports success.
        assertResult(true, "人才档案自动失效成功。", result);
        assertEquals("2", file(employee, host.bu2).getString("datastatus"));
        assertEquals("1", file(employee, host.bu1).getString("datastatus"));
    }

    @Test
    void m1_turnover_refusedWhilePendingBusinessThenInvalidatesFilesLinksAndLedger() {
        long employee = host.employee("eve");
        long position = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        generateFiles(employee);
        long ledger = id(save("tlmg_talentmanagelist", "employee", employee, "managestatus", "1"));
        // An open dismiss bill (appointstatus 1, applykind 20) counts as pending business and
        // blocks invalidation.
        DynamicObject bill = save("cadm_dismissbill", "employee", employee, "appointstatus", "1", "applykind", "20");
        // The app and its two-level menu produce the path in the refusal: the app name, the parent
        // menu name, then the name of the menu whose formid is the bill entity, joined as
        // Cadre_Staff_Dismiss.
        save("bos_devportal_bizapp", "number", "cadm", "name", "Cadre");
        save("bos_devportal_appmenu", "app", "cadm", "menuid", "m0", "name", "Staff");
        save("bos_devportal_appmenu", "app", "cadm", "menuid", "m1", "formid", "cadm_dismissbill", "name", "Dismiss", "parentid", "m0");
        endPosition(position);
        long record = record(employee, 0L, position);

        assertResult(false, "因员工有在途的人才管理业务，人才档案自动失效失败。在途业务详见如下路径：1、Cadre_Staff_Dismiss ",
                send(1060L, record, MSG));
        // While the bill is blocking, neither the file nor the ledger row may change.
        assertEquals("1", file(employee, host.bu1).getString("datastatus"));
        assertEquals("1", load("tlmg_talentmanagelist", ledger).getString("managestatus"));

        // Moving the bill to appointstatus 2 clears the pending check, and the same change record
        // is sent again.
        bill.set("appointstatus", "2");
        new HRBaseServiceHelper("cadm_dismissbill").saveOne(bill);
        ApiResult result = send(1060L, record, MSG);

        assertTrue(result.getSuccess());
        assertEquals("2", file(employee, host.bu1).getString("datastatus"));
        // On success the file is invalidated, no relation row is left in status 1, and the
        // ledger's managestatus becomes 2.
        assertEquals(0, rows("tlmg_talentfile_rel", new QFilter("employee", "=", employee), new QFilter("status", "=", "1")).length);
        assertEquals("2", load("tlmg_talentmanagelist", ledger).getString("managestatus"));
    }

    @Test
    void m1_failures_eachGiveTheirMessage() {
        long employee = host.employee("fay");
        long position = host.position(employee, host.adminOrgA, true, date(2024, 1, 1));
        long record = record(employee, position, 0L);
        // Each failure is a separate call on the same record; an unknown category such as 9999 is
        // not an error and comes back as a success carrying the not-pending text.
        assertResult(false, "变动类型ID为空。", send(null, record, MSG));
        assertResult(true, "不是待处理的变动类型。", send(9999L, record, MSG));
        // Offsetting the saved id by 1000 is expected to reach no change record.
        assertResult(false, "查询人事事务变动记录信息失败。", send(1010L, record + 1000L, MSG));
        assertResult(false, "未查到对应人才管理组织的档案协作规则。", send(1010L, record, "other_msg"));

        long noUnit = host.position(employee, host.adminOrgC, false, date(2024, 1, 1));
        // adminOrgC puts the position in neither rule unit; the category is also sent as a String
        // here, and the expected message shows that it is still read.
        assertResult(false, "非人才发展BU不处理。", send("1010", record(employee, noUnit, 0L), MSG));

        // A dep-emp saved on its own, with no position behind it and no employee entry in the
        // record, is expected to end at the job-history message.
        long depEmpOnly = id(save("hrpi_depemp", "employee", employee));
        DynamicObjectCollection entries = new DynamicObjectCollection();
        entries.add(entry("hrpi_depemp", depEmpOnly, "0"));
        assertResult(false, "任职经历异常。", send(1010L, id(save("hpfs_chgrecord", "entryentity", entries)), MSG));

        long outside = host.employee("gus");
        DynamicObject job = rows("hrpi_empjobrel", new QFilter("employee", "=", outside))[0];
        // Job level 8102 fails both units' 8101 condition, so the employee is out of range and no
        // file may be created.
        job.set("joblevel", 8102L);
        new HRBaseServiceHelper("hrpi_empjobrel").saveOne(job);
        long outsidePosition = host.position(outside, host.adminOrgA, true, date(2024, 1, 1));
        assertResult(false, "不满足人才档案范围设置，无需处理人才档案。", send(1010L, record(outside, outsidePosition, 0L), MSG));
        assertFalse(rows("tlmg_talentfile", new QFilter("employee", "=", outside)).length > 0);
    }
}

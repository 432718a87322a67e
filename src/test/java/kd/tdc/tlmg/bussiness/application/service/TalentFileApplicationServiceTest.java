package kd.tdc.tlmg.bussiness.application.service;

import static kd.tdc.tlmg.testsupport.HostFixture.date;
import static kd.tdc.tlmg.testsupport.HostFixture.load;
import static kd.tdc.tlmg.testsupport.HostFixture.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.testsupport.HostFixture;

class TalentFileApplicationServiceTest {
    private final TalentFileApplicationService service = ServiceFactory.getService(TalentFileApplicationService.class);
    private HostFixture host;

    @BeforeEach
    void setUp() {
        host = HostFixture.create();
    }

    private DynamicObject currentFile(long employee) {
        DynamicObject[] files = rows("tlmg_talentfile", new QFilter("employee", "=", employee),
                new QFilter("iscurrentversion", "=", "1"), new QFilter("datastatus", "=", "1"));
        assertEquals(1, files.length);
        return files[0];
    }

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
        DynamicObject history = load("tlmg_talentfile", file.getLong("sourcevid"));
        assertEquals("0", history.getString("iscurrentversion"));
        assertEquals(file.getLong("boid"), history.getLong("boid"));
        DynamicObject[] attachments = rows("tlmg_talentfileatt", new QFilter("talentfile", "=", history.getLong("id")));
        assertEquals(1, attachments.length);
        assertEquals(position, attachments[0].getLong("empposrel.id"));
        DynamicObject[] links = rows("tlmg_talentfile_rel", new QFilter("boid", "=", file.getLong("boid")), new QFilter("status", "=", "1"));
        assertEquals(1, links.length);
        assertEquals(position, links[0].getLong("empposrel.id"));
    }

    @Test
    void f7_updateForPartTimeType_primaryPositionInSameUnitMovesTheFileOntoIt() {
        long employee = host.employee("bob");
        long first = host.position(employee, host.adminOrgA, false, date(2024, 1, 1));
        generateFile(employee);
        long oldHistory = currentFile(employee).getLong("sourcevid");
        long second = host.position(employee, host.adminOrgA, true, date(2024, 6, 1));

        ApiResult result = service.updateForPartTimeType(load("hrpi_empposorgrel", second), load("hrpi_empentrel", rows("hrpi_empentrel",
                new QFilter("employee", "=", employee))[0].getLong("id")), null, host.bu1);

        assertTrue(result.getSuccess());
        DynamicObject file = currentFile(employee);
        assertEquals(second, file.getLong("empposrel.id"));
        assertEquals("2", load("tlmg_talentfile", oldHistory).getString("datastatus"));
        DynamicObject[] attachments = rows("tlmg_talentfileatt", new QFilter("talentfile", "=", file.getLong("sourcevid")));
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

        service.updateForPartTimeType(load("hrpi_empposorgrel", second), rows("hrpi_empentrel", new QFilter("employee", "=", employee))[0], null, host.bu1);

        DynamicObject file = currentFile(employee);
        assertEquals(first, file.getLong("empposrel.id"));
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
        relation.set("laborrelstatus", HostFixture.LABOR_STATUS_LEFT);
        new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("hrpi_empentrel").saveOne(relation);

        ApiResult result = service.terminateFile(employee, new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("hrpi_empentrel")
                .queryOriginalOne("id,employee.id,laborreltype.id,laborrelstatus.id", new QFilter[]{new QFilter("employee", "=", employee)}));

        assertTrue(result.getSuccess());
        DynamicObject file = load("tlmg_talentfile", fileId);
        assertEquals("2", file.getString("datastatus"));
        assertEquals(HostFixture.LABOR_STATUS_LEFT, file.getLong("laborrelstatus.id"));
        assertTrue(file.getBoolean("canrevokeinvalid"));
        assertEquals(0, rows("tlmg_talentfile_rel", new QFilter("employee", "=", employee), new QFilter("status", "=", "1")).length);
    }
}

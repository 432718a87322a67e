package kd.tdc.tlmg.testsupport;

import java.util.Date;
import java.util.GregorianCalendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.EntityStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Puts a small organisation into the stand-in store through the calls the sources use: a root
 * org, business units BU1 (admin org A) and BU2 (admin org B), admin org C without a unit, and
 * employees with person, relation, job relation and positions.
 */
public final class HostFixture {
    public static final long TALENT_BUSINESS_FIELD = 106010L;
    public static final long LABOR_STATUS_ACTIVE = 9001L;
    public static final long LABOR_STATUS_LEFT = 9002L;
    public static final long LABOR_TYPE = 9101L;

    public final long rootOrg;
    public final long bu1;
    public final long bu2;
    public final long adminOrgA;
    public final long adminOrgB;
    public final long adminOrgC;

    private HostFixture() {
        EntityStore.clear();
        rootOrg = id(save("bos_org", "number", "ROOT", "name", "Group"));
        bu1 = id(save("bos_org", "number", "BU1", "name", "Unit one", "parent", rootOrg));
        bu2 = id(save("bos_org", "number", "BU2", "name", "Unit two", "parent", rootOrg));
        adminOrgA = id(save("haos_adminorghr", "number", "A", "name", "Org A"));
        adminOrgB = id(save("haos_adminorghr", "number", "B", "name", "Org B"));
        adminOrgC = id(save("haos_adminorghr", "number", "C", "name", "Org C"));
        save("hrcs_orgbustrategy", "adminorg", adminOrgA, "hrbu", bu1, "businessfield", TALENT_BUSINESS_FIELD);
        save("hrcs_orgbustrategy", "adminorg", adminOrgB, "hrbu", bu2, "businessfield", TALENT_BUSINESS_FIELD);
        save("hbss_laborrelstatus", "number", "ACTIVE", "labrelstatusprd", 1010L, "enable", "1", "status", "C", "id", LABOR_STATUS_ACTIVE);
        save("hbss_laborrelstatus", "number", "LEFT", "labrelstatusprd", 1020L, "enable", "1", "status", "C", "id", LABOR_STATUS_LEFT);
    }

    /** Empties the store and puts the organisation in. */
    public static HostFixture create() {
        return new HostFixture();
    }

    /** Saves a row built from field/value pairs and returns it with its id. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        helper.saveOne(row);
        return row;
    }

    public static long id(DynamicObject row) {
        return row.getLong("id");
    }

    public static DynamicObject load(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    public static DynamicObject[] rows(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).query("id", filters);
    }

    /** An employee with a person (with a pid), a current relation and a current job relation. */
    public long employee(String name) {
        long person = id(save("hrpi_person", "name", name, "number", name.toUpperCase(), "pid", 700L + name.length()));
        long employee = id(save("hrpi_employee", "person", person, "number", name.toUpperCase(), "iscurrentversion", "1",
                "laborreltype", LABOR_TYPE, "laborrelstatus", LABOR_STATUS_ACTIVE));
        save("hrpi_empentrel", "employee", employee, "person", person, "iscurrentversion", "1",
                "laborreltype", LABOR_TYPE, "laborrelstatus", LABOR_STATUS_ACTIVE);
        save("hrpi_empjobrel", "employee", employee, "person", person, "joblevel", 8101L, "jobgrade", 8201L,
                "iscurrentversion", "1", "businessstatus", "1", "datastatus", "1");
        return employee;
    }

    /** A position in force of the employee in an admin org, with its own dep-emp record. */
    public long position(long employee, long adminOrg, boolean primary, Date startDate) {
        DynamicObject employeeRow = load("hrpi_employee", employee);
        long person = employeeRow.getLong("person.id");
        long depEmp = id(save("hrpi_depemp", "employee", employee, "person", person));
        return id(save("hrpi_empposorgrel", "employee", employee, "person", person, "depemp", depEmp,
                "adminorg", adminOrg, "company", adminOrg, "position", 8301L, "job", 8401L,
                "isprimary", primary ? "1" : "0", "businessstatus", "1", "datastatus", "1", "iscurrentversion", "1",
                "startdate", startDate, "apositiontype", "1"));
    }

    /** Ends a position: businessstatus 2. */
    public static void endPosition(long position) {
        DynamicObject row = load("hrpi_empposorgrel", position);
        row.set("businessstatus", "2");
        new HRBaseServiceHelper("hrpi_empposorgrel").saveOne(row);
    }

    public static Date date(int year, int month, int day) {
        return new GregorianCalendar(year, month - 1, day).getTime();
    }
}

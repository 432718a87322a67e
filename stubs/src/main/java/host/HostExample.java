// Stand-in for the host platform's start: puts a small organisation into the stand-in store, then calls a handful of this app's jobs as the host does and prints what they give.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.tdc.tdcs.common.perchange.ChangeTypeEnum;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.MsgSubApplicationService;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileAnchorApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileCoopRuleApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentManageApplicationService;
import kd.tdc.tlmg.bussiness.servicehelper.PortraitConfigServiceHelper;

public final class HostExample {
    private static final String MESSAGE_NUMBER = "hrpi_change";

    private HostExample() {
    }

    public static void main(String[] args) {
        long rootOrg = save("bos_org", "number", "ROOT", "name", "Group");
        long unit = save("bos_org", "number", "BU1", "name", "Talent unit", "parent", rootOrg);
        long orgA = save("haos_adminorghr", "number", "A", "name", "Sales");
        long orgB = save("haos_adminorghr", "number", "B", "name", "Research");
        save("hrcs_orgbustrategy", "adminorg", orgA, "hrbu", unit, "businessfield", 106010L);
        save("hrcs_orgbustrategy", "adminorg", orgB, "hrbu", unit, "businessfield", 106010L);
        long active = save("hbss_laborrelstatus", "number", "ACTIVE", "labrelstatusprd", 1010L, "enable", "1", "status", "C");
        long[] ann = employee("Ann", orgA, active);
        long[] bob = employee("Bob", orgA, active);
        long[] cid = employee("Cid", orgB, active);
        save("tlmg_talentfileanchor", "number", "career", "name", "Career", "anchornumber", "A2", "index", 2, "enable", "1");
        save("tlmg_talentfileanchor", "number", "basic", "name", "Basic data", "anchornumber", "A1", "index", 1, "enable", "1");
        long scene = save("tlmg_confbizscene", "number", "S1", "name", "Profile");
        long config = save("tlmg_portraitconfig", "number", "PC001", "name", "Active staff view", "bizscene", scene,
                "enable", "1", "status", "C", "rulenumber", "PC001");
        long event = save("evt_subevent", "number", "E01", "msgsubno", MESSAGE_NUMBER);
        TalentFileCoopRuleApplicationService coopService = ServiceFactory.getService(TalentFileCoopRuleApplicationService.class);
        String coopPolicy = coopService.getPolicyNumber(unit, "E01");
        save("tlmg_cooprule", "number", "CR01", "policynumber", coopPolicy, "rulenumber", "CR01", "createorg", unit,
                "subevent", event, "iscurrentversion", "1", "enable", "1", "status", "C");

        // The rule engine policies, written by the app as the host's config forms would ask it to.
        Map<String, Object> coopRule = rule(coopPolicy, "Talent file scope", "CR01", "{\"hrpi_empposorgrel.isprimary\": \"1\"}", "{\"match_result\": \"true\"}");
        coopRule.put("createOrgId", unit);
        print("Coop rule saved to the rule engine", coopService.saveCoopRuleToRuleEngine(coopRule));
        PortraitConfigApplicationService portraitService = ServiceFactory.getService(PortraitConfigApplicationService.class);
        Map<String, Object> portraitRule = rule(portraitService.buildPolicyNumber("S1"), portraitService.buildPolicyName("S1", "Profile"), "PC001",
                "{\"hrpi_empentrel.laborrelstatus.id\": \"" + active + "\"}", "{\"config_number\": \"PC001\"}");
        portraitRule.put("id", String.valueOf(config));
        portraitRule.put("bizSceneNumber", "S1");
        print("Portrait config rule saved to the rule engine", portraitService.savePortraitConfigRuleToRuleEngine(portraitRule));

        TalentFileAnchorApplicationService anchorService = ServiceFactory.getService(TalentFileAnchorApplicationService.class);
        StringBuilder anchors = new StringBuilder();
        for (DynamicObject anchor : anchorService.query()) {
            anchors.append(anchor.getString("number")).append(' ');
        }
        print("Enabled anchors in order", anchors.toString().trim());

        TalentFileApplicationService fileService = ServiceFactory.getService(TalentFileApplicationService.class);
        List<Long> positions = Arrays.asList(ann[1], bob[1], cid[1]);
        print("Positions " + positions + " classified", fileService.checkSameBuTalentFileByEmpPosOrgRel(positions).getReturnData());
        HRMServiceResult created = fileService.createTalentFileByEmpPosOrgRel(positions);
        Map<?, ?> failInfo = (Map<?, ?>) ((Map<?, ?>) created.getReturnData()).get("failInfo");
        print("Creating files for the positions, refused by the licence check for positions", failInfo.get("certExceptExpIds"));
        Map<String, Object> generated = fileService.batchGeneTalentFile(new HashSet<>(Arrays.asList(ann[0], bob[0], cid[0])));
        print("Batch generation, employees with a new file", names((Collection<?>) generated.get("successEmpIdSet")));

        Map<String, Object> portraitParam = new HashMap<>();
        portraitParam.put("sceneNumber", "S1");
        portraitParam.put("employee", ann[0]);
        HRMServiceResult matched = PortraitConfigServiceHelper.matchPortraitSchemeId(portraitParam);
        print("Portrait view config matched for Ann in scene S1", matched.isSuccess() ? matched.getReturnData() : matched.getMessage());

        DynamicObjectCollection details = new DynamicObjectCollection();
        details.add(detail("hrpi_employee", bob[0], "1"));
        details.add(detail("hrpi_depemp", bob[2], "2"));
        long record = save("hpfs_chgrecord", "number", "CHG001", "entryentity", details);
        Map<String, Object> message = new HashMap<>();
        message.put("recordId", record);
        message.put("chgcategoryId", ChangeTypeEnum.TURNOVER.getNumber());
        message.put("msgsubno", MESSAGE_NUMBER);
        ApiResult left = new MsgSubApplicationService().changeInPerService(message);
        print("Bob leaves (turnover message)", (left.getSuccess() ? "done: " + left.getData() : "failed: " + left.getMessage())
                + ", Bob's file now has datastatus " + fileStatus(bob[0]));

        TalentManageApplicationService manageService = ServiceFactory.getService(TalentManageApplicationService.class);
        HashMap<String, Object> filter = new HashMap<>();
        filter.put("adminorg", new ArrayList<>(Arrays.asList(orgA)));
        List<Object> picked = new ArrayList<>();
        manageService.getEmployeeByFilter(filter, false).forEach(row -> picked.add(row.get("employee")));
        print("Employees of Sales picked by filter (SQL)", names(picked));
    }

    /** The names of employees, by their ids, in name order. */
    private static List<String> names(Collection<?> employeeIds) {
        List<String> names = new ArrayList<>();
        for (Object employeeId : employeeIds) {
            names.add(new HRBaseServiceHelper("hrpi_employee").loadSingle(employeeId).getString("person.name"));
        }
        Collections.sort(names);
        return names;
    }

    private static long[] employee(String name, long adminOrg, long laborStatus) {
        long person = save("hrpi_person", "name", name, "number", name.toUpperCase(), "pid", 9000L + name.hashCode() % 1000);
        long employee = save("hrpi_employee", "person", person, "number", name.toUpperCase(), "iscurrentversion", "1", "laborrelstatus", laborStatus);
        save("hrpi_empentrel", "employee", employee, "person", person, "laborrelstatus", laborStatus, "iscurrentversion", "1");
        save("hrpi_empjobrel", "employee", employee, "person", person, "iscurrentversion", "1", "businessstatus", "1", "datastatus", "1");
        long depEmp = save("hrpi_depemp", "employee", employee, "person", person);
        long position = save("hrpi_empposorgrel", "employee", employee, "person", person, "depemp", depEmp, "adminorg", adminOrg,
                "company", adminOrg, "isprimary", "1", "businessstatus", "1", "datastatus", "1", "iscurrentversion", "1",
                "startdate", new GregorianCalendar(2024, 0, 1).getTime());
        return new long[]{employee, position, depEmp};
    }

    private static Map<String, Object> rule(String policyNumber, String policyName, String ruleNumber, String condition, String result) {
        Map<String, Object> rule = new HashMap<>();
        rule.put("policyNumber", policyNumber);
        rule.put("policyName", policyName);
        rule.put("ruleNumber", ruleNumber);
        rule.put("ruleName", ruleNumber);
        rule.put("ruleConditionValue", condition);
        rule.put("ruleResultValue", result);
        rule.put("isRuleEnable", Boolean.TRUE);
        return rule;
    }

    private static DynamicObject detail(String entity, long boid, String chgmode) {
        DynamicObject detail = new DynamicObject(null);
        detail.set("entity", entity);
        detail.set("boid", boid);
        detail.set("idafter", boid);
        detail.set("chgmode", chgmode);
        return detail;
    }

    private static String fileStatus(long employee) {
        DynamicObject[] files = new HRBaseServiceHelper("tlmg_talentfile").query("datastatus",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("employee", "=", employee),
                        new kd.bos.orm.query.QFilter("iscurrentversion", "=", "1")});
        return files.length == 0 ? "none" : files[0].getString("datastatus");
    }

    private static long save(String entity, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        helper.saveOne(row);
        return row.getLong("id");
    }

    private static void print(String what, Object result) {
        System.out.println(what + ": " + result);
    }

}

/*
 * Tests how PortraitConfigServiceHelper matches an employee against portrait configs through the
 * rule engine, and also covers its scene and audit checks, scheme-id lookups and talent form
 * opening. The scene and config helpers first save a business scene, then a config row and its
 * rule through PortraitConfigApplicationService. The match helper then calls matchPortraitSchemeId
 * with a scene number, an employee and a portrait level. LevelInputPlugin turns that level into
 * the extra portrait_ext input that rule conditions can test.
 */
package kd.tdc.tlmg.bussiness.servicehelper;

import static kd.tdc.tlmg.testsupport.HostFixture.id;
import static kd.tdc.tlmg.testsupport.HostFixture.rows;
import static kd.tdc.tlmg.testsupport.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.sdk.tdc.tala.portrait.ITalentPortraitService;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.PortraitConfigApplicationService;
import kd.tdc.tlmg.testsupport.HostFixture;

class PortraitConfigServiceHelperTest {
    /**
     * A failed match must return exactly this message, as assertNoView checks.
     */
    private static final String NO_VIEW = "未匹配到视图，请到画像视图配置检查。";
    /**
     * This rule condition tests only the labor relation status id. Employees made by host.employee
     * meet it, and the leaver whose status is changed does not.
     */
    private static final String ACTIVE = "{\"hrpi_empentrel.laborrelstatus.id\":\"9001\"}";
    private final PortraitConfigApplicationService configService = ServiceFactory.getService(PortraitConfigApplicationService.class);
    private HostFixture host;

    /** Extension plugin found by ServiceLoader: the input object portrait_ext {level} when the caller passes portraitLevel. */
    public static class LevelInputPlugin implements ITalentPortraitService {
        @Override
        public Map<String, Object> getExtendedInputParam(Map<String, Object> customParam) {
            Object level = customParam.get("portraitLevel");
            // A null level adds no input. A level of "high" gives {portrait_ext={level=high}},
            // which is the value the condition key "portrait_ext.level" in C001's rule compares.
            return level == null ? null : Collections.singletonMap("portrait_ext", Collections.singletonMap("level", level));
        }
    }

    @BeforeEach
    void setUp() {
        host = HostFixture.create();
    }

    private static long scene(String number) {
        // Returns the new scene's id, which config() stores as the bizscene reference.
        return id(save("tlmg_confbizscene", "number", number, "name", "Scene"));
    }

    /** An audited, enabled config of the scene whose rule (condition -> its number) is saved to the rule engine. */
    private long config(long scene, String sceneNumber, String number, String condition) {
        // Enable "1" with status "C" is the pair that isExistAuditConfig counts as audited. The
        // rulenumber ties this row to the rule saved below.
        long id = id(save("tlmg_portraitconfig", "number", number, "bizscene", scene, "enable", "1", "status", "C", "rulenumber", "R" + number));
        Map<String, Object> params = new HashMap<>();
        params.put("id", String.valueOf(id));
        params.put("bizSceneNumber", sceneNumber);
        // The policy number and name come from the service's own builders, so a later match by
        // scene number finds the same policy.
        params.put("policyNumber", configService.buildPolicyNumber(sceneNumber));
        params.put("policyName", configService.buildPolicyName(sceneNumber, "Scene"));
        params.put("ruleNumber", "R" + number);
        params.put("ruleName", number);
        params.put("ruleConditionValue", condition);
        // The rule's result carries the config number, and that number is what a successful match
        // returns as its data.
        params.put("ruleResultValue", "{\"config_number\":\"" + number + "\"}");
        params.put("isRuleEnable", true);
        // This call comes after the row is saved because the params carry the row's id.
        configService.savePortraitConfigRuleToRuleEngine(params);
        return id;
    }

    private static HRMServiceResult match(String scene, long employee, String level) {
        Map<String, Object> param = new HashMap<>();
        param.put("sceneNumber", scene);
        param.put("employee", employee);
        param.put("portraitLevel", level);
        return PortraitConfigServiceHelper.matchPortraitSchemeId(param);
    }

    private static void assertNoView(String scene, long employee) {
        HRMServiceResult result = match(scene, employee, "high");
        assertFalse(result.isSuccess());
        assertEquals(NO_VIEW, result.getMessage());
        // The two-argument variant reports no match as an empty string instead of a failed result.
        assertEquals("", PortraitConfigServiceHelper.getPortraitConfigSchemeId(employee, scene));
    }

    @Test
    void p1_matchPortraitSchemeId_givesTheFirstMatchingConfigNumber() {
        long scene = scene("S1");
        // C001 needs the status, cadre category CC and level "high". It is saved before C002, so
        // when both match, C001 is the first match.
        config(scene, "S1", "C001", "{\"hrpi_empentrel.laborrelstatus.id\":\"9001\",\"hrpi_empcadre.cadrecategory\":\"CC\",\"portrait_ext.level\":\"high\"}");
        config(scene, "S1", "C002", ACTIVE);
        long employee = host.employee("ann");
        // Without this cadre row, C001's condition fails and only C002 would match.
        save("hrpi_empcadre", "employee", employee, "cadrecategory", "CC");

        HRMServiceResult result = match("S1", employee, "high");

        assertTrue(result.isSuccess());
        assertEquals("C001", result.getReturnData());
        // the deprecated variant sends no plugin inputs, so only C002's rule matches
        assertEquals("C002", PortraitConfigServiceHelper.getPortraitConfigSchemeId(employee, "S1"));
    }

    @Test
    void p1_matchPortraitSchemeId_failsWithoutSceneAuditedConfigOrMatch() {
        long config = config(scene("S1"), "S1", "C001", ACTIVE);
        long employee = host.employee("ann");
        long leaver = host.employee("bob");
        HRBaseServiceHelper relations = new HRBaseServiceHelper("hrpi_empentrel");
        DynamicObject relation = rows("hrpi_empentrel", new QFilter("employee", "=", leaver))[0];
        // Setting the leaver's status to left makes the ACTIVE condition fail for that employee
        // only.
        relation.set("laborrelstatus", HostFixture.LABOR_STATUS_LEFT);
        relations.saveOne(relation);

        // No scene numbered S9 exists, so the match fails before any rule runs.
        assertNoView("S9", employee);
        assertNoView("S1", leaver);
        DynamicObject row = HostFixture.load("tlmg_portraitconfig", config);
        // Status "B" takes the config out of the audited set, so even an employee who meets the
        // rule gets no view.
        row.set("status", "B");
        new HRBaseServiceHelper("tlmg_portraitconfig").saveOne(row);
        assertNoView("S1", employee);
    }

    @Test
    void p1_matchPortraitSchemeId_findsThePolicyOfASceneNumberPastTheLengthLimit() {
        // The scene number is 51 characters long, past the length limit named in the test.
        String number = String.join("", Collections.nCopies(51, "s"));
        config(scene(number), number, "C001", ACTIVE);
        assertEquals("C001", match(number, host.employee("ann"), null).getReturnData());
    }

    @Test
    void p2_isExistScene_andIsExistAuditConfig() {
        // The three scenes differ only in enable and status. isExistScene still finds the disabled
        // S2, while isExistAuditConfig needs both enable "1" and status "C".
        save("tlmg_portraitconfig", "bizscene", scene("S1"), "enable", "1", "status", "C");
        save("tlmg_portraitconfig", "bizscene", scene("S2"), "enable", "0", "status", "C");
        save("tlmg_portraitconfig", "bizscene", scene("S3"), "enable", "1", "status", "B");

        assertTrue(PortraitConfigServiceHelper.isExistScene("S2"));
        assertFalse(PortraitConfigServiceHelper.isExistScene("S9"));
        assertTrue(PortraitConfigServiceHelper.isExistAuditConfig("S1"));
        assertFalse(PortraitConfigServiceHelper.isExistAuditConfig("S2"));
        assertFalse(PortraitConfigServiceHelper.isExistAuditConfig("S3"));
    }

    @Test
    void p3_schemeIdsInUse_andConfigLookups() {
        long first = id(save("tlmg_portraitconfig", "number", "C1", "name", "One", "strschemeid", "100"));
        save("tlmg_portraitconfig", "number", "C2", "strschemeid", "200");
        save("tlmg_portraitconfig", "number", "C3", "strschemeid", "100");

        // Only ids used by some config come back, each once. "100" is used twice but appears once,
        // and "300" is left out.
        assertEquals(Arrays.asList("100", "200"), PortraitConfigServiceHelper.getPortraitConfigSchemeIds(Arrays.asList("100", "200", "300")));
        DynamicObject[] configs = configService.queryConfigBySchemeIds("number", Collections.singletonList("200"));
        assertEquals(1, configs.length);
        assertEquals("C2", configs[0].getString("number"));
        assertEquals("One", PortraitConfigQueryHelper.queryConfigById("number,name", first).getString("name"));
        assertTrue(configService.isExistsConfig(first));
        // An id 1000 past the saved row is taken to have no config row.
        assertFalse(configService.isExistsConfig(first + 1000));
    }

    @Test
    void p4_showTalentForm_givesTheTalentFileFormInANewTab() {
        Map<String, Object> param = new HashMap<>();
        // The talentfile value becomes the form's pk id, and other entries such as source travel
        // as custom params.
        param.put("talentfile", 42L);
        param.put("source", "portrait");

        HRMServiceResult result = PortraitConfigServiceHelper.showTalentForm(param);

        BaseShowParameter show = (BaseShowParameter) result.getReturnData();
        assertEquals("tlmg_talentfile", show.getFormId());
        assertEquals(42L, show.getPkId());
        assertEquals("portrait", show.getCustomParam("source"));
        assertEquals(ShowType.MainNewTabPage, show.getOpenStyle().getShowType());
    }
}

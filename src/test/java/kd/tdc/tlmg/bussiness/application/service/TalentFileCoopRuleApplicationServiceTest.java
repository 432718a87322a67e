/*
 * Exercises the cooperation-rule service against a fresh HostFixture for each test. It saves rules
 * into rule-engine policies, then switches them on and off or deletes them through tlmg_cooprule
 * rows. It also finds the current rule for a business unit and message sub-number, matches
 * employees through the engine, and reads configs and policy rules back. saveRule drives the
 * service's save path. policy, rules and entityBu read the stored policy back with exact-count
 * assertions. coopRule creates a sub-event and a cooprule row that point at a policy and rule
 * number.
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
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.testsupport.HostFixture;

class TalentFileCoopRuleApplicationServiceTest {
    /**
     * A condition JSON keyed by entity field paths. In the match test, an employee whose position
     * has isprimary set matches it, and one with a non-primary position does not.
     */
    private static final String IN_SCOPE = "{\"hrpi_empentrel.laborrelstatus.id\":\"9001\",\"hrpi_empposorgrel.isprimary\":\"1\","
            + "\"hrpi_empjobrel.joblevel.id\":\"8101\"}";
    private final TalentFileCoopRuleApplicationService service = ServiceFactory.getService(TalentFileCoopRuleApplicationService.class);
    private HostFixture host;

    @BeforeEach
    void setUp() {
        host = HostFixture.create();
    }

    /**
     * Builds the full parameter map for one rule save, deriving names from the numbers and always
     * using the same true match result and the enabled flag. The returned map's "id" is compared
     * with the stored policy's id.
     */
    private Map<String, Object> saveRule(String policy, String rule, long bu, String condition) {
        Map<String, Object> params = new HashMap<>();
        params.put("policyNumber", policy);
        params.put("policyName", "Policy " + policy);
        params.put("createOrgId", bu);
        params.put("ruleNumber", rule);
        params.put("ruleName", "Rule " + rule);
        params.put("ruleConditionValue", condition);
        params.put("ruleResultValue", "{\"match_result\":\"true\"}");
        params.put("isRuleEnable", true);
        return service.saveCoopRuleToRuleEngine(params);
    }

    private static DynamicObject policy(String number) {
        // Asserting exactly one row per number means a repeated save under the same policy number
        // must update that policy rather than insert a second one.
        DynamicObject[] policies = rows("brm_policy_edit", new QFilter("number", "=", number));
        assertEquals(1, policies.length);
        return policies[0];
    }

    private static Map<String, DynamicObject> rules(String number) {
        Map<String, DynamicObject> rules = new HashMap<>();
        // Keys rule entries by rulenumber, so a duplicated rule number would overwrite the earlier
        // entry in the returned map.
        for (DynamicObject rule : (DynamicObjectCollection) policy(number).get("entryrulelist")) {
            rules.put(rule.getString("rulenumber"), rule);
        }
        return rules;
    }

    private static long entityBu(String number) {
        // The single-entry assertion means a save with a new business unit must replace the unit
        // entry, not append one.
        DynamicObjectCollection bus = (DynamicObjectCollection) policy(number).get("entrybulist");
        assertEquals(1, bus.size());
        return bus.get(0).getLong("entitybu");
    }

    private DynamicObject coopRule(long bu, String msgSubNo, String policy, String rule, String enable) {
        // Each call creates a new sub-event, so two calls with the same msgSubNo give two
        // sub-events that share that msgsubno. The row is saved as current version with status C
        // and the given enable flag.
        long subEvent = id(save("evt_subevent", "number", "E-" + msgSubNo, "msgsubno", msgSubNo));
        return save("tlmg_cooprule", "createorg", bu, "subevent", subEvent, "policynumber", policy, "rulenumber", rule,
                "iscurrentversion", "1", "enable", enable, "status", "C");
    }

    @Test
    void c1_saveCoopRuleToRuleEngine_addsPolicyThenAddsAndModifiesItsRules() {
        Map<String, Object> added = saveRule("P1", "R1", host.bu1, "{}");
        // The second save reuses policy P1, so R2 is added beside R1 rather than creating a new
        // policy.
        saveRule("P1", "R2", host.bu1, "{\"hrpi_empposorgrel.isprimary\":\"0\"}");

        DynamicObject policy = policy("P1");
        assertEquals(policy.getLong("id"), added.get("id"));
        assertEquals(host.bu1, policy.getLong("createbu.id"));
        assertEquals("1", policy.getString("enable"));
        assertEquals(host.bu1, entityBu("P1"));
        assertEquals(new HashSet<>(java.util.Arrays.asList("R1", "R2")), rules("P1").keySet());
        assertEquals("{}", rules("P1").get("R1").getString("filtercondition"));
        assertTrue(rules("P1").get("R2").getBoolean("ruleenable"));

        // Re-saving R1 with another unit and condition modifies R1 in place (the count stays 2)
        // and moves the policy's only unit entry to bu2.
        saveRule("P1", "R1", host.bu2, IN_SCOPE);

        assertEquals(2, rules("P1").size());
        assertEquals(IN_SCOPE, rules("P1").get("R1").getString("filtercondition"));
        assertEquals(host.bu2, entityBu("P1"));
    }

    @Test
    void c2_disableEnableAndDeleteCoopRules_changeTheirRulesInThePolicy() {
        saveRule("P1", "R1", host.bu1, "{}");
        saveRule("P1", "R2", host.bu1, "{}");
        DynamicObject[] first = {coopRule(host.bu1, "M1", "P1", "R1", "1")};

        // Disabling through the cooprule row turns off only the R1 entry; R2 and the policy's unit
        // stay as they were.
        assertEquals(Boolean.TRUE, service.disableCoopRuleConfigRule(first).get("success"));
        assertFalse(rules("P1").get("R1").getBoolean("ruleenable"));
        assertTrue(rules("P1").get("R2").getBoolean("ruleenable"));
        assertEquals(host.bu1, entityBu("P1"));

        service.enablePortraitConfigRule(first);
        assertTrue(rules("P1").get("R1").getBoolean("ruleenable"));
        assertEquals("{}", rules("P1").get("R1").getString("filtercondition"));

        // After the delete only R2 remains, yet the policy's enable flag reads "0".
        service.deleteCoopConfigRule(first);
        assertEquals(java.util.Collections.singleton("R2"), rules("P1").keySet());
        assertEquals("0", policy("P1").getString("enable"));

        // Empty arrays and null input each return an empty map.
        assertTrue(service.disableCoopRuleConfigRule(new DynamicObject[0]).isEmpty());
        assertTrue(service.enablePortraitConfigRule(null).isEmpty());
        assertTrue(service.deleteCoopConfigRule(new DynamicObject[0]).isEmpty());
    }

    @Test
    void c3_queryCoopRuleAndGetMatchResult_matchEmployeesThroughTheRuleEngine() {
        saveRule("P1", "R1", host.bu1, IN_SCOPE);
        // An older disabled row for the same unit and sub-number is saved first; queryCoopRule
        // must return the enabled one saved after it.
        coopRule(host.bu1, "M1", "P1", "R1", "0");
        long ruleId = id(coopRule(host.bu1, "M1", "P1", "R1", "1"));
        long inScope = host.employee("ann");
        long primary = host.position(inScope, host.adminOrgA, true, date(2024, 1, 1));
        long outOfScope = host.employee("bob");
        long secondary = host.position(outOfScope, host.adminOrgA, false, date(2024, 1, 1));

        DynamicObject rule = service.queryCoopRule(host.bu1, "M1");

        assertEquals(ruleId, rule.getLong("id"));
        // Another business unit or another sub-number each give null.
        assertNull(service.queryCoopRule(host.bu2, "M1"));
        assertNull(service.queryCoopRule(host.bu1, "M2"));
        assertTrue(service.getMatchResult(inScope, load("hrpi_empposorgrel", primary), rule));
        assertFalse(service.getMatchResult(outOfScope, load("hrpi_empposorgrel", secondary), rule));
    }

    @Test
    void c3_callRuleEngineMatchCoopRuleConfig_answerOtherThan200Throws() {
        // The stored condition is not a JSON object. The call below, with nulls for the other
        // arguments, must end in KDBizException.
        saveRule("P1", "R1", host.bu1, "not a JSON object");
        DynamicObject rule = coopRule(host.bu1, "M1", "P1", "R1", "1");
        long employee = host.employee("ann");
        DynamicObject position = load("hrpi_empposorgrel", host.position(employee, host.adminOrgA, true, date(2024, 1, 1)));

        assertThrows(KDBizException.class, () -> service.callRuleEngineMatchCoopRuleConfig(null, position, null, null, rule));
    }

    @Test
    void c4_coopConfigsByEventAndPolicyRuleLookups() {
        long event = id(save("evt_subevent", "number", "E1", "msgsubno", "M1"));
        long other = id(save("evt_subevent", "number", "E2", "msgsubno", "M2"));
        // Rows are inserted out of order and one belongs to another sub-event. The expected result
        // is c11 (execute 1, display 1), then c12 (1, 2), then c21 (2, 1), which checks the sort
        // by execute sequence and then display sequence.
        save("tlmg_coopconfig", "subevent", event, "coopactivity", "c21", "executeseq", 2, "displayseq", 1);
        save("tlmg_coopconfig", "subevent", event, "coopactivity", "c12", "executeseq", 1, "displayseq", 2);
        save("tlmg_coopconfig", "subevent", other, "coopactivity", "x", "executeseq", 0, "displayseq", 0);
        save("tlmg_coopconfig", "subevent", event, "coopactivity", "c11", "executeseq", 1, "displayseq", 1);
        saveRule("P1", "R1", host.bu1, "{}");
        saveRule("P1", "R2", host.bu1, "{\"hrpi_empposorgrel.isprimary\":\"1\"}");

        DynamicObject[] configs = service.queryTalentFileCoopConfigByEventId(event);
        assertEquals(3, configs.length);
        assertEquals("c11", configs[0].getString("coopactivity"));
        assertEquals("c12", configs[1].getString("coopactivity"));
        assertEquals("c21", configs[2].getString("coopactivity"));

        // The id and the code are joined with an underscore: 1001 and "E01" give "1001_E01".
        assertEquals("1001_E01", service.getPolicyNumber(1001L, "E01"));

        // The returned row carries the policy id as "id" and the rule entry's fields under
        // "entryrulelist."; an unknown rule number gives null.
        DynamicObject rule = service.queryCoopPolicyRule("P1", "R2");
        assertEquals(policy("P1").getLong("id"), rule.getLong("id"));
        assertEquals(rules("P1").get("R2").getLong("id"), rule.getLong("entryrulelist.id"));
        assertEquals("{\"hrpi_empposorgrel.isprimary\":\"1\"}", rule.getString("entryrulelist.filtercondition"));
        assertNull(service.queryCoopPolicyRule("P1", "R9"));

        // Two cooprule rows in different units, naming R1 and R2, list one policy-rule row each.
        DynamicObjectCollection listed = service.listCoopRulePolicyRulesByListEntity(new DynamicObject[]{
                coopRule(host.bu1, "M1", "P1", "R1", "1"), coopRule(host.bu2, "M1", "P1", "R2", "1")});
        Set<String> numbers = new HashSet<>();
        listed.forEach(row -> numbers.add(row.getString("entryrulelist.rulenumber")));
        assertEquals(2, listed.size());
        assertEquals(new HashSet<>(java.util.Arrays.asList("R1", "R2")), numbers);
    }
}

/*
 * Tests the portrait-config application service against a host fixture that is rebuilt before each
 * test and holds two business scenes. The areas covered are: finding enabled configs of a scene
 * whose rule conditions overlap, mirroring each config's rule into a per-scene rule-engine policy,
 * enabling, disabling and deleting those rules, building policy names and numbers, policy queries,
 * and view-scheme deletion. Configs are saved through the fixture, and condition JSON is put
 * together by `cond` and `rule`. `repeats` runs the overlap check for an unsaved config, and
 * `saveRule` posts a rule. Policy rows are read back through `policy` and `rules`. `setUp` must
 * run first because `config` and `repeats` use the scene ids it stores.
 */
package kd.tdc.tlmg.bussiness.application.service;

import static kd.tdc.tlmg.testsupport.HostFixture.id;
import static kd.tdc.tlmg.testsupport.HostFixture.rows;
import static kd.tdc.tlmg.testsupport.HostFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.sdk.tdc.tala.portrait.IRuleConditionComparator;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.domain.DomainFactory;
import kd.tdc.tlmg.bussiness.domain.portraitconfig.service.PortraitConfigDomainService;
import kd.tdc.tlmg.testsupport.HostFixture;

class PortraitConfigApplicationServiceTest {
    /**
     * Parameter type used by most condition fixtures and by most rows of the operator-pair table.
     */
    private static final String DO = "dynamicobject";
    /**
     * Filter condition sent as the rule condition by `saveRule`. Tests compare the stored
     * `filtercondition` with this text verbatim, so it is expected back exactly as sent.
     */
    private static final String ACTIVE = "{\"hrpi_empentrel.laborrelstatus.id\":\"9001\"}";
    private final PortraitConfigApplicationService service = ServiceFactory.getService(PortraitConfigApplicationService.class);
    private HostFixture host;
    /**
     * Ids of scenes S1 and S2, reassigned for every test. `config` stores an id in `bizscene`,
     * while `saveRule` takes the scene number separately, so a caller must keep the two
     * consistent.
     */
    private long s1;
    private long s2;

    /**
     * Extension comparator found by ServiceLoader (src/test/resources/META-INF/services). It answers
     * for number conditions only (overlap = equal first values) and gives null for every other type,
     * so text conditions still reach the "no comparator" message.
     */
    public static class NumberComparatorPlugin implements IRuleConditionComparator {
        /**
         * Returns null for every type except NUMBER, which leaves such conditions undecided. For
         * NUMBER it looks up the first condition name of each list in its map and compares the two
         * values. An empty list throws IndexOutOfBoundsException at `get(0)`.
         */
        @Override
        public Boolean compare(ParamTypeEnum type, List<String> first, Map<String, ConditionInfo> firstMap,
                               List<String> second, Map<String, ConditionInfo> secondMap) {
            // The comparison is string equality, not numeric: "30" against "30" overlaps, "30"
            // against "40" does not, and "30" against "30.0" would not either.
            return type != ParamTypeEnum.NUMBER ? null
                    : firstMap.get(first.get(0)).getValue().equals(secondMap.get(second.get(0)).getValue());
        }
    }

    @BeforeEach
    void setUp() {
        // A new host per test, then both scenes saved into it so `s1` and `s2` point at rows of
        // this host.
        host = HostFixture.create();
        s1 = id(save("tlmg_confbizscene", "number", "S1", "name", "Scene one"));
        s2 = id(save("tlmg_confbizscene", "number", "S2", "name", "Scene two"));
    }

    /**
     * Saves a config with status C and with a name equal to its number. Its rule number is "R"
     * plus the number, so C1 gets RC1, the key that `rules` and the assertions use. `enable` is
     * "1" or "0`", and `conditions` may be null when the rule is posted later through `saveRule`.
     */
    private static DynamicObject config(long scene, String number, String enable, String conditions) {
        return save("tlmg_portraitconfig", "number", number, "name", number, "bizscene", scene, "enable", enable,
                "status", "C", "rulenumber", "R" + number, "ruleconditions_tag", conditions);
    }

    private static DynamicObject load(DynamicObject config) {
        return HostFixture.load("tlmg_portraitconfig", id(config));
    }

    /**
     * Builds the parameter map that `savePortraitConfigRuleToRuleEngine` reads. The id goes as a
     * string, and the policy number and name come from the service's own builders (S1 gives
     * tlmg_conf_S1 and S1Scene). Rule number and name are read from the saved config. The result
     * JSON carries the config number, and the rule is marked enabled. The returned map's "id" is
     * the policy id.
     */
    private Map<String, Object> saveRule(DynamicObject config, String sceneNumber, String condition) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", String.valueOf(id(config)));
        params.put("bizSceneNumber", sceneNumber);
        params.put("policyNumber", service.buildPolicyNumber(sceneNumber));
        params.put("policyName", service.buildPolicyName(sceneNumber, "Scene"));
        params.put("ruleNumber", config.getString("rulenumber"));
        params.put("ruleName", config.getString("name"));
        params.put("ruleConditionValue", condition);
        params.put("ruleResultValue", "{\"config_number\":\"" + config.getString("number") + "\"}");
        params.put("isRuleEnable", true);
        return service.savePortraitConfigRuleToRuleEngine(params);
    }

    /** C1 and C2 with their rules in scene S1, C3 with its rule in scene S2. */
    private DynamicObject[] threeConfigsWithActiveRules() {
        // Conditions are null on the configs, so after this helper the conditions live only in the
        // rule-engine policies.
        DynamicObject[] configs = {config(s1, "C1", "1", null), config(s1, "C2", "1", null), config(s2, "C3", "1", null)};
        saveRule(configs[0], "S1", ACTIVE);
        saveRule(configs[1], "S1", ACTIVE);
        saveRule(configs[2], "S2", ACTIVE);
        return configs;
    }

    /**
     * Looks up the edit-side policy by number and requires exactly one row, so a missing or
     * duplicated policy fails here rather than in a later assertion.
     */
    private static DynamicObject policy(String number) {
        DynamicObject[] policies = rows("brm_policy_edit", new QFilter("number", "=", number));
        assertEquals(1, policies.length);
        return policies[0];
    }

    /** The rules of the policy by rule number. */
    private static Map<String, DynamicObject> rules(String policyNumber) {
        // LinkedHashMap keeps the entry order, so tests can assert RC1 comes before RC2. A
        // repeated rule number would keep only the last entry.
        Map<String, DynamicObject> rules = new LinkedHashMap<>();
        for (DynamicObject rule : (Collection<DynamicObject>) policy(policyNumber).get("entryrulelist")) {
            rules.put(rule.getString("rulenumber"), rule);
        }
        return rules;
    }

    /**
     * One string per row in row order, so assertions can compare ordered lists of config or rule
     * numbers.
     */
    private static List<String> field(Collection<DynamicObject> rows, String field) {
        return rows.stream().map(row -> row.getString(field)).collect(Collectors.toList());
    }

    /**
     * For example, `cond("c1","status",DO,"=","9001")` gives
     * {"name":"c1","param":"status","paramType":"dynamicobject","operators":"=","value":"9001"}.
     * The name is what the expression string refers to.
     */
    private static String cond(String name, String param, String type, String operator, String value) {
        return String.format("{\"name\":\"%s\",\"param\":\"%s\",\"paramType\":\"%s\",\"operators\":\"%s\",\"value\":\"%s\"}",
                name, param, type, operator, value);
    }

    /**
     * For example, `rule("c1 and c2", a, b)` gives {"conditionExpressStr":"c1 and
     * c2","conditionList":[a,b]}. Conditions are joined with commas inside the list.
     */
    private static String rule(String expression, String... conditions) {
        return "{\"conditionExpressStr\":\"" + expression + "\",\"conditionList\":[" + String.join(",", conditions) + "]}";
    }

    /** The configs of scene S1 that the unsaved config with these conditions repeats. */
    private List<String> repeats(String conditions) {
        // An empty, unsaved config placed in scene `s1`, so the check compares it with the saved
        // configs of S1 without ever meeting itself.
        DynamicObject current = new HRBaseServiceHelper("tlmg_portraitconfig").generateEmptyDynamicObject();
        current.set("bizscene", s1);
        current.set("ruleconditions_tag", conditions);
        return field(service.validateRepeatRuleConditionConfig(current), "number");
    }

    @Test
    void p5_validateRepeatRuleConditionConfig_givesTheEnabledOverlappingConfigsOfTheScene() {
        // In S1 there are an enabled match C1, an enabled mismatch C2 (9002) and a disabled match
        // C3. S2 holds an enabled match C4, and C5 is the config under test.
        String active = rule("c1", cond("c1", "laborrelstatus", DO, "=", "9001"));
        config(s1, "C1", "1", active);
        config(s1, "C2", "1", rule("c1", cond("c1", "laborrelstatus", DO, "=", "9002")));
        config(s1, "C3", "0", active);
        config(s2, "C4", "1", active);
        DynamicObject self = config(s1, "C5", "1", active);

        // Without a candidate list only the config's own scene is searched. C2 differs, C3 is
        // disabled and C5 is itself, which leaves C1.
        assertEquals(Collections.singletonList("C1"), field(service.validateRepeatRuleConditionConfig(load(self)), "number"));
        // With the enabled configs of both scenes passed in, C4 from S2 is reported as well.
        assertEquals(Arrays.asList("C1", "C4"), field(service.validateRepeatRuleConditionConfig(load(self),
                service.queryEnablePortraitConfig(Arrays.asList("S1", "S2"))), "number"));
    }

    @Test
    void p5_repeatChecker_comparesEachAlternativeOfAndOrExpressions() {
        // OLD holds only when status is 9001 and cadre is true at the same time.
        config(s1, "OLD", "1", rule("c1 and c2", cond("c1", "status", DO, "=", "9001"), cond("c2", "cadre", "boolean", "=", "true")));

        // Each alternative of the "or" conflicts with OLD: status 9002 against 9001, and cadre
        // false against true. No alternative overlaps, so nothing is reported.
        assertEquals(0, repeats(rule("c1 or c2", cond("c1", "status", DO, "=", "9002"), cond("c2", "cadre", "boolean", "=", "false"))).size());
        // The expression expands to "c1 and c2" or "c1 and c3". In the second, status in 9001,9002
        // meets 9001 and cadre != false meets true, so one alternative overlaps and OLD is
        // reported.
        assertEquals(1, repeats(rule("c1 and (c2 or c3)", cond("c1", "status", DO, "in", "9001,9002"),
                cond("c2", "cadre", "boolean", "=", "false"), cond("c3", "cadre", "boolean", "!=", "false"))).size());
        // every condition of one parameter must overlap: != 9002 does, = 9002 does not
        assertEquals(0, repeats(rule("c1 and c2", cond("c1", "status", DO, "!=", "9002"), cond("c2", "status", DO, "=", "9002"))).size());
        // a parameter only one side names does not tell them apart
        assertEquals(1, repeats(rule("c1", cond("c1", "gender", DO, "=", "1"))).size());
        // an expression the parser refuses counts as no repeat
        assertEquals(0, repeats(rule("c1 and", cond("c1", "status", DO, "=", "9001"), cond("c2", "cadre", "boolean", "=", "true"))).size());
    }

    /**
     * Each row puts a new condition (op, value) against OLD's (oldOp, oldValue) and gives the
     * expected overlap. Quoted cells hold comma lists, and '' is the empty value of the null
     * operators. For example, in 1,2 against not in 2 overlaps because 1 remains, while in 1,2
     * against not in 1,2 leaves nothing.
     */
    @ParameterizedTest(name = "{0}: {1} {2} against {3} {4} overlaps: {5}")
    @CsvSource({
            "boolean, =, true, =, true, true", "boolean, =, true, =, false, false",
            "boolean, =, true, !=, true, false", "boolean, =, true, !=, false, true",
            "boolean, !=, true, =, true, false", "boolean, !=, true, =, false, true",
            "dynamicobject, in, '1,2', in, '2,3', true", "dynamicobject, in, '1,2', in, '3,4', false",
            "dynamicobject, in, '1,2', not in, 2, true", "dynamicobject, in, '1,2', not in, '1,2', false",
            "dynamicobject, in, '1,2', =, 2, true", "dynamicobject, in, '1,2', =, 3, false",
            "dynamicobject, in, '5,6', !=, 5, true", "dynamicobject, in, 5, !=, 5, false",
            "dynamicobject, in, 5, is null, '', false",
            "dynamicobject, not in, '1,2', in, '2,3', true", "dynamicobject, not in, '1,2', in, 1, false",
            "dynamicobject, not in, '1,2', =, 3, true", "dynamicobject, not in, '1,2', =, 1, false",
            "dynamicobject, =, 1, in, '1,2', true", "muldynamicobject, =, 3, in, '1,2', false",
            "dynamicobject, =, 3, not in, '1,2', true", "dynamicobject, =, 1, not in, '1,2', false",
            "dynamicobject, =, 1, =, 1, true", "dynamicobject, =, 1, =, 2, false",
            "dynamicobject, =, 1, !=, 2, true", "dynamicobject, =, 1, !=, 1, false",
            "dynamicobject, =, 1, is null, '', false",
            "dynamicobject, !=, 5, in, '5,6', true", "dynamicobject, !=, 5, in, 5, false",
            "dynamicobject, !=, 5, =, 6, true", "dynamicobject, !=, 5, =, 5, false",
            "dynamicobject, is null, '', is null, '', true", "dynamicobject, is null, '', in, 1, false",
            "dynamicobject, is null, '', =, 1, false", "dynamicobject, is null, '', is not null, '', false",
            "dynamicobject, is not null, '', =, 1, true", "dynamicobject, is not null, '', is null, '', false"})
    void p5_comparators_decideOverlapByOperatorPair(String type, String op, String value, String oldOp, String oldValue, boolean overlap) {
        // OLD is the only config of S1, so one reported repeat means overlap and none means no
        // overlap.
        config(s1, "OLD", "1", rule("c1", cond("c1", "p", type, oldOp, oldValue)));
        assertEquals(overlap, repeats(rule("c1", cond("c1", "p", type, op, value))).size() == 1);
    }

    @Test
    void p5_paramTypeWithoutComparatorOrAnsweringPlugin_failsWithItsMessage() {
        // The text type has no built-in comparator, and the plugin answers null for it, so the
        // check is expected to throw KDBizException. The exact message text is asserted.
        config(s1, "OLD", "1", rule("c1", cond("c1", "name", "text", "=", "Ann")));
        KDBizException error = assertThrows(KDBizException.class, () -> repeats(rule("c1", cond("c1", "name", "text", "=", "Ann"))));
        assertEquals("未配置对应参数类型校验器，请参考扩展接口文档。", error.getMessage());
    }

    @Test
    void p5_pluginFoundByServiceLoader_decidesItsParamType() {
        // NUMBER conditions are decided by the plugin registered through ServiceLoader: equal
        // values are a repeat, different values are not.
        config(s1, "OLD", "1", rule("c1", cond("c1", "age", "number", "=", "30")));
        assertEquals(Collections.singletonList("OLD"), repeats(rule("c1", cond("c1", "age", "number", "=", "30"))));
        assertEquals(0, repeats(rule("c1", cond("c1", "age", "number", "=", "40"))).size());
    }

    @Test
    void p6_savePortraitConfigRuleToRuleEngine_addsNewPolicy() {
        // The first rule saved for S1 creates policy tlmg_conf_S1. The answer's id is that
        // policy's id.
        Map<String, Object> answer = saveRule(config(s1, "C1", "1", null), "S1", ACTIVE);

        DynamicObject policy = policy("tlmg_conf_S1");
        assertEquals(policy.getLong("id"), ((Number) answer.get("id")).longValue());
        // buildPolicyName("S1","Scene") joins the two without a separator.
        assertEquals("S1Scene", policy.getString("name"));
        assertEquals(host.rootOrg, policy.getLong("createbu.id"));
        // Only the first business-unit entry is checked: the host root org with subordinates
        // included.
        DynamicObject bu = ((List<DynamicObject>) policy.get("entrybulist")).get(0);
        assertEquals(host.rootOrg, bu.getLong("entitybu"));
        assertTrue(bu.getBoolean("containssub"));
        DynamicObject rule = rules("tlmg_conf_S1").get("RC1");
        assertEquals(ACTIVE, rule.getString("filtercondition"));
        assertEquals("{\"config_number\":\"C1\"}", rule.getString("filterresult"));
        assertTrue(rule.getBoolean("ruleenable"));
    }

    @Test
    void p6_savePortraitConfigRuleToRuleEngine_addsToModifiesAndMovesBetweenPolicies() {
        DynamicObject c1 = config(s1, "C1", "1", null);
        DynamicObject c2 = config(s1, "C2", "1", null);
        // C1's rule creates the S1 policy, and the next save adds to it.
        saveRule(c1, "S1", ACTIVE);

        saveRule(c2, "S1", ACTIVE);
        // Both rules sit in one policy, in the order they were saved.
        assertEquals(Arrays.asList("RC1", "RC2"), Arrays.asList(rules("tlmg_conf_S1").keySet().toArray()));

        String left = "{\"hrpi_empentrel.laborrelstatus.id\":\"9002\"}";
        // Saving C1 again with another condition replaces RC1's condition in place, and the rule
        // count stays at two.
        saveRule(c1, "S1", left);
        assertEquals(left, rules("tlmg_conf_S1").get("RC1").getString("filtercondition"));
        assertEquals(2, rules("tlmg_conf_S1").size());

        // Saving C2 under scene S2 takes RC2 out of the S1 policy and puts it into a new S2
        // policy.
        saveRule(c2, "S2", ACTIVE);
        assertEquals(Collections.singleton("RC1"), rules("tlmg_conf_S1").keySet());
        assertEquals(Collections.singleton("RC2"), rules("tlmg_conf_S2").keySet());
    }

    @Test
    void p7_disableEnableAndDeletePortraitConfigRule_changeTheConfigsRules() {
        DynamicObject[] configs = threeConfigsWithActiveRules();
        DynamicObject c1 = configs[0];
        DynamicObject c2 = configs[1];
        DynamicObject c3 = configs[2];

        // Disabling works on several configs at once.
        service.disablePortraitConfigRule(new DynamicObject[]{load(c1), load(c2)});
        assertFalse(rules("tlmg_conf_S1").get("RC1").getBoolean("ruleenable"));
        assertFalse(rules("tlmg_conf_S1").get("RC2").getBoolean("ruleenable"));
        // Re-enabling C1 leaves C2 disabled and keeps C1's stored condition.
        service.enablePortraitConfigRule(new DynamicObject[]{load(c1)});
        assertTrue(rules("tlmg_conf_S1").get("RC1").getBoolean("ruleenable"));
        assertEquals(ACTIVE, rules("tlmg_conf_S1").get("RC1").getString("filtercondition"));
        assertFalse(rules("tlmg_conf_S1").get("RC2").getBoolean("ruleenable"));
        // Deleting spans both policies. The S2 policy is left without rules but still exists,
        // since `rules` reaches it through `policy`, which requires one row.
        service.deletePortraitConfigRule(new DynamicObject[]{load(c2), load(c3)});
        assertEquals(Collections.singleton("RC1"), rules("tlmg_conf_S1").keySet());
        assertTrue(rules("tlmg_conf_S2").isEmpty());

        // Empty arrays and null give empty results and change nothing, as the still-enabled RC1
        // shows.
        assertTrue(service.disablePortraitConfigRule(new DynamicObject[0]).isEmpty());
        assertTrue(service.enablePortraitConfigRule(null).isEmpty());
        assertTrue(service.deletePortraitConfigRule(new DynamicObject[0]).isEmpty());
        assertTrue(rules("tlmg_conf_S1").get("RC1").getBoolean("ruleenable"));
    }

    @Test
    void p8_buildPolicyNameAndNumber_joinTheScene() {
        // The name is the scene number followed by the scene name. The number is "tlmg_conf_"
        // followed by the scene number.
        assertEquals("S1Scene one", service.buildPolicyName("S1", "Scene one"));
        assertEquals("tlmg_conf_S1", service.buildPolicyNumber("S1"));
    }

    @Test
    void p8_buildPolicyNameAndNumber_hashPastTheLengthLimit() {
        // With scene S1, a 98-character name (100 characters in total) is kept. One more character
        // and the name part becomes the String.hashCode of the name, which may be negative.
        String name98 = String.join("", Collections.nCopies(98, "n"));
        assertEquals("S1" + name98, service.buildPolicyName("S1", name98));
        assertEquals("S1" + (name98 + "n").hashCode(), service.buildPolicyName("S1", name98 + "n"));
        // A 50-character scene number gives a 60-character policy number that is kept. At 51
        // characters the scene part becomes its hashCode.
        String scene50 = String.join("", Collections.nCopies(50, "s"));
        assertEquals("tlmg_conf_" + scene50, service.buildPolicyNumber(scene50));
        assertEquals("tlmg_conf_" + (scene50 + "s").hashCode(), service.buildPolicyNumber(scene50 + "s"));
    }

    @Test
    void p9_queryEnablePortraitConfig_byScenesAndByScenesOrOrgs() {
        // Scene S3 is saved without a name. Only enabled configs C1, C3 and C5 can be found.
        long s3 = id(save("tlmg_confbizscene", "number", "S3"));
        save("tlmg_portraitconfig", "number", "C1", "bizscene", s1, "org", host.bu1, "enable", "1");
        save("tlmg_portraitconfig", "number", "C2", "bizscene", s1, "org", host.bu1, "enable", "0");
        save("tlmg_portraitconfig", "number", "C3", "bizscene", s2, "org", host.bu2, "enable", "1");
        save("tlmg_portraitconfig", "number", "C4", "bizscene", s3, "org", host.bu2, "enable", "0");
        save("tlmg_portraitconfig", "number", "C5", "bizscene", s3, "org", host.bu1, "enable", "1");

        // By scene only: S1 has C1 enabled and C2 disabled, so only C1 is found.
        assertEquals(Collections.singletonList("C1"), field(service.queryEnablePortraitConfig(Collections.singletonList("S1")), "number"));
        PortraitConfigDomainService domain = DomainFactory.getService(PortraitConfigDomainService.class);
        // By scene or org: C1 matches scene S1 and C3 matches org bu2. C4 is in bu2 but disabled,
        // and C5 matches neither S1 nor bu2.
        assertEquals(Arrays.asList("C1", "C3"), field(domain.queryEnablePortraitConfig(Collections.singletonList("S1"),
                Collections.singletonList(host.bu2)), "number"));
    }

    @Test
    void p10_queryPortraitPolicyAndItsRules() {
        DynamicObject[] configs = threeConfigsWithActiveRules();
        DynamicObject c1 = configs[0];
        DynamicObject c2 = configs[1];
        DynamicObject c3 = configs[2];
        long policyId = policy("tlmg_conf_S1").getLong("id");

        // An unknown policy number gives null rather than an exception.
        assertEquals(policyId, service.queryPortraitPolicy("tlmg_conf_S1").getLong("id"));
        assertNull(service.queryPortraitPolicy("tlmg_conf_S9"));
        // The rule query returns a row carrying the policy id, with rule fields addressed through
        // the `entryrulelist.` prefix.
        DynamicObject rule = service.queryPortraitPolicyRule("tlmg_conf_S1", "RC2");
        assertEquals(policyId, rule.getLong("id"));
        assertEquals("{\"config_number\":\"C2\"}", rule.getString("entryrulelist.filterresult"));
        // RC1 exists, but not in the S2 policy, so the policy and rule numbers must match
        // together.
        assertNull(service.queryPortraitPolicyRule("tlmg_conf_S2", "RC1"));
        // RC2 is left out because only RC1 and RC3 are asked for across both policies.
        assertEquals(Arrays.asList("RC1", "RC3"), field(service.listPortraitPolicyRules(Arrays.asList("tlmg_conf_S1", "tlmg_conf_S2"),
                Arrays.asList("RC1", "RC3")), "entryrulelist.rulenumber"));
        // The policy and rule numbers are taken from the configs themselves: RC2 in S1 and RC3 in
        // S2.
        assertEquals(Arrays.asList("RC2", "RC3"), field(service.listPortraitPolicyRulesByListEntity(
                new DynamicObject[]{load(c2), load(c3)}), "entryrulelist.rulenumber"));
    }

    @Test
    void p11_viewSchemes_deletedAndSettingFormShownThroughHrti() {
        // Scheme rows: two in S1 (100, 200) and three in S2 (300, 400, 500).
        save("hrti_portraitview", "number", "V1", "scene", "S1", "schemeid", "100");
        save("hrti_portraitview", "number", "V2", "scene", "S1", "schemeid", "200");
        save("hrti_portraitview", "number", "V3", "scene", "S2", "schemeid", "300");
        save("hrti_portraitview", "number", "V4", "scene", "S2", "schemeid", "400");
        save("hrti_portraitview", "number", "V5", "scene", "S2", "schemeid", "500");

        // Deletes the other S1 schemes, which removes V2. The deletes by number remove V3 and V4.
        service.deleteOthersExceptScheme("S1", "100");
        service.deleteScheme("V3");
        service.batchDeleteScheme(Collections.singletonList("V4"));

        // S2's V5 is untouched by the scene-scoped delete, so V1 and V5 remain.
        assertEquals(Arrays.asList("V1", "V5"), field(Arrays.asList(new HRBaseServiceHelper("hrti_portraitview")
                .query("number", new QFilter[0])), "number"));
        // The show parameter opens the portrait setting form and passes the scene on as a custom
        // parameter.
        HRMServiceResult result = service.getOpenPortraitSettingShowParameter(Collections.singletonMap("scene", "S1"));
        BaseShowParameter show = (BaseShowParameter) result.getReturnData();
        assertEquals("hrti_portraitsetting", show.getFormId());
        assertEquals("S1", show.getCustomParam("scene"));
    }
}

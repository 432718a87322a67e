// Stand-in for the host platform's kd.hr.hbp.common.model.ruleengine.RuleEngineResponseUtils: reads a rule engine answer map.
package kd.hr.hbp.common.model.ruleengine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The answer shape read here (the rule engine stand-in writes it):
 * <pre>
 * {"responseCode": "200", "message": String,
 *  "policyResults": [ {"policyId": Long, "policyNumber": String,
 *                      "ruleResults": [ {"ruleNumber": String, "matchResults": {String: String}} ]} ]}
 * </pre>
 * A missing list or map gives an empty one.
 */
public final class RuleEngineResponseUtils {

    private RuleEngineResponseUtils() {
    }

    public static SceneResult transferToSceneResult(Map<String, Object> response) {
        SceneResult scene = new SceneResult();
        scene.setResponseCode(text(response.get("responseCode")));
        List<PolicyResult> policies = new ArrayList<>();
        for (Map<?, ?> policyMap : maps(response.get("policyResults"))) {
            PolicyResult policy = new PolicyResult();
            Object policyId = policyMap.get("policyId");
            if (policyId != null) {
                policy.setPolicyId(Long.valueOf(policyId.toString()));
            }
            policy.setPolicyNumber(text(policyMap.get("policyNumber")));
            List<RuleResult> rules = new ArrayList<>();
            for (Map<?, ?> ruleMap : maps(policyMap.get("ruleResults"))) {
                RuleResult rule = new RuleResult();
                rule.setRuleNumber(text(ruleMap.get("ruleNumber")));
                Map<String, String> matches = new HashMap<>();
                Object matchMap = ruleMap.get("matchResults");
                if (matchMap instanceof Map) {
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) matchMap).entrySet()) {
                        matches.put(String.valueOf(entry.getKey()), text(entry.getValue()));
                    }
                }
                rule.setMatchResults(matches);
                rules.add(rule);
            }
            policy.setRuleResults(rules);
            policies.add(policy);
        }
        scene.setPolicyResults(policies);
        return scene;
    }

    /** The maps in a list value; an absent value gives none. */
    private static List<Map<?, ?>> maps(Object listValue) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (listValue instanceof List) {
            for (Object item : (List<?>) listValue) {
                if (item instanceof Map) {
                    result.add((Map<?, ?>) item);
                }
            }
        }
        return result;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }
}

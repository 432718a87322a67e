// Stand-in for the host platform's brm rule engine (IBRMRuleService): runs the rules of the store's brm_policy_edit policies.
package kd.hr.hbp.business.servicehelper.standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.store.LooseValues;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The request names the policies to run (executePolicyIds, in order) and the input objects
 * (inputParams: entity name -> DynamicObject). Each enabled rule (ruleenable true or "1") of a
 * policy, in ruleorder, whose filtercondition matches gives {ruleNumber, matchResults}, the match
 * results being its filterresult, a JSON object of strings.
 * <p>
 * The condition format is this stand-in's own: a JSON object of "entity.fieldPath": value pairs,
 * each of which must loosely equal the value the input object of that entity gives for fieldPath;
 * an absent input object never matches, a blank condition always matches.
 * <p>
 * Answer: {"responseCode": "200", "message": "", "policyResults": [{"policyId", "policyNumber",
 * "ruleResults": [{"ruleNumber", "matchResults"}]}]}; a missing policy gives responseCode "404", a
 * condition or result that is not valid gives "500", each with a message and no policy results.
 * bizApp, sceneNumber and buNumber do not narrow the policies here.
 */
public class BRMRuleService {
    private static final HRBaseServiceHelper POLICY = new HRBaseServiceHelper("brm_policy_edit");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public Map<String, Object> callRuleEngine(Map<String, Object> request) {
        Object idsValue = request == null ? null : request.get("executePolicyIds");
        Object inputValue = request == null ? null : request.get("inputParams");
        Map<?, ?> inputs = inputValue instanceof Map ? (Map<?, ?>) inputValue : Collections.emptyMap();
        List<Map<String, Object>> policyResults = new ArrayList<>();
        if (idsValue instanceof Collection) {
            for (Object policyId : (Collection<?>) idsValue) {
                DynamicObject policy = policyId == null ? null : POLICY.queryOne(policyId);
                if (policy == null) {
                    return answer("404", "Policy " + policyId + " does not exist", new ArrayList<>());
                }
                try {
                    policyResults.add(runPolicy(policy, inputs));
                } catch (IllegalArgumentException e) {
                    return answer("500", e.getMessage(), new ArrayList<>());
                }
            }
        }
        return answer("200", "", policyResults);
    }

    private static Map<String, Object> runPolicy(DynamicObject policy, Map<?, ?> inputs) {
        List<DynamicObject> rules = new ArrayList<>();
        Object entries = policy.get("entryrulelist");
        if (entries instanceof Collection) {
            for (Object entry : (Collection<?>) entries) {
                if (entry instanceof DynamicObject) {
                    rules.add((DynamicObject) entry);
                }
            }
        }
        rules.sort((a, b) -> LooseValues.compare(a.get("ruleorder"), b.get("ruleorder")));
        List<Map<String, Object>> ruleResults = new ArrayList<>();
        for (DynamicObject rule : rules) {
            String ruleNumber = rule.getString("rulenumber");
            if (LooseValues.equal(rule.get("ruleenable"), "1") && matches(ruleNumber, rule.getString("filtercondition"), inputs)) {
                Map<String, Object> ruleResult = new LinkedHashMap<>();
                ruleResult.put("ruleNumber", ruleNumber);
                ruleResult.put("matchResults", results(ruleNumber, rule.getString("filterresult")));
                ruleResults.add(ruleResult);
            }
        }
        Map<String, Object> policyResult = new LinkedHashMap<>();
        policyResult.put("policyId", policy.getLong("id"));
        policyResult.put("policyNumber", policy.getString("number"));
        policyResult.put("ruleResults", ruleResults);
        return policyResult;
    }

    private static boolean matches(String ruleNumber, String condition, Map<?, ?> inputs) {
        for (Map.Entry<String, Object> pair : parse(ruleNumber, "filtercondition", condition).entrySet()) {
            int dot = pair.getKey().indexOf('.');
            if (dot <= 0 || dot == pair.getKey().length() - 1) {
                throw new IllegalArgumentException("Rule " + ruleNumber + ": condition key " + pair.getKey()
                        + " is not of the form entity.field");
            }
            Object input = inputs.get(pair.getKey().substring(0, dot));
            String fieldPath = pair.getKey().substring(dot + 1);
            Object actual;
            if (input instanceof DynamicObject) {
                actual = ((DynamicObject) input).get(fieldPath);
            } else if (input instanceof Map) {
                actual = ((Map<?, ?>) input).get(fieldPath);
            } else {
                return false;
            }
            if (!LooseValues.equal(actual, pair.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> results(String ruleNumber, String result) {
        Map<String, String> matchResults = new LinkedHashMap<>();
        for (Map.Entry<String, Object> pair : parse(ruleNumber, "filterresult", result).entrySet()) {
            Object value = pair.getValue();
            if (value instanceof Map || value instanceof List) {
                throw new IllegalArgumentException("Rule " + ruleNumber + ": filterresult value of " + pair.getKey()
                        + " is not a string");
            }
            matchResults.put(pair.getKey(), value == null ? null : value.toString());
        }
        return matchResults;
    }

    /** A JSON object text as a map; blank text gives an empty map, invalid text an IllegalArgumentException. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String ruleNumber, String field, String text) {
        if (text == null || text.trim().isEmpty()) {
            return new LinkedHashMap<>();
        }
        try {
            Map<String, Object> map = MAPPER.readValue(text, LinkedHashMap.class);
            if (map == null) {
                throw new IllegalArgumentException("Rule " + ruleNumber + ": " + field + " is not a JSON object");
            }
            return map;
        } catch (IOException e) {
            throw new IllegalArgumentException("Rule " + ruleNumber + ": " + field + " is not a JSON object: " + e.getMessage());
        }
    }

    private static Map<String, Object> answer(String code, String message, List<Map<String, Object>> policyResults) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("responseCode", code);
        answer.put("message", message);
        answer.put("policyResults", policyResults);
        return answer;
    }
}


// Stand-in for the host platform's kd.hr.hbp.common.model.ruleengine.RuleResult: the match results of one matched rule.
package kd.hr.hbp.common.model.ruleengine;

import java.util.HashMap;
import java.util.Map;

public class RuleResult {

    private String ruleNumber;
    private Map<String, String> matchResults = new HashMap<>();

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public Map<String, String> getMatchResults() {
        return matchResults;
    }

    public void setMatchResults(Map<String, String> matchResults) {
        this.matchResults = matchResults;
    }
}

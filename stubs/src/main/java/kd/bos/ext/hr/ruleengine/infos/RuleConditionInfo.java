// Stand-in for the host platform's kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo: named conditions and the and/or expression over their names.
package kd.bos.ext.hr.ruleengine.infos;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class RuleConditionInfo {

    private String conditionExpressStr;
    private List<ConditionInfo> conditionList = new ArrayList<>();

    public String getConditionExpressStr() {
        return conditionExpressStr;
    }

    public void setConditionExpressStr(String conditionExpressStr) {
        this.conditionExpressStr = conditionExpressStr;
    }

    public List<ConditionInfo> getConditionList() {
        return conditionList;
    }

    public void setConditionList(List<ConditionInfo> conditionList) {
        this.conditionList = conditionList;
    }

    /** The same list as {@link #getConditionList()}; left out of JSON so it is written once. */
    @JsonIgnore
    public List<ConditionInfo> getConditionExpressList() {
        return conditionList;
    }
}

// Stand-in for the host platform's brm policy service (IBRMPolicyService): keeps the rule engine's policies in brm_policy_edit.
package kd.hr.hbp.business.servicehelper.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.LooseValues;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * A policy is a brm_policy_edit row: header fields (name, number, createbu, bizappid, scene,
 * description, enable) and the entry collections entryrulelist (rulenumber, rulename, ruleorder,
 * filtercondition, filterresult, ruleenable) and entrybulist (entitybu, containssub). Each entry
 * map of a request carries "modifystatus": "new" adds the entry, "modify" sets the given fields on
 * the entry with that "id", "delete" removes the entry with that "id". Nothing is saved when a
 * request fails.
 */
public class BRMPolicyService {
    private static final HRBaseServiceHelper POLICY = new HRBaseServiceHelper("brm_policy_edit");
    private static final String[] ENTRY_FIELDS = {"entryrulelist", "entrybulist"};
    private static final String NEW = "new";
    private static final String MODIFY = "modify";
    private static final String DELETE = "delete";

    public Map<String, Object> addPolicy(Map<String, Object> params) {
        DynamicObject policy = POLICY.generateEmptyDynamicObject();
        policy.set("enable", "1");
        for (String field : ENTRY_FIELDS) {
            policy.set(field, new DynamicObjectCollection());
        }
        apply(policy, params);
        POLICY.saveOne(policy);
        return answer("id", policy.getLong("id"));
    }

    public Map<String, Object> modifyPolicy(Map<String, Object> params) {
        DynamicObject policy = load(params);
        apply(policy, params);
        POLICY.saveOne(policy);
        return answer("id", policy.getLong("id"));
    }

    /** Applies each request in order (several may name one policy) and saves only when all succeed. */
    public Map<String, Object> batchModifyPolicy(List<Map<String, Object>> paramsList) {
        Map<Long, DynamicObject> changed = new LinkedHashMap<>();
        List<Long> ids = new ArrayList<>();
        for (Map<String, Object> params : paramsList == null ? new ArrayList<Map<String, Object>>() : paramsList) {
            DynamicObject policy = load(params);
            long id = policy.getLong("id");
            policy = changed.getOrDefault(id, policy);
            apply(policy, params);
            changed.put(id, policy);
            ids.add(id);
        }
        POLICY.save(changed.values().toArray(new DynamicObject[0]));
        return answer("ids", ids);
    }

    /** Deletes the policies and gives how many there were. */
    public Integer deletePolicy(List<Long> policyIds) {
        if (policyIds == null || policyIds.isEmpty()) {
            return 0;
        }
        QFilter[] filters = {new QFilter("id", "in", policyIds)};
        int count = POLICY.count("brm_policy_edit", filters);
        POLICY.deleteByFilter(filters);
        return count;
    }

    private static DynamicObject load(Map<String, Object> params) {
        Object id = params == null ? null : params.get("id");
        DynamicObject policy = id == null ? null : POLICY.queryOne(id);
        if (policy == null) {
            throw new KDBizException("Policy " + id + " does not exist");
        }
        return policy;
    }

    /** Sets the header keys given (not id, not the entry lists) and applies the entry changes. */
    private static void apply(DynamicObject policy, Map<String, Object> params) {
        if (params == null) {
            throw new KDBizException("No policy parameters");
        }
        for (Map.Entry<String, Object> param : params.entrySet()) {
            String key = param.getKey();
            if (!"id".equals(key) && !ENTRY_FIELDS[0].equals(key) && !ENTRY_FIELDS[1].equals(key)) {
                policy.set(key, param.getValue());
            }
        }
        for (String field : ENTRY_FIELDS) {
            Object changes = params.get(field);
            if (changes == null) {
                continue;
            }
            if (!(changes instanceof Collection)) {
                throw new KDBizException(field + " must be a list of entry maps");
            }
            DynamicObjectCollection entries = entries(policy, field);
            for (Object change : (Collection<?>) changes) {
                applyEntry(policy, field, entries, change);
            }
            policy.set(field, entries);
        }
    }

    private static void applyEntry(DynamicObject policy, String field, DynamicObjectCollection entries, Object change) {
        if (!(change instanceof Map)) {
            throw new KDBizException(field + " holds an entry that is not a map");
        }
        Map<?, ?> values = (Map<?, ?>) change;
        String status = String.valueOf(values.get("modifystatus"));
        if (NEW.equals(status)) {
            DynamicObject entry = new DynamicObject(new DynamicObjectType(field));
            setEntryFields(entry, values);
            entries.add(entry);
        } else if (MODIFY.equals(status)) {
            setEntryFields(find(policy, field, entries, values.get("id")), values);
        } else if (DELETE.equals(status)) {
            entries.remove(find(policy, field, entries, values.get("id")));
        } else {
            throw new KDBizException("Unknown modifystatus " + status + " in " + field);
        }
    }

    private static void setEntryFields(DynamicObject entry, Map<?, ?> values) {
        for (Map.Entry<?, ?> value : values.entrySet()) {
            String key = String.valueOf(value.getKey());
            if (!"id".equals(key) && !"modifystatus".equals(key)) {
                entry.set(key, value.getValue());
            }
        }
    }

    private static DynamicObject find(DynamicObject policy, String field, DynamicObjectCollection entries, Object id) {
        for (DynamicObject entry : entries) {
            if (id != null && LooseValues.equal(entry.getPkValue(), id)) {
                return entry;
            }
        }
        throw new KDBizException("Policy " + policy.getPkValue() + " has no " + field + " entry " + id);
    }

    private static DynamicObjectCollection entries(DynamicObject policy, String field) {
        Object value = policy.get(field);
        DynamicObjectCollection entries = new DynamicObjectCollection();
        if (value instanceof Collection) {
            for (Object entry : (Collection<?>) value) {
                if (entry instanceof DynamicObject) {
                    entries.add((DynamicObject) entry);
                }
            }
        }
        return entries;
    }

    private static Map<String, Object> answer(String key, Object value) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put(key, value);
        return answer;
    }
}

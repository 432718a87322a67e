// Stand-in for the host platform's kd.tdc.tdcs.bussiness.application.external.ExternalService: change records and app system parameters.
package kd.tdc.tdcs.bussiness.application.external;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Change records are hpfs_chgrecord rows with an entry collection "entryentity" whose entries hold
 * entity (e.g. "hrpi_employee", "hrpi_depemp"), boid, idafter and chgmode ("0" taken up, "2" left).
 * System parameters are bos_appparam rows: app (the app number) and params (a JSON object text).
 */
public class ExternalService {
    private static final HRBaseServiceHelper CHANGE_RECORD = new HRBaseServiceHelper("hpfs_chgrecord");
    private static final HRBaseServiceHelper APP_PARAM = new HRBaseServiceHelper("bos_appparam");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public ExternalService() {
    }

    /**
     * {success: true, errorMsg: "", data: {data: [{entity: {boid, idafter, chgmode}}, ...]}}, one
     * element per entry of the record; {success: false, errorMsg} when the record is absent.
     */
    public Map<String, Object> getPerIdByChgCategoryId(Long recordId) {
        Map<String, Object> result = new LinkedHashMap<>();
        DynamicObject record = recordId == null ? null : CHANGE_RECORD.queryOne(recordId);
        if (record == null) {
            result.put("success", false);
            result.put("errorMsg", "Change record " + recordId + " does not exist");
            return result;
        }
        List<Map<String, Map<String, Object>>> list = new ArrayList<>();
        Object entries = record.get("entryentity");
        if (entries instanceof Collection) {
            for (Object item : (Collection<?>) entries) {
                DynamicObject entry = (DynamicObject) item;
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("boid", entry.getLong("boid"));
                values.put("idafter", entry.getLong("idafter"));
                values.put("chgmode", entry.getString("chgmode"));
                Map<String, Map<String, Object>> element = new LinkedHashMap<>();
                element.put(entry.getString("entity"), values);
                list.add(element);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("data", list);
        result.put("success", true);
        result.put("errorMsg", "");
        result.put("data", data);
        return result;
    }

    /**
     * The app's system parameters: the params JSON of its bos_appparam rows, read into a
     * LinkedHashMap (objects as LinkedHashMap, arrays as ArrayList); an empty map when none.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSystemParam(String app) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (app == null) {
            return result;
        }
        for (DynamicObject row : APP_PARAM.queryOriginalArray("params", new QFilter[]{new QFilter("app", "=", app)})) {
            String params = row.getString("params");
            if (params == null || params.trim().isEmpty()) {
                continue;
            }
            try {
                Map<String, Object> values = MAPPER.readValue(params, LinkedHashMap.class);
                if (values != null) {
                    result.putAll(values);
                }
            } catch (IOException e) {
                throw new KDBizException("System parameters of " + app + " are not a JSON object: " + e.getMessage());
            }
        }
        return result;
    }
}

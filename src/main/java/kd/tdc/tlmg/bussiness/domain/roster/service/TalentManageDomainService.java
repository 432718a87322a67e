/*
 * Reads and writes the talent list and import-staging entities, and builds raw SQL that selects
 * current employees for a talent list. The save, query and delete methods pass straight through to
 * two HRBaseServiceHelper instances. Each employee query builds its select-and-join text and its
 * where text in separate builders, adds the t3 and t4 joins only when a condition needs them, and
 * restricts rows by labor relation status and, when given, by admin org. The query then runs on
 * the "hr" route. Job level and grade ranges are first turned into id lists; that step removes the
 * range keys from the caller's map, so it runs before the generic field loop.
 */
package kd.tdc.tlmg.bussiness.domain.roster.service;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.external.ExternalApplicationService;

import org.apache.commons.lang3.tuple.Pair;

public class TalentManageDomainService {
    private static final Log LOGGER = LogFactory.getLog(TalentManageDomainService.class);
    /**
     * 数据对象操作辅助类
     */
    private static final HRBaseServiceHelper TALENTMANAGE_REPOSITORY = new HRBaseServiceHelper("tlmg_talentmanagelist");
    /**
     * Helper for the import staging entity, used only by queryImportEmployee and
     * deleteImportEmployeeByFilter.
     */
    private static final HRBaseServiceHelper IMPORTEMPLOYEE_REPOSITORY = new HRBaseServiceHelper("tlmg_importemployee");
    /**
     * 对外应用服务
     */
    private static final ExternalApplicationService externalApplicationService = ServiceFactory.getService(ExternalApplicationService.class);
    /**
     * 根据人才盘点员工明细条件筛选员工管理的值-sql语句映射表
     */
    private static final Map<String, Pair<String, String>> FIELD_SQL_MAP = Maps.newHashMapWithExpectedSize(15);

    static {
        //人才盘点清单-员工明细条件筛选sql
        FIELD_SQL_MAP.put("laborreltype", Pair.of("employeeSql", " and t1.flaborreltypeid in ("));
        // Each value pairs the join a field needs with its condition fragment; these two keys need
        // no join because they filter columns of t1 itself.
        FIELD_SQL_MAP.put("laborrelstatus", Pair.of("employeeSql", " and t1.flaborrelstatus in ("));

        // Keys tagged posOrgJoinSql need the t3 position-org join, whose on clause already keeps
        // only current rows with business status '1'.
        FIELD_SQL_MAP.put("adminorg", Pair.of("posOrgJoinSql", " and t3.fadminorgid in ("));
        FIELD_SQL_MAP.put("position", Pair.of("posOrgJoinSql", " and t3.fpositionid in ("));


        // Keys tagged jobRelJoinSql need the t4 job relation join; a caller appends that join at
        // most once however many of these keys are present.
        FIELD_SQL_MAP.put("job", Pair.of("jobRelJoinSql", " and t4.fjobid in ("));
        FIELD_SQL_MAP.put("jobseq", Pair.of("jobRelJoinSql", " and t4.fjobseqid in ("));
        FIELD_SQL_MAP.put("jobfamily", Pair.of("jobRelJoinSql", " and t4.fjobfamilyid in ("));
        FIELD_SQL_MAP.put("jobclass", Pair.of("jobRelJoinSql", " and t4.fjobclassid in ("));
        // The two scheme fragments end in " = " and take one id with nothing to close, while the
        // "in (" fragments expect the caller to append comma-joined ids and ")".
        FIELD_SQL_MAP.put("joblevelscm", Pair.of("jobRelJoinSql", " and t4.fjoblevelscmid = "));
        FIELD_SQL_MAP.put("joblevel", Pair.of("jobRelJoinSql", " and t4.fjoblevelid in ("));
        FIELD_SQL_MAP.put("jobgradescm", Pair.of("jobRelJoinSql", " and t4.fjobgradescmid = "));
        FIELD_SQL_MAP.put("jobgrade", Pair.of("jobRelJoinSql", " and t4.fjobgradeid in ("));
    }

    /**
     * <根据id查询人才业务信息/>.
     *
     * @param pkId the pk id
     * @return the dynamic object
     */
    public DynamicObject queryPkId(Object pkId) {
        return TALENTMANAGE_REPOSITORY.queryOne(pkId);
    }

    /**
     * <根据条件查询人才业务信息/>
     *
     * @param selectProperties the select properties
     * @param filters          the filters
     * @return DynamicObject[] dynamic object [ ]
     */
    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return TALENTMANAGE_REPOSITORY.query(selectProperties, filters);
    }

    /**
     * <查询>.
     *
     * @param filters 过滤器
     * @return 动态对象 [ ]
     */
    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return TALENTMANAGE_REPOSITORY.loadDynamicObjectArray(filters);
    }

    /**
     * <保存人才业务信息/>.
     *
     * @param dynamicObjects the dynamic objects
     */
    public void save(DynamicObject[] dynamicObjects) {
        TALENTMANAGE_REPOSITORY.save(dynamicObjects);
    }

    /**
     * <更新>.
     *
     * @param dynamicObjects the dynamic objects
     */
    public void update(DynamicObject[] dynamicObjects) {
        TALENTMANAGE_REPOSITORY.update(dynamicObjects);
    }

    /**
     * Generate empty dynamic object dynamic object.
     *
     * @return the dynamic object
     */
    public DynamicObject generateEmptyDynamicObject() {
        return TALENTMANAGE_REPOSITORY.generateEmptyDynamicObject();
    }

    /**
     * <查询>.
     *
     * @param adminOrgSet the admin org set
     * @return the data set
     */
    public DataSet queryEmployeeByAll(Set<Long> adminOrgSet) {
        String headSelectSql = "select t1.fid employee from t_hrpi_employee t1";
        String headWhereSql = " where t1.fiscurrentversion = '1'";
        String posOrgJoinSql = " join t_hrpi_empposorgrel t3 on t1.fid = t3.femployeeid and t3.fiscurrentversion = '1' and t3.fbusinessstatus = '1'";

        // Joins and conditions go into separate builders so a join can be added after a condition
        // and still land before the where keyword.
        StringBuilder joinHalfSql = new StringBuilder(headSelectSql);
        StringBuilder whereHalfSql = new StringBuilder(headWhereSql);
        if (!CollectionUtils.isEmpty(adminOrgSet)) {
            // 管理员授权
            joinHalfSql.append(posOrgJoinSql);
            // With adminOrgSet {10, 20} this adds " and t3.fadminorgid in (10,20)" and the t3
            // join; an empty or null set adds neither.
            Pair<String, String> sqlPair = FIELD_SQL_MAP.get("adminorg");
            whereHalfSql.append(sqlPair.getValue()).append(Joiner.on(",").join(adminOrgSet)).append(")");
        }

        // The labor relation status condition is added on every call, whatever the admin org set
        // holds.
        List<Long> labRelStatusList = externalApplicationService.queryLaborRelStatus();
        whereHalfSql.append(FIELD_SQL_MAP.get("laborrelstatus").getValue()).append(Joiner.on(",").join(labRelStatusList)).append(")");

        joinHalfSql.append(whereHalfSql).append(";");
        LOGGER.info(MessageFormat.format("TalentManageQueryEmployeeByAll##final query sql: {0}", joinHalfSql.toString()));
        // The result has one column, employee, holding t1.fid of each matching row.
        return DB.queryDataSet("TalentManageQueryEmployeeByAll", new DBRoute("hr"), joinHalfSql.toString());
    }

    /**
     * <按字段筛选查询员工信息/>
     *
     * @param propertyValueMap the property value map
     * @param isCheckPerm      是否需要权限控制
     * @return DataSet data set
     */
    public DataSet queryEmployeeByFilter(HashMap<String, Object> propertyValueMap, boolean isCheckPerm) {
        // An empty set, whether isCheckPerm is false or the service returns none, adds no admin
        // org condition further down.
        Set<Long> adminOrgSet = new HashSet<>();
        if (isCheckPerm) {
            //获取当前登录用户的管理员权限
            adminOrgSet = externalApplicationService.getAdminOrgSetByPermItem("tlmg", "tlmg_talentfile", "47150e89000000ac", "affiliateadminorg");
        }
        String headSelectSql = "select t1.fid employee,t1.fpersonid person from t_hrpi_employee t1";
        String headWhereSql = " where t1.fiscurrentversion = '1'";
        String posOrgJoinSql = " join t_hrpi_empposorgrel t3 on t1.fid = t3.femployeeid and t3.fiscurrentversion = '1' and t3.fbusinessstatus = '1'";
        String jobRelJoinSql = " join t_hrpi_empjobrel t4 on t1.fid = t4.femployeeid and t4.fiscurrentversion = '1' and t4.fbusinessstatus = '1'";
        boolean labRelStatusFlag = false;
        boolean posOrgJoin = false;
        boolean jobRelJoin = false;

        StringBuilder joinHalfSql = new StringBuilder(headSelectSql);
        StringBuilder whereHalfSql = new StringBuilder(headWhereSql);

        // 任职层级/职级条件特殊处理
        jobRelJoin = dealLevelGradeSql(propertyValueMap, jobRelJoinSql, jobRelJoin, joinHalfSql, whereHalfSql);

        for (Map.Entry<String, Object> entry : propertyValueMap.entrySet()) {
            String field = entry.getKey();
            Object value = entry.getValue();
            // A null value adds no condition and no join for its key.
            if (value == null) {
                continue;
            }
            // The flag is set even when the value is an empty list, so that case adds neither a
            // status condition nor the default statuses.
            if (StringUtils.equals("laborrelstatus", field)) {
                // 用工关系状态筛选
                labRelStatusFlag = true;
            }
            // Keys not in FIELD_SQL_MAP are skipped, including any range keys still present;
            // joblevelscm and jobgradescm stay in the map and get their " = " condition here.
            Pair<String, String> sqlPair = FIELD_SQL_MAP.get(field);
            if (sqlPair == null) {
                continue;
            }
            // 需要职位经历任职关系表
            if (!posOrgJoin && StringUtils.equals(sqlPair.getKey(), "posOrgJoinSql")) {
                posOrgJoin = true;
                joinHalfSql.append(posOrgJoinSql);
            }
            // 需要任职经历关系表
            if (!jobRelJoin && StringUtils.equals(sqlPair.getKey(), "jobRelJoinSql")) {
                jobRelJoin = true;
                joinHalfSql.append(jobRelJoinSql);
            }
            // A list yields "in (a,b)" with the closing parenthesis; an empty list adds no
            // condition, although its join may already have been appended.
            if (value instanceof List) {
                ArrayList<Long> collection = (ArrayList<Long>) value;
                if (collection.size() != 0) {
                    whereHalfSql.append(sqlPair.getValue()).append(Joiner.on(",").join(collection)).append(")");
                }
            } else if (value instanceof Long) {
                // 单例只允许基础资料
                Long id = (Long) value;
                // A single Long is appended right after the fragment with no closing parenthesis,
                // which matches the two " = " scheme fragments; values of other types add no
                // condition.
                whereHalfSql.append(sqlPair.getValue()).append(id);
            }
        }
        // The posOrgJoin check keeps t3 from being joined twice. An adminorg entry's own ids are
        // applied above, and the permission set is still added, so only permitted orgs remain.
        if (!CollectionUtils.isEmpty(adminOrgSet)) {
            // 用户是部分权限管理员时，无论筛选项是否存在adminorg，都需要添加管理权限
            if (!posOrgJoin) {
                // This runs only when no filter key needed t3.
                joinHalfSql.append(posOrgJoinSql);
            }
            Pair<String, String> adminOrgsqlPair = FIELD_SQL_MAP.get("adminorg");
            whereHalfSql.append(adminOrgsqlPair.getValue()).append(Joiner.on(",").join(adminOrgSet)).append(")");
        }
        // When no laborrelstatus key was given, the statuses from the external service are used,
        // as in queryEmployeeByAll.
        if (!labRelStatusFlag) {
            // 当筛选项不存在laborrelstatus，仍然需要添加默认值
            List<Long> labRelStatusList = externalApplicationService.queryLaborRelStatus();
            whereHalfSql.append(FIELD_SQL_MAP.get("laborrelstatus").getValue()).append(Joiner.on(",").join(labRelStatusList)).append(")");
        }
        joinHalfSql.append(whereHalfSql).append(";");
        LOGGER.info(MessageFormat.format("TalentManageDomainService##final query sql: {0}", joinHalfSql.toString()));
        // The result has columns employee and person, from t1.fid and t1.fpersonid.
        return DB.queryDataSet("TalentManageDomainService", new DBRoute("hr"), joinHalfSql.toString());

    }

    /**
     * 拼接职层级、职等条件，需要时关联任职经历关系表
     *
     * @return 是否已关联任职经历关系表
     */
    private boolean dealLevelGradeSql(HashMap<String, Object> propertyValueMap, String jobRelJoinSql, boolean jobRelJoin, StringBuilder joinHalfSql, StringBuilder whereHalfSql) {
        // The map holds "joblevel" only when a level bound was given, and "jobgrade" only when a
        // grade bound was given; a key may map to an empty list.
        Map<String, List<Long>> levelGradeIdMap = getLevelGradeIdMap(propertyValueMap);
        List<Long> jobLevelIds = levelGradeIdMap.get("joblevel");
        List<Long> jobGradeIds = levelGradeIdMap.get("jobgrade");
        // An empty list adds no condition here; it is handled by the "1 = 0" check below.
        if (!CollectionUtils.isEmpty(jobLevelIds)){
            Pair<String, String> sqlPair = FIELD_SQL_MAP.get("joblevel");
            whereHalfSql.append(sqlPair.getValue()).append(Joiner.on(",").join(jobLevelIds)).append(")");
            jobRelJoin = true;
        }
        if (!CollectionUtils.isEmpty(jobGradeIds)){
            Pair<String, String> sqlPair = FIELD_SQL_MAP.get("jobgrade");
            whereHalfSql.append(sqlPair.getValue()).append(Joiner.on(",").join(jobGradeIds)).append(")");
            jobRelJoin = true;
        }
        // 职层级/职等范围未匹配到任何值时，不返回任何员工
        if (levelGradeIdMap.values().stream().anyMatch(List::isEmpty)) {
            whereHalfSql.append(" and 1 = 0");
        }
        // jobRelJoin arrives false from queryEmployeeByFilter, so t4 is joined here only when some
        // level or grade ids were found.
        if (jobRelJoin) {
            joinHalfSql.append(jobRelJoinSql);
        }
        return jobRelJoin;
    }

    /**
     * 职层级+职等筛选，特殊处理
     */
    private Map<String, List<Long>> getLevelGradeIdMap(HashMap<String, Object> propertyValueMap){
        // Level and grade conditions go to separate lists because they are resolved by separate
        // external lookups.
        List<QFilter> jobLevelFilters = Lists.newArrayListWithExpectedSize(2);
        List<QFilter> jobGradeFilters = Lists.newArrayListWithExpectedSize(2);
        List<String> specialFields = Lists.newArrayList("joblevelscm", "lowjoblevel", "highjoblevel",
                "jobgradescm", "lowjobgrade", "highjobgrade");
        boolean levelFlag = false;
        boolean gradeFlag = false;
        // An explicit iterator lets the range keys be removed from the caller's map during the
        // loop without a ConcurrentModificationException.
        Iterator<Map.Entry<String, Object>> iterator = propertyValueMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String fieldName = entry.getKey();
            if (!specialFields.contains(fieldName)){
                continue;
            }
            Object value = entry.getValue();
            switch (fieldName){
                case "joblevelscm":{
                    // Scheme keys are not removed, so later they also filter t4 on the scheme id
                    // directly.
                    jobLevelFilters.add(new QFilter("joblevelscm.id", "=", value));
                    break;
                }
                case "lowjoblevel":{
                    levelFlag = true;
                    // Removing the bound keeps the generic loop from treating it as a field.
                    iterator.remove();
                    jobLevelFilters.add(new QFilter("joblevelseq", ">=", value));
                    break;
                }
                case "highjoblevel":{
                    levelFlag = true;
                    iterator.remove();
                    jobLevelFilters.add(new QFilter("joblevelseq", "<=", value));
                    break;
                }
                case "jobgradescm":{
                    jobGradeFilters.add(new QFilter("jobgradescm.id", "=", value));
                    break;
                }
                case "lowjobgrade":{
                    gradeFlag = true;
                    iterator.remove();
                    jobGradeFilters.add(new QFilter("jobgradeseq", ">=", value));
                    break;
                }
                case "highjobgrade":{
                    gradeFlag = true;
                    iterator.remove();
                    jobGradeFilters.add(new QFilter("jobgradeseq", "<=", value));
                    break;
                }
            }
        }
        Map<String, List<Long>> levelGradeMap = Maps.newHashMapWithExpectedSize(2);
        // A scheme alone does not trigger a lookup; at least one bound is needed.
        if (levelFlag && !CollectionUtils.isEmpty(jobLevelFilters)){
            // With joblevelscm 100, lowjoblevel 3 and highjoblevel 5, the filters select levels of
            // scheme 100 whose joblevelseq lies in 3 to 5, and their ids become the t4 fjoblevelid
            // condition.
            List<Long> jobLevelIds = externalApplicationService.queryJobLevelIds(jobLevelFilters.toArray(new QFilter[0]));
            levelGradeMap.put("joblevel", jobLevelIds);
        }
        if (gradeFlag && !CollectionUtils.isEmpty(jobGradeFilters)){
            List<Long> jobGradeIds = externalApplicationService.queryJobGradeIds(jobGradeFilters.toArray(new QFilter[0]));
            levelGradeMap.put("jobgrade", jobGradeIds);
        }
        return levelGradeMap;
    }


    /**
     * 查询待导入人才员工中间表
     */
    public DynamicObject[] queryImportEmployee(String selectProperties, QFilter[] filters) {
        // Uses queryOriginalArray on the staging entity instead of query, which the talent list
        // methods use.
        return IMPORTEMPLOYEE_REPOSITORY.queryOriginalArray(selectProperties, filters);
    }

    /**
     * 根据过滤条件删除员工中间表数据
     */
    public void deleteImportEmployeeByFilter(QFilter[] filters) {
        // Removes every staging row matching all the given filters.
        IMPORTEMPLOYEE_REPOSITORY.deleteByFilter(filters);
    }
}

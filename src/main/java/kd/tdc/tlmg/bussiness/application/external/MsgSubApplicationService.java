/*
 * Keeps talent files in step with personnel change messages. changeInPerService first enriches the
 * message map through buildMessageBody, which looks up the change record and writes employee and
 * depemp ids into that same map. It then dispatches on the change category to the hire, transfer,
 * part-time, part-time-termination or turnover handler. Each handler starts with preAction, which
 * resolves the position record, its business unit, the cooperation rule and the rule-engine match,
 * and then creates, updates or invalidates a file through the file service. The per-id outcome
 * lists the file service returns are turned into localized ApiResult messages. Turnover instead
 * checks for in-progress talent-management business and, if there is none, terminates the file and
 * releases licenses in one transaction.
 */
package kd.tdc.tlmg.bussiness.application.external;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.tdc.tdcs.bussiness.application.external.ExternalService;
import kd.tdc.tdcs.bussiness.license.TDCSCertCommonHelper;
import kd.tdc.tdcs.common.perchange.ChangeTypeEnum;
import kd.tdc.tlmg.bussiness.application.ServiceFactory;
import kd.tdc.tlmg.bussiness.application.service.TalentFileApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentFileCoopRuleApplicationService;
import kd.tdc.tlmg.bussiness.application.service.TalentManageApplicationService;

public class MsgSubApplicationService {

    private static final Log LOG = LogFactory.getLog(MsgSubApplicationService.class);
    /**
     * All service fields are fetched from service factories when the class loads or an instance is
     * built. hrService and hrApplicationService are requested for the same interface, and both are
     * used: hrService for position and relation queries, hrApplicationService for listing
     * employees.
     */
    private final HRApplicationService hrService = ServiceFactory.getService(HRApplicationService.class);
    private final TalentFileApplicationService fileService = ServiceFactory.getService(TalentFileApplicationService.class);
    private static final TalentManageApplicationService talentManageApplicationService = ServiceFactory.getService(TalentManageApplicationService.class);
    /**
     * ExternalService comes from the tdcs module's own ServiceFactory, not the tlmg one imported
     * above, which is why it is written as a qualified name with a cast.
     */
    private static final ExternalService externalService = (ExternalService) kd.tdc.tdcs.bussiness.ServiceFactory.getService(ExternalService.class);
    private static final HRApplicationService hrApplicationService = ServiceFactory.getService(HRApplicationService.class);
    private static final TalentFileCoopRuleApplicationService coopRuleApplicationService = ServiceFactory.getService(TalentFileCoopRuleApplicationService.class);

    /**
     * Entry point for one change message. messageBody is changed in place by buildMessageBody
     * before any id key is read, so those ids may come from the change record rather than from the
     * caller. Unknown categories return success, so the message counts as handled.
     */
    public ApiResult changeInPerService(Map<String, Object> messageBody) {
        ApiResult returnData = buildMessageBody(messageBody);
        if (returnData != null) {
            return returnData;
        }
        // buildMessageBody never writes chgcategoryId, so the caller must supply it.
        Object chgCategoryIdOb = messageBody.get("chgcategoryId");
        LOG.info("changeInPerService###messageBody:{}", messageBody);
        LOG.info(MessageFormat.format("message-body-parameter-chgCategoryId:{0}", chgCategoryIdOb));

        if (Objects.isNull(chgCategoryIdOb)) {
            return ApiResult.fail(ResManager.loadKDString("变动类型ID为空。", "MsgSubApplicationService_4",
                    "tdc-tlmg-business", new Object[0]));
        }
        // String.valueOf followed by parseLong accepts the id as a Long, an Integer or a numeric
        // String. A non-numeric value throws NumberFormatException, which is not caught here.
        final long chgCategoryId = Long.parseLong(String.valueOf(chgCategoryIdOb));
        // 校验当前变动类型是否在变动需要处理的界面列表中
        if (Objects.isNull(ChangeTypeEnum.getEnumByNumber(chgCategoryId))){
            // 不是待处理的变动类型
            return ApiResult.success(ResManager.loadKDString("不是待处理的变动类型。",
                    "MsgSubApplicationService_0",
                    "tdc-tlmg-business", new Object[0]));
        }

        // msgsubno and the business unit together select the cooperation rule in preAction.
        final String msgSubNo = (String) messageBody.get("msgsubno");
        // Each id falls back to 0 when buildMessageBody wrote nothing for it, for example a hire
        // record whose depemp entry had no chgmode "0"; that 0 is then passed to preAction as the
        // id. The casts require any stored value under these keys to be a Long.
        Long oldDepEmpId = (Long) messageBody.getOrDefault("oldDepEmpId", 0L);
        Long newDepEmpId = (Long) messageBody.getOrDefault("newDepEmpId", 0L);
        Long oldEmployeeId = (Long) messageBody.getOrDefault("oldEmployeeId", 0L);
        Long newEmployeeId = (Long) messageBody.getOrDefault("newEmployeeId", 0L);

        // Hire and part-time job act on the new position record, part-time termination and
        // turnover on the old one, and both transfer kinds on both records.
        if (ChangeTypeEnum.HIRE_PEOPLE_ON_BOARD.getNumber() == chgCategoryId) {
            // 1、入职
            return handleHireOnBoard(newDepEmpId, newEmployeeId, msgSubNo);
        } else if (ChangeTypeEnum.INTRA_COMPANY_TRANSFER.getNumber() == chgCategoryId ||
                ChangeTypeEnum.CROSS_COMPANY_TRANSFER.getNumber() == chgCategoryId) {
            // 2、调动
            // 2.2、异动生效
            ApiResult afterResult = handleAfterTransfer(newDepEmpId, newEmployeeId, msgSubNo);
            // The new record is handled first. Its text is the data on success and the error
            // message on failure, so the combined message shows whichever applies.
            boolean afterSuccess = afterResult.getSuccess();
            String afterMsg = afterSuccess ? String.valueOf(afterResult.getData()) : afterResult.getMessage();
            // 2.1、异动反生效
            ApiResult beforeResult = handleBeforeTransfer(oldDepEmpId, oldEmployeeId, msgSubNo);
            boolean beforeSuccess = beforeResult.getSuccess();
            String beforeMsg = beforeSuccess ? String.valueOf(beforeResult.getData()) : beforeResult.getMessage();

            String msg = ResManager.loadKDString("调动后：{0} 调动前：{1}",
                    "MsgSubApplicationService_37",
                    "tdc-tlmg-business", new Object[]{afterMsg, beforeMsg});

            // Overall success needs both sides to succeed. For example, if the after side succeeds
            // with the version-updated text and the before side fails with the out-of-scope text,
            // the result is a failure whose message carries both texts.
            if (afterSuccess && beforeSuccess) {
                return ApiResult.success(msg);
            } else {
                return ApiResult.fail(msg);
            }
        } else if (ChangeTypeEnum.PART_TIME_JOB.getNumber() == chgCategoryId) {
            // 3、兼职
            return handleAfterTransfer(newDepEmpId, newEmployeeId, msgSubNo);
        } else if (ChangeTypeEnum.PART_TIME_TERMINATION.getNumber() == chgCategoryId) {
            // 4、兼职免除
            return handleBeforeTransfer(oldDepEmpId, oldEmployeeId, msgSubNo);
        } else if (ChangeTypeEnum.TURNOVER.getNumber() == chgCategoryId) {
            // 5、离职
            return handleEmployeeTurnOver(oldDepEmpId, oldEmployeeId, msgSubNo);
        } else {
            // 不是待处理的变动类型
            return ApiResult.success(ResManager.loadKDString("不是待处理的变动类型。",
                    "MsgSubApplicationService_0",
                    "tdc-tlmg-business", new Object[0]));
        }

    }

    /**
     * Shared first step of every handler, resolving depemp id, then position record, admin org,
     * business unit, the rule for (buId, msgSubNo), and finally the rule-engine match for the
     * employee. Any missing link returns a failure, so callers read the data map only after
     * checking getSuccess.
     */
    private ApiResult preAction(Long depEmpId, Long employeeId, String msgSubNo) {
        DynamicObject empPosOrgRel = hrService.getEmpPosOrgRelByDemEmpId(depEmpId);
        if (Objects.isNull(empPosOrgRel)) {
            return ApiResult.fail(ResManager.loadKDString("任职经历异常。",
                    "MsgSubApplicationService_14", "tdc-tlmg-business", new Object[0]));
        }
        // 2、判断当前任职经历是否属于非人才发展BU下人员
        long adminOrgId = empPosOrgRel.getLong("adminorg.id");
        // The batch lookup is called with a single org. An org missing from the returned map gets
        // 0 and is treated like one with no business unit.
        Map<Long, Long> org2BuMap = fileService.batchGetAdminOrg2BuMap(Collections.singletonList(adminOrgId));
        Long buId = org2BuMap.getOrDefault(adminOrgId, 0L);
        LOG.info("preAction###buId:{}", buId);
        // buId 0 means the org maps to no talent-development business unit, so the change is
        // reported as a failure instead of being processed.
        if (buId == 0) {
            LOG.info("preAction###buId is ZERO");
            return ApiResult.fail(ResManager.loadKDString("非人才发展BU不处理。",
                    "MsgSubApplicationService_6", "tdc-tlmg-business", new Object[0]));
        }
        // 查询档案协作规则
        DynamicObject coopRule = coopRuleApplicationService.queryCoopRule(buId, msgSubNo);
        if (Objects.isNull(coopRule)) {
            LOG.info("preAction###coopRule is null.");
            String msg = ResManager.loadKDString("未查到对应人才管理组织的档案协作规则。",
                    "MsgSubApplicationService_15", "tdc-tlmg-business", new Object[0]);
            return ApiResult.fail(msg);
        }
        LOG.info("preAction###coopRule:{}", coopRule);
        // 3、调用规则引擎判断是否满足人才档案的自动化规则要求
        boolean matchResult;
        // Any exception from the rule engine is logged and turned into a failure, so it does not
        // escape changeInPerService.
        try {
            matchResult = coopRuleApplicationService.getMatchResult(employeeId, empPosOrgRel, coopRule);
        } catch (Exception exception) {
            LOG.error("preAction###getMatchResult###error:", exception);
            String msg = ResManager.loadKDString("规则引擎调用失败。",
                    "MsgSubApplicationService_38", "tdc-tlmg-business", new Object[0]);
            return ApiResult.fail(msg);
        }

        // buId and empPosOrgRelId are stored as Long and matchResult as Boolean; the handlers
        // unbox them again with (long) and (boolean) casts.
        Map<String, Object> data = new HashMap<>(16);
        data.put("buId", buId);
        data.put("empPosOrgRelId", empPosOrgRel.getLong("id"));
        data.put("matchResult", matchResult);
        LOG.info("preAction###data:{}", data);
        return ApiResult.success(data);
    }


    /**
     * Creates a file for one position record and maps the service outcome to a message. The
     * success list is checked first, then the license-exception list, then the invalid-record
     * list. A failed call, or an id found in none of these lists, gives the generic
     * creation-failure message.
     */
    private ApiResult createTalentFile(long newExpId) {
        HRMServiceResult createResult = fileService.createTalentFileByEmpPosOrgRel(Collections.singletonList(newExpId));
        if (createResult.isSuccess()) {
            Map<String, Object> returnData = (Map<String, Object>) createResult.getReturnData();
            List<Long> successExpIds = (List<Long>) returnData.get("successExpIds");

            // Only this exact id counts. A successful call that did not list the id falls through
            // to the failInfo checks.
            if (successExpIds.contains(newExpId)) {
                // 档案自动创建成功
                return ApiResult.success(ResManager.loadKDString("人才档案自动创建成功。",
                        "MsgSubApplicationService_17",
                        "tdc-tlmg-business", new Object[0]));
            } else {
                // Reached only when the call succeeded but the id was not created.
                Map<String, List<Long>> failInfo = (Map<String, List<Long>>) returnData.get("failInfo");
                // 人才发展许可异常导致档案自动创建失败
                List<Long> certExceptExpIds = failInfo.get("certExceptExpIds");

                if (certExceptExpIds.contains(newExpId)) {
                    return ApiResult.fail(ResManager.loadKDString("因人才发展许可异常，人才档案自动创建失败。",
                            "MsgSubApplicationService_23",
                            "tdc-tlmg-business", new Object[0]));
                }
                List<Long> statusErrorExpIds = failInfo.get("statusErrorExpIds");
                if (statusErrorExpIds.contains(newExpId)) {
                    return ApiResult.fail(ResManager.loadKDString("任职经历已失效，处理失败。",
                            "MsgSubApplicationService_36",
                            "tdc-tlmg-business", new Object[0]));
                }
            }
        }
        // 档案创建失败
        return ApiResult.fail(ResManager.loadKDString("人才档案创建失败。",
                    "MsgSubApplicationService_28",
                "tdc-tlmg-business", new Object[0]));
    }


    /**
     * Same pattern as createTalentFile with more outcomes. An id in unProcessedExpIds is a success
     * because nothing needed changing, while license exceptions, records needing the upgrade job,
     * and invalid records each give their own failure.
     */
    private ApiResult updateTalentFile(long expId) {
        HRMServiceResult updateResult = fileService.updateTalentFileByEmpPosOrgRel(Collections.singletonList(expId));
        if (updateResult.isSuccess()) {
            Map<String, Object> returnData = (Map<String, Object>) updateResult.getReturnData();
            List<Long> successExpIds = (List<Long>) returnData.get("successExpIds");

            if (successExpIds.contains(expId)) {
                // 档案自动更新成功
                return ApiResult.success(ResManager.loadKDString("人才档案版本已更新。",
                        "MsgSubApplicationService_26",
                        "tdc-tlmg-business", new Object[0]));
            } else {
                Map<String, List<Long>> failInfo = (Map<String, List<Long>>) returnData.get("failInfo");

                // 无需处理的档案，返回成功
                List<Long> unProcessedExpIds = failInfo.get("unProcessedExpIds");

                // The unprocessed check comes before the failure lists, so an id listed there is a
                // success even if a later list also holds it.
                if (unProcessedExpIds.contains(expId)) {
                    return ApiResult.success(ResManager.loadKDString("无需处理。",
                            "MsgSubApplicationService_35",
                            "tdc-tlmg-business", new Object[0]));
                }
                // 人才发展许可异常导致档案自动更新失败
                List<Long> certExceptExpIds = failInfo.get("certExceptExpIds");

                if (certExceptExpIds.contains(expId)) {
                    return ApiResult.fail(ResManager.loadKDString("因人才发展许可异常，人才档案自动更新失败。",
                            "MsgSubApplicationService_31",
                            "tdc-tlmg-business", new Object[0]));
                }
                // This message asks the user to run the scheduled upgrade job for the talent-file
                // association table before the update can succeed.
                List<Long> needUpgradeExpIds = failInfo.get("needUpgradeExpIds");
                if (needUpgradeExpIds.contains(expId)) {
                    return ApiResult.fail(ResManager.loadKDString("人才档案数据异常，请先前往调度中心_调度计划，执行定时任务【人才档案关联表数据升级调度计划】。",
                            "MsgSubApplicationService_32",
                            "tdc-tlmg-business", new Object[0]));
                }
                List<Long> statusErrorExpIds = failInfo.get("statusErrorExpIds");
                if (statusErrorExpIds.contains(expId)) {
                    return ApiResult.fail(ResManager.loadKDString("任职经历已失效，处理失败。",
                            "MsgSubApplicationService_36",
                            "tdc-tlmg-business", new Object[0]));
                }
            }
        }
        // 档案自动更新失败
        return ApiResult.fail(ResManager.loadKDString("人才档案自动更新失败。",
                        "MsgSubApplicationService_30",
                        "tdc-tlmg-business", new Object[0]));
    }

    /**
     * Invalidates the file tied to one position record. employeeId is used only to describe
     * blocking in-progress business when the service reports it.
     */
    private ApiResult invalidTalentFile(long expId, Long employeeId) {
        HRMServiceResult invalidResult = fileService.invalidTalentFileByEmpPosOrgRel(Collections.singletonList(expId));
        if (invalidResult.isSuccess()) {
            Map<String, Object> returnData = (Map<String, Object>) invalidResult.getReturnData();
            List<Long> successExpIds = (List<Long>) returnData.get("successExpIds");

            if (successExpIds.contains(expId)) {
                // 档案自动失效成功
                return ApiResult.success(ResManager.loadKDString("人才档案自动失效成功。",
                        "MsgSubApplicationService_25",
                        "tdc-tlmg-business", new Object[0]));
            } else {
                Map<String, List<Long>> failInfo = (Map<String, List<Long>>) returnData.get("failInfo");
                // 存在在途业务导致档案自动失效失败
                List<Long> existUnderwayBusinessExpIds = failInfo.get("existUnderwayBusinessExpIds");

                // In-progress business is queried again for the employee to list where it sits. An
                // employee missing from the map yields the prefix text alone.
                if (existUnderwayBusinessExpIds.contains(expId)) {
                    Map<Long, List<String>> inUnderWayMap = talentManageApplicationService.getInUnderWayData(Sets.newHashSet(employeeId));
                    List<String> list = inUnderWayMap.getOrDefault(employeeId, new ArrayList<>());
                    String inUnderWayReason = getInUnderWayReason(list);
                    return ApiResult.fail(inUnderWayReason);
                }
                List<Long> needUpgradeExpIds = failInfo.get("needUpgradeExpIds");
                if (needUpgradeExpIds.contains(expId)) {
                    return ApiResult.fail(ResManager.loadKDString("人才档案数据异常，请先前往调度中心_调度计划，执行定时任务【人才档案关联表数据升级调度计划】。",
                            "MsgSubApplicationService_32",
                            "tdc-tlmg-business", new Object[0]));
                }
                // Unlike in updateTalentFile, the unprocessed check here comes after the underway
                // and upgrade checks, so those two failures take precedence over the no-change
                // success.
                List<Long> unProcessedExpIds = failInfo.get("unProcessedExpIds");
                if (unProcessedExpIds.contains(expId)) {
                    return ApiResult.success(ResManager.loadKDString("无需处理。",
                            "MsgSubApplicationService_35",
                            "tdc-tlmg-business", new Object[0]));
                }
                List<Long> certExceptExpIds = failInfo.get("certExceptExpIds");

                if (certExceptExpIds.contains(expId)) {
                    return ApiResult.fail(ResManager.loadKDString("因人才发展许可异常，人才档案自动失效失败。",
                            "MsgSubApplicationService_39",
                            "tdc-tlmg-business", new Object[0]));
                }
            }
        }
        // 档案失效失败
        return ApiResult.fail(ResManager.loadKDString("人才档案失效失败。",
                "MsgSubApplicationService_29",
                "tdc-tlmg-business", new Object[0]));
    }


    /**
     * Hire: when the rule engine matched, the new record's same-BU file is updated if it exists
     * and created otherwise.
     */
    private ApiResult handleHireOnBoard(Long newDepEmpId, Long newEmployeeId, String msgSubNo) {
        ApiResult apiResult = preAction(newDepEmpId, newEmployeeId, msgSubNo);
        if (!apiResult.getSuccess()) return apiResult;
        Map<String, Object> data = (Map<String, Object>) apiResult.getData();
        boolean matchResult = (boolean) data.get("matchResult");
        long newExpId = (long) data.get("empPosOrgRelId");
        if (matchResult) {
            // 满足人才档案要求
            // 4、新任职经历是否有同 BU 下人才档案
            HRMServiceResult checkResult = fileService.checkSameBuTalentFileByEmpPosOrgRel(Collections.singletonList(newExpId));
            // A failed check returns the file service's own message rather than a localized one.
            if (!checkResult.isSuccess()) {
                return ApiResult.fail(checkResult.getMessage());
            }
            Map<String, Object> checkResultData = (Map<String, Object>) checkResult.getReturnData();
            List<Long> existFileIds = (List<Long>) checkResultData.get("existTalentFileExpIds");
            List<Long> notExistFileIds = (List<Long>) checkResultData.get("notExistTalentFileExpIds");

            // An id in neither list gives the generic processing failure.
            if (existFileIds.contains(newExpId)) {
                // 人才档案已存在，进行更新
                return updateTalentFile(newExpId);
            } else if (notExistFileIds.contains(newExpId)) {
                // 人才档案不存在，进行创建
                return createTalentFile(newExpId);
            } else {
                // 返回未知错误
                return ApiResult.fail(ResManager.loadKDString("处理失败。",
                        "MsgSubApplicationService_18",
                        "tdc-tlmg-business", new Object[0]));
            }
        } else {
            // 不满足人才档案要求
            String msg = ResManager.loadKDString("不满足人才档案范围设置，无需处理人才档案。",
                    "MsgSubApplicationService_34",
                    "tdc-tlmg-business", new Object[0]);
            // A record outside the file scope is a failure here, whereas an unknown category in
            // changeInPerService is a success.
            return ApiResult.fail(msg);
        }
    }

    /**
     * 调动前的任职经历：满足人才档案范围且存在同 BU 下人才档案时，将该人才档案失效
     */
    private ApiResult handleBeforeTransfer(Long oldDepEmpId, Long oldEmployeeId, String msgSubNo) {
        // 2.1、异动反生效
        ApiResult apiResult = preAction(oldDepEmpId, oldEmployeeId, msgSubNo);
        // Before transfer, run on the old record. A non-matching rule fails; a matching rule with
        // a same-BU file invalidates that file; a matching rule with no such file succeeds with
        // nothing to do.
        if (!apiResult.getSuccess()) return apiResult;
        Map<String, Object> data = (Map<String, Object>) apiResult.getData();
        boolean matchResult = (boolean) data.get("matchResult");
        long oldExpId = (long) data.get("empPosOrgRelId");

        // 1、旧任职经历是否有同 BU 下人才档案
        HRMServiceResult checkResult = fileService.checkSameBuTalentFileByEmpPosOrgRel(Collections.singletonList(oldExpId));
        // The same-BU check runs before matchResult is tested, so a check failure is reported even
        // for an out-of-scope record.
        if (!checkResult.isSuccess()) {
            return ApiResult.fail(checkResult.getMessage());
        }
        Map<String, Object> checkResultData = (Map<String, Object>) checkResult.getReturnData();
        List<Long> existFileIds = (List<Long>) checkResultData.get("existTalentFileExpIds");

        if (matchResult) {
            // 满足人才档案要求
            if (existFileIds.contains(oldExpId)) {
                // 人才档案已存在，进行失效
                return invalidTalentFile(oldExpId, oldEmployeeId);
            }
            // 不存在，忽略
            String msg = ResManager.loadKDString("因员工当前无生效中的人才档案，无需失效人才档案。",
                    "MsgSubApplicationService_24",
                    "tdc-tlmg-business", new Object[0]);
            // Having nothing to invalidate is a success, so an old record without a file does not
            // fail the combined transfer result.
            return ApiResult.success(msg);
        } else {
            // 不满足人才档案要求
            String msg = ResManager.loadKDString("不满足人才档案范围设置，无需处理人才档案。",
                    "MsgSubApplicationService_34",
                    "tdc-tlmg-business", new Object[0]);
            return ApiResult.fail(msg);
        }
    }

    /**
     * 调动后的任职经历：满足人才档案范围时，更新已存在的人才档案或创建新的人才档案
     */
    private ApiResult handleAfterTransfer(Long newDepEmpId, Long newEmployeeId, String msgSubNo) {
        // 2.2、异动生效
        ApiResult apiResult = preAction(newDepEmpId, newEmployeeId, msgSubNo);
        // After transfer: the same decisions as handleHireOnBoard, except that the same-BU check
        // runs before matchResult is tested.
        if (!apiResult.getSuccess()) return apiResult;
        Map<String, Object> data = (Map<String, Object>) apiResult.getData();
        boolean matchResult = (boolean) data.get("matchResult");
        long newExpId = (long) data.get("empPosOrgRelId");

        HRMServiceResult checkResult = fileService.checkSameBuTalentFileByEmpPosOrgRel(Collections.singletonList(newExpId));
        if (!checkResult.isSuccess()) {
            return ApiResult.fail(checkResult.getMessage());
        }
        Map<String, Object> checkResultData = (Map<String, Object>) checkResult.getReturnData();
        List<Long> existFileIds = (List<Long>) checkResultData.get("existTalentFileExpIds");
        List<Long> notExistTalentFileExpIds = (List<Long>) checkResultData.get("notExistTalentFileExpIds");

        if (matchResult) {
            // 满足人才档案要求
            if (existFileIds.contains(newExpId)) {
                // 人才档案已存在，进行更新
                return updateTalentFile(newExpId);
            } else if (notExistTalentFileExpIds.contains(newExpId)){
                // 人才档案不存在，进行创建
                return createTalentFile(newExpId);
            } else {
                // 返回未知错误
                return ApiResult.fail(ResManager.loadKDString("处理失败。",
                        "MsgSubApplicationService_18",
                        "tdc-tlmg-business", new Object[0]));
            }
        } else {
            // 不满足人才档案要求
            String msg = ResManager.loadKDString("不满足人才档案范围设置，无需处理人才档案。",
                    "MsgSubApplicationService_34",
                    "tdc-tlmg-business", new Object[0]);
            // Out of scope is a failure, which in a transfer also makes the combined result fail.
            return ApiResult.fail(msg);
        }
    }

    /**
     * 员工离职时把对应的人才档案失效
     */
    private ApiResult handleEmployeeTurnOver(Long oldDepEmpId, Long oldEmployeeId, String msgSubNo) {
        // Turnover: preAction must succeed, which needs a position record, a business unit and a
        // rule, but its matchResult is not used here.
        ApiResult apiResult = preAction(oldDepEmpId, oldEmployeeId, msgSubNo);
        if (!apiResult.getSuccess()) {
            return apiResult;
        }
        // 判断员工在人才管理中是否存在没有完成的业务数据，若存在则不允许失效
        if (fileService.isExistEnableFile(oldEmployeeId)) {
            // Only employees with an enabled file are checked for in-progress talent-management
            // business.
            Map<Long, List<String>> inUnderWayMap = talentManageApplicationService.getInUnderWayData(Sets.newHashSet(oldEmployeeId));
            LOG.info("handleEmployeeTurnOver###underWayFilterSet:{}", inUnderWayMap);
            // An empty map means nothing blocks, so the transactional overload performs the
            // termination.
            if (CollectionUtils.isEmpty(inUnderWayMap)) {
                return handleEmployeeTurnOver(oldEmployeeId);
            } else {
                // A non-empty map still blocks even without this employee's key; the reason then
                // lists nothing after its prefix.
                List<String> list = inUnderWayMap.getOrDefault(oldEmployeeId, new ArrayList<>());
                String inUnderWayReason = getInUnderWayReason(list);
                return ApiResult.fail(inUnderWayReason);
            }
        } else {
            String msg = ResManager.loadKDString("因员工当前无生效中的人才档案，无需失效人才档案。",
                    "MsgSubApplicationService_24",
                    "tdc-tlmg-business", new Object[0]);
            // Having no enabled file is a success, since there is nothing to terminate.
            return ApiResult.success(msg);
        }
    }

    /**
     * Builds the blocking reason from the localized prefix followed by each place numbered from 1.
     * For example, ["A", "B"] gives the prefix plus "1、A 2、B " with a trailing space, and an empty
     * list gives the prefix only.
     */
    private String getInUnderWayReason(List<String> list) {
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("因员工有在途的人才管理业务，人才档案自动失效失败。在途业务详见如下路径：",
                "MsgSubApplicationService_27",
                "tdc-tlmg-business", new Object[0]));

        for (int i = 0; i < list.size(); i++) {
            sb.append(i + 1).append("、").append(list.get(i)).append(" ");
        }
        return sb.toString();
    }

    /**
     * Fills messageBody in place from the change record found by recordId, which must be a Long
     * because of the cast. Returns null when this worked, or a failure that changeInPerService
     * returns at once.
     */
    private ApiResult buildMessageBody(Map<String, Object> messageBody) {
        Map<String, Object> returnData = externalService.getPerIdByChgCategoryId((Long) messageBody.get("recordId"));
        // The lookup counts as successful only when the map is non-empty and its success flag is
        // true. The details are nested as data inside data: a list of maps keyed by entity name.
        if (!CollectionUtils.isEmpty(returnData) && (Boolean) returnData.get("success")) {
            Map<String, Object> data = (Map<String, Object>) returnData.get("data");
            LOG.info("tlmg-getPerIdByChgCategoryId:{}", data);
            List<Map<String, Map<String, Object>>> chgDetailList = (List<Map<String, Map<String, Object>>>) data.get("data");
            // Each detail may carry an hrpi_employee map, an hrpi_depemp map or both, and a later
            // detail overwrites keys written by an earlier one.
            chgDetailList.forEach(chgDetail -> {
                Map<String, Object> empMap = chgDetail.get("hrpi_employee");
                Map<String, Object> depMap = chgDetail.get("hrpi_depemp");
                if (!CollectionUtils.isEmpty(empMap)) {
                    Object value = empMap.get("boid");
                    // A non-zero employee boid is written as both the old and the new employee id,
                    // so every handler, whichever side it uses, sees the same employee. A missing
                    // or zero boid leaves both keys unset, and the default of 0 applies later.
                    if (!Objects.isNull(value) && (Long) value != 0) {
                        messageBody.put("newEmployeeId", value);
                        messageBody.put("oldEmployeeId", value);
                    }
                }
                if (!CollectionUtils.isEmpty(depMap)) {
                    String depEmpChgMode = (String) depMap.get("chgmode");
                    // chgmode "2" fills oldDepEmpId and "0" fills newDepEmpId from the depemp
                    // boid; any other mode writes nothing.
                    switch (depEmpChgMode) {
                        case "2":
                            messageBody.put("oldDepEmpId", depMap.get("boid"));
                            break;
                        case "0":
                            messageBody.put("newDepEmpId", depMap.get("boid"));
                            break;
                    }
                }
            });
            LOG.info("tlmg-messageBody:{}", messageBody);
        } else {
            LOG.error("Changed-transaction-records-cannot-be-queried-by-recordId,errorMsg:{}", returnData == null ? null : returnData.get("errorMsg"));
            return ApiResult.fail(ResManager.loadKDString("查询人事事务变动记录信息失败。", "MsgSubApplicationService_3",
                    "tdc-tlmg-business", new Object[0]));
        }
        // null tells changeInPerService to continue processing.
        return null;
    }

    /**
     * Terminates the employee's talent file in one transaction. It updates the talent management
     * list, terminates the file against the current relation record, and then releases licenses
     * held by the employee's persons.
     */
    private ApiResult handleEmployeeTurnOver(Long oldEmployeeId) {

        ApiResult apiResult = new ApiResult();

        // The steps inside the try commit or roll back together when the handle is closed in the
        // finally block.
        TXHandle txhandle = TX.required();
        try {
            // This runs first, so a later step that throws rolls this update back as well.
            talentManageApplicationService.updateTalentManageList(Lists.newArrayList(oldEmployeeId), "2");
            // Only the current version of the employee's relation record is fetched, with the
            // fields that terminateFile receives.
            DynamicObject empEnDy = hrService.empEntRelQueryOneByFilter("id,employee.id,laborreltype.id,laborrelstatus.id",
                    new QFilter("employee", "=", oldEmployeeId), new QFilter("iscurrentversion", "=", "1"));

            // The returned result is the termination result, unless a later step throws: then
            // everything is rolled back and a failure is returned.
            apiResult = fileService.terminateFile(oldEmployeeId, empEnDy);

            // 根据员工查询对应的人员
            List<Map<String, Object>> listEmployees = hrApplicationService.listEmployees(Lists.newArrayList(oldEmployeeId));
            // Each employee row is mapped to its person id; if there are no rows, the list is
            // empty and no license is released.
            List<Long> listPersons = listEmployees.stream().map(map -> (Long) map.get("person")).collect(Collectors.toList());

            if (!CollectionUtils.isEmpty(listPersons)) {
                // 释放人员占用的许可
                TDCSCertCommonHelper.releaseCertByPersonId("250E313JJAPH", "tlmg_talentfile", listPersons);
            }

        } catch (Exception exc) {
            // Any exception marks the transaction for rollback and returns its message; the
            // finally block still closes the handle.
            LOG.error(exc);
            // 异常时回滚事务
            txhandle.markRollback();
            return ApiResult.fail(exc.getMessage());
        } finally {
            //提交事务
            txhandle.close();
        }

        // Returns terminateFile's result. Only a thrown exception takes the rollback path.
        return apiResult;

    }

}

/*
 * Carries the progress and outcome of a batch run through plain getters and setters, with no logic
 * of its own.
 */
package kd.tdc.tlmg.bussiness.domain.roster.entity;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 批量处理进度
 */
public class RosterProgressInfo {
    /**
     * 总数
     */
    private int total;
    /**
     * 开始时间
     */
    private Date startDate;
    /**
     * 状态：0 开始，1 处理中，2 完成
     */
    private int status;
    /**
     * 已处理数
     */
    private int finish;
    /**
     * Counts of employees that succeeded and failed; nothing here keeps them in step with finish
     * or total.
     */
    private int success;
    private int fail;
    /**
     * 成功的员工id
     */
    private Set<Long> successDetail;
    /**
     * 失败明细：错误编码 -> 失败员工（id、number、name）
     */
    private Map<String, List<Map<String, Object>>> failDetail;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public Set<Long> getSuccessDetail() {
        return successDetail;
    }

    /**
     * Stores the given set itself, not a copy, as the map setter below does too.
     */
    public void setSuccessDetail(Set<Long> successDetail) {
        this.successDetail = successDetail;
    }

    public Map<String, List<Map<String, Object>>> getFailDetail() {
        return failDetail;
    }

    /**
     * Returns the same map as getFailDetail; setFailDetailMap is the only setter of that field.
     */
    public Map<String, List<Map<String, Object>>> getFailDetailMap() {
        return failDetail;
    }

    public void setFailDetailMap(Map<String, List<Map<String, Object>>> failDetailMap) {
        this.failDetail = failDetailMap;
    }
}

// Stand-in for the host platform's kd.hr.hbp.common.mservice.HRMServiceResult: success flag, data and message of a service call.
package kd.hr.hbp.common.mservice;

public class HRMServiceResult {

    private final boolean success;
    private final Object returnData;
    private final String message;

    private HRMServiceResult(boolean success, Object returnData, String message) {
        this.success = success;
        this.returnData = returnData;
        this.message = message;
    }

    public static HRMServiceResult success(Object returnData) {
        return new HRMServiceResult(true, returnData, null);
    }

    public static HRMServiceResult fail(String message) {
        return new HRMServiceResult(false, null, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getReturnData() {
        return returnData;
    }

    public String getMessage() {
        return message;
    }
}

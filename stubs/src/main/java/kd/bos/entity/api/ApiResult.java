// Stand-in for the host platform's kd.bos.entity.api.ApiResult: success flag, data and message of an API call.
package kd.bos.entity.api;

public class ApiResult {

    private boolean success;
    private Object data;
    private String message;

    public ApiResult() {
    }

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message) {
        ApiResult result = new ApiResult();
        result.success = false;
        result.message = message;
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * Defines an unchecked exception tagged with one ErrorEnum entry. Callers read the entry's numeric
 * code back through getErrorCode, and the entry's text starts the exception message.
 */
package com.cyrenex.android.common.exception;

/**
 * 异常表
 **/
@SuppressWarnings("unused")
public class WzException extends RuntimeException {
    private ErrorEnum mErrorEnum;


    /**
     * Each entry pairs a distinct code, 1 to 23 in declaration order, with a default message.
     */
    public enum ErrorEnum {
        ERROR_UNKNOWN(1, "未知的错误"),
        ERROR_NETWORK(2, "无法访问网络"),
        ERROR_SERVER(3, "服务端返回错误"),

        ERROR_FAILURE_AUTH(4, "鉴权失败"),
        ERROR_INVALID_PARAMETER(5, "无效的参数"),
        ERROR_SDK_UPGRADE_REQUIRED(6, "SDK版本过低需要升级"),
        ERROR_SDK_SETTING_NOT_INITIALIZED(7,"WzSdkSetting未初始化"),
        ERROR_WZ_LOCATION_MANAGER_CLOSED(8, "WzLocationManager已关闭"),
        ERROR_UNKNOWN_RTCM_FORMAT(9,"未知的RTCM格式，RTCM格式必须为RTCM2或RTCM3"),
        ERROR_CLOSED_GPS(10, "GPS没有打开"),
        ERROR_MOCK_LOCATION_NOT_ALLOWED(11, "Mock位置不被允许"),
        ERROR_DOWNLOAD(12, "下载文件失败"),
        ERROR_BLUETOOTH(13, "无法访问蓝牙"),

        ERROR_NTRIP_ACCOUNT(14,"Ntrip账号为空"),
        ERROR_MAX_NTRIP_USER_NUM_ERROR(15,"POP用户下面的账号数已达到最高值"),
        ERROR_POP_USER_NOT_EXIST_WITH_APP_ID(16,"POP用户下没有此应用ID"),
        ERROR_TRACK_ID_NO_EXIT(17,"传入的Track ID 不存在"),
        ERROR_WAYPOINT(18,"Waypoint数据为空"),
        ERROR_APPKEY(19,"AppKey为空"),
        ERROR_EXECUTE_EXCEPTION(20,"获取数据异常"),
        ERROR_TIMEOUT_EXCEPTION(21,"获取数据超时"),
        ERROR_GETDATA_FAILED(22,"获取数据失败"),
        ERROR_GETCONFIG_FAILED(23,"获取配置数据失败");

        public int  code;
        public String message;

        ErrorEnum(int code, String message){
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Both shorter constructors pass null down, so the message is just the enum text and there is
     * no cause.
     */
    public WzException(ErrorEnum errorEnum) {
        this(errorEnum, null);
    }

    public WzException(ErrorEnum errorEnum, String message) {
        this(errorEnum, message,null);
    }

    /**
     * errorEnum must be non-null, since its message is read in the super call. Detail text follows
     * the enum text: ERROR_APPKEY with "empty key" gives the enum message plus " - empty key" and
     * code 19, while a null detail leaves only the enum text.
     */
    public WzException(ErrorEnum errorEnum, String errorMessage, Throwable cause) {

        super( errorMessage == null ? errorEnum.message:errorEnum.message + " - " + errorMessage, cause);
        mErrorEnum = errorEnum;
    }

    public int getErrorCode() {
        return mErrorEnum.code;
    }
}

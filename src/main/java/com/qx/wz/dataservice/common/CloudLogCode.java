/*
 * Defines numeric event and failure codes for cloud logging, grouped by subsystem into
 * hundred-wide ranges, and each carries an optional default message. getCloudLog turns a stored
 * int back into its constant by scanning values(), so a code read back from a log can be matched
 * to its meaning. The shown codes are all distinct. Ranges are not dense: some numbers inside a
 * group (902, 1303, 1602, 1614) and the whole 500 and 1200 blocks have no constant, and a lookup
 * of any of them yields null.
 */
package com.qx.wz.dataservice.common;

public enum CloudLogCode {
    /**
     * 200 ~ 299 , diff服务相关
     */
    DIFF_SERVICE_START(200, null),
    DIFF_REQUEST_RTCM_ERROR(201, null),
    DIFF_REMOVE_RTCM_ERROR(202, null),
    DIFF_SERVICE_STOP(203, null),
    DIFF_ALGORITHM_START(204, null),
    DIFF_ALGORITHM_PROCESS_ERROR(205, null),
    DIFF_ALGORITHM_CONNECTING_NTRIP(206, null),
    DIFF_ALGORITHM_CONNECTED_NTRIP(207, null),
    DIFF_ALGORITHM_STOP(208, null),
    DIFF_ALGORITHM_WRITE_NTRIP(209 , null),
    DIFF_ALGORITHM_SENDGGA(210 , null),
    DIFF_ALGORITHM_SERVICE_CLOSE(211 , null),
    DIFF_ALGORITHM_TO_NTRIP_ONCE_FINISH(212 , null),
    DIFF_ALGORITHM_CLOSE_SOCKET(213 , null),

    /**
     * 300 ~ 399, 蓝牙连接 ＆ 断开相关
     */
    BLUE_TOOTH_CONNECTING_BY_USER(300, null),                // 用户连接蓝牙
    BLUE_TOOTH_CONNECTED_BY_USER(301, null),                 // 用户连接蓝牙成功
    BLUE_TOOTH_DISCONNECTING_BY_USER(302, null),                 // 用户断开蓝牙
    BLUE_TOOTH_DISCONNECTED_BY_USER(303, null),
    BLUE_TOOTH_RECONNECTING_BY_SYS(304, null),                // 系统重连中
    BLUE_TOOTH_CONNECTED_BY_SYS(305, null),                   // 系统重连成功
    BLUE_TOOTH_DISCONNECTED_BY_BOX(306, null),                // 蓝牙主板断开连接
    BLUE_TOOTH_SCAN_BY_SYS(307, null),

    /**
     * 400 ~ 499, ntrip 相关
     */
    NTRIP_ICY_200_OK(400, null),
    NTRIP_SOURCETABLE_200_OK(401, null),
    NTRIP_UNAUTHORIZED(402, null),                              // 用户名或密码错误
    NTRIP_UNKNOWN_ERROR(403, null),
    NTRIP_OBJECT_CREATE(404, null),
    NTRIP_THREAD_START(405, null),
    NTRIP_THREAD_FINISH(406, null),
    NTRIP_TRY_CONNECT(407, null),
    NTRIP_ALREADY_CONNECT(408, null),
    NTRIP_SEND_NTRIPV1(409, null),
    NTRIP_TIMEOUT(410, null),
    NTRIP_TIMEOUT_ALREADY_CLOSE(411, null),
    NTRIP_TIMEOUT_MANYTIMES(412, null),
    NTRIP_ONCE_READFINISH(413, null),
    NTRIP_FINILLY_CLOSE(414, null),
    NTRIP_SENDGGA(415, null),
    NTRIP_START(416, null),
    NTRIP_STOP(417, null),
    /**
     * These four NTRIP entries are the first to carry a default message; every earlier constant
     * passes null, so callers of getMsg must handle a missing message.
     */
    NTRIP_RUNTIME_ERROR(418, "Ntrip runtime exception"), // 代码运行异常
    NTRIP_IO_ERROR(419, "Ntrip io exception."), // io异常
    NTRIP_SEND_GGA_FAILURE(420, "Send GGA failure."), // 发送GGA失败
    NTRIP_WIRTE_IO_ERROR(421, "Ntrip wirte io error"), // ntrip 写入异常

    /**
     * 600 ~ 699, 网络状态相关
     */
    NET_WORK_ERROR(600, null),

    /**
     * 700 ~ 799, LocationManager相关
     */
    LOCATION_MANAGER_START(700, null),
    LOCATION_MANAGER_STOP(701, null),

    /**
     * 800 ~ 899, 软件生命周期相关
     */
    APPLICATION_START(800, null),           //打开软件
    APPLICATION_STOP(801, null),            //关闭软件
    UPLOAD_TRACK_FAILURE(802,"upload track failure"),

    /**
     * 900 ~ 999, RTCM 相关
     */
    RTCM_CREATE(900, null),                            // RTCM服务新建
    RTCM_REQUESTUPDATE(901, null),                       // RTCM服务请求Update
    RTCM_SENDGGA(903, null),
    RTCM_REMOVEUPDATE(904, null),                       // RTCM服务移除Update
    RTCM_CLOSE(905, null),                            // RTCM服务关闭
    RTCM_SERVERCONFIG(906, null),                     // RTCM服务器配置
    RTCM_SERVERTRACK(907, null),
    RTCM_SERVERUSER(908, null),
    RTCM_REQUESTMANYTIME(909, null),
    RTCM_MAX_USER(910, null),
    RTCM_NO_USER(911, null),

    /**
     * 1000~1099 Track相关
     */
    SAVE_TRACK_FAILURE(1000, "保存Track失败"),

    /**
     * 1100~1199 track SDK云端服务
     */
    CLOUD_TRACK_SDK_START(1100, "Cloud track sdk start."),
    SET_SIMPLIFY_FAILURE(1101, null),
    SET_STORE_FAILURE(1102, null),
    GET_CONFIG_FAILURE(1103,null),
    CREATE_ENTITY_FAILURE(1104,null),
    DELETE_ENTITY_FAILURE(1105,null),
    UPDATE_ENTITY_FAILURE(1106,null),
    QUERY_ENTITY_FAILURE(1107,null),
    QUERY_ENTITIES_FAILURE(1108,null),
    QUERY_ALL_ENTITIES_FAILURE(1109,null),
    ADD_POINT_FAILURE(1110,null),
    ADD_POINTS_FAILURE(1111,null),
    QUERY_POINTS_FAILURE(1112,null),
    LOCATE_POSITION_FAILURE(1113,null),
    SETTING_DATA_COLLECTING_CONFIG_FAILURE(1114,null),

    /**
     * 1300~1399 形变监控SDK
     */
    DEF_MONITOR_SDK_START(1300,"DefMonitor sdk start."),
    ADD_BUILDING_FAILURE(1301,"add building failure"),                       //新增建筑物
    QUERY_BUILDING_BY_ID_FAILURE(1302,"query Building By Id failure"),       //query建筑物By id
    QUERY_BUILDINGS_FAILURE(1304,"query Buildings failure"),                 //query建筑物
    DELETE_BUILDING_BY_ID_FAILURE(1305,"delete Building By Id failure"),     //delete建筑物by id
    UPDATE_BUILDING_FAILURE(1306,"update Building failure"),                 //update建筑物
    ADD_MONITORPOINT_FAILURE(1307,"add MonitorPoint failure"),
    GET_MONITORPOINT_BY_ID_FAILURE(1308,"get MonitorPoint By Id failure"),
    GET_MONITORPOINTS_BY_BUILDINGID_FAILURE(1309,"get MonitorPoints By BuildingId failure"),
    UPDATE_MONITORPOINT_FAILURE(1310,"update MonitorPoint failure"),
    DELETE_MONITORPOINT_BY_ID_FAILURE(1311,"delete MonitorPoint By Id failure"),
    GET_RECORDS_BY_BUILDINGID_FAILURE(1312,"get Records ByBuilding Id failure"),
    GET_RECORDS_BY_POINTID_FAILURE(1313,"get Records By PointId failure"),
    ADD_ORGANIZATION_FAILURE(1314,"add Organization failure"),               //新增组织
    QUERY_ORGANIZATION_BYID_FAILURE(1315,"query Organization By Id failure"),//query组织By id
    QUERY_ORGANIZATIONS_FAILURE(1316,"query Organizations failure"),         //query组织
    DELETE_ORGANIZATION_BYID_FAILURE(1317,"delete Organization failure By Id "),//delete组织by id
    UPDATE_ORGANIZATION_FAILURE(1318,"update Organization failure"),         //update组织

    /**
     * 1600~1699 Tahiti 相关
     */
    TAHITI_APP_START(1600,"Tahiti APP Start"),
    INITIAL_SECURITY_SDK(1601,"Initial Security SDK"),
    BEGIN_VERSION_CHECK(1603, "Begin Version Check"),
    VERSION_CHECK_FAILURE(1604, "Version Check Failure"),

    BEGIN_DOWNLOAD_TAHITI(1605, "Begin Download Tahiti"),
    DOWNLOAD_TAHITI_FAILURE(1606, "Download Tahiti Failure"),

    BEGIN_STOP_RTCM(1609, "Begin Stop RTCM"),
    STOP_RTCM_FAILURE(1610, "Stop RTCM Failure"),

    BEGIN_INSTALL_TAHITI(1611, "Begin Install Tahiti"),
    INSTALL_TAHITI_FAILURE(1612, "Install Tahiti Failure"),

    BEGIN_OPEN_SERIAL_PORT(1613, "BEGIN OPEN SERIAL PORT"),
    OPEN_SERIAL_PORT_FAILURE(1615, "Open Serial PORT Failure"),

    /**
     * Declared after 1615 although its code is 1607. values() and ordinal() follow declaration
     * order, not numeric order, so code that sorts or indexes by ordinal will not see the codes
     * ascending within this group.
     */
    BEGIN_START_RTCM(1607, "Begin Start RTCM"),
    START_RTCM_FAILURE(1608, "Start RTCM Failure"),

    /**
     * 1700~1799 Find Food 应用
     */
    START_FIND_FOOD_APP(1700, "Start Find Food App."),
    APP_VERSION_CHECK_FAILURE(1701, "Fail to check app version."),
    APP_DOWNLOAD_INFO(1702, ""),
    APP_DOWNLOAD_FAILURE(1703, "Fail to download find food app."),
    CHECK_GPS_STATUS_FAILURE(1704, "Fail to check GPS status."),
    APP_CREATE_TRACK_FAILURE(1705, "Fail to create track for find food app."),
    APP_RE_GEOCODE_SEARCH_FAILURE(1706, "Fail to re-geocode search.");


    /**
     * The key that getCloudLog matches on; it is independent of ordinal(), so reordering constants
     * does not change stored codes.
     */
    private int code;

    /**
     * Default text for the code. It is null for most constants, and APP_DOWNLOAD_INFO holds an
     * empty string rather than null.
     */
    private String msg;

    CloudLogCode(int code, String msg){
        this.code = code;
        this.msg = msg;
    }

    /**
     * Linear scan over a fresh values() array on each call, so the cost grows with the constant
     * count. It returns the first constant in declaration order whose code equals the argument.
     * For example, 1607 yields BEGIN_START_RTCM. If a duplicate code were ever added, the later
     * constant could never be found this way.
     */
    public static CloudLogCode getCloudLog(int code) {
        CloudLogCode[] codes = CloudLogCode.values();

        for (CloudLogCode cloudLogCode : codes) {
            if (code == cloudLogCode.getCode())
                return cloudLogCode;
        }

        // No constant has this code, for example 902 or 500. Callers must null-check before
        // calling getCode or getMsg.
        return null;
    }

    public final int getCode() {
        return code;
    }

    public final String getMsg() {
        return msg;
    }
}

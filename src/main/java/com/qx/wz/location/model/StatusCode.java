package com.qx.wz.location.model;

/**
 * Module's status code.
 */
public enum StatusCode {
    /**
     * fromCode returns INVALID (-1) for any code that no constant matches.
     */
    INVALID(-1),
    NORMAL(0),

    /*
     * jimu
     * */
    QXWZ_STATUS_PDR_STARTING(8000),            /*! jimu pdr starting. */
    /**
     * Jimu codes run from 8000 to 8018.
     */
    QXWZ_STATUS_NO_GPS_PERMISSION(8001),       /*! jimu no gps permission. */
    QXWZ_STATUS_NO_SENSOR_PERMISSION(8002),    /*! jimu no sensor permission. */
    QXWZ_STATUS_NO_SD_WRITE_PERMISSION(8003),  /*! jimu no sd write permission. */
    QXWZ_STATUS_GET_GPS_LOCATION(8004),        /*! jimu gps location granted. */
    QXWZ_STATUS_NO_GPS_LOCATION(8005),         /*! jimu no gps location. */
    QXWZ_STATUS_NO_SENSOR_ACCELEROMETER(8006), /*! jimu no sensor accelerometer. */
    QXWZ_STATUS_NO_SENSOR_MAGNETIC_FIELD(8007),/*! jimu no sensor magnetic field. */
    QXWZ_STATUS_NO_SENSOR_GYROSCOPE(8008),     /*! jimu no sensor gyroscope. */
    QXWZ_STATUS_PDR_STARTED_SUCCESS(8009),     /*! jimu pdr started successfully. */
    QXWZ_STATUS_PDR_STARTED_FAIL(8010),        /*! jimu pdr started failed. */
    QXWZ_STATUS_PDR_CLOSE_SUCCESS(8011),       /*! jimu pdr closed successfully. */
    QXWZ_STATUS_PDR_CLOSE_FAIL(8012),          /*! jimu pdr closed failed. */
    QXWZ_STATUS_SERVICE_REGISTER_FAILED(8013), /*! service register failed. */
    QXWZ_STATUS_VDR_CLOSE_SUCCESS(8014),       /*! jimu vdr closed successfully. */
    QXWZ_STATUS_VDR_CLOSE_FAIL(8015),          /*! jimu vdr closed failed. */
    QXWZ_STATUS_VDR_STARTED_SUCCESS(8016),     /*! jimu vdr started successfully. */
    QXWZ_STATUS_VDR_STARTED_FAIL(8017),        /*! jimu vdr started failed. */
    QXWZ_STATUS_VDR_STARTING(8018),            /*! jimu vdr starting. */

    /*
    * asdk
    * */
    QXWZ_STATUS_APPKEY_IDENTIFY_FAILURE(1002),                /*! Appkey has not passed authentication successfully */
    /**
     * Cloud SDK codes share the 1002–2008 range and do not overlap the module ranges below.
     */
    QXWZ_STATUS_APPKEY_IDENTIFY_SUCCESS(1003),                /*! Appkey has passed authentication successfully */
    QXWZ_STATUS_NETWORK_UNAVAILABLE(1004),                    /*! Network unavailable */
    QXWZ_STATUS_GPS_NOT_OPENED(1005),                         /*! GPS is not opened on the devices */
    QXWZ_STATUS_ILLEGAL_APP_KEY(1015),                        /*! Illegal App Key */
    QXWZ_STATUS_SDK_INTERNAL_ERROR(1020),                     /*! SDK internal error */
    QXWZ_STATUS_SIGNATURE_LOAD_FAILED(1021),                  /*! Signature load failed */
    QXWZ_STATUS_OPENAPI_SYSTEM_ERROR(2008),                   /*! Cloud service system error */

    /**
     * Diff module
     */
    DIFFINITSUCCESS(101),	//初始化成功
    /**
     * Diff module codes are 101–137; BaseLocationEngine reports STARTALREADSTART, STOPNOINIT,
     * DESTORYNOINIT and RESULTNOTINIT from this block.
     */
    DIFFSTARTSUCCESS(102),	//启动成功
    DIFFSTOPSUCCESS(103),	//停止成功
    DIFFDESTORY(104),	//释放成功
    DIFFLOG(115),   //点的日志状态
    INITFAIL(121),	//初始化失败
    STARTFAIL(122),  //启动错误
    STOPFAIL(123),	//停止出现问题
    DIFFRUNEXCEPTION(124),	//Diff 运行出现异常
    TIMEOUT(125), 	//网络超时
    URLWRONG(126),  //数据转换出错
    SERVERWRONG(127), //服务出错
    /**
     * This is separate from STARTNOINIT(220) in the inertial block; the two names differ by one
     * letter and have different codes.
     */
    STARTNOTINIT(128),  //start 前未init
    /**
     * This is separate from STARTALREADYSTART(221); BaseLocationEngine sends this one, 129.
     */
    STARTALREADSTART(129),  //已经启动了 不多次启动
    GPSDATAWRONG(130), //输入gps点有问题
    SERVERCRASH(131),//差分服务器crash
    CORRNO (132), //差分对应的基站无数据
    SATELESS(133), //星数过少
    SERVERDATAWRONG(134),//差分服务器返回数据有问题
    DESTORYNOINIT(135),  //destory前 没有init
    STOPNOINIT(136),  //stop 前 未init
    RESULTNOTINIT(137),   //未初始化状态下输出了结果


    /**
     * Inertial module
     */
    INERTIALINITSUCCESS(201),	//初始化成功
    /**
     * Inertial module codes are 201–250.
     */
    INERTIALSTARTSUCCESS(202),	//启动成功
    INERTIALSTOPSUCCESS(203),	//停止成功
    INERTIALDESTORY(204),	//释放成功
    INERTIALLOG(215),   //gpgga日志
    STARTNOINIT(220),  //start 前未init
    STARTALREADYSTART(221),  // 已经start
    INITPOSITIONFAIL(222), //设置初始点失败
    RUNEXCEPTION(223),   //运行出现异常
    GPSWRONG(224), //gps 输入点问题
    SENSORWRONG(225), //Sensor 数据问题
    RESULTNULL(226),	//结果出现为 null 或者 0 情况
    RESULTEXCEPTION(227),//结果解析出现异常
    IN_ILLEGALARGUMENTS(250),	//函数运行出现 IllegalArgumentsException 错误

    /**
     * Networklocation module
     */
    NETWORK_UNAVAILABLE(3027),

    /**
     * Drift
     */
    ST_DRIFT_ONCREATE(20001),
    /**
     * Lifecycle blocks start 25 apart: 20001, 20026, 20051, 20076, 20101, 20126, 20151, 20176,
     * 20201.
     */
    ST_DRIFT_ONSTART(20002),
    ST_DRIFT_ONSTOP(20003),
    ST_DRIFT_REALLYSTART(20004),
    ST_DRIFT_REALLYSTOP(20005),
    ST_DRIFT_ONDESTROY(20006),

    /**
     * 虚拟漂移
     */
    ST_DRIFTIMP_ONCREATE(20026),
    ST_DRIFTIMP_ONSTART(20027),
    ST_DRIFTIMP_ONSTOP(20028),
    ST_DRIFTIMP_REALLYSTART(20029),
    ST_DRIFTIMP_REALLYSTOP(20030),
    ST_DRIFTIMP_ONDESTROY(20031),
    /**
     * VDR
     */
    ST_VDR_ONCREATE(20051),
    ST_VDR_ONSTART(20052),
    ST_VDR_ONSTOP(20053),
    ST_VDR_REALLYSTART(20054),
    ST_VDR_REALLYSTOP(20055),
    ST_VDR_ONDESTROY(20056),
    /**
     * 虚拟VDR
     */
    ST_VDRIMP_ONCREATE(20076),
    ST_VDRIMP_ONSTART(20077),
    ST_VDRIMP_ONPAUSE(20078),
    ST_VDRIMP_ONDESTROY(20079),
    /**
     * PDR
     */
    ST_PDR_ONCREATE(20101),
    ST_PDR_ONSTART(20102),
    ST_PDR_ONSTOP(20103),
    ST_PDR_REALLYSTART(20104),
    ST_PDR_REALLYSTOP(20105),
    ST_PDR_ONDESTROY(20106),
    /**
     * 虚拟PDR
     */
    ST_PDRIMP_ONCREATE(20126),
    ST_PDRIMP_ONSTART(20127),
    ST_PDRIMP_ONPAUSE(20128),

    /**
     * 匹配
     */
    ST_MM_ONCREATE(20151),
    ST_MM_ONSTART(20152),
    ST_MM_ONSTOP(20153),
    ST_MM_REALLYSTART(20154),
    ST_MM_REALLYSTOP(20155),
    ST_MM_ONDESTROY(20156),
    ST_MM_SERVICERESULT(20157),      // 请求地图匹配匹配失败
    ST_MM_NEED_CONNECTSERVER(20158), // 联接地图匹配服务器失败
    ST_MM_LONG_SOCKET(20159),	        // 长连接状态异常
    ST_MM_SEND2SERVICE(20160),       // mm发送点异常
    ST_MM_PARSESERVICE(20161),       // 解析报文或转为WzLocation异常
    /**
     * 虚拟匹配
     */
    ST_MMIMP_ONCREATE(20176),
    ST_MMIMP_ONSTART(20177),
    ST_MMIMP_ONPAUSE(20178),
    ST_MMIMP_ONDESTROY(20179),
    /**
     * NMEA
     */
    ST_NMEAIMPL_ONCREATE(20201),
    ST_NMEAIMPL_ONSTART(20202),
    ST_NMEAIMPL_ONPAUSE(20203),
    /**
     * Codes 20300–20323 follow the NMEA lifecycle block and continue in one sequence across the
     * statistics and PDR entries.
     */
    ST_NMEA_RECEIVED(20300),
    ST_NMEA_FILTER_OUT(20301),
    ST_VDR_TS_DECREASE(20302),
    ST_NMEA_LOCATION_CHANGED(20303),
    ST_CONFIG_NOT_EXIST(20304),
    ST_CONFIG_STRING(20305),
    ST_DATASERVICE_INIT(20306),
    ST_EXTERNAL_VDR_SENSOR(20307),
    ST_EXTERNAL_NMEA_LOCATION(20308),
    ST_EXTERNAL_NMEA(20309),

    ST_STATISTICS_ENTERED(20310),
    ST_STATISTICS_CONFIG_RECEIVED(20311),
    ST_STATISTICS_INSERT_CLOSED(20312),
    ST_STATISTICS_INSERT_OPENED(20313),
    ST_STATISTICS_UPLOAD_READY(20314),
    ST_STATISTICS_RULEFILTER_CLOSED(20315),
    ST_STATISTICS_UPLOADED(20316),

    ST_PDR_TS_DECREASE(20317),
    ST_NMEA_PASSED(20318),
    ST_STATISTICS_TRACK_SAVED(20319),
    ST_SDK_START_FAILED(20320),
    ST_SERVICE_CONNECTED(20321),
    ST_CANNT_USE_INERTIAL(20322),
    ST_UPLOAD_NMEA(20323),
    /**
     * Native
     */
    NT_DRIFT_NMEA(21001),
    /**
     * VDR
     */
    NT_INIT_INITIAL_POSITION(21002),
    NT_INIT_SENSORS(21003),
    NT_ADD_SENSOR_EVENT(21004),
    NT_INERTIAL_DESTROY(21005),
    NT_GET_PEDESTRAINDEADRECKONING(21006),
    NT_INERTIAL_GET_VERSION(21007),
    NT_INERTIAL_SET_CONTEXT(21008),
    NT_SET_GPSPARAMS(21009),
    NT_INERTIAL_STOP(21010),
    NT_VDRPARACONFIG(21011),

    /*
    * 输出状态
    * */
    OUT_START_POINT(21500), //数据输出开始
    /**
     * The output kinds 21501–21504 lie between the start marker 21500 and the end marker 21550.
     */
    OUT_DRIFT(21501),   // 漂移
    OUT_VDR(21502),     // vdr
    OUT_PDR(21503),     // pdr
    OUT_MM(21504),      // 地图匹配
    OUT_END_POINT(21550), // 数据输出结束

    /**
     * 请求类型（使用nmea数据和惯导接口）
     */
    NET_VDR_GPTMP_CALLINERTIALSERVICE_OK(21600),
    /**
     * Request results come in OK/ERROR pairs, with the even code for OK: 21600/21601, 21602/21603,
     * and so on.
     */
    NET_VDR_GPTMP_CALLINERTIALSERVICE_ERROR(21601),
    NET_VDR_GPERROR_CALLINERTIALSERVICE_OK(21602),
    NET_VDR_GPERROR_CALLINERTIALSERVICE_ERROR(21603),
    NET_VDR_GPSYS_CALLINERTIALSERVICE_OK(21604),
    NET_VDR_GPSYS_CALLINERTIALSERVICE_ERROR(21605),
    NET_VDR_GPBAD_CALLINERTIALSERVICE_OK(21606),
    NET_VDR_GPBAD_CALLINERTIALSERVICE_ERROR(21607),
    NET_VDR_CALLINERTIALAUTH_OK(21608),     // 惯导请求验证成功
    NET_VDR_CALLINERTIALAUTH_ERROR(21609),  // 惯导请求验证失败
    NET_VDR_CALLMMSERVICE_OK(21610),        // 地图匹配服务器返回成功
    NET_VDR_CALLMMSERVICE_ERROR(21611),     // 地图匹配服务器返回失败
    NET_VDR_SERVER_CONFIG_NOTEMPTY(21612),
    NET_PDR_SERVER_CONFIG_NOTEMPTY(21613),

    /**
     * Exchange module
     */
    EX_VDR_SERVERRUN(21800),
    /**
     * Exchange codes begin at 21800; the MM exceptions start at 22000, NMEA at 23000 and server
     * config at 24000.
     */
    EX_VDR_INERTIALRUN(21801),
    EX_VDR_EXCHANGE(21802),
    EX_VDR_SETPARAMCONFIG(21803),
    EX_PDR_SETPARAMCONFIG(21804),
    EX_VDRIMP_INITALGOFAIL(21825),
    EX_DRIFT_NATIVE_NEAM(21850),
    EX_DRIFT_LOAD(21851),
    EX_DRIFT_PARSENMEA(21852),
    EX_INIT_SENSORS(21900),
    EX_INERTIAL_PARSE_GGA(21901),
    EX_INERTIAL_PARSE_RMC(21902),
    EX_PDR_INERTIALRUN(21903),
    EX_PDR_EXCHANGE(21904),
    EX_PDRIMP_INITALGOFAIL(21905),
    EX_MM_ONCREATE(22000),
    EX_MM_REALLYSTOP(22001),
    EX_MM_REALLYSTART(22002),
    EX_MM_EXCHANGE(22003),
    EX_MM_SERVICERESULT(22004),
    EX_MM_HANDLERE(22005),           // Handle定位信息异常。
    EX_MM_PARSESERVICE(22006),       // 解析地图匹配服务器返回报文异常
    EX_MMIMP_INITALGOFAIL(22050),
    EX_NMEAIMP_NMEAEPOC(23000),    // nmea语句异常
    EX_ALGO_START(23001),
    EX_DATAUPLOADMANAGER_NOT_FIND(23002), // Upload data posted to unknown module.

    EX_PARSE_SERVER_CONFIG(24000),// 解析云端配置下发接口exception
    /**
     * The semicolon stands alone so that a new constant can be appended above it with a trailing
     * comma.
     */
    ;

    private int code;
    StatusCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    /**
     * The lookup compares the numeric code and not the ordinal, because declaration order is not
     * numeric order. It is a linear scan where the first match wins, so codes must stay unique.
     */
    public static StatusCode fromCode(int code) {
        int n = values().length;
        for (int i = 0; i < n; i++) {
            StatusCode type = values()[i];
            if (type.code == code) {
                return type;
            }
        }

        return INVALID;
    }
}

/*
 * Buffers location, IMU, dead-reckoning, Bluetooth, Wi-Fi and debug data as comma-separated $GP
 * sentences and hands them out as one newline-joined block. The format and append methods fill
 * per-sentence field arrays or the IMU log. flushAll emits six lines ($GPOLY, IMU lines, $GPBLE,
 * $GPWIF, $GPINR, $GPDEB) and flushPartial emits four, leaving the Bluetooth and Wi-Fi arrays
 * alone; each flush blanks what it emitted. $GPOLY is built either from WZLocation getters or from
 * parsed GGA and RMC sentences. When a flush finds it blank, it is rebuilt from the last timestamp
 * and UTC time, each moved forward one second. Call order matters, because a format or append call
 * reaches the output only at the next flush.
 */
package com.qx.wz.inertial;

import android.text.TextUtils;

import com.qx.wz.location.model.NmeaType;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.sdk.core.TimeUtils;
import com.qx.wz.utils.log.WZULog;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * nmea格式化
 *
 */
public final class NmeaFormatter {

    //nmea_type 分割
    private final String lineSeparator = "\n";
    private final String fieldSeparator = ",";

    //数据封包员
    private String[] polyFields;
    private String[] imuFields;
    /**
     * Four slots that flushAll joins into one line; appendBle fills them so they read $GPBLE,0,0,
     * with an empty last field.
     */
    private String[] bleFields = blankFields(4);
    private String[] wifiFields = blankFields(4);
    /**
     * Holds 26 slots, one per $GPINR field written by formatDeadReckoning; the next flush emits
     * whatever it last wrote and then blanks the slots.
     */
    private String[] inertialFields = blankFields(26);
    private String[] debugFields = blankFields(2);
    /**
     * Holds one joined sentence per output line; its length (6 or 4) shows which flush allocated
     * it last.
     */
    private String[] outputFields;

    /**
     * Accumulates one $GPIMU line per appendImu call, each ending in a newline, until a flush
     * takes it and empties it.
     */
    private StringBuilder sensorLog = new StringBuilder();
    /**
     * A single buffer reused to build each $GPIMU line; it is cleared at the start of every
     * appendImu.
     */
    private StringBuilder imuScratch = null;
    /**
     * Written into slot 1 of every $GPOLY line, including lines that flushes rebuild, so a change
     * takes effect in the next sentence.
     */
    private String sessionId;
    //是否启用
    private boolean enabled = true;

    /**
     * Millisecond time of the last formatLocation call; each flush that finds $GPOLY blank adds
     * 1000 to it before writing slot 2.
     */
    private long timestampBase;
    //上一次的 UTC 时间
    private String lastUtcTime;
    //fall back sentence
    private String fallbackSentence;


    // ========================================
    // GGA解析
    //  GGA sentence format:
    //  $GPGGA,utctimestamp, latitude, latitude-direction, longitude, longitude-direction,gps
    //   quality-indicator, number-of-satellites, horizontal-dilution, altitude, ...
    // RMC解析
    //  A-valid, time-stamp, latitude, lat-direction, longitude,
    //	longitude-dir, speed, track-degree, date, mag-variation, mag-var-dir, mode indicator
    // ========================================

    /**
     * 设置session id
     */
    public final void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * 格式化各种 nmea 语句，返回 $GPOLY 语句
     *
     * @param nowTime  当前系统时间
     * @param location location 数据
     */
    public final String formatLocation(final long nowTime, final WZLocation location) {
        // A null location changes nothing, not even the buffered $GPOLY fields.
        if (location == null)
            return null;

        // Drops the $GPOLY array; formatLocation recreates it on its next enabled call.
        if (!enabled) {
            polyFields = null;
            return null;
        }

        // Created lazily with 27 blank slots. Both branches below use the same layout except for
        // slots 11 and 13.
        if (polyFields == null) {
            polyFields = new String[27];
            Arrays.fill(polyFields, "");
        }

        //默认值
        String utcTime = "";
        String nmeaLat = "";
        String nmeaLon = "";
        String alt = "";
        String bearing = "";
        String speed = "";
        String hdop = "";
        //filter 值
        String filter = String.valueOf(location.getFilter());

        // Kept so that later flushes can derive the following timestamps from it.
        timestampBase = nowTime;

        //没有 nmea 列表时直接使用 location 字段
        List<String> nmeaList = location.getNmeaList();
        // Without raw NMEA, every slot comes from WZLocation getters. Here slot 11 gets the
        // solution label and slot 13 the GGA sentence, where the parsed branch puts HDOP and UTC
        // time.
        if (nmeaList == null) {
            // Locks on the array, as flushPartial does, so a partial flush cannot read a
            // half-filled sentence.
            synchronized (polyFields) {
                polyFields[0] = "$GPOLY";
                polyFields[1] = sessionId;
                polyFields[2] = String.valueOf(timestampBase);

            /*
             * $GPOLY,sessionID,timestamp,posFlag,latitude,longitude,altitude,
             * bearing,speed, usedsatellites,accuracy,hdop,filter,...OPTIONA...
             */
                polyFields[3] = String.valueOf(location.getPosFlag());
                // Coordinates are written with plain String.valueOf here, not rounded to six
                // decimals as in the parsed branch.
                polyFields[4] = String.valueOf(location.getLatitude());
                polyFields[5] = String.valueOf(location.getLongitude());
                polyFields[6] = String.valueOf(location.getAltitude());
                polyFields[7] = String.valueOf(location.getBearing());
                polyFields[8] = String.valueOf(location.getSpeed());
                polyFields[9] = String.valueOf(location.getUsedSatellites());
                polyFields[10] = String.valueOf(location.getAccuracy());
                polyFields[11] = location.getSolutionLabel();
                polyFields[12] = filter;
                polyFields[13] = location.getGgaSentence();

                // Slots 14 to 25 get the same fixed values in both branches.
                polyFields[14] = "0";
                polyFields[15] = "0";
                polyFields[16] = "0";
                polyFields[17] = "0";
                polyFields[18] = "1";
                polyFields[19] = "1";
                polyFields[20] = "1";
                polyFields[21] = "0.2";
                polyFields[22] = "0.2";
                polyFields[23] = "0.2";
                polyFields[24] = "0";
                polyFields[25] = "0";

                polyFields[26] = String.valueOf(location.getSignalNoiseDensity());
            }
            // The line is returned but also stays in polyFields, so the next flush emits it again
            // before blanking the array.
            return TextUtils.join(fieldSeparator, polyFields);
        }


        //格式化 nmea 原始字符
        if (location.getPosFlag() == 0 && !TextUtils.isEmpty(lastUtcTime)) {
            // When posFlag is 0, the remembered UTC time is first moved forward one second; a GGA
            // time later in the list still replaces it.
            lastUtcTime = shiftTime(lastUtcTime);
        }
        // Only the last matching GGA and RMC sentences in the list decide the values, because
        // earlier ones are overwritten.
        for (String nmea : nmeaList) {
            String[] nmeaArray = nmea.split(",");

            if (nmeaArray == null)
                continue;
            //解析nmea数据
            if (nmeaArray.length > 7 && nmeaArray[0].contains(NmeaType.GGA.getSentence())
                    && !"".equals(nmeaArray[7])) {

                // A GGA with an empty time field keeps the clock moving by shifting the previous
                // time one second forward, unless no time has been seen yet.
                if (TextUtils.isEmpty(nmeaArray[1])) {
                    if (!TextUtils.isEmpty(lastUtcTime))
                        lastUtcTime = shiftTime(lastUtcTime);
                }
                else
                    lastUtcTime = nmeaArray[1];

                // GGA field 2 is the latitude and field 4 the longitude, in NMEA degree-minute
                // form; 8 is HDOP and 9 altitude. The hemisphere fields 3 and 5 are not read.
                nmeaLat = nmeaArray[2];
                nmeaLon = nmeaArray[4];

                // Altitude and HDOP are taken only when the fix has both coordinates.
                if (!TextUtils.isEmpty(nmeaLat) && !TextUtils.isEmpty(nmeaLon)) {
                    alt = nmeaArray[9];
                    hdop = nmeaArray[8];
                }
            } else if (nmeaArray[0].contains(NmeaType.RMC.getSentence())) {
                // The catch covers RMC sentences that are too short and speeds that are not
                // numeric; if the speed fails, the bearing already read is kept.
                try {
                    // RMC field 8 is the course and field 7 the speed in knots. Knots × 1.852
                    // gives km/h, and ÷ 3.6 gives m/s, so 10 knots becomes about 5.144 m/s.
                    bearing = nmeaArray[8];
                    // 节->米每秒
                    if (!TextUtils.isEmpty(nmeaArray[7]))
                        speed = String.valueOf(Double.parseDouble(nmeaArray[7]) * 1.852 / 3.6d);
                } catch (Exception e) {
                    WZULog.e(e);
                }
            }
        }

        // Empty coordinates become -1, which formatCoordinate later writes as -1.000000.
        double lat = nmeaToDegrees(nmeaLat);
        double lon = nmeaToDegrees(nmeaLon);
        //打印日志
        if (TextUtils.isEmpty(nmeaLat) || TextUtils.isEmpty(nmeaLon))
            WZULog.e("nmeaLat or nmeaLon is exception " + nmeaLat + ", " + nmeaLon);

        synchronized (polyFields) {
            polyFields[0] = "$GPOLY";
            polyFields[1] = sessionId;
            polyFields[2] = String.valueOf(timestampBase);

            /*
             * $GPOLY,sessionID,timestamp,posFlag,latitude,longitude,altitude,
             * bearing,speed, usedsatellites,accuracy,hdop,filter,...OPTIONA...
             */
            polyFields[3] = String.valueOf(location.getPosFlag());
            // Written as six-decimal strings, so 3112.3456 from the sentence ends up as 31.205760.
            polyFields[4] = formatCoordinate(lat);
            polyFields[5] = formatCoordinate(lon);
            polyFields[6] = String.valueOf(alt); //altitude
            polyFields[7] = String.valueOf(bearing);
            polyFields[8] = String.valueOf(speed);
            polyFields[9] = String.valueOf(location.getUsedSatellites());
            polyFields[10] = String.valueOf(location.getAccuracy());
            polyFields[11] = hdop; //hdop
            // An empty filter string is written as 1.
            polyFields[12] = (TextUtils.isEmpty(filter)) ? "1" : filter;
            // Slot 13 carries the last known UTC time, which may have been shifted forward above.
            polyFields[13] = lastUtcTime; //utcTime

            polyFields[14] = "0";
            polyFields[15] = "0";
            polyFields[16] = "0";
            polyFields[17] = "0";
            polyFields[18] = "1";
            polyFields[19] = "1";
            polyFields[20] = "1";
            polyFields[21] = "0.2";
            polyFields[22] = "0.2";
            polyFields[23] = "0.2";
            polyFields[24] = "0";
            polyFields[25] = "0";

            polyFields[26] = String.valueOf(location.getSignalNoiseDensity());
        }

        return TextUtils.join(fieldSeparator, polyFields);
    }

    /**
     * 度分转换,将nmea的经度或纬度转换为度
     */
    private static double nmeaToDegrees(String coordinate) {
        // Returns -1 for empty input. Degrees are the integer part divided by 100, and minutes the
        // remainder over 60, so 3112.3456 gives 31 + 12.3456/60 = 31.20576.
        double normalizedCoordinate = -1;
        if (!TextUtils.isEmpty(coordinate)) {
            // A non-numeric string throws NumberFormatException, which is not caught in this
            // method.
            double coordinate_value = Double.parseDouble(coordinate);
            int degrees = (int) coordinate_value / 100;
            int minutes = (int) (coordinate_value / 100.0);
            double seconds_temp = (coordinate_value - minutes * 100) / 60.0;
            normalizedCoordinate = degrees + seconds_temp;
        }
        return normalizedCoordinate;
    }

    /**
     * 格式化 imu 数据为 $GPIMU 语句，追加到传感器日志
     *
     * @param params 传递参数
     */
    public final void appendImu(SensorParams params) {
        if (!enabled) {
            return;
        }

        if (params == null)
            return;
        if (sensorLog == null)
            sensorLog = new StringBuilder();
        if (imuScratch == null)
            imuScratch = new StringBuilder();

        // Clearing lets one buffer serve every call instead of allocating a new one per sample.
        imuScratch.delete(0, imuScratch.length());
        // Field order is time, gyro X/Y/Z, accelerometer X/Y/Z, a literal 0, magnetic X/Y/Z,
        // orientation W and a trailing 0; doubles print in Java form, such as 9.81.
        imuScratch.append("$GPIMU").append(",").append(params.getTime()).append(",")
                .append(params.getGyroX()).append(",").append(params.getGyroY()).append(",")
                .append(params.getGyroZ()).append(",").append(params.getAcceX()).append(",")
                .append(params.getAcceY()).append(",").append(params.getAcceZ()).append(",")
                .append("0,").append(params.getMagnX()).append(",").append(params.getMagnY())
                .append(",").append(params.getMagnZ()).append(",")
                .append(params.getOrientationW()).append(",").append("0");

        // Every line ends with a newline; a flush strips only the one after the last line.
        sensorLog.append(imuScratch.toString()).append("\n");
    }

    /**
     * 填充 $GPBLE 字段
     */
    public final void appendBle() {
        if (!enabled) {
            return;
        }

        // Recreated if null; otherwise the same array is refilled, so only the latest call reaches
        // the flush.
        if (bleFields == null) {
            bleFields = new String[4];
            Arrays.fill(bleFields, "");
        }
        synchronized (bleFields) {
            bleFields[0] = "$GPBLE";      //cmd

            bleFields[1] = "0";

            bleFields[2] = "0";

            // nullToEmpty(null) yields an empty string, so the joined line is $GPBLE,0,0, with an
            // empty last field.
            bleFields[3] = nullToEmpty(null);
        }
    }

    /**
     * 填充 $GPWIF 字段
     */
    public final void appendWifi() {
        if (!enabled) {
            return;
        }

        if (wifiFields == null) {
            wifiFields = new String[4];
            Arrays.fill(wifiFields, "");
        }

        // Same fixed content as appendBle, which joins to $GPWIF,0,0, at the next flushAll.
        synchronized (wifiFields) {
            wifiFields[0] = "$GPWIF";  // cmd

            wifiFields[1] = "0";

            wifiFields[2] = "0";

            wifiFields[3] = nullToEmpty(null);
        }
    }

    /**
     * 格式化 航迹推算数据 惯导
     */
    public final String formatDeadReckoning(PedestrainDeadReckoning dr) {
        if (!enabled || dr == null) {
            return null;
        }

        if (inertialFields == null) {
            inertialFields = new String[26];
            Arrays.fill(inertialFields, "");
        }

        // Slots 1 and 2 hold fixed values, and slots 23 and 25 hold 0 after the two horizontal
        // values.
        inertialFields[0] = "$GPINR";
        inertialFields[1] = "1";
        inertialFields[2] = "23";
        inertialFields[3] = String.valueOf(dr.getTimeStamp());
        // Coordinates go through formatCoordinate, so they carry six decimals.
        inertialFields[4] = formatCoordinate(dr.getLatitude());
        inertialFields[5] = formatCoordinate(dr.getLongitude());
        inertialFields[6] = String.valueOf(dr.getAltitude());
        inertialFields[7] = String.valueOf(dr.getVelocityN());
        inertialFields[8] = String.valueOf(dr.getVelocityE());
        inertialFields[9] = String.valueOf(dr.getVelocityD());
        inertialFields[10] = String.valueOf(dr.getAttitudeX());
        inertialFields[11] = String.valueOf(dr.getAttitudeY());
        inertialFields[12] = String.valueOf(dr.getAttitudeZ());
        inertialFields[13] = String.valueOf(dr.getGyroBiasX());
        inertialFields[14] = String.valueOf(dr.getGyroBiasY());
        inertialFields[15] = String.valueOf(dr.getGyroBiasZ());
        inertialFields[16] = String.valueOf(dr.getAccBiasX());
        inertialFields[17] = String.valueOf(dr.getAccBiasY());
        inertialFields[18] = String.valueOf(dr.getAccBiasZ());
        inertialFields[19] = String.valueOf(dr.getZuptFlag());
        inertialFields[20] = String.valueOf(dr.getRampFlag());
        inertialFields[21] = String.valueOf(dr.getVdrPosFlag());
        inertialFields[22] = String.valueOf(dr.getHorposstd());
        inertialFields[23] = "0";
        inertialFields[24] = String.valueOf(dr.getHorvelstd());
        inertialFields[25] = "0";

        // The array is not cleared here, so the next flush repeats this line before blanking it.
        return TextUtils.join(fieldSeparator, inertialFields);
    }

    /**
     * 坐标保留六位小数
     */
    private static String formatCoordinate(final double inputLatOrLon) {
        String coordinate = "";
        try {
            // DecimalFormat rounds half-even and always prints six decimals, so 31.20576 becomes
            // 31.205760 and -1 becomes -1.000000.
            DecimalFormat df = new DecimalFormat("0.000000");
            coordinate = df.format(inputLatOrLon);
        } catch (Exception e) {
            coordinate = "";
        }

        return coordinate;
    }

    /**
     * 格式化 $GPDEB 语句
     */
    public final void appendDebug(final String message) {
        if (!enabled) {
            return;
        }
        if (debugFields == null) {
            debugFields = new String[2];
            Arrays.fill(debugFields, "");
        }

        // Only the latest message is kept; a null or empty one is stored as empty, which gives
        // $GPDEB, at the next flush.
        final String debug = nullToEmpty(message);

        // $GPDEB
        debugFields[0] = "$GPDEB";
        debugFields[1] = debug;
    }


    /**
     * 拼接所有语句并清空缓存
     *
     * @return 按行拼接的语句
     */
    public final String flushAll() {

        if (!enabled) {
            return null;
        }

        // Shared with flushPartial, which needs four slots, so it is reallocated whenever the
        // other flush ran last.
        if (outputFields == null || outputFields.length != 6) {
            outputFields = new String[6]; /*$GPOLY,$GPIMU,$GPBLE,$GPWIF,$GPINR,$GPDEB */
        }

        // 没有 poly 字段
        if (polyFields == null || polyFields.length <= 0) {
            // Taken when formatLocation has not yet built the array.
            outputFields[0] = fallbackSentence;
        } else {
            // Slots 0 to 2 are blank only after an earlier flush reset the array and no
            // formatLocation has run since. The line is then rebuilt from saved state, so a last
            // timestamp of 5000 gives 6000, and 7000 at the next such flush.
            if (TextUtils.isEmpty(polyFields[0])
                    && TextUtils.isEmpty(polyFields[1])
                    && TextUtils.isEmpty(polyFields[2])) {
                // Only the tag, session, timestamp, slot 26 (set to 0) and the UTC time are
                // written; every other slot stays empty from the reset.
                timestampBase += 1000;
                polyFields[0] = "$GPOLY";
                polyFields[1] = sessionId;
                polyFields[2] = String.valueOf(timestampBase);

                // poly
                polyFields[26] = "0";
                // If parsing fails, the shift leaves an empty string, and shifting then stops
                // until a GGA sentence supplies a time again.
                if (!TextUtils.isEmpty(lastUtcTime))
                    lastUtcTime = shiftTime(lastUtcTime);
                polyFields[13] = lastUtcTime;    // utcTime
            }
            outputFields[0] = TextUtils.join(fieldSeparator, polyFields);
            // reset
            Arrays.fill(polyFields, "");
        }

        // 1- 数据采集
        String stringIMU = sensorLog.toString();
        // sensorLog and the other field arrays start blank, so a flush before any append gives
        // blank sentences. An empty log becomes two spaces.
        if (TextUtils.isEmpty(stringIMU))
            stringIMU = "  ";

        // Drops the final character. That is the newline after the last $GPIMU line, or one of the
        // two placeholder spaces, leaving a single space when the log was empty.
        stringIMU = stringIMU.substring(0, stringIMU.length() - 1);
        outputFields[1] = stringIMU;

        // Emptied after reading, so each IMU line is sent only once.
        sensorLog.delete(0, sensorLog.length());

        // 2-blue tooth
        outputFields[2] = TextUtils.join(fieldSeparator, bleFields);
        // reset
        Arrays.fill(bleFields, "");

        // 3 Wifi
        outputFields[3] = TextUtils.join(fieldSeparator, wifiFields);
        // reset
        Arrays.fill(wifiFields, "");

        // 4-惯导
        outputFields[4] = TextUtils.join(fieldSeparator, inertialFields);
        // reset
        Arrays.fill(inertialFields, "");

        // 5-DEB
        outputFields[5] = TextUtils.join(fieldSeparator, debugFields);
        // reset
        Arrays.fill(debugFields, "");

        // The lines are joined in output order. The arrays below $GPOLY were blanked above, so
        // without new appends the next flush emits them as empty fields, such as ,,, for
        // Bluetooth.
        String theBigChunk = TextUtils.join(lineSeparator, outputFields);

        if (TextUtils.isEmpty(theBigChunk))
            theBigChunk = "  ";

        // clear output
        Arrays.fill(outputFields, "");

        return theBigChunk;
    }

    /**
     * 发送部分数据poly,single
     */
    public final String flushPartial() {
        if (!enabled) {
            return null;
        }

        // Reallocated to four slots if flushAll ran last. The Bluetooth and Wi-Fi arrays are
        // neither emitted nor cleared here, so they wait for the next flushAll.
        if (outputFields == null || outputFields.length != 4) {
            outputFields = new String[4]; /*$GPOLY,$GPIMU,$GPINR,$GPDEB */
        }

        if (polyFields == null || polyFields.length <= 0) {
            outputFields[0] = fallbackSentence;
        } else {
            synchronized (polyFields) {
                // Rebuilds a blank $GPOLY the same way flushAll does, but while holding the
                // array's lock.
                if (TextUtils.isEmpty(polyFields[0])
                        && TextUtils.isEmpty(polyFields[1])
                        && TextUtils.isEmpty(polyFields[2])) {
                    timestampBase += 1000;
                    polyFields[0] = "$GPOLY";
                    polyFields[1] = sessionId;
                    polyFields[2] = String.valueOf(timestampBase);
                    // poly
                    polyFields[26] = "0";

                    if (!TextUtils.isEmpty(lastUtcTime))
                        lastUtcTime = shiftTime(lastUtcTime);

                    // UTC
                    polyFields[13] = lastUtcTime;
                }

                outputFields[0] = TextUtils.join(fieldSeparator, polyFields);
                // reset
                Arrays.fill(polyFields, "");
            }
        }

        // 1- 数据采集
        String stringIMU = sensorLog.toString();
        if (TextUtils.isEmpty(stringIMU))
            stringIMU = "  ";

        // Same trim of the final character as in flushAll, with the same single space when the log
        // is empty.
        stringIMU = stringIMU.substring(0, stringIMU.length() - 1);
        outputFields[1] = stringIMU;

        sensorLog.delete(0, sensorLog.length());

        // 4-惯导
        outputFields[2] = TextUtils.join(fieldSeparator, inertialFields);
        // reset
        Arrays.fill(inertialFields, "");

        // 5-DEB
        outputFields[3] = TextUtils.join(fieldSeparator, debugFields);
        // reset
        Arrays.fill(debugFields, "");

        // Four lines are joined in this order: $GPOLY, the IMU lines, $GPINR, $GPDEB.
        String theBigChunk = TextUtils.join(lineSeparator, outputFields);

        if (TextUtils.isEmpty(theBigChunk))
            theBigChunk = "  ";

        // clear output
        Arrays.fill(outputFields, "");

        return theBigChunk;
    }

    /**
     * Prefilling with empty strings makes TextUtils.join print nothing for unset slots instead of
     * the text null.
     */
    private static String[] blankFields(final int count) {
        String[] fields = new String[count];
        Arrays.fill(fields, "");
        return fields;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as empty, so the result is never null.
     */
    private static String nullToEmpty(final String input) {
        return TextUtils.isEmpty(input) ? "" : input;
    }

    /**
     * UTC 时间加一秒
     *
     * @param utcTime utcTime
     * @return 新的 UTC 时间，解析失败时为空串
     */
    private static String shiftTime(final String utcTime) {
        // Returns null for empty input and "" when parsing fails; otherwise it returns the time
        // one second later in HHmmss.SS form.
        if (TextUtils.isEmpty(utcTime))
            return null;

        String modifiedUtcTime = null;
        // The parse pattern ends in .SS, so a time such as 123519 must become 123519.00 to parse.
        if (!utcTime.contains(".")) modifiedUtcTime = utcTime + ".00";
        else modifiedUtcTime = utcTime;

        long inputUtcTimestamp = parseUtcMillis(modifiedUtcTime);
        if (inputUtcTimestamp == -1) return "";
        // Adds one second to the full instant, so a time just before midnight rolls into the next
        // day before only the time part is formatted.
        inputUtcTimestamp += 1000;

        String nowUtcTimeString = null;
        Calendar nowDate = Calendar.getInstance();
        int timeZoneOffset = -(nowDate.get(Calendar.ZONE_OFFSET) + nowDate.get(Calendar.DST_OFFSET));
        nowDate.add(Calendar.MILLISECOND, timeZoneOffset);
        nowUtcTimeString = TimeUtils.formatTime("HHmmss.SS", inputUtcTimestamp);
        return nowUtcTimeString;
    }

    /**
     * 以当前 UTC 日期拼接 UTC 时间并解析为毫秒
     *
     * @param utcTime
     * @return 毫秒，解析失败时为 -1
     */
    private static long parseUtcMillis(final String utcTime) {
        // Subtracting the zone and DST offsets moves the local clock to UTC wall time (at UTC+8 it
        // goes back eight hours), so the ddMMyy prefix is the current UTC date.
        String nowUtcDateString = null;
        Calendar nowDate = Calendar.getInstance();
        int timeZoneOffset = -(nowDate.get(Calendar.ZONE_OFFSET) + nowDate.get(Calendar.DST_OFFSET));
        nowDate.add(Calendar.MILLISECOND, timeZoneOffset);
        nowUtcDateString = TimeUtils.formatTime("ddMMyy", nowDate.getTimeInMillis());
        String dateTime = nowUtcDateString + utcTime;

        // The date-then-time text is parsed in the default time zone; a ParseException is logged
        // and -1 returned.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyHHmmss.SS");
        long utcTimeMillis = -1;
        try {
            utcTimeMillis = sdf.parse(dateTime).getTime();
        } catch (ParseException e) {
            WZULog.e(e);
        }
        return utcTimeMillis;
    }
}

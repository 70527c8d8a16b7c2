/*
 * Turns one batch of NMEA sentences into the inputs of the native driftNmea routine and returns
 * its drift state. parseNmea clears every per-call field. parseSentences then routes each sentence
 * by type and talker text to one of five ConstellationParser instances and takes their arrays.
 * checkInputs rejects incomplete or inconsistent data, and only then does computeDrift call the
 * library loaded in the static block. The fields are scratch state rewritten on each call, while
 * the parsers persist and are emptied by their take methods.
 */
package com.qx.wz.drift;

import android.text.TextUtils;
import android.util.Log;

import com.qx.wz.location.model.BaseLocationEngine;
import com.qx.wz.location.model.ModuleType;
import com.qx.wz.location.model.StatusCode;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.location.model.WZLocation;
import com.qx.wz.utils.log.WZULog;

import java.util.List;

public class WZAlgorithmDrift extends BaseLocationEngine {
    /**
     * Returned when the native call throws or reports a negative state.
     */
    public final int DRIFT_ERROR = -1;

    private String utcTime;
    private double lat;
    private double lng;
    private int sateNum;
    private float hdop;
    private double height;
    private double baseHeight;
    private float accuracy;

    /**
     * GSA PRNs per talker; each count is its array's length, or 0 when the array is null because
     * no PRN was kept.
     */
    private int gpPrnCount;
    private int[] gpPrn;
    private int gnPrnCount;
    private int[] gnPrn;
    private int qzPrnCount;
    private int[] qzPrn;
    private int imPrnCount;
    private int[] imPrn;
    private int bdPrnCount;
    private int[] bdPrn;

    /**
     * Parallel GSV arrays per talker: index k of the PRN, elevation, bearing and SNR arrays
     * describe one satellite only when all four match the count's length, which checkPrnSet
     * enforces.
     */
    private int gpGsvCount;
    private int[] gpgsvPrn;
    private int[] gpgsvElev;
    private int[] gpgsvBear;
    private int[] gpgsvSnr;

    private int gnGsvCount;
    private int[] gngsvPrn;
    private int[] gngsvElev;
    private int[] gngsvBear;
    private int[] gngsvSnr;

    private int qzGsvCount;
    private int[] qzgsvPrn;
    private int[] qzgsvElev;
    private int[] qzgsvBear;
    private int[] qzgsvSnr;

    private int imGsvCount;
    private int[] imgsvPrn;
    private int[] imgsvElev;
    private int[] imgsvBear;
    private int[] imgsvSnr;

    private int bdGsvCount;
    private int[] bdgsvPrn;
    private int[] bdgsvElev;
    private int[] bdgsvBear;
    private int[] bdgsvSnr;

    /**
     * One parser per talker group: gp keeps GSA PRNs up to 63, gn keeps those above 63, and the
     * rest keep every PRN.
     */
    private ConstellationParser gpParser;
    private ConstellationParser gnParser;
    private ConstellationParser qzParser;
    private ConstellationParser imParser;
    private ConstellationParser bdParser;

    /**
     * Tags and talkers are matched with String.contains anywhere in the sentence, so the order of
     * the checks decides where a sentence goes.
     */
    private final String gsvTag = "GSV";
    private final String gsaTag = "GSA";
    private final String ggaTag = "GGA";
    private final String gpaccTag = "GPACC";

    private final String gpTalker = "GP";
    private final String gnTalker = "GN";
    private final String qzTalker = "QZ";
    private final String imTalker = "IM";
    private final String bdTalker = "BD";
    private final String glTalker = "GL";

    /**
     * Set when a sentence of each type appears in the current batch; checkInputs needs all four.
     */
    private boolean seenGsa = false;
    private boolean seenGga = false;
    private boolean seenGsv = false;
    private boolean seenGpacc = false;
    private static boolean libLoaded;
    /**
     * Makes OUT_DRIFT go out only once per instance, after the first parseNmea call that passes
     * the empty-list check.
     */
    private boolean reported = false;

    static {
        // Runs once per class load. On failure, instances are still created and the constructor
        // reports EX_DRIFT_LOAD, but the later native call throws a link error that computeDrift
        // catches.
        try {
            System.loadLibrary("drift");
            libLoaded = true;
        } catch (Throwable e) {
            libLoaded = false;
            Log.e("QXLOG", "load drift failed:" + e.getMessage());
        }
    }

    public WZAlgorithmDrift() {
        if (!libLoaded) {
            notifyStatus(StatusCode.EX_DRIFT_LOAD, null);
        }
        try {
            this.gpParser = new ConstellationParser();
            this.gpParser.setGpsOnly();
            this.gnParser = new ConstellationParser();
            this.gnParser.setGlonassOnly();
            this.qzParser = new ConstellationParser();
            this.imParser = new ConstellationParser();
            this.bdParser = new ConstellationParser();
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    /**
     * The lifecycle hooks and deliverResult do nothing; all work happens synchronously inside
     * parseNmea.
     */
    @Override
    protected final void onStart() {

    }

    @Override
    protected final void onStop() {
    }

    @Override
    public void run() {
    }

    @Override
    public final void deliverResult(WZLocation location) {
    }

    /**
     * 输入原始nmea原句
     *
     * @param nmeas 原始nmea
     * @return 漂移状态,-1=运行错误
     */
    public final int parseNmea(List<String> nmeas) {
        int ret = 0;
        try {
            // A null or empty list returns 0 at once, before the fields are reset and before the
            // OUT_DRIFT report, so the previous batch stays readable through averageGpSnr and
            // toString.
            if (nmeas == null || nmeas.size() == 0) {
                return ret;
            }
            seenGsa = false;
            seenGga = false;
            seenGsv = false;
            seenGpacc = false;
            utcTime = null;
            // accuracy starts at -1, so a batch without a usable GPACC value fails the accuracy
            // check in checkInputs.
            accuracy = -1f;
            hdop = 0f;
            lat = 0d;
            lng = 0d;
            sateNum = 0;
            height = 0d;
            baseHeight = 0d;
            gpPrnCount = 0;
            gpPrn = null;
            gnPrnCount = 0;
            gnPrn = null;
            qzPrnCount = 0;
            qzPrn = null;
            imPrnCount = 0;
            imPrn = null;
            bdPrnCount = 0;
            bdPrn = null;
            gpGsvCount = 0;
            gpgsvPrn = null;
            gpgsvElev = null;
            gpgsvBear = null;
            gpgsvSnr = null;
            gnGsvCount = 0;
            gngsvPrn = null;
            gngsvElev = null;
            gngsvBear = null;
            gngsvSnr = null;
            qzGsvCount = 0;
            qzgsvPrn = null;
            qzgsvElev = null;
            qzgsvBear = null;
            qzgsvSnr = null;
            imGsvCount = 0;
            imgsvPrn = null;
            imgsvElev = null;
            imgsvBear = null;
            imgsvSnr = null;
            bdGsvCount = 0;
            bdgsvPrn = null;
            bdgsvElev = null;
            bdgsvBear = null;
            bdgsvSnr = null;
            // When validation fails, the native routine is skipped and the result depends only on
            // the service mode: 1 for JIMU, 0 otherwise. A thrown exception leaves ret at 0.
            if (parseSentences(nmeas) != -1) {
                ret = computeDrift();
            } else {
                ret = WZConfig.serviceMode == ModuleType.JIMU ? 1 : 0;
            }
        } catch (Exception e) {
            WZULog.e(e);
        }
        // Also reached after a caught exception, so the report fires on the first non-empty call
        // whatever its outcome.
        if (!reported) {
            reported = true;
            notifyStatus(StatusCode.OUT_DRIFT, null);
        }
        return ret;
    }

    private int computeDrift() {

        try {
            int state = driftNmea(utcTime, lat, lng, sateNum, hdop, height, baseHeight, accuracy,
                    gpPrnCount, gpPrn, gnPrnCount, gnPrn, qzPrnCount, qzPrn, imPrnCount, imPrn, bdPrnCount, bdPrn,
                    gpGsvCount, gpgsvPrn, gpgsvElev, gpgsvBear, gpgsvSnr,
                    gnGsvCount, gngsvPrn, gngsvElev, gngsvBear, gngsvSnr,
                    qzGsvCount, qzgsvPrn, qzgsvElev, qzgsvBear, qzgsvSnr,
                    imGsvCount, imgsvPrn, imgsvElev, imgsvBear, imgsvSnr,
                    bdGsvCount, bdgsvPrn, bdgsvElev, bdgsvBear, bdgsvSnr);
            notifyStatus(StatusCode.NT_DRIFT_NMEA, null);
            // Any negative state from the library collapses to DRIFT_ERROR, and non-negative
            // states pass through unchanged.
            return state < 0 ? DRIFT_ERROR : state;
        } catch (Throwable e) {
            // Catching Throwable rather than Exception turns a missing library's link error into
            // DRIFT_ERROR as well.
            notifyStatus(StatusCode.EX_DRIFT_NATIVE_NEAM, null);
            e.printStackTrace();
            return DRIFT_ERROR;
        }
    }

    private int parseSentences(List<String> nmeas) {
        try {
            // 提取必要的语句
            for (String s : nmeas) {
                if (TextUtils.isEmpty(s)) {
                    continue;
                }
                // Each sentence goes to the first tag it contains, checked in the order GGA, GSA,
                // GSV, GPACC; sentences with none are ignored.
                if (s.contains(ggaTag)) {
                    seenGga = true;
                    parseGga(s);
                } else if (s.contains(gsaTag)) {
                    seenGsa = true;
                    parseGsa(s);
                } else if (s.contains(gsvTag)) {
                    seenGsv = true;
                    parseGsv(s);
                } else if (s.contains(gpaccTag)) {
                    seenGpacc = true;
                    parseGpacc(s);
                }
            }

            // 如果只收到GNGSA没有收到GPGSA的处理
            if (gpParser.isPrnEmpty()) {
                // When no GPS PRNs came from GSA, each sentence whose first field is exactly
                // $GNGSA is re-parsed by the GPS-only parser, which keeps its PRNs of 63 or less.
                // parseGsa normally sent that sentence to gnParser, which kept the PRNs above 63.
                for (String s : nmeas) {
                    if (TextUtils.isEmpty(s)) {
                        continue;
                    }
                    String[] split = s.split(",");
                    if (split != null && split.length > 0 && "$GNGSA".equals(split[0].trim())) {
                        gpParser.parseGsa(s);
                    }
                }
            }

            // 整理prn
            try {
                // Taking the arrays also empties the parsers for the next batch; a null array
                // leaves its count at the 0 set in parseNmea.
                gpPrn = gpParser.takePrns();
                if (gpPrn != null) {
                    gpPrnCount = gpPrn.length;
                }
                gnPrn = gnParser.takePrns();
                if (gnPrn != null) {
                    gnPrnCount = gnPrn.length;
                }
                qzPrn = qzParser.takePrns();
                if (qzPrn != null) {
                    qzPrnCount = qzPrn.length;
                }
                imPrn = imParser.takePrns();
                if (imPrn != null) {
                    imPrnCount = imPrn.length;
                }
                bdPrn = bdParser.takePrns();
                if (bdPrn != null) {
                    bdPrnCount = bdPrn.length;
                }

                // Each GSV count comes from the PRN array alone, so the elevation, bearing and SNR
                // arrays can differ in length, which checkInputs then rejects.
                gpgsvPrn = gpParser.takeGsvPrns();
                gpgsvElev = gpParser.takeElevations();
                gpgsvBear = gpParser.takeBearings();
                gpgsvSnr = gpParser.takeSnrs();
                if (gpgsvPrn != null) {
                    gpGsvCount = gpgsvPrn.length;
                }

                gngsvPrn = gnParser.takeGsvPrns();
                gngsvElev = gnParser.takeElevations();
                gngsvBear = gnParser.takeBearings();
                gngsvSnr = gnParser.takeSnrs();
                if (gngsvPrn != null) {
                    gnGsvCount = gngsvPrn.length;
                }

                qzgsvPrn = qzParser.takeGsvPrns();
                qzgsvElev = qzParser.takeElevations();
                qzgsvBear = qzParser.takeBearings();
                qzgsvSnr = qzParser.takeSnrs();
                if (qzgsvPrn != null) {
                    qzGsvCount = qzgsvPrn.length;
                }

                imgsvPrn = imParser.takeGsvPrns();
                imgsvElev = imParser.takeElevations();
                imgsvBear = imParser.takeBearings();
                imgsvSnr = imParser.takeSnrs();
                if (imgsvPrn != null) {
                    imGsvCount = imgsvPrn.length;
                }

                bdgsvPrn = bdParser.takeGsvPrns();
                bdgsvElev = bdParser.takeElevations();
                bdgsvBear = bdParser.takeBearings();
                bdgsvSnr = bdParser.takeSnrs();
                if (bdgsvPrn != null) {
                    bdGsvCount = bdgsvPrn.length;
                }
            } catch (Exception e) {
                WZULog.e(e);
            }

            // Gives 0 when checkInputs accepts the batch and -1 otherwise; an exception while
            // routing also gives -1 plus an EX_DRIFT_PARSENMEA report.
            return checkInputs();
        } catch (Exception e) {
            WZULog.e(e);
            notifyStatus(StatusCode.EX_DRIFT_PARSENMEA, null);
        }

        return -1;
    }

    private void parseGga(String s) {
        try {
            if (s == null || TextUtils.isEmpty(s)) {
                return;
            }

            String[] spls = s.split(",");
            // Standard GGA layout: 1 UTC time, 2 latitude, 4 longitude, 7 satellites used, 8 HDOP,
            // 9 altitude, 11 geoid separation. Latitude and longitude stay in raw ddmm.mmmm form,
            // and hemisphere fields 3 and 5 are not read. A short sentence throws at the first
            // missing index, keeping the fields already set.
            utcTime = spls[1];
            lat = NumberParser.parseDouble(spls[2], 0);
            lng = NumberParser.parseDouble(spls[4], 0);
            sateNum = NumberParser.parseInt(spls[7], 0);
            hdop = NumberParser.parseFloat(spls[8], 0);
            height = NumberParser.parseDouble(spls[9], 0);
            baseHeight = NumberParser.parseDouble(spls[11], 0);
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    private void parseGsa(String s) {
        try {
            if (s == null || TextUtils.isEmpty(s)) {
                return;
            }

            // Talker routing by substring in the order GP, GN, QZ, IM, BD, so a sentence
            // containing GP anywhere goes to gpParser.
            if (s.contains(gpTalker)) {
                gpParser.parseGsa(s);
            } else if (s.contains(gnTalker)) {
                gnParser.parseGsa(s);
            } else if (s.contains(qzTalker)) {
                qzParser.parseGsa(s);
            } else if (s.contains(imTalker)) {
                imParser.parseGsa(s);
            } else if (s.contains(bdTalker)) {
                bdParser.parseGsa(s);
            }
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    private void parseGsv(String s) {
        try {
            if (s == null || TextUtils.isEmpty(s)) {
                return;
            }

            if (s.contains(gpTalker)) {
                gpParser.parseGsv(s);
            } else if (s.contains(glTalker)) {
                gnParser.parseGsv(s);
            } else if (s.contains(qzTalker)) {
                qzParser.parseGsv(s);
            } else if (s.contains(imTalker)) {
                imParser.parseGsv(s);
            } else if (s.contains(bdTalker)) {
                bdParser.parseGsv(s);
            }
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    private void parseGpacc(String s) {
        try {
            if (s == null || TextUtils.isEmpty(s)) {
                return;
            }

            String[] spls = s.split(",");
            try {
                // Field 9 holds the accuracy. An empty field keeps -1, and a sentence too short
                // for index 9 leaves accuracy at the -1 set by parseNmea.
                accuracy = NumberParser.parseFloat(spls[9], -1);
            } catch (Exception e) {
            }

        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    private int checkInputs() {
        int resultCheck = -1;
        try {
            // The checks run in this order: all four sentence types present, at least one positive
            // SNR, then a non-negative accuracy and non-zero position, HDOP and satellite count.
            // Next come a GPS PRN and a UTC time, and last the count-to-array agreement for each
            // talker.
            if (!(seenGpacc && seenGsv && seenGsa && seenGga)) {
                return -1;
            }

            if (!hasSatelliteSignal()) {
                return -1;
            }

            if (accuracy < 0 || lat == 0 || lng == 0 || hdop == 0 || sateNum == 0) {
                return -1;
            }

            if (gpPrnCount == 0 && gnPrnCount == 0 && qzPrnCount == 0 && imPrnCount == 0) {
                return -1;
            }

            // Only GPS PRNs are mandatory, so a batch with GLONASS or other PRNs but no GPS PRN is
            // still rejected.
            if (gpPrnCount <= 0) return -1;

            if (TextUtils.isEmpty(utcTime)) {
                return -1;
            }

            resultCheck = checkPrnCount(gpPrnCount, gpPrn);
            if (resultCheck == -1) {
                return resultCheck;
            }
            resultCheck = checkPrnCount(gnPrnCount, gnPrn);
            if (resultCheck == -1) {
                return resultCheck;
            }
            resultCheck = checkPrnCount(qzPrnCount, qzPrn);
            if (resultCheck == -1) {
                return resultCheck;
            }
            resultCheck = checkPrnCount(imPrnCount, imPrn);
            if (resultCheck == -1) {
                return resultCheck;
            }
            resultCheck = checkPrnCount(bdPrnCount, bdPrn);
            if (resultCheck == -1) {
                return resultCheck;
            }

            // Example: a GPGSV batch where one PRN field is empty yields 2 PRNs but 3 elevations,
            // bearings and SNRs, so checkPrnSet returns -1 and the whole batch is rejected.
            resultCheck = checkPrnSet(gpGsvCount, gpgsvPrn, gpgsvElev, gpgsvBear, gpgsvSnr);
            if (resultCheck == -1) {
                return resultCheck;
            }
            resultCheck = checkPrnSet(gnGsvCount, gngsvPrn, gngsvElev, gngsvBear, gngsvSnr);
            if (resultCheck == -1) {
                return resultCheck;
            }
            resultCheck = checkPrnSet(qzGsvCount, qzgsvPrn, qzgsvElev, qzgsvBear, qzgsvSnr);
            if (resultCheck == -1) {
                return resultCheck;
            }
            resultCheck = checkPrnSet(imGsvCount, imgsvPrn, imgsvElev, imgsvBear, imgsvSnr);
            if (resultCheck == -1) {
                return resultCheck;
            }
            resultCheck = checkPrnSet(bdGsvCount, bdgsvPrn, bdgsvElev, bdgsvBear, bdgsvSnr);
            if (resultCheck == -1) {
                return resultCheck;
            }

            return 0;
        } catch (Exception e) {
            WZULog.e(e);
        }

        return resultCheck;
    }

    private static int checkPrnCount(int prnCount, int[] prns) {

        try {
            if (prnCount == 0) {
                // A zero count is valid only with a null array; otherwise the array must hold
                // exactly prnCount entries.
                return prns == null ? 0 : -1;
            }

            if (prns == null) {
                return -1;
            }
            return prns.length == prnCount ? 0 : -1;
        } catch (Exception e) {
            WZULog.e(e);
        }

        return -1;
    }

    private static int checkPrnSet(int gsvCount, int[] gsvPrn, int[] gsvElev, int[] gsvBear, int[] gsvSnr) {

        try {
            if (gsvCount == 0) {
                // With no satellites, all four arrays must be null. GSV data whose PRNs all failed
                // to parse but whose elevations were kept gives count 0 with non-null arrays and
                // fails here.
                return gsvPrn == null && gsvElev == null && gsvBear == null && gsvSnr == null ? 0 : -1;
            }

            if (gsvPrn == null) {
                return -1;
            }

            if (gsvElev == null) {
                return -1;
            }

            if (gsvBear == null) {
                return -1;
            }

            if (gsvSnr == null) {
                return -1;
            }

            if (gsvPrn.length != gsvCount) {
                return -1;
            }
            if (gsvElev.length != gsvCount) {
                return -1;
            }
            if (gsvBear.length != gsvCount) {
                return -1;
            }
            if (gsvSnr.length != gsvCount) {
                return -1;
            }
            return 0;
        } catch (Exception e) {
            WZULog.e(e);
        }

        return -1;
    }

    /**
     * Implemented in the drift library. Each count equals the length of the array after it, or is
     * 0 with a null array, as checkInputs ensures before computeDrift calls this.
     */
    native int driftNmea(String utcTime, double lat, double lng, int sateNum, float hdop, double height, double baseHeight, float accuracy,
                         int gpPrnCount, int[] gpPrn, int gnPrnCount,
                         int[] gnPrn, int qzPrnCount, int[] qzPrn, int imPrnCount, int[] imPrn, int bdPrnCount, int[] bdPrn,
                         int gpGsvCount, int[] gpgsvPrn,
                         int[] gpgsvElev, int[] gpgsvBear, int[] gpgsvSnr, int gnGsvCount, int[] gngsvPrn, int[] gngsvElev,
                         int[] gngsvBear, int[] gngsvSnr, int qzGsvCount, int[] qzgsvPrn, int[] qzgsvElev, int[] qzgsvBear, int[] qzgsvSnr,
                         int imGsvCount, int[] imgsvPrn, int[] imgsvElev, int[] imgsvBear, int[] imgsvSnr,
                         int bdGsvCount, int[] bdgsvPrn, int[] bdgsvElev, int[] bdgsvBear, int[] bdgsvSnr);

    @Override
    public String toString() {
        // Renders the last batch's inputs as C-style declarations for logging; utcTime is left
        // out, and a null array is omitted entirely, heading included.
        return "double lat = " + lat + ";\n" +
                "double lng = " + lng + ";\n" +
                "int sateNum = " + sateNum + ";\n" +
                "float hdop = " + hdop + ";\n" +
                "float height = " + height + ";\n" +
                "float baseHeight = " + baseHeight + ";\n" +
                "float accuary = " + accuracy + ";\n" +
                "int gpPrnCount = " + gpPrnCount + ";\n" +
                formatPrns(gpPrn, "int gpPrn[]=") +
                "int gnPrnCount = " + gnPrnCount + ";\n" +
                formatPrns(gnPrn, "int gnPrn[]=") +
                "int qzPrnCount = " + qzPrnCount + ";\n" +
                formatPrns(qzPrn, "int qzPrn[]=") +
                "int imPrnCount = " + imPrnCount + ";\n" +
                formatPrns(imPrn, "int imPrn[]=") +
                "int bdPrnCount = " + bdPrnCount + ";\n" +
                formatPrns(bdPrn, "int bdPrn[]=") +
                "int gpGsvCount = " + gpGsvCount + ";\n" +
                formatPrns(gpgsvPrn, "int gpgsvPrn[]=") +
                formatPrns(gpgsvElev, "int gpgsvAlt[]=") +
                formatPrns(gpgsvBear, "int gpgsvBear[]=") +
                formatPrns(gpgsvSnr, "int gpgsvNoise[]=") +
                "int gnGsvCount = " + gnGsvCount + ";\n" +
                formatPrns(gngsvPrn, "int gngsvPrn[]=") +
                formatPrns(gngsvElev, "int gngsvAlt[]=") +
                formatPrns(gngsvBear, "int gngsvBear[]=") +
                formatPrns(gngsvSnr, "int gngsvNoise[]=") +
                "int qzGsvCount = " + qzGsvCount + ";\n" +
                formatPrns(qzgsvPrn, "int qzgsvPrn[]=") +
                formatPrns(qzgsvElev, "int qzgsvAlt[]=") +
                formatPrns(qzgsvBear, "int qzgsvBear[]=") +
                formatPrns(qzgsvSnr, "int qzgsvNoise[]=") +
                "int imGsvCount = " + imGsvCount + ";\n" +
                formatPrns(imgsvPrn, "int imgsvPrn[]=") +
                formatPrns(imgsvElev, "int imgsvAlt[]=") +
                formatPrns(imgsvBear, "int imgsvBear[]=") +
                formatPrns(imgsvSnr, "int imgsvNoise[]=") +
                "int bdGsvCount = " + bdGsvCount + ";\n" +
                formatPrns(bdgsvPrn, "int bdgsvPrn[]=") +
                formatPrns(bdgsvElev, "int bdgsvAlt[]=") +
                formatPrns(bdgsvBear, "int bdgsvBear[]=") +
                formatPrns(bdgsvSnr, "int bdgsvNoise[]=");
    }

    private static String formatPrns(int[] prns, String head) {

        String result = "";

        try {
            if (prns == null) {
                return result;
            }
            result = "{";
            // Example: {3, 17} builds "{3,17," then drops the trailing comma and yields head +
            // "{3,17};\n". Arrays here come from the take methods, which never return an empty
            // array.
            for (Integer prn : prns) {
                result += (prn + ",");
            }
            result = result.substring(0, result.length() - 1);
            result += "};\n";
            result = head + result;
        } catch (Exception e) {
            WZULog.e(e);
        }
        return result;
    }

    private boolean hasSatelliteSignal() {

        boolean hasSignal = false;
        try {
            // Returns at the first SNR above zero, checking GP, GL, QZ, IM and then BD data; empty
            // SNR fields were stored as -1 and never count as signal.
            if (gpgsvSnr != null) {
                for (Integer d : gpgsvSnr) {
                    if (d > 0) {
                        hasSignal = true;
                        return hasSignal;
                    }
                }
            }

            if (gngsvSnr != null) {
                for (Integer d : gngsvSnr) {
                    if (d > 0) {
                        hasSignal = true;
                        return hasSignal;
                    }
                }
            }

            if (qzgsvSnr != null) {
                for (Integer d : qzgsvSnr) {
                    if (d > 0) {
                        hasSignal = true;
                        return hasSignal;
                    }
                }
            }

            if (imgsvSnr != null) {
                for (Integer d : imgsvSnr) {
                    if (d > 0) {
                        hasSignal = true;
                        return hasSignal;
                    }
                }
            }

            if (bdgsvSnr != null) {
                for (Integer d : bdgsvSnr) {
                    if (d > 0) {
                        hasSignal = true;
                        return hasSignal;
                    }
                }
            }
        } catch (Exception e) {
            WZULog.e(e);
        }

        return hasSignal;
    }

    public final int averageGpSnr() {

        int average = 0;

        // Uses the GPS SNRs of the most recent batch parsed by parseNmea, summing only
        // non-negative values but dividing by the full length with integer division: {40, -1, 30}
        // gives 70 / 3 = 23. Returns 0 when there is no GPS GSV data.
        if (gpgsvSnr != null) {
            int sum = 0;
            int snr;
            int gsvCount = gpgsvSnr.length;
            for (int i = 0; i < gsvCount; i++) {
                snr = gpgsvSnr[i];
                if (snr >= 0) {
                    sum += snr;
                }
            }
            if (gsvCount != 0) {
                average = sum / gsvCount;
            }
        }

        return average;
    }
}

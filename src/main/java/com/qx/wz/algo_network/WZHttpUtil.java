/*
 * Sends gzip-compressed, form-encoded POST requests to a configured HTTP host and wraps the
 * outcome in a Response. The credentials appKey, secret and apiName are static and shared by every
 * instance, while host, port, base path and timeouts belong to each instance. The static setters
 * must therefore run before doPost if the URL and signature are to carry those values. doPost
 * hands off to executePost, which builds and signs the URL, compresses the parameter string with
 * gzipCompress, sends it, and reads the reply through readStreamBytes and toUtf8String. Failures
 * are logged and reported through Response.code and errorMessage rather than thrown.
 */
package com.qx.wz.algo_network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.qx.wz.debug.DebugUtil;
import com.qx.wz.utils.log.WZULog;
import com.qx.wz.wznativeglue.WzNativeGlueUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

public class WZHttpUtil {


    /**
     * Stored in a static field, so the key applies to every instance and is used both in the
     * request path and in the signature.
     */
    public static void setAppKey(String appKey) {
        WZHttpUtil.appKey = appKey;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setSecret(String secret) {
        WZHttpUtil.secret = secret;
    }

    public static String getSecret() {
        return secret;
    }

    /**
     * Returns the same static value as getSecret.
     */
    public static String getSecretKey() {
        return secret;
    }

    /**
     * Every '/' becomes '_', so "a/b" is stored as "a_b". A null argument throws
     * NullPointerException before anything is stored.
     */
    public static void setApiName(String apiName) {
        WZHttpUtil.apiName = apiName.replace('/', '_');
    }

    public static String getApiName() {
        return apiName;
    }

    //region Response
    private static String toUtf8String(byte[] text) {
        // Returns null only if UTF-8 is reported unsupported, which Java's required charsets rule
        // out. A null array is not guarded and throws NullPointerException out of this method.
        String result = null;
        try {
            result = new String(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            WZULog.e(e);
        }
        return result;
    }

    /**
     * Result of one request. code is 0 on HTTP 200 and 1 on any other status except 304. It stays
     * 3 on 304 or when an exception cuts the request short. This is an inner, non-static class, so
     * each instance needs an enclosing WZHttpUtil, which executePost supplies.
     */
    public final class Response {
        public int code;
        public String body;
        public String errorMessage;
        public String url;
        public String params;

        public Response() {
        }
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and returns the collected bytes, or null if
     * any read fails. It always closes the stream it is given, so a caller's later close is a
     * second close of the same stream.
     */
    private static byte[] readStreamBytes(InputStream inputStream) {
        byte[] resultBytes = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) >= 0) {
                baos.write(buffer, 0, len);
            }
            resultBytes = baos.toByteArray();
        } catch (Exception e) {
            resultBytes = null;
            WZULog.e(e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                WZULog.e(e);
            }

            try {
                baos.close();
            } catch (IOException e) {
                WZULog.e(e);
            }
        }
        return resultBytes;
    }

    /**
     * 网络请求
     */
    public final Response doPost(String apiName, Map<String, String> paramMap) {
        // Uses this instance's timeouts, which are 5000 ms each unless a subclass changes the
        // protected fields.
        return this.executePost(apiName, paramMap, this.connectTimeoutMs, this.readTimeoutMs);
    }

    //endregion

    //region private methods

    private Response executePost(String apiName, Map<String, String> paramMap, int connectTimeoutMs, int readTimeoutMs) {
        // The streams are declared outside the try so the finally block can close whichever of
        // them was opened.
        OutputStream os = null;
        BufferedInputStream bis = null;
        Response response = new Response();
        // 3 is the starting code. It remains when an exception occurs before a status is handled,
        // or when the server answers 304.
        response.code = 3;

        try {
            // Path before signing. For example, basePath "rest", the apiName argument "loc" and
            // appKey "k1" give "/rest/loc/k1"; a null appKey appears as "null".
            String relativeUrl = new StringBuilder().append("/").append(this.basePath).append("/").append(apiName).append("/").append(appKey).toString();
            // Milliseconds since the epoch. The same string goes into the signature and into the
            // wz-acs-timestamp header, so both must come from this one value.
            String timeStamp = String.valueOf((new Date()).getTime());
            // 计算签名并拼接到请求路径
            try {
                // The argument apiName fills a path segment, while WZHttpUtil.apiName is the
                // static value set by setApiName. The signature covers the path plus the static
                // name, together with the parameters, timestamp, key and secret. If signing
                // throws, the exception is only logged and the request goes out with the unsigned
                // path and no _sign query.
                String sign = WzNativeGlueUtil.generateSignature(relativeUrl + "/" + WZHttpUtil.apiName, paramMap, timeStamp, appKey, secret);
                // With static apiName "svc", "/rest/loc/k1" becomes "/rest/loc/k1/svc?_sign="
                // followed by the signature.
                relativeUrl = relativeUrl + "/" + URLEncoder.encode(WZHttpUtil.apiName, "UTF-8") + "?_sign=" + sign;
            } catch (Exception e) {
                WZULog.e(e);
            }

            String url = new StringBuilder().append("http://").append(this.host).append(":").append(this.port).append(relativeUrl).toString();
            response.url = url;
            URL u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            // Declares the gzip compression that gzipCompress applies to the body further down.
            conn.setRequestProperty("Content-Encoding", "gzip");
            // 设置是否向HttpURLConnection输出，post请求，尽量置为true
            conn.setDoOutput(true);
            // 设置是否从httpUrlConnection读入, 默认为true
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setReadTimeout(readTimeoutMs);
            conn.setConnectTimeout(connectTimeoutMs);

            conn.setRequestProperty("wz-acs-method", "sdk");
            conn.setRequestProperty("wz-acs-timestamp", timeStamp);
            // Post 请求不能使用缓存
            conn.setUseCaches(false);

            // 首先组织使用URL URLEncoder.encode方式生成的请求参数串
            String urlParamsString = encodeParams(paramMap);
            // params is filled only when DebugUtil.enabled is set. An extra value containing
            // $SDKTEST or $SERVERTEST is logged as a short marker instead of the full list; any
            // other map is logged unencoded through joinParams.
            if (DebugUtil.enabled) {
                if (paramMap.get("extra") != null) {
                    if (paramMap.get("extra").contains("$SDKTEST")) {
                        response.params = "$SDKTEST...";
                    } else if (paramMap.get("extra").contains("$SERVERTEST")) {
                        response.params = "$SERVERTEST...";
                    } else {
                        response.params = joinParams(paramMap);
                    }
                } else {
                    response.params = joinParams(paramMap);
                }
            }

            // gzip 压缩
            byte[] content = gzipCompress(urlParamsString.getBytes("UTF-8"));
            // Content-Length is the compressed size, matching the bytes written below.
            conn.setRequestProperty("Content-Length", String.valueOf(content.length));
            // All request properties must be set before this call, because HttpURLConnection
            // rejects setRequestProperty once the connection is open.
            os = conn.getOutputStream();
            os.write(content);
            os.flush();
            // Reading the status completes the exchange, and the switch below uses it to choose
            // which stream to read.
            int responseCode = conn.getResponseCode();
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK: {
                    bis = new BufferedInputStream(conn.getInputStream());
                    byte[] responseBytes = readStreamBytes(bis);
                    response.code = 0;
                    response.body = toUtf8String(responseBytes);
                    break;
                }
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    // 304 leaves code 3 and body null, so callers see it as neither success nor an
                    // HTTP error.
                    break;
                default: {
                    String errMsg = "";
                    // An error status carries its body on the error stream, null when there is none.
                    InputStream errorStream = conn.getErrorStream();
                    if (errorStream != null) {
                        bis = new BufferedInputStream(errorStream);
                    }
                    // available() counts only bytes readable without blocking, so an error body
                    // that has not yet arrived leaves errMsg empty.
                    if (bis != null && bis.available() > 0) {
                        byte[] responseBytes = readStreamBytes(bis);
                        if (this.listener != null) {
                            Direction.IN.name();
                        }
                        errMsg = toUtf8String(responseBytes);
                    }

                    response.code = 1;
                    // For example, status 500 with body "bad" gives "HTTP_STATUS  500 errorMsg:
                    // bad", with two spaces after STATUS.
                    response.errorMessage = (new StringBuilder()).append("HTTP_STATUS  ").append(responseCode).append(" errorMsg: ").append(errMsg).toString();
                }
            }
        } catch (Exception e) {
            WZULog.e(e);
            // code keeps whatever value it already had, normally 3, and errorMessage takes the
            // exception's message, which may be null.
            response.errorMessage = e.getMessage();
        } finally {
            // os is closed before bis. Because both share one try, a failure while closing os
            // skips closing bis.
            try {
                if (os != null) {
                    os.close();
                }
                if (bis != null) {
                    bis.close();
                }
            } catch (Exception e) {
                WZULog.e(e);
            }

            // Logs at error level for every code other than 0, including 3.
            if (DebugUtil.enabled) {
                if (response.code != 0) {
                    WZULog.e(ResponseFormatter.formatResponse(response));
                } else {
                    WZULog.d(ResponseFormatter.formatResponse(response));
                }
            }
        }

        return response;
    }

    /**
     * gzip 压缩
     */
    private static byte[] gzipCompress(byte[] content) {
        // Closing the gzip stream inside the try writes the gzip trailer before bos is read, and
        // setting gos to null keeps the finally block from closing it again. If compression fails,
        // whatever bytes bos already holds are returned, which may be empty or a truncated gzip
        // stream.
        GZIPOutputStream gos = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            try {
                gos = new GZIPOutputStream(bos);
                gos.write(content);
                gos.flush();
                gos.close();
                gos = null;
            } catch (Exception e) {
                WZULog.e(e);
            }
        } finally {
            if (gos != null) {
                try {
                    gos.close();
                } catch (Exception e) {
                }
            }
        }
        return bos.toByteArray();
    }

    /**
     * 将map参数URL编码后拼接成请求参数串
     */
    private static String encodeParams(Map<String, String> params) throws Exception {
        // Builds "k=v&k=v" in the map's iteration order, with each key and value form-encoded as
        // UTF-8. For example, {a="1 2", b="x&y"} gives "a=1+2&b=x%26y". An exception, such as from
        // a null map or a null value, is logged and the pairs built so far are returned, so a null
        // map yields "".
        StringBuilder buf = new StringBuilder();
        try {
            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            boolean first = true;

            for (Map.Entry<String, String> singleEntry : entrySet) {
                if (first) {
                    first = false;
                    buf.append(URLEncoder.encode(singleEntry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(singleEntry.getValue(), "UTF-8"));
                } else {
                    buf.append("&").append(URLEncoder.encode(singleEntry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(singleEntry.getValue(), "UTF-8"));
                }
            }
        } catch (Exception e) {
            WZULog.e(e);
        }

        return buf.toString();
    }

    /**
     * Same "k=v&k=v" layout as encodeParams but without encoding, and used only for the debug
     * params text. Null values print as "null".
     */
    private static String joinParams(Map<String, String> params) throws Exception {
        StringBuilder buf = new StringBuilder();
        try {
            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            boolean first = true;

            for (Map.Entry<String, String> singleEntry : entrySet) {
                if (first) {
                    first = false;
                    buf.append(singleEntry.getKey()).append("=").append(singleEntry.getValue());
                } else {
                    buf.append("&").append(singleEntry.getKey()).append("=").append(singleEntry.getValue());
                }
            }
        } catch (Exception e) {
            WZULog.e(e);
        }

        return buf.toString();
    }

    //endregion

    //region fields
    protected String userAgent;
    /**
     * Default target host, which setHost replaces per instance.
     */
    protected String host ="service.provider.example";
    protected int port =8000;
    protected String basePath = "rest";
    /**
     * These three fields are static and shared by all instances and threads, with no
     * synchronization.
     */
    protected static String appKey;
    protected static String secret;
    protected static String apiName;
    /**
     * 读取超时时间长度 单位：ms
     */
    protected int readTimeoutMs;
    /**
     * 连接超时时间长度 单位：ms
     */
    protected int connectTimeoutMs;
    private RequestListener listener;

    // 设置默认值
    public WZHttpUtil(Context context) {
        // userAgent becomes "POP_Android_SDK 1.0/" + package name + "_" + versionName, for example
        // "POP_Android_SDK 1.0/com.app_2.1". If the lookup fails, it stays null and only a log
        // entry records the failure.
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS | PackageManager.GET_META_DATA);
            this.userAgent = "POP_Android_SDK 1.0/" + pkgInfo.packageName + '_' + pkgInfo.versionName;
        } catch (Exception e) {
            WZULog.e(e);
        }

        // Both timeouts default to 5000 ms, and doPost passes them to the connection.
        this.readTimeoutMs = 5000;   // 5 秒
        this.connectTimeoutMs = 5000;
    }

    /**
     * Takes effect on the next executePost, which reads this field when it builds the URL.
     */
    public void setHost(String host) {
        this.host = host;
    }


    public interface RequestListener {
    }

    public enum Direction {
        IN,
        OUT
    }

    //endregion
}

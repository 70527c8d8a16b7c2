/*
 * Runs one signed POST request for a POPMessage and hands the decoded result or the error to a
 * FeedbackCallback. call() either goes straight to doInvoke or, when the message asks for caching,
 * goes through CacheHelper.getOrLoad. Its loader serves a cached object that is still fresh, or
 * calls doInvoke with the old entry so the stored ETag can be revalidated. doInvoke builds the
 * connection with buildURLConnection, writes the body through the DataFormatSupport chosen by
 * msg.protocol, and maps the status code into an InvokeResult. A cache entry holds the
 * Java-serialized result plus a CacheDescription with the expiry time and ETag.
 */
package com.cyrenex.android.net.connector;

import com.cyrenex.android.cache.ChocolateCache;
import com.cyrenex.android.common.util.Ulog;
import com.cyrenex.android.net.FeedbackCallback;
import com.cyrenex.android.net.POPClientPolicy;
import com.cyrenex.android.net.POPMessage;
import com.alibaba.fastjson.JSON;
import com.qx.wz.wznativeglue.WzNativeGlueUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import com.pop.android.cache.CacheHelper;

public class HttpConnectRequestCallable<T> implements Callable {
    public final static String LOG_TAG = "POPClient.Http";

    private final POPMessage msg;
    private final Class<T> resultType;
    private final FeedbackCallback<T> mCallback;
    /**
     * Shared by all instances; it is filled once in the static block, then only read, keyed by
     * msg.protocol.
     */
    private static Map<String, DataFormatSupport> formatSupports = new HashMap<String, DataFormatSupport>();
    private final String ua;
    public final static String SYS_PARAM_REF = "_";

    /**
     * Name of the query parameter that carries the signature: "_sign".
     */
    public final static String SIGNATURE = SYS_PARAM_REF
            + "sign";
    static {
        // One RestFormatSupport instance serves both "rest" and "json"; any other protocol makes
        // doInvoke throw.
        DataFormatSupport fs = new RestFormatSupport();
        formatSupports.put("rest", fs);
        formatSupports.put("json", fs);
    }

    public HttpConnectRequestCallable(POPMessage msg, Class<T> resultType,
            FeedbackCallback<T> callback, String ua) {
        this.msg = msg;
        this.resultType = resultType;
        this.mCallback = callback;
        this.ua = ua;
    }

    /**
     * Returns null when the message has no policy or no name; doInvoke then fails on the null
     * connection and reports it as a RuntimeException.
     */
    private HttpURLConnection buildURLConnection() throws IOException {
        HttpURLConnection connection = null;
        POPClientPolicy plc = msg.policy;
        String resource = msg.name;
        if (plc != null && resource != null) {
            if (plc.serverHost == null) {
                throw new IllegalArgumentException(
                        "Server Host cannot be null");
            }
            if (plc.serverHost.indexOf("://") > 0) {
                throw new IllegalArgumentException("Server Host is wrong: "
                        + plc.serverHost);
            }
            String apikey = plc.appKey == null ? msg.client.policy.appKey
                    : plc.appKey;

            // The path is /protocol/name/apikey, where apikey falls back to the client policy's
            // key. For example, protocol "rest", name "a.b" and key "K" give "/rest/a.b/K".
            StringBuilder resourceURI = new StringBuilder();
            resourceURI.append("/").append(msg.protocol).append("/")
                    .append(resource).append("/").append(apikey);

            // Milliseconds since the epoch. The same string is signed and sent in the
            // wz-acs-timestamp header, so both must come from this one value.
            String timestamp = String.valueOf(new Date().getTime());

            try {
                // The signature covers the path with the raw device id, the parameters as strings,
                // the timestamp, and the policy's key and secret. The URL then gets the
                // URL-encoded device id, e.g. "/rest/a.b/K/d1?_sign=<signature>".
                String signature = WzNativeGlueUtil.generateSignature(resourceURI + "/" + msg.deviceId(),
                    convertMapValue(msg.params), timestamp, plc.appKey, plc.appSecret);
                resourceURI.append("/").append(
                        URLEncoder.encode(msg.deviceId(), "UTF-8"));
                resourceURI.append("?").append(SIGNATURE).append("=")
                        .append(signature);
            } catch (Exception e) {
                // If signing throws, the error is only logged, and the request goes on with
                // neither the device segment nor the _sign parameter.
                Ulog.e(LOG_TAG, "SecurityUtil.buildSignature", e);
            }

            StringBuilder url = new StringBuilder();
            url.append("http://").append(
                    plc.serverHost == null ? msg.client.policy.serverHost
                            : plc.serverHost);
            url.append(":").append(
                    plc.port <= 0 ? msg.client.policy.port : plc.port);

            url.append(resourceURI.toString());
            Ulog.d(LOG_TAG, url.toString());
            final URL u = new URL(url.toString());
            connection = (HttpURLConnection) u.openConnection();

            connection.setDoOutput(true);
            connection.setReadTimeout(plc.readTimeout);
            connection.setConnectTimeout(plc.connTimeout);

            // Declares the gzip body that RestFormatSupport writes.
            connection.setRequestProperty("Content-Encoding", "gzip");

            connection.setRequestProperty("User-Agent", ua);
            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            connection.setRequestProperty("Connection", "keep-alive");

            connection.setRequestProperty("wz-acs-method", "sdk");
            connection.setRequestProperty("wz-acs-timestamp", timestamp);

            connection.setRequestMethod("POST");

        }
        return connection;
    }

    /**
     * Turns parameter values into strings for signing. Strings pass unchanged and anything else
     * becomes its JSON text, the same rule RestFormatSupport.buildParam applies before
     * URL-encoding, so the signed values match the body. Null or empty input gives an empty map.
     */
    private Map<String, String> convertMapValue(Map<String, Object> params) {
        Map<String, String> result = new HashMap<String, String>();
        if (params != null && !params.isEmpty()) {
            Object value;
            String val;
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                value = entry.getValue();
                if (value instanceof String) {
                    val = (String) value;
                } else {
                    val = JSON.toJSONString(value);
                }
                result.put(entry.getKey(), val);
            }
        }

        return result;
    }

    private void writeStream(OutputStream out) {

    }

    /**
     * Reads in 1024-byte chunks until end of stream and always closes the stream; any read failure
     * returns null instead of partial data.
     */
    private byte[] readStream(InputStream inputStream) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = null;
        try {

            int len = 0;

            byte[] data = new byte[1024];
            while ((len = inputStream.read(data)) >= 0) {
                bos.write(data, 0, len);
            }
            buffer = bos.toByteArray();
        } catch (Exception e) {
            buffer = null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }
    
    /**
     * Carries doInvoke's outcome: either a decoded result or an exception, plus notModified for a
     * 304 and the cache metadata to store.
     */
    private static class InvokeResult {
        Object result;
        Exception exception;
        boolean notModified;
        CacheDescription cacheDescription;
    }
    
    /**
     * Cache metadata as bytes: an 8-byte big-endian expiry time in milliseconds, followed by the
     * UTF-8 ETag if there is one. A timeout of 0 never counts as fresh.
     */
    private static class CacheDescription {
        long timeout;
        String etag;
        
        /**
         * Input shorter than 8 bytes leaves timeout 0 and etag null; exactly 8 bytes gives only a
         * timeout. For example, bytes 00 00 00 00 00 00 01 02 are shifted in one at a time and
         * give timeout 258.
         */
        public CacheDescription(byte[] data) {
            if (data.length >= 8) {
                for (int i=0; i<8; ++i) {
                    this.timeout <<= 8;
                    this.timeout |= data[i] & 0xFF;
                }
                
                if (data.length > 8) {
                    try {
                        this.etag = new String(data, 8, data.length - 8, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
            
        }
        
        public CacheDescription(long timeout, String etag) {
            this.timeout = timeout;
            this.etag = etag;
        }
        
        /**
         * With no ETag the result is just the 8 timeout bytes; otherwise the ETag bytes are first
         * copied in after them.
         */
        public byte[] toBytes() {
            byte[] data = null;
            
            if (this.etag != null) {
                byte[] temp;
                try {
                    temp = this.etag.getBytes("UTF-8");
                    data = new byte[8 + temp.length];
                    System.arraycopy(temp, 0, data, 8, temp.length);
                } catch (UnsupportedEncodingException e) {
                }
            }
            
            if (data == null) {
                data = new byte[8];
            }
            
            for (int i=0; i < 8; ++i) {
                // Byte i takes the bits at shift 56 down to 0 (i=0 gives 64-8=56, i=7 gives 0). So
                // 258 becomes 00 00 00 00 00 00 01 02, the exact inverse of the byte-array
                // constructor.
                data[i] = (byte) ((this.timeout >> (64 - ((i + 1) << 3))) & 0xFF);
            }
            
            return data;
        }
    }
    
    /**
     * Performs one HTTP exchange. A non-null cacheKey asks for cache metadata to be computed, and
     * oldCache supplies a stored ETag for revalidation. Failures in the try body are wrapped into
     * result.exception, though closing the streams in finally can still throw.
     */
    private InvokeResult doInvoke(String cacheKey, ChocolateCache.CacheObject oldCache) throws Exception {
        HttpURLConnection connection = null;
        InvokeResult result = new InvokeResult();
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            long requestTime = System.currentTimeMillis();

            connection = buildURLConnection();
            // A stored ETag is sent as a weak If-None-Match, so the server can answer 304 instead
            // of sending a body.
            if (oldCache != null && oldCache.mDescription != null) {
                CacheDescription cacheDescription = new CacheDescription(oldCache.mDescription);
                if (cacheDescription.etag != null && cacheDescription.etag.length() > 0) {
                    connection.addRequestProperty("If-None-Match", "W/\"" + cacheDescription.etag + "\"");
                }
            }
            
            connection.connect();

            // The wrapper counts the bytes written and reports them when the stream is closed in
            // finally. The protocol check comes after this point, so an unknown protocol still
            // opens a connection before it fails.
            outputStream = new BufferedOutputStream(new NetworkFlowStat.OutputStreamWrapper(connection.getOutputStream()));
            DataFormatSupport fs = formatSupports.get(msg.protocol);
            if (fs == null) {
                throw new IllegalArgumentException("Unsport Data Format: "
                        + msg.protocol);
            }
            fs.serialize(msg, outputStream);
            outputStream.flush();

            // getResponseCode waits for the server's status, so the body must already be fully
            // written and flushed.
            Ulog.d(LOG_TAG, "StatusCode: " + connection.getResponseCode());

            switch (connection.getResponseCode()) {
                case HttpURLConnection.HTTP_OK:
                    Map<String, List<String>> headerFields = connection.getHeaderFields();
                    if (cacheKey != null) {
                        List<String> etag = headerFields.get("ETag");
                        String cacheETag = null;
                        if (etag != null && etag.size() > 0) {
                            cacheETag = etag.get(0);
                        }

                        headerFields = connection.getHeaderFields();

                        NetworkFlowStat.countSize(headerFields);
                        
                        List<String> cacheControl = headerFields.get("Cache-Control");
                        String maxAge = null;
                        if (cacheControl != null && cacheControl.size() > 0) {
                            String controlStr = cacheControl.get(0);
                            // Only a Cache-Control value that starts with max-age is used.
                            // "max-age=300, private" yields "300" and an expiry 300000 ms from
                            // now. "private, max-age=300" leaves the expiry at 0, so the entry is
                            // never fresh. A non-numeric value throws and ends up in
                            // result.exception.
                            if (controlStr.startsWith("max-age=")) {
                                maxAge = controlStr.substring(8).split(",")[0].trim();
                            }
                        }
                        
                        long cacheTimeOut = 0;
                        if (maxAge != null && maxAge.length() > 0) {
                            cacheTimeOut = System.currentTimeMillis() + Integer.parseInt(maxAge) * 1000L;
                        }
                        result.cacheDescription = new CacheDescription(cacheTimeOut, cacheETag);
                    }

                    inputStream = new BufferedInputStream(new NetworkFlowStat.InputStreamWrapper(connection.getInputStream()));
                    byte[] data = readStream(inputStream);

                    // The body is decoded into resultType; the format may throw on a server error
                    // payload, which then becomes result.exception.
                    result.result = fs.deserialize(resultType, data);
                    
                    break;

                // Expected only after If-None-Match was sent, which needs an old cache entry; the
                // caller then reuses that entry's data.
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    Ulog.e(LOG_TAG, " http response NOT_MODIFIED");
                    headerFields = connection.getHeaderFields();
                    NetworkFlowStat.countSize(headerFields);
                    
                    if (cacheKey != null) {
                        List<String> cacheControl = headerFields.get("Cache-Control");
                        String maxAge = null;
                        if (cacheControl != null && cacheControl.size() > 0) {
                            String controlStr = cacheControl.get(0);
                            if (controlStr.startsWith("max-age=")) {
                                maxAge = controlStr.substring(8).split(",")[0].trim();
                            }
                        }
                        
                        long cacheTimeOut = 0;
                        if (maxAge != null && maxAge.length() > 0) {
                            cacheTimeOut = System.currentTimeMillis() + Integer.parseInt(maxAge) * 1000L;
                        }
                        // This branch reads no ETag from the response, so the description is built
                        // with a null ETag.
                        result.cacheDescription = new CacheDescription(cacheTimeOut, null);
                    }
                    
                    result.notModified = true;
                    break;
                default: 
                    Ulog.e(LOG_TAG, " http response code : " + connection.getResponseCode());
                    Ulog.e(LOG_TAG, " http response msg : " + connection.getResponseMessage());
                    // HttpURLConnection.getInputStream throws for error statuses, which leaves is
                    // null and errormsg empty. The error body is decoded only when the stream was
                    // obtained and reports available bytes.
                    InputStream is = null;
                    String errormsg = "";
                    try{
                        is = connection.getInputStream();
                    }catch(IOException e){
                        Ulog.e(LOG_TAG, "" + e.getMessage());
                    }
                    if (is != null && is.available() > 0) {
                        errormsg = fs.deserializeErrorMsg(connection.getResponseCode(), readStream(new NetworkFlowStat.InputStreamWrapper(is)));
                    }

                    if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND || connection.getResponseCode() == 509) {
                        // 404 and 509 are handed to the deserializer as a result carrying the status code; its
                        // cache entry never counts as fresh
                    	StringBuilder sb = new StringBuilder();
                        // Builds a minimal body such as {"code":404}.
                        // RestFormatSupport.deserialize passes it through because it has neither
                        // error_code nor error_message.
                        sb.append("{\"code\":").append(connection.getResponseCode()).append("}");

                        result.result = fs.deserialize(resultType, sb.toString().getBytes());
                        result.cacheDescription = new CacheDescription(0, null);
                        break;
                    }
                    // Any other status becomes an exception carrying the code and the server's
                    // error_message. When no body was readable the message is e.g. "HTTP_STATUS
                    // 500 errorMsg: ".
                    result.exception = new IllegalStateException(
                            "HTTP_STATUS  "
                                    + connection.getResponseCode()
                                    + " errorMsg: "
                                    + errormsg);
                    break;
            }

        } catch (Exception e) {
            // Wraps every failure, including a null connection and decoding errors, so callers
            // only need to check result.exception.
            result.exception = new RuntimeException(e.getMessage(), e);
        } finally {
            // Streams are closed before disconnect; closing the output wrapper reports its byte
            // count.
            if (inputStream != null) {
                inputStream.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
        
        return result;
    }
    
    /**
     * Reads one Java-serialized object; any failure, such as corrupt or incompatible bytes, gives
     * null rather than an exception.
     */
    private Object readObject(byte[] data) {
        Object result = null;
        ObjectInputStream objectStream = null;
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        try {
            objectStream = new ObjectInputStream(in);
            result = objectStream.readObject();
        } catch (Exception e1) {
        } finally {
            try {
                in.close();
                if (objectStream != null) {
                    objectStream.close();
                }
            } catch (IOException e2) {
            }
        }
        
        return result;
    }

    /**
     * Always returns null; the outcome reaches the caller only through mCallback.
     */
    @SuppressWarnings("unchecked")
    @Override
    public T call() throws Exception {
        try {
            // Caching applies only when cacheType is positive and a cacheKey is set. The stored
            // key is prefixed with the device id, e.g. "d1:k", so devices never share entries.
            if (msg.cacheType > 0 && msg.cacheKey != null) {
                Object obj = CacheHelper.getOrLoad(msg.deviceId() + ":" + msg.cacheKey, msg.cacheType, new CacheHelper.CacheDataLoader() {
                    @Override
                    public Object buildData(ChocolateCache.CacheObject oldCache) {
                        // refreshCache forces a network load by reporting that no cached value is
                        // usable.
                        if (msg.policy.refreshCache) {
                            return null;
                        }
                        
                        if (oldCache != null && oldCache.mDescription != null && oldCache.mData != null) {
                            CacheDescription cacheDescription = new CacheDescription(oldCache.mDescription);
                            // Serves the stored object only while its expiry lies in the future. A
                            // timeout of 0, from a missing max-age or a 404/509 reply, never
                            // qualifies.
                            if (cacheDescription.timeout > 0 && cacheDescription.timeout > System.currentTimeMillis()) {
                                return readObject(oldCache.mData);
                            }
                        }
                        
                        return null;
                    }

                    @Override
                    public CacheHelper.ResultAndCache<Object> loadAndBuildCache(String cacheKey, ChocolateCache.CacheObject oldCache)
                            throws Exception {
                        // A failed exchange is thrown here rather than returned, so no cache
                        // object is built from it.
                        InvokeResult invokeResult = doInvoke(cacheKey, oldCache);
                        if (invokeResult.exception != null) {
                            throw invokeResult.exception;
                        }
                        
                        CacheHelper.ResultAndCache<Object> result = new CacheHelper.ResultAndCache<Object>();
                        // On a 304 the old bytes and description are kept, and the returned object
                        // is decoded from the stored bytes.
                        if (invokeResult.notModified) {
                            result.result = readObject(oldCache.mData);
                            result.cacheObject = new ChocolateCache.CacheObject();
                            result.cacheObject.mData = oldCache.mData;
                            result.cacheObject.mDescription = oldCache.mDescription;
                        } else {
                            // The result is stored in Java serialized form, so it must be
                            // Serializable or writeObject throws and the load fails.
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            ObjectOutputStream objectStream = new ObjectOutputStream(out);
                            try {
                                objectStream.writeObject(invokeResult.result);
                                objectStream.flush();
                                result.result = invokeResult.result;
                                result.cacheObject = new ChocolateCache.CacheObject();
                                result.cacheObject.mData = out.toByteArray();
                                // cacheDescription is set on the 200 path only when cacheKey is
                                // non-null, and always on the 404/509 path.
                                result.cacheObject.mDescription = invokeResult.cacheDescription.toBytes();
                            } finally {
                                out.close();
                                objectStream.close();
                            }
                        }
                        
                        return result;
                    }
                    
                });
                
                mCallback.feedbackBody((T) obj);
            } else {
                // Without caching, doInvoke's result or exception goes straight to the callback.
                InvokeResult invokeResult = doInvoke(null, null);
                if (invokeResult.exception != null) {
                    mCallback.failed(invokeResult.exception);
                } else {
                    mCallback.feedbackBody((T) invokeResult.result);
                }
            }
        } catch (Exception e) {
            mCallback.failed(e);
        }

        return null;
    }

}

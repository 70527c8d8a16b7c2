/*
 * Encodes a POPMessage's parameters as a gzip-compressed form body and decodes JSON responses.
 * serialize builds "key=value&..." text with URL-encoded keys and values, compresses it and writes
 * it. deserialize parses into the requested type and turns an error_code/error_message object into
 * an exception, while deserializeErrorMsg pulls out just the message.
 */
package com.cyrenex.android.net.connector;

import android.text.TextUtils;

import com.cyrenex.android.net.POPMessage;
import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class RestFormatSupport implements DataFormatSupport {
    
    private void write(OutputStream out, byte[] b) throws IOException{
        out.write(b);
    }

    @Override
    public void serialize(POPMessage msg, OutputStream out) throws IOException {
        try {
            // Null params write no body at all. An empty map builds "", which gzipSendMessage
            // rejects, so serialize throws IOException.
            if (msg.params != null) {
                byte[] param = gzipSendMessage(buildParam(msg));
                write(out, param);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
    
    private byte[] gzipSendMessage(String message){
        if(TextUtils.isEmpty(message)){
            throw new NullPointerException("message is null");
        }
        GZIPOutputStream out = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            out = new GZIPOutputStream(bos);
            // Uses the platform default charset. Closing before toByteArray writes the gzip
            // trailer, and setting out to null skips the second close in finally. On failure the
            // stack trace is printed and whatever bytes were produced are returned.
            out.write(message.getBytes());
            out.flush();
            out.close();
            out = null;
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(out!=null){
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
        return bos.toByteArray();
    }

    /**
     * Follows the map's iteration order, and non-String values are sent as JSON text. For example,
     * {a:"x y", n:[1,2]} gives "a=x+y&n=%5B1%2C2%5D".
     */
    private String buildParam(POPMessage msg) throws Exception {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, Object> entry : msg.params.entrySet()) {
            if (first) {
                first = false;
            }else {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sb.append("=");
            if (entry.getValue() instanceof String) {
                sb.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
            } else {
                sb.append(URLEncoder.encode(JSON.toJSONString(entry.getValue()), "UTF-8"));
            }
        }
        
        return sb.toString();
    }

    @Override
    public Object deserialize(Class<?> type, byte[] data) throws Exception {
        Object result = JSON.parseObject(new String(data, "UTF-8"), type);
        // Only map results are checked. {"error_code":1,"error_message":"bad"} throws "1 : bad",
        // while an object with only one of the two keys is returned unchanged.
        if (result instanceof Map) {
            Object errCode = ((Map) result).get("error_code");
            Object errMess = ((Map) result).get("error_message");
            if (errCode != null && errMess != null) {
               throw new Exception(errCode.toString() + " : " + errMess.toString());
            }
        }
        return result;
    }
    
    @Override
    public String deserializeErrorMsg(int code, byte[] data) throws Exception {
        // Returns null when the object has no error_message; a body that is not a JSON object
        // makes parsing throw.
        return JSON.parseObject(new String(data, "UTF-8")).getString("error_message");
    }

}

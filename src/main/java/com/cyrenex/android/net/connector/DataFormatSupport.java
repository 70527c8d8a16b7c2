/*
 * serialize writes the message's parameters to the stream, deserialize turns reply bytes into an
 * object of the requested type, and deserializeErrorMsg reads the error text for a failing status
 * code.
 */
package com.cyrenex.android.net.connector;

import com.cyrenex.android.net.POPMessage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a message's parameters and reads the server's answer in one wire format.
 */
public interface DataFormatSupport {
    void serialize(POPMessage msg, OutputStream out) throws IOException;

    Object deserialize(Class<?> type, byte[] data) throws Exception;

    String deserializeErrorMsg(int code, byte[] data) throws Exception;
}

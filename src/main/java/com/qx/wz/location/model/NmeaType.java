/*
 * Lists NMEA sentence types, each constant holding the identifier string that getSentence returns.
 */
package com.qx.wz.location.model;

/**
 * nmea语句类型。
 */
public enum  NmeaType {
    GGA("GGA"),
    GSA("GSA"),
    RMC("RMC"),
    GSV("GSV"),
    GPGGA("GPGGA"),
    GPGSA("GPGSA"),
    GPRMC("GPRMC"),
    GPGSV("GPGSV"),
    GPACC("GPACC");

    private String sentence;
    NmeaType(String sentence) {
        this.sentence = sentence;
    }

    public final String getSentence() {
        return sentence;
    }
}

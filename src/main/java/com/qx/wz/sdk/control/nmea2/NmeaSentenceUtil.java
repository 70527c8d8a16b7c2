/*
 * filterSentences drops sentences naming none of the recognised types. It passes empty entries and
 * sentences of seven or fewer fields through unchanged. It keeps only the newest GGA or RMC per
 * header, unless that newer one lacks latitude or longitude, in which case the newer one is
 * dropped instead; output keeps the input order. Independently, each instance holds a table from
 * talker-plus-type headers such as GPGGA to distinct one-character codes.
 */
package com.qx.wz.sdk.control.nmea2;

import android.text.TextUtils;

import com.qx.wz.location.model.NmeaType;
import com.qx.wz.utils.log.WZULog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NmeaSentenceUtil {

    public Map<String, String> sentenceCodes = new HashMap<>();

    public NmeaSentenceUtil() {
        try {
            sentenceCodes.put("GPGGA", "A");
            sentenceCodes.put("GLGGA", "B");
            sentenceCodes.put("BDGGA", "C");
            sentenceCodes.put("GNGGA", "D");

            sentenceCodes.put("GPGSA", "E");
            sentenceCodes.put("GLGSA", "F");
            sentenceCodes.put("BDGSA", "G");
            sentenceCodes.put("GNGSA", "H");
            sentenceCodes.put("QZGSA", "I");
            sentenceCodes.put("IMGSA", "J");

            sentenceCodes.put("GPGSV", "K");
            sentenceCodes.put("GLGSV", "L");
            sentenceCodes.put("BDGSV", "M");
            sentenceCodes.put("QZGSV", "N");
            sentenceCodes.put("IMGSV", "O");

            sentenceCodes.put("GPRMC", "P");
            sentenceCodes.put("GLRMC", "Q");
            sentenceCodes.put("BDRMC", "R");
            sentenceCodes.put("GNRMC", "S");

            sentenceCodes.put("GPVTG", "T");
            sentenceCodes.put("GLVTG", "U");
            sentenceCodes.put("BDVTG", "V");
            sentenceCodes.put("GNVTG", "W");
            sentenceCodes.put("GPACC", "#");

            sentenceCodes.put("GPGLL", "X");
            sentenceCodes.put("GLGLL", "Y");
            sentenceCodes.put("BDGLL", "Z");
            sentenceCodes.put("GNGLL", "a");
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    public static List<String> filterSentences(List<String> sentences) {
        List<String> originalSentences = new ArrayList<>();
        try {
            // Maps each header (split[0]) to the last sentence kept for it, so a later GGA or RMC
            // with a position can displace it.
            final Map<String, String> map = new HashMap<>();
            if (sentences == null || sentences.isEmpty()) {
                return originalSentences;
            }
            final List<String> removeList = new ArrayList<>();
            for (String sentence : sentences) {
                // Null or empty entries are kept as they are rather than dropped.
                if (TextUtils.isEmpty(sentence)) {
                    originalSentences.add(sentence);
                    continue;
                }
                // Unrecognised types come back null and are dropped entirely.
                sentence = checkSentence(sentence);
                if (TextUtils.isEmpty(sentence)) {
                    continue;
                }
                final String[] split = sentence.split(",");
                // String.split drops trailing empty fields, so a sentence ending in empty fields
                // may count seven or fewer and pass through without deduplication.
                if (split == null || split.length <= 7 || TextUtils.isEmpty(split[0])) {
                    originalSentences.add(sentence);
                    continue;
                }
                if (split[0].contains(NmeaType.GGA.getSentence())) {
                    final String resultWithoutReceiverCode = map.get(split[0]);
                    // Only a repeat is checked; the first GGA or RMC for a header is kept even
                    // without a position.
                    if (!TextUtils.isEmpty(resultWithoutReceiverCode)) {
                        // Fields 2 and 4 are GGA latitude and longitude; with both present the
                        // older sentence is queued for removal, otherwise this newer one is
                        // skipped. For example, GPGGA a, a GSV, then GPGGA b with a position
                        // yields the GSV then b.
                        final boolean b = !TextUtils.isEmpty(split[2])
                                && !TextUtils.isEmpty(split[4]);
                        if (b) {
                            removeList.add(resultWithoutReceiverCode);
                        } else {
                            continue;
                        }
                    }
                } else if (split[0].contains(NmeaType.RMC.getSentence())) {
                    final String resultWithoutReceiverCode = map.get(split[0]);
                    if (!TextUtils.isEmpty(resultWithoutReceiverCode)) {
                        // RMC latitude and longitude sit in fields 3 and 5, after time and status.
                        final boolean b = !TextUtils.isEmpty(split[3])
                                && !TextUtils.isEmpty(split[5]);
                        if (b) {
                            removeList.add(resultWithoutReceiverCode);
                        } else {
                            continue;
                        }
                    }
                }
                map.put(split[0], sentence);
                originalSentences.add(sentence);
            }
            if (!removeList.isEmpty()) {
                for (String removeSentence : removeList) {
                    // Removes the first equal string, so among identical copies the earliest goes
                    // and the rest keep their order.
                    originalSentences.remove(removeSentence);
                }
            }
            map.clear();
        } catch (Exception e) {
            // On any exception the list built so far is returned, possibly before queued removals
            // were applied.
            WZULog.e(e);
        }
        return originalSentences;
    }

    private static String checkSentence(String sentence) {
        try {
            if (TextUtils.isEmpty(sentence)) {
                return null;
            }
            // Matches anywhere in the text, not only in the header, and returns null when nothing
            // matches or on an exception.
            if (sentence.contains(NmeaType.GGA.getSentence())
                    || sentence.contains(NmeaType.GSV.getSentence())
                    || sentence.contains(NmeaType.GSA.getSentence())
                    || sentence.contains(NmeaType.RMC.getSentence())
                    || sentence.contains("VTG")
                    || sentence.contains("GLL")
                    || sentence.contains("GPACC")) {
                return sentence;
            }
        } catch (Exception e) {
            WZULog.e(e);
        }
        return null;
    }
}

/*
 * Collects one constellation's satellite data from NMEA GSA and GSV sentences into growing lists,
 * then hands each list out once as an int array. parseGsa gathers the PRNs in fields 3 to 14,
 * optionally filtered by the 63 boundary. parseGsv gathers four-field groups of PRN, elevation,
 * bearing and SNR into four parallel lists. A take method converts its list and nulls it, so the
 * next parse starts a fresh list. Parsing errors are swallowed.
 */
package com.qx.wz.drift;

import java.util.ArrayList;
import java.util.List;

public final class ConstellationParser {
    /**
     * When set, parseGsa keeps only PRNs of 63 or less; glonassOnly keeps only PRNs above 63 and
     * is checked first. Neither flag affects parseGsv.
     */
    private boolean gpsOnly;
    private boolean glonassOnly;
    private List<Integer> prns;
    private List<Integer> gsvPrns;
    private List<Integer> elevations;
    private List<Integer> bearings;
    private List<Integer> snrs;

    public final void parseGsa(String gsa) {
        try {
            if (prns == null) {
                prns = new ArrayList<Integer>();
            }
            String[] spls = gsa.split(",");
            // Fields 3 through 14 are the twelve PRN slots after the tag, mode and fix type, and
            // an empty slot parses to -1 and is skipped. A shorter sentence ends the loop at the
            // first missing index through the outer catch, and PRNs already added stay.
            for (int i = 3; i <= 14; i++) {
                int prn = NumberParser.parseInt(spls[i], -1);
                if (prn >= 0) {
                    if (glonassOnly) {
                        if (prn > 63) {
                            prns.add(prn);
                        }
                    } else if (gpsOnly) {
                        if (prn <= 63) {
                            prns.add(prn);
                        }
                    } else {
                        prns.add(prn);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public final void parseGsv(String gsv) {

        try {

            if (gsvPrns == null) {
                gsvPrns = new ArrayList<Integer>();
            }

            if (elevations == null) {
                elevations = new ArrayList<Integer>();
            }

            if (bearings == null) {
                bearings = new ArrayList<Integer>();
            }

            if (snrs == null) {
                snrs = new ArrayList<Integer>();
            }

            String[] spls = gsv.split(",");
            // A GSV sentence is a four-field header (tag, message total, message number,
            // satellites in view) plus four fields per satellite, so any other length is dropped
            // whole. For example, one satellite gives 8 fields and i visits only 4.
            if (spls.length % 4 != 0) return;

            for (int i = 4; i < spls.length; i = i + 4) {
                // A PRN that fails to parse is skipped, while elevation, bearing and SNR are
                // still added, which leaves the lists unequal in length.
                addGsvPrn(spls[i]);
                try {
                    elevations.add(NumberParser.parseInt(spls[i + 1], -1));
                } catch (Exception e) {

                }
                try {
                    bearings.add(NumberParser.parseInt(spls[i + 2], -1));
                } catch (Exception e) {

                }
                try {
                    String snrStr = spls[i + 3];
                    // Only the last field carries the checksum, so "45*6A" becomes "45". An empty
                    // SNR written as "*6A" becomes an empty string and is stored as -1.
                    if ((i + 3) == (spls.length - 1) && snrStr.contains("*")) {
                        snrStr = snrStr.split("\\*")[0];
                    }
                    snrs.add(NumberParser.parseInt(snrStr, -1));
                } catch (Exception e) {

                }

            }
        } catch (Exception e) {
        }
    }

    public final int[] takePrns() {
        try {
            int[] b = toIntArray(prns);
            // Clearing after the copy makes each take a one-shot hand-off; a second take before
            // any new parse returns null.
            prns = null;
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    public final int[] takeGsvPrns() {
        try {
            int[] b = toIntArray(gsvPrns);
            gsvPrns = null;
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    public final int[] takeElevations() {
        try {
            int[] b = toIntArray(elevations);
            elevations = null;
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    public final int[] takeBearings() {
        try {
            int[] b = toIntArray(bearings);
            bearings = null;
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    public final int[] takeSnrs() {
        try {
            int[] b = toIntArray(snrs);
            snrs = null;
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    private static int[] toIntArray(List<Integer> integers) {
        try {
            // Empty lists come back as null rather than a zero-length array, so callers can treat
            // null as no data.
            if (integers == null || integers.size() == 0) {
                return null;
            }
            int[] b = new int[integers.size()];
            for (int i = 0; i < integers.size(); i++) {
                b[i] = integers.get(i);
            }
            return b;
        } catch (Exception e) {
        }
        return null;
    }

    private boolean addGsvPrn(String prn) {

        try {
            int value = NumberParser.parseInt(prn, -1);
            if (value < 0) return false;
            gsvPrns.add(value);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    public final void setGlonassOnly() {
        this.glonassOnly = true;
    }

    public final void setGpsOnly() {
        this.gpsOnly = true;
    }

    public final boolean isPrnEmpty() {
        return prns == null || prns.isEmpty();
    }
}

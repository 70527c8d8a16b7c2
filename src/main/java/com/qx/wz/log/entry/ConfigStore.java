/*
 * Keeps Options objects keyed by a string in a map created on the first put, so get returns null
 * for every key before any put and for keys never stored. Options is a plain holder whose setters
 * fill its fields; only extras can be read back, and that map is kept as the same reference passed
 * in. Mode lists two integer codes, and values hands out a copy of them, so callers cannot alter
 * the shared array.
 */
package com.qx.wz.log.entry;

import com.qx.wz.stat.listener.RuleListener;

import java.util.HashMap;
import java.util.Map;

/**
 * config store module
 */
public final class ConfigStore implements RuleListener {

    private Map<String, Options> entries;

    /**
     * configuration options
     */
    public static final class Options {

        private int priority;
        private int mode;
        private float ratio;
        private float threshold;
        private boolean enabled;
        private int count;
        private Map<String, Object> extras;
        private boolean debug;

        public final void setPriority(int priority) {
            this.priority = priority;
        }

        public final void setMode(int mode) {
            this.mode = mode;
        }

        public final void setRatio(float ratio) {
            this.ratio = ratio;
        }

        public final void setThreshold(float threshold) {
            this.threshold = threshold;
        }

        public final void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public final void setCount(int count) {
            this.count = count;
        }

        public final Map<String, Object> getExtras() {
            return extras;
        }

        public final void setExtras(Map<String, Object> extras) {
            this.extras = extras;
        }

        public final void setDebug(boolean debug) {
            this.debug = debug;
        }
    }

    /**
     * mode constants
     */
    public static final class Mode {

        public static final int ONE = 1;
        public static final int TWO = 2;
        private static final int[] VALUES = {ONE, TWO};

        public static int[] values() {
            return VALUES.clone();
        }
    }

    public final Options get(String mode) {
        if (entries != null) {
            return entries.get(mode);
        }
        return null;
    }

    public final void put(String mode, Options options) {
        if (entries == null) {
            entries = new HashMap<>();
        }
        // A second put with the same key replaces the earlier Options.
        entries.put(mode, options);
    }
}

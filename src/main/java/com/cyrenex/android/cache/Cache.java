/*
 * Keeps one process-wide, three-level file cache behind static methods, opening its ChocolateCache
 * files lazily through init on the first read, write, remove, size, category or clear call. The
 * setters only take effect when init next runs, which is before first use or after close. Reads
 * search the long-term level, then the short-term level, then the FIFO level, and copy often-read
 * short-term entries up to the long-term level. Writes go either to the FIFO level or to whichever
 * of the other two already holds the key. Init succeeds even when the long-term level fails to
 * open, so every use of it is null-checked, while the other two levels must open.
 */
package com.cyrenex.android.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.cyrenex.android.common.util.Ulog;

import java.io.File;

/**
 * Three-level file cache: traveler (temporary, FIFO), inhabitant (short term) and storehouse (long term).
 */
public class Cache {
    
    private static final String TAG = "Cache";
    /**
     * traveler cache
     */
    public static final int TRAVELERS_CACHE = 1;
    /**
     * inhabitant cache
     */
    public static final int INHABITANTS_CACHE = 2;

    /**
     * Application context saved by supportMultiProcess; when set it adds a per-process
     * subdirectory and it is also required for the app cache directory fallback in init.
     */
    private static Context sContext = null;

    /**
     * Directory name under the storage root; null means DEFAULT_DIR is used.
     */
    private static String sCacheDir = null;

    /**
     * Set only by init once both the inhabitant and traveler levels open, and cleared by close;
     * while false, every public cache operation retries init first.
     */
    private static boolean sInited = false;

    /**
     * Scales the external storage capacity; 0 makes init skip external storage and try the app
     * cache directory instead.
     */
    private static float sSdcardFactor = 1.0f;

    /**
     * Scales the app cache directory capacity; 0, when external storage is also unusable, leaves
     * init failing.
     */
    private static float sAppCacheFactor = 1.0f;

    /**
     * Caller-supplied listener; receives one hit or miss per read plus the timings forwarded by
     * sChocolateStatistics.
     */
    private static CacheStatistics sStatistics = null;

    private static ChocolateCache sTravelerCache = null;

    private static ChocolateCache sInhabitantCache = null;

    /**
     * May stay null when its file fails to open, because init succeeds without it.
     */
    private static ChocolateCache sStorehouse = null;

    /**
     * One adapter shared by all three levels, created once and kept across close.
     */
    private static ChocolateCacheStatistics sChocolateStatistics = null;

    /**
     * Divisor applied to total external volume bytes times sSdcardFactor to get the total
     * capacity; see init for a worked value.
     */
    private static final int SDCARD_PROPORTION = 204;

    /**
     * Divisor applied to total app cache volume bytes times sAppCacheFactor.
     */
    private static final int APPCACHE_PROPORTION = 512;

    private static final int UPGRADE_THRESHOLD = 20;// 缓存文件升级阈值

    /**
     * Lower bound on the app cache total, 5,242,880 bytes.
     */
    private static final int MIN_APPCACHE_CAPACITY = 5 * 1024 * 1024;

    /**
     * Lower bound on the external total, 20,971,520 bytes.
     */
    private static final int MIN_SDCARD_CAPACITY = 20 * 1024 * 1024;

    private static final String DEFAULT_DIR = "chocolate";

    private static final String TRAVELER_FILE = "chocolate4traveler.cache";

    private static final float TRAVELER_PROPORTION = 0.2f;// 临时缓存比例

    private static final String INHABITANT_FILE = "chocolate4inhabitan.cache";

    private static final float INHABITANT_PROPORTION = 0.6f;// 短期缓存比例

    private static final String PERMANENT_FILE = "chocolate4permanent.cache";

    private static final float PERMANENT_PROPORTION = 0.2f;// 长期缓存比例

    /**
     * Takes effect only at the next init; a null path falls back to DEFAULT_DIR.
     */
    public static void setCacheDir(final String cachePath) {
        sCacheDir = cachePath;
    }

    /**
     * Keeps the application context rather than the one passed in; that context also enables the
     * app cache fallback in init.
     */
    public static void supportMultiProcess(final Context context) {
        // 设置后每个进程使用独立的缓存子目录
        sContext = context.getApplicationContext();
    }

    public static void setSdcardFactor(final float factor) {
        sSdcardFactor = factor;
    }

    public static void setAppCacheFactor(final float factor) {
        sAppCacheFactor = factor;
    }

    /**
     * Ignored once init has succeeded, so the listener must be set before the first cache
     * operation or after close.
     */
    public static synchronized void setStatistics(final CacheStatistics statistics) {
        if (!sInited) {
            sStatistics = statistics;
        }
    }

    /**
     * Returns the first hit from storehouse, then inhabitant, then traveler; null means init
     * failed, the key is empty, or no level holds it.
     */
    public static ChocolateCache.CacheObject read(final String key, final int category) {
        if (init() == false) {
            return null;
        }

        ChocolateCache.CacheObject object = null;
        // Returns before the try, so an empty key reports nothing to sStatistics.
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        try {
            if (sStorehouse != null) {
                object = sStorehouse.read(key, category);
            }
            if (object != null) {
                return object;
            }

            object = sInhabitantCache.read(key, category);
            if (object != null) {
                // promoted to storehouse
                if (object.mHeated >= UPGRADE_THRESHOLD && sStorehouse != null) {
                    sStorehouse.write(key, category, object.mData, object.mDescription);
                }

                return object;
            }

            object = sTravelerCache.read(key, category);
            return object;
        } finally {
            // Runs for every outcome after the key check, including an exception from a level, so
            // each such read reports exactly one hit or miss.
            if (sStatistics != null) {
                if (object != null) {
                    sStatistics.hitProportion(true);
                } else {
                    sStatistics.hitProportion(false);
                }
            }

        }
    }

    public static ChocolateCache.CacheObject read(final String key) {
        return read(key, 0);
    }

    /**
     * Concatenates the categories known for key in traveler, inhabitant, storehouse order without
     * removing duplicates, so a promoted entry can appear twice; e.g. traveler {0}, inhabitant
     * {1}, storehouse {1} gives {0, 1, 1}. Null means init failed or no level knows the key.
     */
    public static int[] hasCategorys(final String key) {
        if (init() == false) {
            return null;
        }

        final int[] trav = sTravelerCache.hasCategorys(key);
        final int[] inhab = sInhabitantCache.hasCategorys(key);
        int[] store = null;
        if (sStorehouse != null) {
            store = sStorehouse.hasCategorys(key);
        }

        int len = 0;
        if (trav != null) {
            len += trav.length;
        }
        if (inhab != null) {
            len += inhab.length;
        }
        if (store != null) {
            len += store.length;
        }
        if (len == 0) {
            return null;
        }

        final int[] categorys = new int[len];
        // The second pass reuses len as the write offset into the merged array.
        len = 0;
        if (trav != null) {
            System.arraycopy(trav, 0, categorys, len, trav.length);
            len += trav.length;
        }
        if (inhab != null) {
            System.arraycopy(inhab, 0, categorys, len, inhab.length);
            len += inhab.length;
        }
        if (store != null) {
            System.arraycopy(store, 0, categorys, len, store.length);
        }
        return categorys;
    }

    /**
     * Any cacheType other than TRAVELERS_CACHE, not only INHABITANTS_CACHE, takes the two-level
     * path.
     */
    public static boolean remove(final String key, final int category, final int cacheType) {
        if (init() == false) {
            return false;
        }

        if (cacheType == TRAVELERS_CACHE) {
            return sTravelerCache.remove(key, category);
        } else {
            boolean bRet = false;
            if (sStorehouse != null) {
                bRet = sStorehouse.remove(key, category);
            }

            // The inhabitant level is tried only when the storehouse is absent or reports nothing
            // removed.
            if (bRet == false) {
                bRet = sInhabitantCache.remove(key, category);
            }

            if (bRet) {
                return true;
            }
        }

        return false;
    }

    public static boolean remove(final String key, final int cacheType) {
        return remove(key, 0, cacheType);
    }

    /**
     * Non-traveler writes update the storehouse only when it already has this key and category,
     * i.e. after promotion in read; otherwise they go to the inhabitant level.
     */
    public static boolean write(final String key, final int category, final byte[] data,
            final byte[] description, final int cacheType) {
        if (init() == false) {
            return false;
        }

        if (cacheType == TRAVELERS_CACHE) {
            return sTravelerCache.write(key, category, data, description);
        } else {
            boolean haveInfo = false;
            if (sStorehouse != null) {
                haveInfo = sStorehouse.hasCache(key, category);
            }

            if (haveInfo) {
                return sStorehouse.write(key, category, data, description);
            } else {
                return sInhabitantCache.write(key, category, data, description);
            }
        }
    }

    public static boolean write(final String key, final byte[] data, final byte[] description,
            final int cacheType) {
        return write(key, 0, data, description, cacheType);
    }

    public static boolean write(final String key, final byte[] data, final int cacheType) {
        return write(key, 0, data, null, cacheType);
    }

    /**
     * Clears storehouse, traveler and inhabitant in that order, stopping at the first level that
     * returns false and leaving the later levels untouched.
     */
    public static boolean clear() {
        if (init() == false) {
            return false;
        }

        boolean bRet = true;
        if (sStorehouse != null) {
            bRet = sStorehouse.clear();
        }

        if (bRet) {
            bRet = sTravelerCache.clear();
        }

        if (bRet) {
            bRet = sInhabitantCache.clear();
            if (bRet) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sums the sizes reported by each open level; 0 when init fails.
     */
    public static long getCacheSize() {
        if (init() == false) {
            return 0;
        }

        long size = 0;
        if (sStorehouse != null) {
            size += sStorehouse.getCacheSize();
        }

        size += sTravelerCache.getCacheSize();
        size += sInhabitantCache.getCacheSize();
        return size;
    }

    /**
     * Clears sInited first so the next operation reopens the files through init; the level fields
     * keep their closed instances until init replaces them.
     */
    public static synchronized void close() {
        sInited = false;

        if (sStorehouse != null) {
            sStorehouse.close();
        }
        if (sTravelerCache != null) {
            sTravelerCache.close();
        }
        if (sInhabitantCache != null) {
            sInhabitantCache.close();
        }
    }

    /**
     * Chooses external storage when it is mounted and sSdcardFactor is nonzero, otherwise the app
     * cache directory when a context is set and sAppCacheFactor is nonzero; with neither it
     * returns false. A failed open on external storage does not fall back to the app cache
     * directory.
     */
    private static synchronized boolean init() {
        if (sInited) {
            return true;
        }

        String cacheDir = sCacheDir;
        if (cacheDir == null) {
            cacheDir = DEFAULT_DIR;
        }

        if (sChocolateStatistics == null) {
            sChocolateStatistics = new ChocolateCacheStatistics();
        }

        final String state = Environment.getExternalStorageState();
        if (state != null && state.equals(Environment.MEDIA_MOUNTED) && sSdcardFactor != 0.0f) {
            final String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
            final StatFs stat = new StatFs(dir);
            // Total = block size × block count × factor / 204, raised to at least 20 MiB. E.g. a
            // 34,359,738,368-byte volume at factor 1.0 gives about 168,430,090 bytes, split
            // 20/60/20 into about 33.7 MB, 101 MB and 33.7 MB; a 2 GiB volume gives about
            // 10,526,880, raised to 20,971,520.
            long capactity = (long) ((long) stat.getBlockSize() * stat.getBlockCount() * sSdcardFactor / SDCARD_PROPORTION);

            if (capactity < MIN_SDCARD_CAPACITY) {
                capactity = MIN_SDCARD_CAPACITY;
            }

            final long tSize = (long) (capactity * TRAVELER_PROPORTION);
            final long iSize = (long) (capactity * INHABITANT_PROPORTION);
            final long pSize = (long) (capactity * PERMANENT_PROPORTION);
            Ulog.i(TAG, "sdcard dir; traveler size：" + tSize + " inhabitant size: "
                    + iSize + " permanent size: " + pSize);

            File sd = new File(dir, cacheDir);
            if (sContext != null) {
                String pName = getProcessName(sContext);
                if (pName != null) {
                    sd = new File(sd, pName);
                }
            }
            final File tf = new File(sd, TRAVELER_FILE);
            final File inf = new File(sd, INHABITANT_FILE);
            final File perf = new File(sd, PERMANENT_FILE);

            // Each size is capped at Integer.MAX_VALUE because open takes an int.
            sInhabitantCache = ChocolateCache.open(inf.getAbsolutePath(), (int) Math.min(iSize, Integer.MAX_VALUE));
            sTravelerCache = ChocolateCache.open(tf.getAbsolutePath(), (int) Math.min(tSize, Integer.MAX_VALUE));
            sStorehouse = ChocolateCache.open(perf.getAbsolutePath(), (int) Math.min(pSize, Integer.MAX_VALUE));

            if (sTravelerCache != null) {
                // FIFO mode is switched on for the traveler level alone.
                sTravelerCache.set2FIFO(true);
                sTravelerCache.setStatistics(sChocolateStatistics);
            }
            if (sInhabitantCache != null) {
                sInhabitantCache.setStatistics(sChocolateStatistics);
            }
            if (sStorehouse != null) {
                sStorehouse.setStatistics(sChocolateStatistics);
            }

            // The storehouse is left out of this check, which is why the other methods null-check
            // it.
            if (sInhabitantCache != null && sTravelerCache != null) {
                sInited = true;
            }
        } else {
            if (sContext != null && sAppCacheFactor != 0.0f && sContext.getCacheDir() != null) {

                final String dir = sContext.getCacheDir().getAbsolutePath();
                final StatFs stat = new StatFs(dir);
                // Same formula with divisor 512 and a 5 MiB floor; e.g. an 8,589,934,592-byte
                // volume gives 16,777,216 bytes, split into about 3.36 MB, 10.07 MB and 3.36 MB.
                long capactity = (long) ((long) stat.getBlockSize() * stat.getBlockCount() * sAppCacheFactor / APPCACHE_PROPORTION);

                if (capactity < MIN_APPCACHE_CAPACITY) {
                    capactity = MIN_APPCACHE_CAPACITY;
                }

                final long tSize = (long) (capactity * TRAVELER_PROPORTION);
                final long iSize = (long) (capactity * INHABITANT_PROPORTION);
                final long pSize = (long) (capactity * PERMANENT_PROPORTION);
                Ulog.i(TAG, "app cache dir;traveler size：" + tSize + " inhabitant size: "
                        + iSize + " permanent size: " + pSize);

                File appInternal = new File(dir, cacheDir);
                if (sContext != null) {
                    String pName = getProcessName(sContext);
                    if (pName != null) {
                        appInternal = new File(appInternal, pName);
                    }
                }
                final File tf = new File(appInternal, TRAVELER_FILE);
                final File inf = new File(appInternal, INHABITANT_FILE);
                final File perf = new File(appInternal, PERMANENT_FILE);

                sInhabitantCache = ChocolateCache.open(inf.getAbsolutePath(), (int) Math.min(iSize, Integer.MAX_VALUE));
                sTravelerCache = ChocolateCache.open(tf.getAbsolutePath(), (int) Math.min(tSize, Integer.MAX_VALUE));
                sStorehouse = ChocolateCache.open(perf.getAbsolutePath(), (int) Math.min(pSize, Integer.MAX_VALUE));

                if (sTravelerCache != null) {
                    sTravelerCache.set2FIFO(true);
                    sTravelerCache.setStatistics(sChocolateStatistics);
                }
                if (sInhabitantCache != null) {
                    sInhabitantCache.setStatistics(sChocolateStatistics);
                }
                if (sStorehouse != null) {
                    sStorehouse.setStatistics(sChocolateStatistics);
                }

                if (sInhabitantCache != null && sTravelerCache != null) {
                    sInited = true;
                }
            }
        }

        return sInited;
    }

    /**
     * Matches this process id against the running app processes; null when none matches, in which
     * case init adds no subdirectory.
     */
    private static String getProcessName(final Context ctx) {
        final int pid = android.os.Process.myPid();
        final ActivityManager activityManager = (ActivityManager) ctx
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (final ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * Reads sStatistics at each call to forward per-level timings; per-level hits are dropped, so
     * only the combined outcome of read is reported.
     */
    static class ChocolateCacheStatistics implements CacheStatistics {
        @Override
        public void readPerformace(final long cost) {
            if (sStatistics != null) {
                sStatistics.readPerformace(cost);
            }
        }

        @Override
        public void writePerformace(final long cost, final long size) {
            if (sStatistics != null) {
                sStatistics.writePerformace(cost, size);
            }
        }

        @Override
        public void hitProportion(final boolean bHit) {
        }
    }
}

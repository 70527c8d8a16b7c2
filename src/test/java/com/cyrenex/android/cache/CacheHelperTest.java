/*
 * Exercises CacheHelper.getOrLoad over Cache with a counting loader, and ChocolateCache directly
 * for size limits and removal. The loader stamps each entry with an expiry and rejects it in
 * buildData once its clock reaches that, so a test controls freshness by changing loader.now. Each
 * test closes what it opened, so the next one starts from closed caches.
 */
package com.cyrenex.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.pop.android.cache.CacheHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CacheHelperTest {

    /** Serves "v<n>" on the n-th load; the description holds the entry's expiry time. */
    static class Loader implements CacheHelper.CacheDataLoader<String> {
        /**
         * Number of loads so far, which a test reads to tell a cache hit from a reload.
         */
        int loads;
        /**
         * Clock that expiry is compared against; a test moves it forward to age an entry.
         */
        long now = 1000;
        /**
         * Old cache object passed to the latest load; a first load on a miss expects null.
         */
        ChocolateCache.CacheObject lastOld;

        @Override
        public CacheHelper.ResultAndCache<String> loadAndBuildCache(String url, ChocolateCache.CacheObject oldCache) {
            loads++;
            lastOld = oldCache;
            CacheHelper.ResultAndCache<String> r = new CacheHelper.ResultAndCache<>();
            r.result = "v" + loads;
            r.cacheObject = new ChocolateCache.CacheObject();
            r.cacheObject.mData = r.result.getBytes(StandardCharsets.UTF_8);
            // Expiry is stored as 8 bytes holding now + 500, so with now = 1000 the entry is good
            // until 1500.
            r.cacheObject.mDescription = ByteBuffer.allocate(8).putLong(now + 500).array();
            return r;
        }

        @Override
        public String buildData(ChocolateCache.CacheObject cacheObject) {
            // An expiry at or before now gives null instead of the value, marking the entry
            // unusable.
            if (ByteBuffer.wrap(cacheObject.mDescription).getLong() <= now) {
                return null;
            }
            return new String(cacheObject.mData, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void getOrLoadLoadsOnMissAndServesHits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives Cache the context it needs; without one, init fails, as CacheCloseTest expects.
        Cache.supportMultiProcess(app);
        Cache.setSdcardFactor(0f);
        Loader loader = new Loader();

        assertEquals("v1", CacheHelper.getOrLoad("dev:cfg", Cache.INHABITANTS_CACHE, loader));
        assertEquals(1, loader.loads);
        assertNull(loader.lastOld);
        // With the sdcard factor at 0, the inhabitants cache file is expected under the app cache
        // directory.
        File dir = new File(app.getCacheDir(), "chocolate/" + app.getPackageName());
        assertTrue(new File(dir, "chocolate4inhabitan.cache").isFile());

        // 1200 is still before the stored expiry of 1500, so this call must be a hit and loads
        // stays at 1.
        loader.now = 1200;
        assertEquals("v1", CacheHelper.getOrLoad("dev:cfg", Cache.INHABITANTS_CACHE, loader));
        assertEquals(1, loader.loads);

        // The heat count of a much-read entry stays at its cap instead of wrapping negative.
        ChocolateCache.CacheObject read = null;
        // 200 reads are more than 127, enough to pass the range of a byte.
        for (int i = 0; i < 200; i++) {
            read = Cache.read("dev:cfg");
        }
        assertEquals(Byte.MAX_VALUE, read.mHeated);
        Cache.close();
    }

    @Test
    public void opensOnTerabyteVolume() {
        Cache.supportMultiProcess(RuntimeEnvironment.getApplication());
        Cache.setSdcardFactor(1f);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Reports 2^28 blocks for total, free and available space, so the volume's size in bytes
        // is beyond the int range.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 28, 1 << 28, 1 << 28);
        assertTrue(Cache.write("k", new byte[] {1}, Cache.INHABITANTS_CACHE));
        Cache.close();
    }

    private static ChocolateCache open(String name) {
        // Opens a standalone cache file in the app cache directory, passing 1 << 20 (1048576) as
        // the size argument.
        return ChocolateCache.open(new File(RuntimeEnvironment.getApplication().getCacheDir(), name).getPath(), 1 << 20);
    }

    @Test
    public void refusesDescriptionLongerThanItsHeaderField() {
        ChocolateCache c = open("d.cache");
        // The 40000-byte description is refused and nothing is stored, so the read that follows
        // finds no entry.
        assertFalse(c.write("k", new byte[] {1}, new byte[40000]));
        assertNull(c.read("k"));
        c.close();
    }

    @Test
    public void hasCacheIsFalseAfterRemove() {
        ChocolateCache c = open("r.cache");
        assertTrue(c.write("k", new byte[] {1}));
        assertTrue(c.remove("k"));
        // After removal, hasCache with 0 as its second argument must report false.
        assertFalse(c.hasCache("k", 0));
        c.close();
    }
}

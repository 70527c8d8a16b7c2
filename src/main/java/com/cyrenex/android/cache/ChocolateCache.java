package com.cyrenex.android.cache;

import android.os.Build;
import android.os.FileObserver;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cyrenex.android.common.util.Ulog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ChocolateCache {
    /**
     * Live instances keyed by the exact fileName string passed to open. Every access in this class
     * holds the ChocolateCache class lock, and close removes the entry.
     */
    public static Map<String, ChocolateCache> pool = new HashMap<String, ChocolateCache>();

    private static final String LOG_TAG = "ChocolateCache";
    private static final boolean DEBUG = false;

    private static final int VERSION_2 = 1;
    private static final int COSSCACHE_FLAG = 427951654;
    /**
     * Weight in the isHot threshold: heat steps times this factor times the average stored object
     * size in bytes.
     */
    private final int HOT_FACTOR = 50;
    /**
     * The heat count is written back to the record header only on every third read, and isHot
     * counts heat in steps of three reads.
     */
    private final int HEATED_STEP = 3;
    /**
     * Caps heat at ten steps: header write-back stops after 30 reads, and isHot counts at most ten
     * steps.
     */
    private final int MAX_HEATED_STEP = 10;

    /**
     * Set by init to a quarter of mMaxBlockNum. isHot treats records farther than this many blocks
     * from being overwritten as not hot.
     */
    private int MAX_BLOCK_INTERFAL;
    private static final int BLOCKSIZE = 128; // 128byte对齐
    private static final int INDEX_BLOCKNUM = 11; // 每个索引块占用的block数
    /**
     * Block 0 holds the info block, so the first index block starts at block 1 and data at block
     * 12.
     */
    private static final int FILEINFO_BLOCKNUM = 1;

    /**
     * open rejects sizes below 1 MiB, and init caps sizes at 1 GiB before aligning them.
     */
    private static final int FILESIZE_MIN = 1 << 20;
    private static final int FILESIZE_MAX = 1 << 30; // 设置为1G

    /**
     * Key length is measured in bytes of the key's default-charset encoding. MAX_VALUE_LEN bounds
     * data plus description together.
     */
    public static final short MAX_KEY_LEN = 1024;
    public static final int MAX_VALUE_LEN = 5 * 1024 * 1024; // 限制最大数据5M

    /**
     * Running byte and object totals over every index entry added with a nonzero length; isHot
     * divides them to get the average object size. They are only ever increased.
     */
    private long mCacheSizeSum;
    private long mCacheNumSum;
    /**
     * When true, isHot never reports hot and read stops writing heat back to headers.
     */
    private boolean mFIFO = false; // set true 2 disable 2 use hot

    // objectMap为所有blockpos缓存
    private SparseArray<SparseArray<CossObject>> mCossObjectMap;
    /**
     * Live ring pointers: mFIndexPos is where the next index block goes, mFDataPos is the next
     * data block, mPreIndexPos is the last index written and mPharse is the current lap. Only the
     * phase, block count and block size are persisted.
     */
    CossCacheInfo mCossCacheInfo;

    /**
     * Source of the 1024-byte scratch buffers used for keys, headers and the info block.
     */
    private BufferPool mBufferPool;

    /**
     * mHeaderByteBuffer is scratch for loadFile and write, which both run exclusively; read uses
     * pooled buffers.
     */
    private ByteBuffer mHeaderByteBuffer, mCossObjectBuffer;
    /**
     * All file I/O uses explicit offsets, except write's gathering write and loadFile's reset
     * write, which use the channel position.
     */
    private FileChannel mFileChannel;
    private RandomAccessFile mFile;
    /**
     * Pool key, and the path that recoverDeleteFile reinitialises from.
     */
    private String mFileName;
    private File mCossCacheFile; // 文件句柄
    /**
     * Exclusive process-level lock obtained with tryLock; init fails when another holder keeps it.
     */
    private FileLock mProcessLock;
    /**
     * Optional; when it is null, no timings or hit rates are reported.
     */
    private CacheStatistics mStatistics;
    private FileOperationObserver mFileStateObserver;
    /**
     * Set only by close. After that, init refuses to run, and read, write, remove, clear, hasCache
     * and hasCategorys return early.
     */
    private boolean mIsClosed = false;
    // 读写锁
    private ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();

    /**
     * Returns the pooled instance for fileName if one exists; otherwise creates and initialises
     * one. Returns null for an empty name, a size under 1 MiB, or a failed init (for example when
     * another process holds the file lock). Lookup and creation both run under the class lock, so
     * two callers cannot create two instances for the same name.
     */
    public static ChocolateCache open(String fileName, int maxSize) {
        ChocolateCache cache;
        synchronized (ChocolateCache.class) {
            if (TextUtils.isEmpty(fileName)) {
                Ulog.e(LOG_TAG, "fileName is null");
                return null;
            }

            if (maxSize < FILESIZE_MIN) {
                Ulog.e(LOG_TAG, "size must larger than" + FILESIZE_MIN);
                return null;
            }

            // A pooled instance is returned as it is; the maxSize of a later call has no effect on
            // it.
            cache = pool.get(fileName);
            if (cache != null) {
                return cache;
            }

            cache = new ChocolateCache();
            if (cache.init(fileName, maxSize)) {
                pool.put(fileName, cache);
                return cache;
            } else {
                return null;
            }
        }
    }

    protected ChocolateCache() {
        // Index staging buffer of 11 blocks (1408 bytes). The first 22 bytes are kept for the
        // index header, and 63 entries of 22 bytes fill the rest. loadFile also uses it as a read
        // buffer.
        mCossObjectBuffer = ByteBuffer
                .allocate(BLOCKSIZE * INDEX_BLOCKNUM);

        // Holds exactly one 25-byte fixed record header.
        mHeaderByteBuffer = ByteBuffer
                .allocate(CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);

        mBufferPool = new BufferPool();
    }

    /**
     * Swapped under the write lock, the same lock under which read, write and remove report to it.
     */
    public void setStatistics(CacheStatistics statistics) {
        try {
            mLock.writeLock().lock();
            mStatistics = statistics;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Detaches this instance from the pool and flushes staged index entries, so records written
     * since the last flush stay indexed on disk. It then releases the process lock and closes the
     * file. Afterwards the instance refuses further work, and a new open creates a fresh instance.
     */
    public void close() {
        // The write lock is taken before the class lock, because recoverDeleteFile calls close
        // while it holds the write lock.
        try {
            mLock.writeLock().lock();
            synchronized (ChocolateCache.class) {
                pool.remove(mFileName);
                mIsClosed = true;
                // Flushing before the handles close is what persists the in-memory index entries;
                // without it, the next open must recover them by scanning data blocks.
                flushCossIndex(false);
                try {
                    if (mProcessLock != null) {
                        mProcessLock.release();
                    }
                    if (mFile != null) {
                        mFile.close();
                    }
                    if (mFileChannel != null) {
                        mFileChannel.close();
                    }
                } catch (IOException e) {
                    Ulog.e(LOG_TAG, "close file failed : on close cosscache :"
                            + e.getMessage());
                }
                mCossObjectMap.clear();
                mBufferPool.clear();
            }
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Watches the cache file's parent directory for deletions. Deleting any entry in that
     * directory triggers a pool lookup by the deleted path made absolute, so only an instance
     * opened under that same absolute path string is found and has its handles closed.
     */
    class FileOperationObserver extends FileObserver {
        private String mCossFileDir;

        public FileOperationObserver(String path, String file) {
            super(path, FileObserver.DELETE);
            mCossFileDir = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // Masking drops any flag bits outside the event mask so that the comparison sees the
            // bare event.
            event &= FileObserver.ALL_EVENTS;
            if (event == FileObserver.DELETE) {
                ChocolateCache chocolateCache;
                synchronized (ChocolateCache.class) {
                    // FileObserver delivers events on its own thread, so reading the pool takes
                    // the class lock.
                    chocolateCache = ChocolateCache.pool.get(new File(mCossFileDir, path).getAbsolutePath());
                }
                if (chocolateCache != null) {
                    chocolateCache.closeFile();
                }
            }
        }
    }

    /**
     * Releases the process lock and closes the handles, but leaves the instance open and pooled.
     * The next write, remove or clear runs recoverDeleteFile, which sees the closed channel or the
     * missing file and reopens or rebuilds it.
     */
    private void closeFile() {
        try {
            mLock.writeLock().lock();

            Ulog.w(LOG_TAG, "CossCache: " + mCossCacheFile.toString()
                    + " has been delete & now close the handle");

            if (mProcessLock != null) {
                mProcessLock.release();
            }
            if (mFile != null) {
                mFile.close();
            }
            if (mFileChannel != null) {
                mFileChannel.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Called with the write lock held. If the file still exists but its channel is closed, only
     * the handle is reopened and the in-memory state is kept. If the file is gone, the handles are
     * closed and init rebuilds everything with the same block count; a failed init then closes the
     * instance, which works because the write lock is reentrant.
     */
    private void recoverDeleteFile() {
        if (mCossCacheFile.exists()) {
            if (!mFileChannel.isOpen()) {
                try {
                    // 获取文件句柄
                    mFile = new RandomAccessFile(
                            mCossCacheFile.getAbsolutePath(), "rw");
                    // 获取文件channel
                    mFileChannel = mFile.getChannel();
                } catch (Exception e) {
                    Ulog.e(LOG_TAG, "reopen file failed: " + e.getMessage());
                    return;
                }
            }
        } else {
            Ulog.w(LOG_TAG, "CossCache: " + mFileName
                    + " has been delete & recovering");

            try {
                if (mProcessLock != null) {
                    mProcessLock.release();
                }
                if (mFile != null) {
                    mFile.close();
                }
                if (mFileChannel != null) {
                    mFileChannel.close();
                }
            } catch (IOException e) {
                Ulog.e(LOG_TAG, "close file failed : on delete event: "
                        + e.getMessage());
            }

            // mMaxBlockNum * BLOCKSIZE is already block-aligned, so init keeps the same capacity
            // while replacing the map and the pointers.
            if (!init(mFileName, mCossCacheInfo.mMaxBlockNum
                    * BLOCKSIZE)) {
                Ulog.w(LOG_TAG, "reinit failed : on delete event");
                this.close();
            }
        }
    }

    /**
     * Sets the default layout (info at block 0, first index at block 1, data from block 12), sizes
     * the block count, opens and locks the file, starts the deletion observer and rebuilds the map
     * through loadFile. The objects loadFile returns are current-lap records that had no flushed
     * index entry; re-staging them through writeCossIndex lets the next flush record them. Returns
     * false if the instance is closed, the file cannot be created or the lock is not obtained.
     */
    private boolean init(String filename, int size) {
        if (mIsClosed) {
            return false;
        }
        final long start = System.nanoTime();
        mFileName = filename;
        mCossCacheFile = new File(filename);

        File path = new File(mCossCacheFile.getParent());
        path.mkdirs();

        mCossCacheInfo = new CossCacheInfo();
        mCossCacheInfo.mFIndexPos = FILEINFO_BLOCKNUM;
        mCossCacheInfo.mPreIndexPos = 0;
        mCossCacheInfo.mFDataPos = FILEINFO_BLOCKNUM + INDEX_BLOCKNUM;
        mCossCacheInfo.mPharse = 0;
        mCossCacheInfo.mBlockSize = BLOCKSIZE;

        // 计算blocknum
        size = align(Math.min(size, FILESIZE_MAX), BLOCKSIZE);
        size = size > FILESIZE_MAX ? FILESIZE_MAX : size;
        mCossCacheInfo.mMaxBlockNum = size / BLOCKSIZE;

        // 创建文件
        if (!mCossCacheFile.exists()) {
            try {
                mCossCacheFile.createNewFile();
            } catch (IOException e) {
                Ulog.e(LOG_TAG, "create file failed: " + e.getMessage());
                return false;
            }
        }

        // An open failure is only logged; with no channel, no lock is attempted.
        try {
            // 获取文件句柄
            mFile = new RandomAccessFile(mCossCacheFile.getAbsolutePath(), "rw");
            // 获取文件channel
            mFileChannel = mFile.getChannel();
        } catch (Exception e) {
            Ulog.e(LOG_TAG, "open file failed: " + e.getMessage());
        }

        // tryLock does not block. It yields null when another process holds the lock, which makes
        // init fail below.
        try {
            if (null != mFileChannel) {
                // 尝试获取文件lock
                mProcessLock = mFileChannel.tryLock();
            }
        } catch (IOException e) {
            Ulog.e(LOG_TAG, "lock file failed: " + e.getMessage());
        }

        // 文件打开、文件锁
        if (mProcessLock == null) {
            try {
                if (mFile != null) {
                    mFile.close();
                }
            } catch (IOException e) {
                Ulog.e(LOG_TAG,
                        "close file failed: on lock failed " + e.getMessage());
            }

            try {
                if (null != mFileChannel) {
                    mFileChannel.close();
                }
            } catch (IOException e) {
                Ulog.e(LOG_TAG,
                        "close file failed: on lock failed " + e.getMessage());
            }
            return false;
        }
        // Watching starts only after the lock is held, so an init that fails on the lock starts no
        // observer.
        mFileStateObserver = new FileOperationObserver(mCossCacheFile.getParent(),
                mCossCacheFile.getName());
        mFileStateObserver.startWatching();

        Ulog.d(LOG_TAG, "lock success process is " + android.os.Process.myPid());

        // 初始化索引并加载文件中的索引到objectMap中
        mCossObjectMap = new SparseArray<SparseArray<CossObject>>(1024);

        // loadFile sets the positions and phase from the file and fills mCossObjectMap. It must
        // run before the staging buffer is repositioned, because it uses that buffer for its
        // reads.
        Vector<CossObject> lastCossObjects = loadFile();

        mCossObjectBuffer.position(CossObject.COSS_OBJECT_SIZE); // 跳过索引块头
        if (lastCossObjects != null) {
            for (CossObject co : lastCossObjects) {
                // 加入内存中的objectMap
                writeCossIndex(co);
            }
        }

        // 判断文件大小是否超过可用最大值
        try {
            // Shrinks a file left larger by an earlier open with more blocks, dropping the blocks
            // past the new limit.
            if (mFileChannel.size() > mCossCacheInfo.mMaxBlockNum * BLOCKSIZE) {
                Ulog.d(LOG_TAG, "file to be set smaller:to truncate file");
                mFileChannel.truncate(mCossCacheInfo.mMaxBlockNum * BLOCKSIZE);
            }
        } catch (IOException e) {
            Ulog.e(LOG_TAG, "file to be set smaller:to truncate file failed: "
                    + e.getMessage());
        }
        // 调整分区大小
        if (size / BLOCKSIZE > mCossCacheInfo.mMaxBlockNum) {
            Ulog.d(LOG_TAG, "file to be set larger");
            mCossCacheInfo.mMaxBlockNum = size / BLOCKSIZE;
        }
        MAX_BLOCK_INTERFAL = mCossCacheInfo.mMaxBlockNum / 4;

        Ulog.i(LOG_TAG,
                "chocloate cache item num : " + mCossObjectMap.size()
                        + "init time cost: "
                        + (System.nanoTime() - start) / 1000000);
        return true;
    }

    /**
     * 读取文件对应的索引，构建map关系。返回当前相位中需要重建索引的对象，失败时清空文件并return null
     */
    private Vector<CossObject> loadFile() {
        // Positions are not stored in the info block, so they are rebuilt by following the index
        // chain from block 1 and then scanning record headers after the last flushed index.
        boolean cleaned = false;
        try {
            // A file no longer than the info block plus the first index block (1536 bytes) holds
            // no data and is reset.
            if (mFileChannel.size() <= (FILEINFO_BLOCKNUM + INDEX_BLOCKNUM)
                    * BLOCKSIZE) {
                // 文件过小，清空文件
                mFileChannel.truncate(0);
                cleaned = true;
            }
        } catch (IOException e) {
            Ulog.e(LOG_TAG, "clean file failed: on load file "
                    + e.getMessage());
        }

        if (!cleaned) {
            try {
                // The 128-byte info block is read into the buffer's last block as scratch space;
                // it is parsed before the buffer is reused.
                mCossObjectBuffer.position(mCossObjectBuffer.capacity()
                        - FILEINFO_BLOCKNUM * BLOCKSIZE);

                // 读info block
                if (mFileChannel.read(mCossObjectBuffer, 0) < FILEINFO_BLOCKNUM
                        * BLOCKSIZE) {
                    Ulog.w(LOG_TAG, "load file failed: on read info");
                } else {
                    mCossObjectBuffer.position(mCossObjectBuffer.capacity()
                            - FILEINFO_BLOCKNUM * BLOCKSIZE);

                    CossCacheInfo cci = CossCacheInfo
                            .readCossInfo(mCossObjectBuffer);

                    if (cci.mCossCacheFlag != COSSCACHE_FLAG) {
                        Ulog.w(LOG_TAG,
                                "load file failed: not a cosscache file");
                    } else if (cci.mBlockSize != BLOCKSIZE) {
                        Ulog.w(LOG_TAG,
                                "load file failed: err file info");
                    } else {
                        // A stored block count above the requested one is clamped, so reopening
                        // with a smaller size shrinks the cache, and init then truncates the file.
                        if (cci.mMaxBlockNum > mCossCacheInfo.mMaxBlockNum) {
                            Ulog.d(LOG_TAG, "file to be set smaller");
                            cci.mMaxBlockNum = mCossCacheInfo.mMaxBlockNum;
                        }
                        // Copy brings over the stored phase, block count and block size. The two
                        // positions it copies are zero, because readCossInfo never fills them; the
                        // walk below sets them.
                        CossCacheInfo.Copy(cci, mCossCacheInfo);

                        // 读第一个索引块
                        mCossObjectBuffer.position(0);
                        if (mFileChannel.read(mCossObjectBuffer,
                                FILEINFO_BLOCKNUM * BLOCKSIZE) < mCossObjectBuffer.capacity()) {
                            // 读失败
                            Ulog.w(LOG_TAG, "load file failed: on read first index");
                        } else {
                            // 解索引块
                            mCossObjectBuffer.position(0);
                            // Parsing also loads the first index's entries into the map, replacing
                            // any existing entry for the same key and category.
                            CossObjectIndex coi = parseIndex(mCossObjectBuffer, true);
                            if (coi == null) {
                                Ulog.w(LOG_TAG, "load file failed: on parse first index");
                            } else {
                                // 找当前最小写位置
                                boolean isCirclen = false;
                                // lastIndex becomes the predecessor recorded for the first hop. It
                                // is 1 when block 1 holds a non-empty flushed index whose
                                // successor is not block 12, and 0 otherwise.
                                int lastIndex = 0;
                                if (coi.mObjectNum != 0
                                        && coi.mNextIndexPos != FILEINFO_BLOCKNUM
                                                + INDEX_BLOCKNUM) {
                                    lastIndex = FILEINFO_BLOCKNUM;
                                }
                                // The first index's previous-pointer names the last index written
                                // in the previous lap, which flushCossIndex stores when wrapping.
                                // A value of 12 or more means records from that lap may still
                                // survive to the right.
                                int end = coi.mPreIndexPos;
                                if (end >= FILEINFO_BLOCKNUM + INDEX_BLOCKNUM) {
                                    // 当前索引块位于数据库中部,需要寻求最右索引位置
                                    isCirclen = true;
                                }
                                // Follows mNextIndexPos forward. Each step moves mFIndexPos to the
                                // successor (where the next index will go) and mFDataPos 11 blocks
                                // past it. The walk continues only while the block holds a valid
                                // index whose previous-pointer matches the block just left and
                                // whose successor lies further right. Example: indexes at block 1
                                // (next 500) and block 500 (next 900, pre 1) end with mPreIndexPos
                                // 500, mFIndexPos 900 and mFDataPos 911, once block 900 fails the
                                // checks.
                                while (true) {
                                    mCossCacheInfo.mPreIndexPos = lastIndex;
                                    lastIndex = coi.mNextIndexPos;
                                    // A successor of 0 or less falls back to block 1.
                                    mCossCacheInfo.mFIndexPos = coi.mNextIndexPos <= 0 ? FILEINFO_BLOCKNUM
                                            : coi.mNextIndexPos;
                                    mCossCacheInfo.mFDataPos = lastIndex + INDEX_BLOCKNUM;
                                    mCossCacheInfo.mFDataPos = mCossCacheInfo.mFDataPos > cci.mMaxBlockNum ? cci.mMaxBlockNum
                                            : mCossCacheInfo.mFDataPos;
                                    // A successor at or before block 1 means the chain points back
                                    // to the start. One at or past the block limit cannot be
                                    // followed, so the backward search is also cancelled.
                                    if (lastIndex <= FILEINFO_BLOCKNUM) {
                                        // 当前索引块位于数据库最左端
                                        break;
                                    } else if (lastIndex >= cci.mMaxBlockNum) {
                                        // 当前索引块超出数据库最右端,不再向后搜索
                                        isCirclen = false;
                                        break;
                                    }
                                    mCossObjectBuffer.position(0);
                                    if (mFileChannel.read(mCossObjectBuffer, lastIndex
                                            * BLOCKSIZE) < mCossObjectBuffer.capacity()) {
                                        break;
                                    }

                                    mCossObjectBuffer.position(0);
                                    coi = parseIndex(mCossObjectBuffer, true);
                                    if (coi == null) {
                                        break;
                                    }
                                    if (lastIndex < coi.mNextIndexPos
                                            && coi.mPreIndexPos == mCossCacheInfo.mPreIndexPos
                                            && lastIndex > FILEINFO_BLOCKNUM) {
                                        continue;
                                    } else {
                                        break;
                                    }
                                }

                                // 如果当前指向位置并非最后工作位置,需要向后搜索
                                if (isCirclen) {
                                    // Walks the previous lap's chain backward from its last index
                                    // through mPreIndexPos, loading each index's entries. It stops
                                    // below mFIndexPos or at an unreadable index. endIndex ends as
                                    // the lowest previous-lap index reached, or mMaxBlockNum if
                                    // none was read, and it bounds the data scan so the scan stops
                                    // where previous-lap indexes take over.
                                    int endIndex = mCossCacheInfo.mMaxBlockNum;
                                    while ((end > FILEINFO_BLOCKNUM)
                                            && (end < cci.mMaxBlockNum)
                                            && (end >= mCossCacheInfo.mFIndexPos)) {
                                        mCossObjectBuffer.position(0);
                                        if (mFileChannel.read(mCossObjectBuffer, end
                                                * BLOCKSIZE) < mCossObjectBuffer
                                                .capacity()) {
                                            break;
                                        }
                                        mCossObjectBuffer.position(0);
                                        coi = parseIndex(mCossObjectBuffer, true);
                                        if (coi == null) {
                                            break;
                                        }
                                        endIndex = end;
                                        end = coi.mPreIndexPos;
                                    }

                                    end = endIndex;
                                }

                                // 不能直接赋值end=lastindex
                                // 当前索引块位于数据库中间时，lastindex为当前索引块末
                                if (end == 0) {
                                    // With no previous lap to bound it, the scan runs to the end
                                    // of the file. For example, 150,000 bytes rounds up to 1,172
                                    // blocks.
                                    end = (int) ((mFileChannel.size() + BLOCKSIZE - 1) / BLOCKSIZE); // 向上取整，mFileChannel.size()为偏移量
                                }
                                // Nothing lies between the write position and the scan bound, so
                                // there is nothing to recover. Returning here keeps the file,
                                // unlike the failure paths that fall through to the truncation
                                // below.
                                if (end <= mCossCacheInfo.mFIndexPos) {
                                    // 无数据
                                    return null;
                                }

                                Ulog.d(LOG_TAG, "recover data index: start: "
                                        + mCossCacheInfo.mFIndexPos + " end: " + end);
                                ByteBuffer keyBuffer = mBufferPool.obtainKeyBuffer();
                                // 63, the number of entries one index block holds: (1408 - 22) /
                                // 22.
                                final int tmpVectorSize = (BLOCKSIZE * INDEX_BLOCKNUM
                                        - CossObject.COSS_OBJECT_SIZE) / CossObject.COSS_OBJECT_SIZE;
                                Vector<CossObject> tmpVector = new Vector<CossObject>(
                                        tmpVectorSize); // store objects from index(prepare
                                                        // to recover data)
                                CossObject tmpCossObject;
                                int oldphrase = mCossCacheInfo.mPharse;
                                // Scans block by block from the write position for records written
                                // after the last flushed index. Blocks that do not start a record
                                // are stepped over one at a time, and each record found has its
                                // key read and hashed to rebuild its entry.
                                for (int i = mCossCacheInfo.mFIndexPos; i < end; ++i) {
                                    mHeaderByteBuffer.position(0);
                                    mFileChannel.read(mHeaderByteBuffer, i * BLOCKSIZE);
                                    mHeaderByteBuffer.position(0);

                                    CossObjectHeader coh = CossObjectHeader
                                            .readObjectHeaderFix(mHeaderByteBuffer);
                                    // A null header (wrong flag) or a zero key length is not the
                                    // start of a record, so the scan moves to the next block.
                                    if (coh == null || coh.mKeyLen == 0) {
                                        continue;
                                    }
                                    if (coh.mFlags == CossObjectHeader.COSS_OBJECT_HEADER_FLAG) {
                                        ByteBuffer row = ByteBuffer.wrap(
                                                keyBuffer.array(), 0, coh.mKeyLen);
                                        long pos = mFileChannel.read(row, i * BLOCKSIZE
                                                + CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);
                                        if (pos == coh.mKeyLen) {
                                            row.position(0);
                                            CossObjectHeader.readObjectHeaderKey(row,
                                                    coh.mKeyLen, coh);
                                            tmpCossObject = CossObjectHeader.toCossObject(
                                                    coh, i);
                                            // Records from the current lap are returned for
                                            // re-staging. Records from an older lap go straight
                                            // into the map without replacing an entry the index
                                            // chain already supplied.
                                            if (coh.mPharse == oldphrase) {
                                                tmpVector.add(tmpCossObject);
                                            } else {
                                                addIndex2Map(tmpCossObject, false, null);
                                            }
                                        }

                                        // Skips the rest of the record. With a 10-byte key, 300
                                        // bytes of data and no description it spans ceil(335 /
                                        // 128) = 3 blocks, so i advances by 2 and the loop's ++i
                                        // lands on the block after the record.
                                        i += (CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE
                                                + coh.mKeyLen + coh.mDataLen + coh.mDescriptionLen
                                                + BLOCKSIZE - 1)
                                                / BLOCKSIZE - 1;
                                        // A current-lap record moves the data pointer just past
                                        // itself, so new writes continue after the last recovered
                                        // record.
                                        if (coh.mPharse == oldphrase) {
                                            mCossCacheInfo.mFDataPos = i + 1;
                                        }
                                    }
                                }
                                mBufferPool.recycleKeyBuffer(keyBuffer);
                                return tmpVector;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                Ulog.e(LOG_TAG, "load file failed: " + e.getMessage());
            }
        }

        // Reached when the file was too small, was not a recognised cache, or could not be read:
        // everything is discarded and a fresh layout is written.
        try {
            // 清空文件
            mFileChannel.truncate(0);
        } catch (IOException io_e) {
            Ulog.e(LOG_TAG, "clean file failed: on load file "
                    + io_e.getMessage());
        }

        try {
            // 写入文件信息
            if (mFileChannel.size() == 0) { // check size
                mCossObjectBuffer.position(0);
                CossCacheInfo.writeCossInfo(mCossObjectBuffer,
                        mCossCacheInfo);

                // 写入全0索引块
                mCossObjectBuffer
                        .position(FILEINFO_BLOCKNUM * BLOCKSIZE);
                CossObjectIndex coi = new CossObjectIndex();
                // An empty index whose successor is block 1 is what loadFile's walk treats as an
                // empty chain.
                coi.mNextIndexPos = FILEINFO_BLOCKNUM;
                coi.mObjectNum = 0;
                coi.mPharse = 0;
                coi.mPreIndexPos = 0;
                CossObjectIndex.writeCossIndex(mCossObjectBuffer, coi);
                mFileChannel.write(ByteBuffer.wrap(
                        mCossObjectBuffer.array(), 0,
                        mCossObjectBuffer.position()));
            }
        } catch (IOException fail) {
            Ulog.e(LOG_TAG,
                    "write coss header failed: " + fail.getMessage());
        }

        return null;
    }

    /**
     * Reads an index header at the buffer's position. If its flag matches and its count fits one
     * index block (at most 63 entries), it adds each following entry to the map, filtered by the
     * index's phase. Returns null for a bad flag or count, which stops loadFile's walks.
     */
    private CossObjectIndex parseIndex(ByteBuffer indexBuffer,
            boolean overWriteMap) {
        CossObjectIndex coi = CossObjectIndex.readCossIndex(indexBuffer);
        if (coi != null
                && (coi.mObjectNum + 1) * CossObject.COSS_OBJECT_SIZE <= BLOCKSIZE * INDEX_BLOCKNUM) {
            for (int j = 0; j < coi.mObjectNum; ++j) {
                addIndex2Map(CossObject.readOneObject(indexBuffer),
                        overWriteMap, coi);
            }
            return coi;
        }
        return null;
    }

    /**
     * Adds one entry to the two-level map (key hash, then category). It drops entries with key
     * hash 0, a position past the block limit, or, when an index is given, a phase different from
     * that index's phase. With overWriteMap false an existing entry for the same key and category
     * is kept; with true the newer entry replaces it, which is how later entries, including
     * remove's markers, take effect on reload.
     */
    private void addIndex2Map(CossObject co, boolean overWriteMap,
            CossObjectIndex coi) {
        if (co == null || co.mKeyHash == 0) {
            Ulog.e(LOG_TAG, "err hashcode 0: on load file");
            return;
        }
        if (co.mFpos < mCossCacheInfo.mMaxBlockNum
                && (coi == null || co.mPharse == coi.mPharse)) {
            // Zero-length entries are removals, and they are kept out of the average-size totals.
            if (co.mDataLen != 0) {
                mCacheSizeSum += co.mDataLen;
                mCacheNumSum++;
            }

            SparseArray<CossObject> objs = mCossObjectMap.get(co.mKeyHash);
            if (objs == null) {
                objs = new SparseArray<CossObject>(1);
                mCossObjectMap.put(co.mKeyHash, objs);
            }

            if (objs.get(co.mCategory) == null || overWriteMap) {
                objs.put(co.mCategory, co);
            }
        } else {
            Ulog.e(LOG_TAG, "err object: on load file");
        }
    }

    /**
     * 将一个不必为align整数倍的参数p以align为步长向上扩充 直到参数p为align的整数倍 返回结果 align要求为2^n
     * */
    private int align(int p, int align) {
        // Example: align(200, 128) = 327 & ~127 = 256, while align(256, 128) stays 256.
        return (p + align - 1) & ~(align - 1);
    }

    public CacheObject read(String key) {
        // Category 0 is the default used by every overload that takes no category.
        return read(key, 0);
    }

    /**
     * Looks up the entry by key hash and category and drops it if stale. It then reads the
     * record's header, key, data and description, and confirms that the stored key equals the
     * requested one, so a hash collision counts as a miss. On a hit the heat count rises and is
     * written back at some counts; if isHot finds the record close to being overwritten, the
     * record is written again at the write position after the lock is released. Returns null on
     * any miss or read failure.
     */
    public CacheObject read(String key, int category) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        CossObject co = null;
        boolean rewrite = false;
        CacheObject cacheObject = null;
        long readStart = 0L;
        try {
            // The write lock, because a read prunes the index maps and raises the entry's heat.
            mLock.writeLock().lock();
            // A deleted file counts as a miss; read does not call recoverDeleteFile.
            if (mIsClosed || !mCossCacheFile.exists()) {
                return null;
            }
            readStart = System.nanoTime();
            int hashcode = key.hashCode();
            SparseArray<CossObject> objs = mCossObjectMap.get(hashcode);
            if (objs == null) {
                return null;
            }
            if (objs.size() == 0) {
                mCossObjectMap.remove(hashcode);
                return null;
            }
            // 不做hash conflict判断或其他过滤，因为读取的时候要比对key
            co = objs.get(category);
            if (co == null) {
                return null;
            }

            // An entry whose blocks the ring has already reused is pruned on the spot.
            if (isOverWrited(co)) {
                objs.remove(category);
                return null;
            }
            int offset = co.mFpos * BLOCKSIZE;

            ByteBuffer buffer = mBufferPool.obtainKeyBuffer();
            // 可以读取目标数据了
            try {
                // 读取head
                buffer.position(MAX_KEY_LEN - CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);
                if (mFileChannel.read(buffer, offset) != CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE) {
                    Ulog.w(LOG_TAG, "read cache header failed");
                    return null;
                }
                buffer.position(MAX_KEY_LEN - CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);
                CossObjectHeader coh = CossObjectHeader.readObjectHeaderFix(buffer);
                // Rejects a header whose key length differs from the requested key's
                // default-charset length, or whose sizes exceed the limits, before any allocation
                // is sized from it.
                if (coh == null
                        || coh.mKeyLen != CossObjectHeader.key2Byte(key).length
                        || (coh.mDataLen + coh.mDescriptionLen) > MAX_VALUE_LEN || coh.mKeyLen > MAX_KEY_LEN) {
                    Ulog.w(LOG_TAG, "err cache data");
                    return null;
                }

                // 读取Key值
                offset += CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE;
                int realRead = mFileChannel.read(
                        ByteBuffer.wrap(buffer.array(), 0, coh.mKeyLen),
                        offset);
                if (coh.mKeyLen != realRead) {
                    Ulog.w(LOG_TAG, "read cache key err");
                    return null;
                }
                CossObjectHeader.readObjectHeaderKey(buffer, coh.mKeyLen,
                        coh);

                if (!key.equals(coh.mKey)) {
                    Ulog.w(LOG_TAG, "hash Conflict");
                    return null;
                }

                // 读取data
                ByteBuffer bufferData = ByteBuffer.allocate(coh.mDataLen);
                offset += coh.mKeyLen;
                // Each read must return the full length; a short read counts as a failure.
                if (mFileChannel.read(bufferData, offset) != coh.mDataLen) {
                    Ulog.w(LOG_TAG, "read data failed");
                    return null;
                }

                // 读取description
                ByteBuffer bufferDescription = ByteBuffer.allocate(coh.mDescriptionLen);
                offset += coh.mDataLen;
                if (mFileChannel.read(bufferDescription, offset) != coh.mDescriptionLen) {
                    Ulog.w(LOG_TAG, "read description failed");
                    return null;
                }
                cacheObject = new CacheObject();
                cacheObject.mData = bufferData.array();
                cacheObject.mDescription = bufferDescription.array();

                // 更新热度
                if (co.mHeatedCount == 0) {
                    // Index entries are written with heat 0, so the count in memory starts at 0
                    // after a load, and the first read seeds it from the count stored in the
                    // header.
                    co.mHeatedCount = coh.mHeatedCount;
                }
                cacheObject.mHeated = co.heatCossObject();
                // Persisted only at multiples of three up to 30: counts 3, 6, …, 30 each rewrite
                // the 25-byte header in place, for up to 10 writes per record.
                if (!mFIFO && co.mHeatedCount % HEATED_STEP == 0 // step 3 可以在测试中调整
                        && co.mHeatedCount <= HEATED_STEP * MAX_HEATED_STEP) { // 避开花盆效应;
                                                                                        // 30 次访问后停止更新
                    coh.mHeatedCount = co.mHeatedCount;
                    buffer.position(MAX_KEY_LEN - CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);
                    CossObjectHeader.writeObjectHeaderFix(buffer, coh);
                    buffer.position(MAX_KEY_LEN - CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE);
                    // Writes the 25 bytes between position 999 and the limit of 1024 over the
                    // record's header.
                    mFileChannel.write(buffer, co.mFpos * BLOCKSIZE);
                }

                // 判断是否需要提升热度
                if (isHot(co)) {
                    rewrite = true;
                }

            } catch (IOException e) {
                Ulog.e(LOG_TAG, "read cache failed: " + e.getMessage());
                cacheObject = null;
                return null;
            } finally {
                mBufferPool.recycleKeyBuffer(buffer);
            }
        } finally {
            // Statistics for a hit that will be rewritten are recorded after the rewrite, so the
            // reported time includes the copy.
            if (!rewrite && mStatistics != null) {
                if(cacheObject != null) {
                    long readCost = (System.nanoTime() - readStart) / 1000000;
                    mStatistics.readPerformace(readCost); // 记录读取耗时
                    mStatistics.hitProportion(true);
                } else {
                    mStatistics.hitProportion(false);
                }
            }
            mLock.writeLock().unlock();
            // The lock is released before write(), which takes it again.
            if (rewrite) {
                // 热数据重新写入到当前写位置
                write(key, category, cacheObject.mData, cacheObject.mDescription, true);
                try {
                    // Reporting statistics needs only the read lock.
                    mLock.readLock().lock();
                    if (mStatistics != null && cacheObject != null) {
                        long readCost = (System.nanoTime() - readStart) / 1000000;
                        mStatistics.readPerformace(readCost); // 记录读取耗时
                        mStatistics.hitProportion(true);
                    }
                } finally {
                    mLock.readLock().unlock();
                }
            }
        }
        return cacheObject;
    }

    public void set2FIFO(boolean fifo) {
        mFIFO = fifo;
    }

    /**
     * Decides whether a record should be copied forward on read. diff is the number of blocks the
     * writer still has to cover before it reaches the record, and records more than a quarter of
     * the ring away are never hot. Closer records are hot when diff * 128 bytes is below the heat
     * steps (count / 3, at most 10) times 50 times the average object size. Example: a count of 9
     * gives 3 steps, and a 2,000-byte average gives a 300,000-byte threshold, so a record 1,000
     * blocks (128,000 bytes) away is hot.
     */
    protected boolean isHot(CossObject co) {
        if (mFIFO) {
            return false;
        }

        int diff = 0;
        // Same lap: the record lies behind the writer, which must run to the end and wrap around,
        // for example 15,625 - 10,000 + 2,000 = 7,625 blocks. Previous lap: the record lies ahead,
        // so the gap is a plain difference.
        if (co.mPharse == mCossCacheInfo.mPharse) { // check phase
            diff = mCossCacheInfo.mMaxBlockNum - mCossCacheInfo.mFDataPos
                    + co.mFpos;
        } else {
            // 该索引点与相位起始点距离
            diff = co.mFpos - mCossCacheInfo.mFDataPos;
        }

        if (diff > MAX_BLOCK_INTERFAL) {
            return false;
        }

        // 访问次数按步长折算热度，上限为MAX_HEATED_STEP
        int num = co.mHeatedCount / HEATED_STEP > MAX_HEATED_STEP ? MAX_HEATED_STEP
                : co.mHeatedCount / HEATED_STEP;
        // Fewer than three reads give zero steps and so a zero threshold. With no counted objects
        // the 0/0 average is NaN, which the int cast turns into 0.
        return (diff << 7) < (int) (num * HOT_FACTOR * ((float) mCacheSizeSum / mCacheNumSum));
    }

    /**
     * Marks the entry as removed rather than erasing data. Its length is set to 0, its phase to
     * the current one, and it is staged as a new index entry, so on reload it replaces the earlier
     * entry and isOverWrited treats it as gone. A key with no entry counts as removed and returns
     * true; false comes from a closed cache or a failed index flush.
     */
    public boolean remove(String key, int category) {
        if (key == null) {
            return false;
        }
        boolean res = false;
        long startInWrite = 0L;
        try {
            mLock.writeLock().lock();
            if (mIsClosed) {
                return false;
            }

            recoverDeleteFile();

            startInWrite = System.nanoTime();
            int hashcode = key.hashCode();
            SparseArray<CossObject> objs = mCossObjectMap.get(hashcode);
            if (objs == null) {
                return true;
            }
            CossObject co = objs.get(category);
            if (co == null) {
                return true;
            }
            // The map holds this same object, so the zero length takes effect in memory at once.
            co.mDataLen = 0;
            co.mPharse = mCossCacheInfo.mPharse;
            res = writeCossIndex(co);
            if (res && (mStatistics != null)) {
                long writeCost = (System.nanoTime() - startInWrite) / 1000000;
                mStatistics.writePerformace(writeCost, co.mDataLen); // 记录写耗时
            }
        } finally {
            mLock.writeLock().unlock();
        }
        return res;
    }

    public boolean remove(String key) {
        return remove(key, 0);
    }

    /**
     * 查询某个key已有category
     * 
     * @return key已有的category，没有时return null
     * */
    public int[] hasCategorys(String key) {
        // Returns the categories that still hold live records for this key's hash, pruning stale
        // ones and dropping an emptied hash entry. Categories come out in descending order,
        // because the loop walks the SparseArray from its highest key down. Matching is by hash
        // only; the stored key is not compared.
        try {
            mLock.writeLock().lock();
            if (mIsClosed) {
                return null;
            }
            int hc = key.hashCode();
            SparseArray<CossObject> temp = mCossObjectMap.get(hc);
            if (temp == null) {
                return null;
            }
            int num = temp.size();

            if (num == 0) { // 防止其他come in 使之为空
                mCossObjectMap.remove(hc);
                return null;
            }

            List<Integer> categories = new ArrayList<Integer>(5);
            List<Integer> overwrites = new ArrayList<Integer>();
            CossObject tmp;
            for (int i = 1; i <= num; i++) {
                tmp = temp.valueAt(num - i);
                if (isOverWrited(tmp)) {
                    overwrites.add(tmp.mCategory);
                } else {
                    categories.add(tmp.mCategory);
                }
            }

            // clean over writed
            for (Integer integer : overwrites) {
                temp.remove(integer);
            }
            if (temp.size() == 0) {
                mCossObjectMap.remove(hc);
            }

            if (categories.size() == 0) {
                return null;
            }

            int[] cs = new int[categories.size()];
            int j = 0;
            for (Integer integer : categories) {
                cs[j++] = integer;
            }
            return cs;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * 查询某个key中是否含有category
     * 
     * @return 正确的key/category return true, 否则 return false
     * */
    public boolean hasCache(String key, int category) {
        // Checks only the in-memory entry for the key's hash and category, not the file or the
        // stored key. A stale entry gives false but is not pruned here.
        try {
            mLock.writeLock().lock();
            if (mIsClosed) {
                return false;
            }
            int hashcode = key.hashCode();
            SparseArray<CossObject> objs = mCossObjectMap.get(hashcode);
            if (objs == null) {
                return false;
            }
            if (objs.size() == 0) {
                mCossObjectMap.remove(hashcode);
                return false;
            }
            if (isOverWrited(objs.get(category))) {
                return false;
            }
            return true;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Tells whether the ring has already reused an entry's blocks, or the entry was removed.
     * Example with phase 5, mFIndexPos 389 and mFDataPos 400: a phase-5 entry at block 300 is
     * live; phase-4 entries at 600, or at 395 inside the index slot, are live; a phase-4 entry at
     * 200 and any phase-3 entry are overwritten.
     */
    private boolean isOverWrited(CossObject co) {
        if (co == null) {
            return true;
        }
        // 已删除的对象
        if (co.mDataLen == 0) {
            return true;
        }

        // 条件1：与当前相位同相且位于数据分配指针之前
        if (co.mPharse == mCossCacheInfo.mPharse
                && co.mFpos < mCossCacheInfo.mFDataPos) {
            return false;
        }

        // 条件2：属于前一相位，且位于数据分配指针之后或当前索引块区间内
        if (co.mPharse + 1 == mCossCacheInfo.mPharse
                && (co.mFpos >= mCossCacheInfo.mFDataPos || (co.mFpos >= mCossCacheInfo.mFIndexPos && co.mFpos < mCossCacheInfo.mFIndexPos
                        + INDEX_BLOCKNUM))) {
            return false;
        }
        return true;
    }

    /**
     * 已写入map，清map中被覆盖的项
     * */
    private void cleanOverWriteMap() {
        // Prunes every stale entry just before a wrap, using the pointers of the lap that is
        // ending, so only entries still live at the end of the lap remain when the phase advances.
        // Keys of emptied inner maps are collected and removed after the walk, so the outer
        // indexes stay valid.
        int num = mCossObjectMap.size();
        List<Integer> tmpKeys = new ArrayList<Integer>(1024);
        List<Integer> overwrites = new ArrayList<Integer>(5); // 最多5个category吧
        SparseArray<CossObject> temp;
        int key;
        CossObject cp;
        int tempNum;
        for (int i = 1; i <= num; ++i) {
            temp = mCossObjectMap.valueAt(num - i);
            key = mCossObjectMap.keyAt(num - i);
            tempNum = temp.size();
            for (int j = 1; j <= tempNum; j++) {
                cp = temp.valueAt(tempNum - j);
                if (isOverWrited(cp)) {
                    overwrites.add(cp.mCategory);
                }
            }

            // clean over writed
            for (Integer integer : overwrites) {
                temp.remove(integer);
            }
            overwrites.clear();
            if (temp.size() == 0) {
                tmpKeys.add(key);
            }
        }

        // remove unused keys
        for (Integer integer : tmpKeys) {
            mCossObjectMap.remove(integer);
        }
    }

    /**
     * 将缓冲的索引块写入文件；写到文件末尾或newPharse为true时回到文件头并进入新相位
     */
    private boolean flushCossIndex(boolean newPharse) {
        // Writes the staged entries as an index block at mFIndexPos, with mNextIndexPos set to the
        // data pointer and mPreIndexPos set to the last index written. It then moves mFIndexPos to
        // the data pointer and reserves the 11 blocks after it for the next index. Example: 5
        // entries give position 22 + 110 = 132 and a count of 132 / 22 - 1 = 5.
        int pos = mCossObjectBuffer.position();
        // 索引块头占22字节，至少含一个object时才写入
        if (pos >= CossObject.COSS_OBJECT_SIZE + CossObject.COSS_OBJECT_SIZE) {
            // do write
            mCossObjectBuffer.position(0);
            CossObjectIndex coi = new CossObjectIndex();
            coi.mNextIndexPos = mCossCacheInfo.mFDataPos;
            coi.mObjectNum = (byte) ((pos / CossObject.COSS_OBJECT_SIZE) - 1);
            coi.mPharse = mCossCacheInfo.mPharse;
            coi.mPreIndexPos = mCossCacheInfo.mPreIndexPos;
            CossObjectIndex.writeCossIndex(mCossObjectBuffer, coi);

            try {
                // 索引要写入新的块，避免loadfile时那块被覆盖。
                mFileChannel.write(ByteBuffer.wrap(mCossObjectBuffer.array(),
                        0, pos), mCossCacheInfo.mFIndexPos * BLOCKSIZE);

                mCossCacheInfo.mPreIndexPos = mCossCacheInfo.mFIndexPos;

                // 写完分配指针移动
                mCossCacheInfo.mFIndexPos = mCossCacheInfo.mFDataPos;
                mCossCacheInfo.mFDataPos += INDEX_BLOCKNUM;

                // 必须清buffer，但是索引不能刷新到mFDataPos之前，所以必须使用一个buffer
                mCossObjectBuffer.position(CossObject.COSS_OBJECT_SIZE);
            } catch (IOException e) {
                Ulog.e(LOG_TAG, "write file info failed: " + e.getMessage());
                // On failure the staged entries stay in the buffer for the next attempt.
                mCossObjectBuffer.position(pos); // reset for next append obj
                return false;
            }
        }

        // Wraps when the data pointer has reached the block limit or the caller asks for a new
        // lap: stale entries are pruned, the pointers go back to blocks 1 and 12, and the phase
        // increases. The rewritten info block stores the new phase, and the empty first index
        // stores mPreIndexPos, the last index of the lap just ended, which loadFile later follows
        // backward.
        if (mCossCacheInfo.mFDataPos >= mCossCacheInfo.mMaxBlockNum || newPharse) { // 移动到头
            // 清理hashmap中被覆盖的
            cleanOverWriteMap();

            // 写入info block
            ByteBuffer byteBuffer = mBufferPool.obtainKeyBuffer();

            mCossCacheInfo.mFIndexPos = FILEINFO_BLOCKNUM;
            mCossCacheInfo.mFDataPos = FILEINFO_BLOCKNUM + INDEX_BLOCKNUM;
            mCossCacheInfo.mPharse++;
            CossCacheInfo.writeCossInfo(byteBuffer, mCossCacheInfo);

            // 写入全0索引块
            byteBuffer.position(FILEINFO_BLOCKNUM * BLOCKSIZE);
            CossObjectIndex coi = new CossObjectIndex();
            coi.mNextIndexPos = FILEINFO_BLOCKNUM;
            coi.mObjectNum = 0;
            coi.mPharse = mCossCacheInfo.mPharse;
            coi.mPreIndexPos = mCossCacheInfo.mPreIndexPos;
            CossObjectIndex.writeCossIndex(byteBuffer, coi);

            try {
                mFileChannel.write(ByteBuffer.wrap(byteBuffer.array(), 0,
                        byteBuffer.position()), 0);
            } catch (IOException e) {
                Ulog.e(LOG_TAG, "write file info failed: " + e.getMessage());
            }
            mBufferPool.recycleKeyBuffer(byteBuffer);
        }
        return true;
    }

    /**
     * Stages one entry and then updates the map; staging comes first, so a failed flush leaves the
     * map unchanged. Capacity allows 63 entries after the 22-byte header: the 63rd entry brings
     * the position to 1408, no further entry fits, and the block is flushed at once. If that flush
     * fails, the entry is taken back out and false is returned.
     */
    private boolean writeCossIndex(CossObject co) {
        // 写入buffer
        int pos = mCossObjectBuffer.position();
        CossObject.writeOneObject(mCossObjectBuffer, co);

        if (mCossObjectBuffer.position() + CossObject.COSS_OBJECT_SIZE > mCossObjectBuffer
                .capacity()) {
            // 刷新索引块到文件并重置buffer
            if (!flushCossIndex(false)) {
                // 刷新数据失败回退并且writeCossIndex 返回写cache 失败
                mCossObjectBuffer.position(pos);
                return false;
            }
        }
        // add2Map
        addIndex2Map(co, true, null);
        return true;
    }

    /**
     * Writes one record (25-byte header, key, data, optional description) at the data pointer,
     * padded to whole blocks, and stages its index entry. Rejects empty keys or data, keys over
     * 1024 bytes, data plus description over 5 MiB, and descriptions too long for the header's
     * short length field. If the record would pass the block limit, or the volume lacks room for
     * it, the ring wraps first.
     */
    private boolean write(String key, int category, byte[] data,
            byte[] description, boolean migrationRequest) {
        if (TextUtils.isEmpty(key) || data == null || data.length == 0) {
            return false;
        }
        short srcDescriptionLen = 0;
        if (description != null) {
            srcDescriptionLen = (short) description.length;
        }
        CossObjectHeader coh = new CossObjectHeader((byte) 0, data.length, srcDescriptionLen, key,
                category);
        // key值需要限制 1024
        if (coh.mKeyLen > MAX_KEY_LEN || (data.length + srcDescriptionLen) > MAX_VALUE_LEN
                || data.length == 0 // 为防止错误的损害cache 这里对大小进行限制
                || (description != null && description.length > Short.MAX_VALUE)) { // the header holds a short length
            Ulog.w(LOG_TAG, "key need less than 1024byte; value need less than 5242880 byte;");
            Ulog.w(LOG_TAG, "key is " + key + "value length is " + data.length);
            return false;
        }
        long start = 0;
        try {
            mLock.writeLock().lock();
            if (mIsClosed) {
                return false;
            }

            recoverDeleteFile();

            start = System.nanoTime();
            // 按Blocksize补齐
            int len = (CossObjectHeader.COSS_OBJECT_HEADER_FIXSIZE + coh.mKeyLen + coh.mDataLen + srcDescriptionLen
                    + BLOCKSIZE - 1)
                    / BLOCKSIZE;

            if (!mCossCacheFile.exists()) {
                return false;
            }

            // StatFs reports the free space on the volume that holds the file. len << 7 is the
            // record's padded size in bytes.
            StatFs fs = new StatFs(mCossCacheFile.getAbsolutePath());
            long availableSize = 0L;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) { // JELLY_BEAN_MR2从字面上看是4.3
                // 还有一个方法getAvailableBytes 和 getBlockSizeLong， 但是只有API 为18 以上才可以用。
                availableSize = fs.getAvailableBytes();
            } else {
                availableSize = (long) fs.getAvailableBlocks() * fs.getBlockSize();
            }

            // 剩余block或磁盘空间不足时回到文件头开始新相位
            if ((mCossCacheInfo.mFDataPos + len > mCossCacheInfo.mMaxBlockNum
                    || availableSize < (len << 7)) && !flushCossIndex(true)) {
                return false;
            }

            // 直接建立索引项关联
            coh.mPharse = mCossCacheInfo.mPharse;

            CossObject co = CossObjectHeader.toCossObject(coh,
                    mCossCacheInfo.mFDataPos);

            ByteBuffer bufferByte = mBufferPool.obtainKeyBuffer();
            try {
                mHeaderByteBuffer.position(0);
                CossObjectHeader.writeObjectHeaderFix(mHeaderByteBuffer, coh);
                mHeaderByteBuffer.position(0);
                ByteBuffer row = ByteBuffer.wrap(bufferByte.array(), 0, coh.mKeyLen);
                CossObjectHeader.WriteObjectHeaderKey(row, coh);
                row.position(0);

                ByteBuffer[] src;
                if (description != null) {
                    src = new ByteBuffer[]{mHeaderByteBuffer, row, ByteBuffer.wrap(data), ByteBuffer.wrap(description)};
                } else {
                    src = new ByteBuffer[]{mHeaderByteBuffer, row, ByteBuffer.wrap(data)};
                }
                // Header, key, data and description are sent back to back by one gathering write
                // starting at the record's first block.
                mFileChannel.position(mCossCacheInfo.mFDataPos * BLOCKSIZE); // set file channel pos
                mFileChannel.write(src);
                mCossCacheInfo.mFDataPos += len;

                // add 2 Map
                if (writeCossIndex(co)) {
                    if (mStatistics != null && !migrationRequest) { // migration 时不记录
                        long writeCost = (System.nanoTime() - start) / 1000000;
                        mStatistics.writePerformace(writeCost, co.mDataLen); // 记录写耗时
                    }
                    return true;
                }
                // The index entry could not be staged, so the data pointer moves back and the next
                // write reuses those blocks.
                mCossCacheInfo.mFDataPos -= len;
            } catch (IOException e) {
                // An I/O failure leaves mFDataPos unchanged, because it advances only after the
                // write returns.
                Ulog.e(LOG_TAG, "write data failed: " + e.getMessage());
            } finally {
                mBufferPool.recycleKeyBuffer(bufferByte);
            }
        } finally {
            mLock.writeLock().unlock();
        }

        return false;
    }

    /**
     * Overloads without a category use 0; without a description, none is stored.
     */
    public boolean write(String key, int category, byte[] data,
            byte[] description) {
        return write(key, category, data, description, false);
    }

    public boolean write(String key, byte[] data, byte[] description) {
        return write(key, 0, data, description, false);
    }

    public boolean write(String key, byte[] data) {
        return write(key, 0, data, null, false);
    }

    /**
     * Truncates the file to its info block, dropping every index and data block, and resets the
     * map, the staging buffer and the pointers to a fresh layout; the phase and the info block are
     * kept. Returns false when the cache is closed or truncation fails.
     */
    public boolean clear() {
        try {
            mLock.writeLock().lock();
            if (mIsClosed) {
                return false;
            }

            recoverDeleteFile();

            try {
                mFileChannel.truncate(BLOCKSIZE);
            } catch (IOException e) {
                Ulog.e(LOG_TAG, "clear data failed: " + e.getMessage());
                return false;
            }
            mCossObjectBuffer
                    .position(CossObject.COSS_OBJECT_SIZE);
            mCossObjectMap.clear();
            mCossCacheInfo.mFDataPos = FILEINFO_BLOCKNUM
                    + INDEX_BLOCKNUM;
            mCossCacheInfo.mFIndexPos = FILEINFO_BLOCKNUM;
            mCossCacheInfo.mPreIndexPos = 0;
        } finally {
            mLock.writeLock().unlock();
        }

        return true;
    }

    /**
     * Current file length in bytes, read without the lock; 0 if the size cannot be read. This is
     * the padded file length, not the total of the stored values.
     */
    public long getCacheSize() {
        long cacheSize = 0;
        try {
            cacheSize = mFileChannel.size();
        } catch (IOException e) {
            // 返回0
        }
        return cacheSize;
    }

    /**
     * Pooled 1024-byte buffers; the pool synchronises itself. At most 5 are kept; extra ones are
     * dropped.
     */
    static class BufferPool {

        private final int KEY_BUFFER_CAPACITY = 5;
        private List<ByteBuffer> mKeyBuffer = new ArrayList<ByteBuffer>();

        /**
         * Returns the most recently returned buffer with its position reset to 0, or a new
         * 1024-byte buffer when the pool is empty.
         */
        public ByteBuffer obtainKeyBuffer() {
            synchronized (mKeyBuffer) {
                int poolSize = mKeyBuffer.size();
                if (poolSize > 0) {
                    ByteBuffer buffer = mKeyBuffer.get(poolSize - 1);
                    mKeyBuffer.remove(poolSize - 1);
                    buffer.position(0);
                    return buffer;
                } else {
                    return ByteBuffer.allocate(MAX_KEY_LEN);
                }
            }
        }

        /**
         * Null is ignored; a buffer returned while five are already pooled is simply not kept.
         */
        public void recycleKeyBuffer(ByteBuffer buffer) {
            if (buffer == null) {
                return;
            } else {
                synchronized (mKeyBuffer) {
                    if (mKeyBuffer.size() < KEY_BUFFER_CAPACITY) { // buffer池容量限制
                        mKeyBuffer.add(buffer);
                    }
                }
            }
        }

        public void clear() {
            synchronized (mKeyBuffer) {
                mKeyBuffer.clear();
            }
        }
    }

    /**
     * In-memory index entry for one record, stored as a 22-byte slot: position, phase, heat, key
     * hash, combined data and description length, category, and a spare int. mFpos is the block
     * number of the record's header.
     */
    static class CossObject {
        public static final short COSS_OBJECT_SIZE = 22;

        // mPhase 1byte
        public int mFpos;
        public byte mPharse;
        public byte mHeatedCount;
        // mDataLen 缓存数据长度 data、description
        public int mKeyHash, mDataLen, mCategory;
        public int m4Extends = 0; // for expand

        /**
         * Counts one more read, stopping at 127 so that the byte never overflows.
         */
        public byte heatCossObject() {
            if (this.mHeatedCount < Byte.MAX_VALUE) {
                ++this.mHeatedCount;
            }
            return this.mHeatedCount;
        }

        /**
         * The heat count is not persisted in index entries; it lives in the record header, which
         * read updates.
         */
        public static void writeOneObject(ByteBuffer bb, CossObject co) {
            if (co == null || bb == null) {
                return;
            }
            bb.putInt(co.mFpos);
            bb.put(co.mPharse);
            bb.put((byte) 0); // heated_count 写入为0
            bb.putInt(co.mKeyHash);
            bb.putInt(co.mDataLen);
            bb.putInt(co.mCategory);
            bb.putInt(co.m4Extends);
        }

        public static CossObject readOneObject(ByteBuffer bb) {
            if (bb == null) {
                return null;
            }

            CossObject co = new CossObject();
            co.mFpos = bb.getInt();
            co.mPharse = bb.get();
            co.mHeatedCount = bb.get();
            co.mKeyHash = bb.getInt();
            co.mDataLen = bb.getInt();
            co.mCategory = bb.getInt();
            co.m4Extends = bb.getInt();
            return co;
        }
    }

    /**
     * On-disk record header: a 25-byte fixed part (flag, phase, data length, description length,
     * category, key length, heat, spare fields) followed directly by the key bytes, the data and
     * the description.
     */
    static class CossObjectHeader {
        public static final int COSS_OBJECT_HEADER_FLAG = 538052376; // 文件标记
        public static final short COSS_OBJECT_HEADER_FIXSIZE = 25;

        public int mFlags = COSS_OBJECT_HEADER_FLAG, mDataLen, mCategory;
        public byte mPharse;
        public short mDescriptionLen, mKeyLen;
        public byte mHeatedCount, m4Extends1;
        public short m4Extends2;
        public int m4Extends3;
        public String mKey;

        public CossObjectHeader(byte phase, int dataLen, short desLen, String key, int category) {
            this.mKey = key;
            if (mKey != null) {
                this.mKeyLen = (short) key.getBytes().length;
            }
            this.mPharse = phase;
            this.mDataLen = dataLen;
            this.mDescriptionLen = desLen;
            this.mCategory = category;
        }

        public static CossObject toCossObject(CossObjectHeader coh, int fpos) {
            if (coh == null) {
                return null;
            }

            CossObject co = new CossObject();
            // The entry's length covers data plus description. It is 0 only for entries marked by
            // remove, since write rejects empty data.
            co.mDataLen = coh.mDataLen + coh.mDescriptionLen;
            co.mPharse = coh.mPharse;
            co.mKeyHash = coh.mKey.hashCode();
            co.mHeatedCount = coh.mHeatedCount;
            co.mFpos = fpos;
            co.mCategory = coh.mCategory;
            return co;
        }

        public static void writeObjectHeaderFix(ByteBuffer bb,
                CossObjectHeader coh) {
            if (coh == null || bb == null) {
                return;
            }

            bb.putInt(coh.mFlags);
            bb.put(coh.mPharse);
            bb.putInt(coh.mDataLen);
            bb.putShort(coh.mDescriptionLen);
            bb.putInt(coh.mCategory);
            bb.putShort(coh.mKeyLen);
            bb.put(coh.mHeatedCount);
            bb.put(coh.m4Extends1);
            bb.putShort(coh.m4Extends2);
            bb.putInt(coh.m4Extends3);
        }

        public static void WriteObjectHeaderKey(ByteBuffer bb,
                CossObjectHeader coh) {
            if (coh == null || bb == null) {
                return;
            }
            bb.put(coh.mKey.getBytes());
        }

        public static CossObjectHeader readObjectHeaderFix(ByteBuffer bb) {
            if (bb == null) {
                return null;
            }

            int flags = bb.getInt();
            if (flags != COSS_OBJECT_HEADER_FLAG) {
                return null;
            }
            // Java evaluates constructor arguments left to right, so phase, data length,
            // description length and category are read in the order writeObjectHeaderFix wrote
            // them. The key stays null until readObjectHeaderKey sets it.
            CossObjectHeader coh = new CossObjectHeader(bb.get(), bb.getInt(), bb.getShort(), null, bb.getInt());
            coh.mKeyLen = bb.getShort();
            coh.mHeatedCount = bb.get();
            coh.m4Extends1 = bb.get();
            coh.m4Extends2 = bb.getShort();
            coh.m4Extends3 = bb.getInt();
            return coh;
        }

        public static void readObjectHeaderKey(ByteBuffer bb, int len,
                CossObjectHeader coh) {
            if (coh == null) {
                return;
            }
            // Decodes len bytes from the start of the backing array, ignoring the buffer's
            // position, with the default charset used when encoding.
            coh.mKey = new String(bb.array(), 0, len);
        }

        /**
         * Uses the same default-charset encoding as the constructor, so read can compare byte
         * lengths.
         */
        public static byte[] key2Byte(String key) {
            return key.getBytes();
        }
    }

    /**
     * 22-byte index block header: flag, phase, entry count, previous and next index block numbers,
     * and a spare long. At the same size as an entry, it takes the first slot of the staging
     * buffer. mNextIndexPos is where the following index block will be written.
     */
    static class CossObjectIndex {
        public static final int COSS_OBJECT_INDEX_FLAG = 428216579;

        public int mFlags = COSS_OBJECT_INDEX_FLAG;
        public byte mPharse, mObjectNum;
        public int mPreIndexPos, mNextIndexPos;
        public long m4Extends = 0; // for expend

        public static void writeCossIndex(ByteBuffer bb,
                CossObjectIndex cossObjectIndex) {
            if (cossObjectIndex == null || bb == null) {
                return;
            }

            bb.putInt(cossObjectIndex.mFlags);
            bb.put(cossObjectIndex.mPharse);
            bb.put(cossObjectIndex.mObjectNum);
            bb.putInt(cossObjectIndex.mPreIndexPos);
            bb.putInt(cossObjectIndex.mNextIndexPos);
            bb.putLong(cossObjectIndex.m4Extends);
        }

        /**
         * Expects a non-null buffer. A wrong flag returns null after consuming 4 bytes.
         */
        public static CossObjectIndex readCossIndex(ByteBuffer bb) {

            CossObjectIndex coi = new CossObjectIndex();
            coi.mFlags = bb.getInt();

            if (coi.mFlags != COSS_OBJECT_INDEX_FLAG) {
                return null;
            }

            coi.mPharse = bb.get();
            coi.mObjectNum = bb.get();
            coi.mPreIndexPos = bb.getInt();
            coi.mNextIndexPos = bb.getInt();
            coi.m4Extends = bb.getLong();
            return coi;
        }
    }

    /**
     * Ring state kept in memory. writeCossInfo persists only the flag, block count, phase and
     * block size, as a 13-byte record at byte 0, so index and data positions are recovered by
     * loadFile rather than stored.
     */
    static class CossCacheInfo {
        private int mCossCacheFlag = COSSCACHE_FLAG;
        private int mFIndexPos; // 记录当前索引块指向
        private int mPreIndexPos; // 上一索引块指针
        private int mMaxBlockNum; // 表示分给cosscache的总block数
        private int mFDataPos; // 记录block块中数据分配指向
        private byte mPharse; // 轮回标记
        private int mBlockSize; // 表示一个block的大小，现128字节

        public static void writeCossInfo(ByteBuffer bb,
                CossCacheInfo cossCacheInfo) {
            if (cossCacheInfo == null || bb == null) {
                return;
            }

            bb.putInt(cossCacheInfo.mCossCacheFlag);
            bb.putInt(cossCacheInfo.mMaxBlockNum);
            bb.put(cossCacheInfo.mPharse);
            bb.putInt(cossCacheInfo.mBlockSize);
        }

        public static CossCacheInfo readCossInfo(ByteBuffer bb) {
            if (bb == null) {
                return null;
            }

            CossCacheInfo cci = new CossCacheInfo();
            cci.mCossCacheFlag = bb.getInt();
            cci.mMaxBlockNum = bb.getInt();
            cci.mPharse = bb.get();
            cci.mBlockSize = bb.getInt();
            return cci;
        }

        /**
         * Copies the positions, block count, phase and block size, but not the flag or
         * mPreIndexPos.
         */
        public static void Copy(CossCacheInfo src, CossCacheInfo dest) {
            dest.mFIndexPos = src.mFIndexPos;
            dest.mMaxBlockNum = src.mMaxBlockNum;
            dest.mFDataPos = src.mFDataPos;
            dest.mPharse = src.mPharse;
            dest.mBlockSize = src.mBlockSize;
        }
    }

    /**
     * Result of a read: the stored data and description arrays, and the heat count reached by this
     * read.
     */
    public static class CacheObject {
        public byte[] mData;
        public byte[] mDescription;
        public byte mHeated;
    }
}

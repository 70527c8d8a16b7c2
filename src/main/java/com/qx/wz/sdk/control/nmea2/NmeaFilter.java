/*
 * Groups GGA, GSV, GSA and RMC sentences into epochs and hands each complete epoch to a
 * NmeaBatchListener on a worker thread. onSentence drops other types and any GGA or RMC lacking
 * latitude or longitude. It marks each kept type in tmpMask and appends the sentence to buffer.
 * Once tmpMask covers fullMask, flushTask is posted 100 ms later and takes the buffer. fullMask
 * starts as all four types, but becomes the types actually seen if GGA and RMC both arrive and
 * keep repeating before it is ever covered. buffer and the masks are shared with the worker under
 * this object's lock.
 */
package com.qx.wz.sdk.control.nmea2;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;
import com.qx.wz.location.model.ParamEntry;
import com.qx.wz.location.model.StatusCode;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.utils.log.WZULog;

import java.util.ArrayList;
import java.util.List;

//过滤数据，保证有序的NMEA数据发出；
public final class NmeaFilter implements NmeaReceiver {
    NmeaBatchListener listener;
    float scale = 1.0f;//超时时间的倍率
    long timeoutMillis = (long) (600 * scale);
    /**
     * Arrival time of the previous recognised sentence, even one later rejected for empty position
     * fields.
     */
    long lastTimeMillis = 0;
    List<String> buffer = new ArrayList<>();//缓存的NMEA原始数据，达到fullMask时一并发出
    private final String[] sentenceTypes =
            new String[]{"", "GGA", "GSV", "GSA", "RMC",};
    //每一位代表一种NMEA语句，第一位没有用，每种语句收到一次置1
    //默认 0001 1110，即 0x1e：GGA、GSV、GSA、RMC
    private int fullMask = 0x1e;
    //对于每个epoch，用tmpMask记录收到的语句，tmpMask达到fullMask时发出语句，超时则清空缓存
    private int tmpMask = 0;
    //用seenMask记录收到过的语句，还没达到fullMask时，若GGA和RMC都收到过且开始重复接收，就可以更新fullMask了
    private int seenMask = 0;
    //GGA和RMC都收到过的次数，超过3次就更新fullMask
    private int validCount = 0;
    //重复收到GGA或RMC但没有更新fullMask的次数，超过20次就打印日志，最多200行
    private int invalidCount = 0;
    /**
     * Set the first time an epoch covers fullMask and never cleared here; until then no timeout or
     * flush happens, and fullMask may still be recomputed.
     */
    boolean fullMaskReached = false;
    int errorLogCount = 0;
    /**
     * False from posting a flush until flushTask runs, so each epoch posts one flush; sentences
     * arriving in that 100 ms still join the same batch.
     */
    volatile boolean canFlush = true;
    int logCount = 0;

    /**
     * Created in the constructor on the nmeaHandle thread, so onBatch runs on that thread.
     */
    Handler handler;
    /**
     * Runs on the worker thread 100 ms after an epoch completes. The epoch is taken out of the
     * buffer and the masks reset under the filter's lock, before the listener gets it, so
     * sentences arriving meanwhile start the next epoch, and a throwing or missing listener
     * neither blocks later epochs nor leaves its sentences to be sent again.
     */
    Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            try {
                List<String> data;
                synchronized (NmeaFilter.this) {
                    data = new ArrayList<>(buffer);
                    buffer.clear();
                    canFlush = true;
                    tmpMask = 0;
                }
                listener.onBatch(data);
            } catch (Exception e) {
                WZULog.e(e);
            }
        }
    };

    public NmeaFilter() {
        try {
            if (handler == null) {
                HandlerThread workThread = new HandlerThread("nmeaHandle");
                workThread.start();
                handler = new Handler(workThread.getLooper());
            }
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    @Override
    public synchronized void onSentence(long curTimeMillis, String sentence) {
        // Only the first 200 sentences are logged, and only those can also be posted on EventBus.
        if (logCount < 200) {
            logCount++;
            WZULog.d(sentence);

            if (WZConfig.diffQueryTime == 989071315) {
                ParamEntry entry = new ParamEntry();
                entry.code = StatusCode.ST_UPLOAD_NMEA.getCode();
                entry.value = sentence;
                EventBus.getDefault().post(entry);
            }

        }

        //尝试区分语句类型，得到一个1~4的整数，无法识别时为-1
        int type;
        // Characters 3 to 5 follow '$' and the talker, e.g. "$GNRMC" reads R, M, C and gives type
        // 4.
        if (!TextUtils.isEmpty(sentence) && sentence.length() >= 6) {
            // $xxNNN,A,B,C,D,E,F,,,,,,G，xx表示系统，NNN表示数据项，G是XOR校验
            if (sentence.charAt(3) == 'G') {
                if (sentence.charAt(4) == 'G') {
                    if (sentence.charAt(5) == 'A') {
                        type = 1;
                    } else {
                        type = -1;
                    }
                } else if (sentence.charAt(4) == 'S') {
                    if (sentence.charAt(5) == 'V') {
                        type = 2;
                    } else if (sentence.charAt(5) == 'A') {
                        type = 3;
                    } else {
                        type = -1;
                    }
                } else {
                    type = -1;
                }
            } else if (sentence.charAt(3) == 'R') {
                if (sentence.charAt(4) == 'M'
                        && sentence.charAt(5) == 'C') {
                    type = 4;
                } else {
                    type = -1;
                }
            } else {
                type = -1;
            }
        } else {
            type = -1;
        }
        if (type < 0) {
            return;
        }
        // A gap above timeoutMillis means the last epoch never completed, so its partial buffer is
        // dropped and this sentence starts a new one.
        if (fullMaskReached) {
            if (curTimeMillis - lastTimeMillis > timeoutMillis) {
                //如果超时，清缓存数据
                tmpMask = 0;
                buffer.clear();
            }
        }
        lastTimeMillis = (curTimeMillis);

        //GGA、RMC语句的纬度和经度字段不能为空
        boolean valid = true;
        if (type == 1) {
            //GGA：第2个逗号后是纬度，第4个逗号后是经度
            int c1 = sentence.indexOf(',', sentence.indexOf(',') + 1);
            int c2 = sentence.indexOf(',', c1 + 1);
            if (c1 + 1 >= c2) {
                valid = false;//"$GPGGA,,,,,,,,,,,,,*4A"
            } else {
                // The fourth and fifth commas bound the longitude, e.g. "$GPGGA,1,2,N,,E" has them
                // adjacent and is rejected.
                c1 = sentence.indexOf(',', c2 + 1);
                if (c1 + 1 >= sentence.indexOf(',', c1 + 1)) {
                    valid = false;
                }
            }
        } else if (type == 4) {
            //RMC：第3个逗号后是纬度，第5个逗号后是经度
            int c1 = sentence.indexOf(',', sentence.indexOf(',', sentence.indexOf(',') + 1) + 1);
            int c2 = sentence.indexOf(',', c1 + 1);
            if (c1 + 1 >= c2) {
                valid = false;
            } else {
                c1 = sentence.indexOf(',', c2 + 1);
                if (c1 + 1 >= sentence.indexOf(',', c1 + 1)) {
                    valid = false;
                }
            }
        }
        if (!valid) {
            return;
        }

        // Bits are 1 << type, so GGA, GSV, GSA and RMC are 0x2, 0x4, 0x8 and 0x10; sentenceSeen is
        // read before this sentence's bit is added.
        boolean sentenceSeen = (tmpMask & (1 << type)) != 0;
        tmpMask |= 1 << type;
        buffer.add(sentence);
        if ((tmpMask & fullMask) == fullMask) {
            // The first complete epoch only sets fullMaskReached and stays buffered; the next
            // valid sentence, unless the timeout clears it first, still finds the mask full, joins
            // it and posts the flush.
            if (!fullMaskReached) {
                WZULog.d("full_mask is " + fullMask + ", tmpMask is " + tmpMask);
                fullMaskReached = true;
            } else if (canFlush) {
                canFlush = false;
                handler.postDelayed(flushTask, 100);
                return;
            }
        }

        //如果没有找到 full_mask，则尝试自动计算一次
        if (!fullMaskReached) {
            seenMask |= 1 << type;
            if (0 != seenMask && (type == 1 || type == 4) && sentenceSeen) {
                //GGA和RMC都收到过
                if ((seenMask & 2) != 0 && (seenMask & 0x10) != 0 && validCount++ > 3) {
                    fullMask = seenMask;
                    WZULog.d("full_mask:" + seenMask);
                    return;
                }
                if (invalidCount++ > 20 && errorLogCount++ < 200) {
                    WZULog.e(sentence);
                }
            }
        }
    }

    @Override
    public void stop() {
        try {
            if (handler != null) {
                // Quitting the looper discards a flushTask still waiting out its 100 ms, so that
                // batch is never delivered.
                handler.getLooper().quit();
                handler = null;
            }
        } catch (Exception e) {
            WZULog.e(e);
        }
    }

    @Override
    public void setScale(float scale) {
        // Non-positive values are ignored; e.g. 1.5 makes the timeout 900 ms.
        if (scale > 0) {
            this.scale = scale;
            timeoutMillis = (long) (600 * this.scale);
        }
    }

    @Override
    public void setListener(NmeaBatchListener listener) {
        this.listener = listener;
    }
}

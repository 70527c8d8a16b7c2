/*
 * Checks that LogManager, given setMaxLogTime(0), holds added rows in memory and keeps them out of
 * LogDatabase, then moves them into the table, and then clears the table when the upload runs.
 * Only the "$SERVERTEST" looper's fake clock is stepped. The 5 s idle and the 10 s idle therefore
 * decide which scheduled task has run by each assertion.
 */
package com.qx.wz.log.upload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.qx.wz.algo_network.WZHttpUtil;
import com.qx.wz.location.model.WZConfig;
import com.qx.wz.log.config.UploadConfig;
import com.qx.wz.log.entry.LogEntry;
import com.qx.wz.log.storage.LogDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogManagerTest {

    /** The "$SERVERTEST" thread that runs the transfer and upload tasks. */
    private static Looper taskLooper() {
        // LogManager creates the thread, so the search only succeeds after getInstance. When no
        // such looper exists the test fails here instead of idling a different looper.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("$SERVERTEST".equals(looper.getThread().getName())) {
                return looper;
            }
        }
        throw new AssertionError("no $SERVERTEST looper");
    }

    private static List<String> storedRows(LogDatabase db) {
        List<String> rows = new ArrayList<>();
        for (LogEntry entry : db.queryLogs()) {
            rows.add(entry.getJson());
        }
        return rows;
    }

    /**
     * With no log time left the rows go to the memory ring (newest 15 kept); a transfer request
     * moves the ring into the table after transferDelay; the upload deletes the rows even though
     * the send fails (no server answers this appKey).
     */
    @Test
    public void ringTransferAndFailedUploadDropsRows() {
        Application app = RuntimeEnvironment.getApplication();
        // Points the SDK at the loopback host with credentials that the test expects to be
        // refused. This makes the later upload a failed send.
        WZConfig.primaryHost = "127.0.0.1";
        WZHttpUtil.setAppKey("no-such-app");
        WZHttpUtil.setSecret("s");
        WZHttpUtil.setApiName("dev-1");
        UploadConfig config = new UploadConfig();
        config.setMaxLogTime(0);
        LogManager manager = LogManager.getInstance(app, config);
        LogDatabase db = LogDatabase.getInstance(app);

        // Seventeen rows go in, and only the last gets 1 as its second argument. With 15 rows kept
        // in memory, rows 1 and 2 are pushed out.
        for (int i = 1; i <= 17; i++) {
            manager.addLog("row" + i, i == 17 ? 1 : 0);
        }
        // Nothing reaches the table until the task looper runs.
        assertEquals(0, storedRows(db).size());

        // Five seconds of fake time on the task looper runs the transfer. 17 rows minus the 15
        // kept leaves row3 to row17, in insertion order.
        shadowOf(taskLooper()).idleFor(Duration.ofSeconds(5));
        List<String> expected = new ArrayList<>();
        for (int i = 3; i <= 17; i++) {
            expected.add("row" + i);
        }
        assertEquals(expected, storedRows(db));

        // Ten more seconds runs the upload. Its send fails, yet the rows are still gone, so the
        // table ends empty.
        shadowOf(taskLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, storedRows(db).size());
    }
}

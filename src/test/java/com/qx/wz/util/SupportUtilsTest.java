/*
 * Checks three support pieces. NetworkManager reports the network available after init; a
 * CONNECTIVITY_ACTION broadcast with no active network then makes it call its registered callback
 * with false and report unavailable. DefResultUtil.checkApiResult passes code 0, and throws a
 * WzException carrying the result's code and message, or RESULT_IS_NULL when given null.
 * PopEventBus.debug posts type-1 MessageEvents whose text joins the message and the exception, and
 * null text becomes an empty string.
 */
package com.qx.wz.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cyrenex.android.common.eventbus.MessageEvent;
import com.cyrenex.android.common.eventbus.PopEventBus;
import com.qx.wz.exception.WzException;
import com.qx.wz.pop.common.ServerErrorCode;
import com.qx.wz.pop.rpc.result.Result;
import com.qx.wz.pop.util.DefResultUtil;
import com.qx.wz.util.internal.net.NetworkChangedCallback;
import com.qx.wz.util.internal.net.NetworkManager;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SupportUtilsTest {

    /**
     * Collects every MessageEvent delivered to it, in order. The asserts read the list right after
     * debug returns, so delivery must happen before debug returns.
     */
    public static class Sink {
        final List<MessageEvent> events = new ArrayList<>();

        @Subscribe
        public void onEvent(MessageEvent event) {
            events.add(event);
        }
    }

    @Test
    public void networkManagerTellsCallbacksWhenConnectivityChanges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NetworkManager.init(app);
        NetworkManager manager = NetworkManager.getIntance();
        assertTrue(manager.isNetworkAvailable());
        BlockingQueue<Boolean> seen = new LinkedBlockingQueue<>();
        // A blocking queue as callback target lets the test wait up to 5 s for the broadcast to be
        // handled.
        NetworkChangedCallback callback = seen::add;
        manager.registerCallback(callback);

        // A null active network info is how the shadow reports that no connection exists.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast is delivered on the main looper, so the looper must be idled before
        // polling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, seen.poll(5, TimeUnit.SECONDS));
        assertFalse(manager.isNetworkAvailable());
        manager.unregisterCallback(callback);
    }

    @Test
    public void resultCheckPassesOnlyCodeZero() throws Exception {
        DefResultUtil.checkApiResult(new Result(0, "ok"));
        try {
            DefResultUtil.checkApiResult(new Result(2008, "bad key"));
            fail();
        } catch (WzException e) {
            assertEquals(2008, e.getCode());
            assertEquals("bad key", e.getMessage());
        }
        try {
            DefResultUtil.checkApiResult(null);
            fail();
        } catch (WzException e) {
            assertEquals(ServerErrorCode.RESULT_IS_NULL.getCode(), e.getCode());
        }
    }

    @Test
    public void popEventBusPostsDebugTextAsTypeOneEvents() {
        Sink sink = new Sink();
        PopEventBus.getDefault().register(sink);
        PopEventBus.debug("hello", new IllegalStateException("boom"));
        // The cast picks the String-only overload of debug with a null message.
        PopEventBus.debug((String) null);
        assertEquals(2, sink.events.size());
        assertEquals(1, sink.events.get(0).getType());
        // startsWith is used because more text, such as the stack trace, may follow the
        // exception's first line.
        assertTrue(sink.events.get(0).getMessage().startsWith("hello\njava.lang.IllegalStateException: boom"));
        assertEquals("", sink.events.get(1).getMessage());
    }
}

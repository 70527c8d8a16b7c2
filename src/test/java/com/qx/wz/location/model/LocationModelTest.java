/*
 * Checks two rules: WZLocation.clone carries over vertical accuracy, and a BaseLocationEngine
 * listener may call stop from inside onResult. The engine is an anonymous BaseLocationEngine with
 * empty lifecycle methods, whose deliverResult hands the location straight to notifyResult.
 */
package com.qx.wz.location.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationModelTest {

    @Test
    public void cloneKeepsVerticalAccuracy() {
        WZLocation location = new WZLocation("gps");
        location.setVerticalAccuracy(1.5f);
        assertEquals(1.5f, ((WZLocation) location.clone()).getVerticalAccuracy(), 0f);
    }

    @Test
    public void listenerMayStopTheEngineOnAResult() {
        // Declared final so the listener below can stop the engine from inside its callback.
        final BaseLocationEngine engine = new BaseLocationEngine() {
            @Override
            protected void onStop() {
            }

            @Override
            protected void onStart() {
            }

            @Override
            public void run() {
            }

            @Override
            public void deliverResult(WZLocation location) {
                notifyResult(location);
            }
        };
        EngineConfig config = new EngineConfig();
        config.context = RuntimeEnvironment.getApplication();
        engine.init(config);
        final List<WZLocation> results = new ArrayList<WZLocation>();
        engine.start(new EngineListener() {
            @Override
            public void onResult(WZLocation location) {
                results.add(location);
                // Stopping while notifyResult is still delivering this result must neither throw
                // nor deliver the result again.
                engine.stop(this);
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        engine.deliverResult(new WZLocation("gps"));
        // Exactly one result: the call returned normally and the listener saw the location once.
        assertEquals(1, results.size());
    }
}

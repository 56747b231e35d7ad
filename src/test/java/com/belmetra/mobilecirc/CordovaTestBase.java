package com.belmetra.mobilecirc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Android does, and runs plug-in actions as the web app's cordova.exec does. */
@RunWith(RobolectricTestRunner.class)
public abstract class CordovaTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() {
        // Cordova's page-load timeout would otherwise fire into later tests.
        controller.pause().stop().destroy();
    }

    protected CordovaWebView appView() {
        return ReflectionHelpers.getField(activity, "appView");
    }

    /** The plug-in that Cordova's PluginManager made from res/xml/config.xml. */
    protected CordovaPlugin plugin(String service) {
        return appView().getPluginManager().getPlugin(service);
    }

    protected Results exec(String service, String action, Object... args) throws Exception {
        Results results = new Results();
        assertTrue(action, plugin(service).execute(action, new JSONArray(args).toString(), results));
        return results;
    }

    /** Waits up to ten seconds for the condition, running the UI thread's queue meanwhile. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }

    /** Collects what a plug-in sends back to the web app. */
    static class Results extends CallbackContext {
        final BlockingQueue<PluginResult> queue = new LinkedBlockingQueue<PluginResult>();

        Results() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            queue.add(result);
        }

        PluginResult next() throws Exception {
            await(() -> !queue.isEmpty());
            return queue.poll();
        }

        /** The next result, which must be a success, as text. */
        String text() throws Exception {
            PluginResult result = next();
            assertTrue(result.getMessage(), result.getStatus() == PluginResult.Status.OK.ordinal());
            return result.getStrMessage();
        }
    }
}

package com.adapter.oishi;

import com.google.firebase.database.FirebaseDatabase;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.security.SecureRandom;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * What every test run needs: a fresh random AES key and IV for the native-lib stand-in (never a
 * value written in the project), the backend stand-in on a free local port, and fresh state.
 */
public final class TestEnv {
    private TestEnv() {}

    private static String random16() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 16; i++) text.append(chars.charAt(random.nextInt(chars.length())));
        return text.toString();
    }

    /** Starts the backend once per run and resets its state and the realtime database. */
    public static synchronized void fresh() {
        // The launcher installs the app's crash handler, which ends the process: not between tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (System.getProperty("oishi.aes.key") == null) {
            System.setProperty("oishi.aes.key", random16());
            System.setProperty("oishi.aes.iv", random16());
        }
        if (BackendServer.baseUrl() == null) BackendServer.start();
        System.setProperty("oishi.emailcheck", BackendServer.baseUrl() + "/api/check");
        BackendServer.reset();
        FirebaseDatabase.reset();
        BackendServer.publishAuctions();
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** Runs the main looper until the condition holds (HTTP answers arrive on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached in time");
    }
}

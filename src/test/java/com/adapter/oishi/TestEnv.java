package com.adapter.oishi;

import com.google.firebase.database.FirebaseDatabase;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.adapter.oishi.Activity.SplashScreenActivity;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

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

    /** Starts the launcher with launch (null: from the home screen); returns the intent it opens the tab host with. */
    public static Intent tabHostIntent(Intent launch) throws Exception {
        SplashScreenActivity splash = (launch == null ? Robolectric.buildActivity(SplashScreenActivity.class)
                : Robolectric.buildActivity(SplashScreenActivity.class, launch)).setup().get();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A tap as a user gives it: on a shown, enabled view, after the buttons' debounce time. */
    public static void click(View v) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertTrue("shown", v.isShown());
        assertTrue("enabled", v.isEnabled());
        assertTrue(v.performClick());
        ShadowLooper.idleMainLooper();
    }

    /** Types into a lookup field and taps the suggestion's row in its drop-down. */
    public static void pickSuggestion(AutoCompleteTextView field, String typed, String suggestion) throws Exception {
        field.requestFocus();
        field.setText(typed);
        waitFor(() -> filteredBy(field.getAdapter(), typed));
        field.showDropDown();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popup.setAccessible(true);
        ListView list = ((ListPopupWindow) popup.get(field)).getListView();
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) if (suggestion.equals(list.getItemAtPosition(i))) position = i;
        assertTrue(suggestion + " suggested", position >= 0);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    private static boolean filteredBy(ListAdapter adapter, String typed) {
        if (adapter.getCount() == 0) return false;
        for (int i = 0; i < adapter.getCount(); i++) if (!String.valueOf(adapter.getItem(i)).contains(typed)) return false;
        return true;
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

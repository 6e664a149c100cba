/*
 * Drives the messaging service, the crash handler and the tab host's analytics under Robolectric,
 * then checks what each leaves behind: shown notifications and their tap intents, EventBus events,
 * a scheduled alarm, recorded analytics hits and the backend's stat log. Every test starts from
 * TestEnv.fresh(), and results are read through Robolectric shadows. The push tests build the
 * service directly and feed it RemoteMessage objects made from flat key/value pairs. The tap path
 * is then followed by launching the tab host with the intent saved in the notification.
 */
package com.adapter.oishi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.adapter.oishi.API.ApiHelper;
import com.adapter.oishi.Activity.MainActivity;
import com.adapter.oishi.Activity.SplashScreenActivity;
import com.adapter.oishi.Activity.TabActivity;
import com.adapter.oishi.BaseObject.BaseOnActivity;
import com.adapter.oishi.BaseObject.ExceptionHandle;
import com.adapter.oishi.BaseObject.SharePreferenceManager;
import com.adapter.oishi.EventBusModel.NotificationCommingEvent;
import com.adapter.oishi.Helper.MyFirebaseMessagingService;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** Push messages, the crash relaunch, and click analytics with the stat log. */
@RunWith(RobolectricTestRunner.class)
public class PushCrashAnalyticsTest {

    /**
     * Collects NotificationCommingEvent posts while this test object is registered on the default
     * EventBus; only the foreground auction test registers, so elsewhere it stays empty.
     */
    private final List<NotificationCommingEvent> inApp = new ArrayList<>();

    @Before
    public void setUp() {
        TestEnv.fresh();
    }

    @Subscribe
    public void onEvent(NotificationCommingEvent event) {
        inApp.add(event);
    }

    private static RemoteMessage message(String... keyValues) {
        Bundle bundle = new Bundle();
        // Arguments pair up as key, value, key, value: message("txt", "A", "box", "B") puts txt=A
        // and box=B into the bundle. An odd count throws ArrayIndexOutOfBoundsException on the
        // last key, and message() with no arguments gives an empty bundle.
        for (int i = 0; i < keyValues.length; i += 2) bundle.putString(keyValues[i], keyValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow lists every notification posted in this application; get(0) below relies on
        // the first message being the only one posted so far.
        return shadowOf(manager).getAllNotifications();
    }

    /** Starts the launcher with an intent and returns the tab host it opens. */
    private static TabActivity launch(Intent intent) throws Exception {
        TabActivity tab = Robolectric.buildActivity(TabActivity.class, TestEnv.tabHostIntent(intent)).setup().get();
        // The condition is already true, so this returns as soon as TestEnv.waitFor first checks
        // it.
        TestEnv.waitFor(() -> true);
        return tab;
    }

    @Test
    public void aPushIsShownAndItsTapOpensTheRewardItNames() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The token is checked through the fcm key of BaseOnActivity's request map, not through
        // preferences.
        service.onNewToken("token-from-push");
        assertEquals("token-from-push", BaseOnActivity.getInstance().getRequest().get("fcm"));

        // The image URL points at the local backend, so the notification must carry EXTRA_PICTURE;
        // pagename reward with reward_id R001 decides where the tap leads.
        service.onMessageReceived(message("txt", "New reward", "box", "Green tea for you",
                "url", BackendServer.baseUrl() + "/img/push.png?c=2E7D32&w=64&h=32",
                "pagename", "reward", "reward_id", "R001"));
        // The counter is stored as a string, so after one message it reads "1".
        assertEquals("1", SharePreferenceManager.getData("countNotification"));
        Notification shown = notifications().get(0);
        assertEquals("New reward", shown.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertNotNull("the picture from the message", shown.extras.get(NotificationCompat.EXTRA_PICTURE));

        // A second message before the tap keeps its own page.
        service.onMessageReceived(message("txt", "News", "box", "Read this", "pagename", "webview", "urlLink", ApiHelper.webview_noti));
        // The second notification is found by its title rather than by index, because the order of
        // the shadow's list is not asserted.
        Notification news = notifications().stream()
                .filter(n -> "News".equals(n.extras.getString(NotificationCompat.EXTRA_TITLE))).findFirst().get();
        // The tap intent carries the whole message serialized under notificationModel, so the
        // urlLink must appear inside it; pagename is also set as an extra of its own.
        assertTrue(shadowOf(news.contentIntent).getSavedIntent().getStringExtra("notificationModel").contains(ApiHelper.webview_noti));
        assertEquals("webview", shadowOf(news.contentIntent).getSavedIntent().getStringExtra("pagename"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Two messages with different pages still share a single notification channel.
        assertEquals("one channel for every message", 1, shadowOf(manager).getNotificationChannels().size());

        // The first notification's tap still names R001 after the second message arrived, and it
        // goes through the splash screen rather than straight to the tab host.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("R001", tap.getStringExtra("rewardId"));
        assertEquals(SplashScreenActivity.class.getName(), tap.getComponent().getClassName());
        TabActivity tab = launch(tap);
        // The redeem dialog appearing shows that the reward id survived the splash-to-tab-host
        // path.
        TestEnv.waitFor(() -> tab.getSupportFragmentManager().findFragmentByTag("dlgRedeemFragment") != null);
    }

    @Test
    public void emptyAndForegroundAuctionMessages() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message());
        // Even an empty message produces output: the shadow now holds two notifications, which is
        // the baseline the foreground check compares against.
        assertEquals(2, notifications().size());

        // With the app in the foreground (as the process lifecycle reports it) an auction message
        // becomes an in-app banner event.
        service.onForegroundStart();
        // Registration comes after onForegroundStart. It is undone in finally so that a failed
        // assertion cannot leave this object subscribed.
        EventBus.getDefault().register(this);
        try {
            service.onMessageReceived(message("txt", "Outbid", "box", "Bid again", "pagename", "auction", "reward_id", "A001"));
            assertEquals(1, inApp.size());
            assertEquals("A001", inApp.get(0).itemId);
            // The count is still two, because in the foreground the auction message goes only to
            // EventBus, with reward_id carried as itemId.
            assertEquals(2, notifications().size());
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void anUncaughtExceptionSchedulesTheRelaunch() {
        // The previous security manager is restored in finally. The one installed here allows
        // every permission but turns System.exit into a SecurityException, so the JVM running the
        // tests survives.
        SecurityManager previous = System.getSecurityManager();
        SplashScreenActivity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        ExceptionHandle handle = new ExceptionHandle();
        handle.setActivity(activity);
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // The handler is expected to exit with status 2, which the catch checks. If no exit is
            // attempted, the catch is skipped and only the later asserts run.
            handle.uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        } catch (SecurityException exit) {
            assertEquals("exit 2", exit.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Before exiting, the handler must have scheduled a PendingIntent on AlarmManager; its
        // saved intent restarts MainActivity with crash=true, and the crashed activity is
        // finishing.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("crash", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aClickIsLoggedAndItsStatPosted() throws Exception {
        TabActivity tab = launch(new Intent());
        // clear() empties the static events list; the last recorded name must be the click label
        // prefixed with user_click_.
        FirebaseAnalytics.clear();
        tab.onClickAnalytics("contact_us");
        assertEquals("user_click_contact_us", FirebaseAnalytics.events.get(FirebaseAnalytics.events.size() - 1).name);

        // The hit count is taken before the call, so the hit made by tracker sits at exactly that
        // index whatever was sent during launch.
        int hits = Tracker.sentHits.size();
        tab.tracker("home_en", BaseOnActivity.GOOGLE_ANALYTIC_ACTION_CLICKED);
        Map<String, String> hit = Tracker.sentHits.get(hits);
        // Passing home_en yields home_th as the label, both in the tracker hit and as param2 of
        // the first stat log entry posted to the backend.
        assertEquals("home_th", hit.get("&el"));
        // The stat post arrives asynchronously, so the test waits until the backend log has an
        // entry before reading it.
        TestEnv.waitFor(() -> !BackendServer.statLog().isEmpty());
        assertEquals("home_th", BackendServer.statLog().get(0).get("param2"));
    }
}

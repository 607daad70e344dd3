/*
 * Drives EventsSenderService through Robolectric against a local EventsServer. started() calls
 * startSelf, pops the queued intent, and a fresh service is created and started with it.
 * gameInBackground sets the importance that decides whether the event is posted or kept. Kept
 * state is read from SharedPreferences: the event under KEY plus the session id, and the set of
 * pending ids under SESSION_IDS_KEY. A scheduled alarm is read through ShadowAlarmManager. Each
 * test instance binds its own server on a free port, and @After stops it.
 */
package com.zenrito.GameOpsNE.eventsmanager.utils;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.zenrito.GameOpsNE.Await;

import eventsserver.EventsServer;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class EventsSenderServiceTest {
    /**
     * An event is stored under this prefix plus its session id, for example KEY + "s1" holds "e1"
     * until it is sent.
     */
    private static final String KEY = "com.zenrito.disposableknights:sessionEndEvent:";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            app.getSharedPreferences(EventsSenderService.SHARED_PREF_KEY, Context.MODE_PRIVATE);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final EventsServer server;

    public EventsSenderServiceTest() throws Exception {
        server = new EventsServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** What the game does at a session's end: the intent that startSelf starts. */
    private Intent started(String url, String sessionId, String event) {
        EventsSenderService.startSelf(app, url, sessionId, event);
        // startSelf does not run the service; this pops the intent it queued, or null if none was
        // queued.
        return shadowOf(app).getNextStartedService();
    }

    /** The game's process goes to the background, as Android reports it. */
    private void gameInBackground() {
        ActivityManager.RunningAppProcessInfo info =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        // The only listed process, under the app's own package, ranked below foreground.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
    }

    private void awaitAlarm() throws InterruptedException {
        // The service works on another thread, so this polls until an alarm appears or ten seconds
        // pass.
        Await.until(() -> alarms.peekNextScheduledAlarm() != null);
    }

    private Intent alarmIntent() {
        // The PendingIntent's saved intent is what the alarm would deliver, so tests can start a
        // service from it.
        return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
    }

    @Test
    public void sendsTheEventOnceTheGameIsInTheBackgroundAndStops() throws Exception {
        Intent intent = started(server.url(), "s1", "{\"end\": 1}");
        gameInBackground();
        EventsSenderService service =
                Robolectric.buildService(EventsSenderService.class, intent).create().startCommand(0, 1).get();

        // poll returns null after ten seconds, which fails this comparison.
        assertEquals("{\"end\": 1}", server.received.poll(10, SECONDS));
        Await.until(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(prefs.contains(KEY + "s1"));
        // After a send the id set is still stored, but empty rather than absent.
        assertEquals(Set.of(), prefs.getStringSet(EventsSenderService.SESSION_IDS_KEY, null));
    }

    @Test
    public void whileTheGameIsInFrontNothingIsSentAndTheAlarmIsArmed() throws Exception {
        // Taken before the start, so the expected trigger is now + 70 × 60 × 1000 = now +
        // 4,200,000 ms.
        long now = SystemClock.elapsedRealtime();
        EventsSenderService service = Robolectric.buildService(EventsSenderService.class,
                started(server.url(), "s1", "e1")).create().startCommand(0, 1).get();
        awaitAlarm();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertEquals(now + 70 * 60 * 1000, alarm.getTriggerAtMs());
        assertEquals(EventsSenderService.class.getName(), alarmIntent().getComponent().getClassName());
        // poll without a timeout returns at once, so null means nothing was posted by the time the
        // alarm was armed.
        assertNull(server.received.poll());
        assertEquals("e1", prefs.getString(KEY + "s1", null));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    /**
     * A failed send keeps the event and its id, arms an alarm for a retry, and leaves the service
     * running.
     */
    private void assertKeptAfterFailedSend(String url) throws Exception {
        gameInBackground();
        EventsSenderService service = Robolectric.buildService(EventsSenderService.class,
                started(url, "s1", "e1")).create().startCommand(0, 1).get();
        awaitAlarm();

        assertEquals("e1", prefs.getString(KEY + "s1", null));
        assertEquals(Set.of("s1"), prefs.getStringSet(EventsSenderService.SESSION_IDS_KEY, null));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void anAnswerOtherThan200KeepsTheEvent() throws Exception {
        // Only /events is served, so the path /missing answers 404.
        assertKeptAfterFailedSend(server.url().replace("events", "missing"));
    }

    @Test
    public void noAnswerKeepsTheEvent() throws Exception {
        // Stopped before the start, so the post gets no answer at all.
        server.stop();
        assertKeptAfterFailedSend(server.url());
    }

    @Test
    public void theAlarmsIntentSendsTheLatestEventOfARepeatedSessionWithTheStoredUrl() throws Exception {
        ServiceController<EventsSenderService> first = Robolectric.buildService(EventsSenderService.class,
                started(server.url(), "s1", "old")).create().startCommand(0, 1);
        // The same service instance gets a second start (startId 2) for the same session, and
        // "new" replaces "old" under one id.
        first.withIntent(started(server.url(), "s1", "new")).startCommand(0, 2);
        awaitAlarm();
        assertEquals(Set.of("s1"), prefs.getStringSet(EventsSenderService.SESSION_IDS_KEY, null));

        gameInBackground();
        // Built from the alarm's saved intent rather than a startSelf intent, so the URL comes
        // from what was stored.
        EventsSenderService restarted = Robolectric.buildService(EventsSenderService.class, alarmIntent())
                .create().startCommand(0, 1).get();

        assertEquals("new", server.received.poll(10, SECONDS));
        Await.until(() -> shadowOf(restarted).isStoppedBySelf());
        // Only the latest event is posted, and "old" never arrives.
        assertNull(server.received.poll());
    }

    @Test
    public void removingTheTaskArmsTheAlarm() throws Exception {
        // The alarm is read without waiting, so it has to be set before onTaskRemoved returns.
        Robolectric.buildService(EventsSenderService.class).create().get().onTaskRemoved(null);
        assertEquals(EventsSenderService.class.getName(), alarmIntent().getComponent().getClassName());
    }
}

/*
 * Runs the game-side calls one after another inside Robolectric and prints what each produces: the
 * analytics log level, the rate dialog and the intent its click starts, two session-end events
 * posted to a local EventsServer, and the two task runners. The order matters for the events:
 * startSelf only queues service intents, and the loop drains them after the process has been
 * marked as not in front. Each wait is capped at ten seconds.
 */
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.zenrito.GameOpsNE.Await;
import com.zenrito.GameOpsNE.apprater.utils.AppRater;
import com.zenrito.GameOpsNE.eventsmanager.utils.EventsSenderService;
import com.zenrito.GameOpsNE.googleanalytics.SetLogLevelVerbose;
import com.zenrito.GameOpsNE.inapppurchase.utils.CompatibleAsyncTask;
import com.zenrito.GameOpsNE.inapppurchase.utils.RegularAsyncTask;

import eventsserver.EventsServer;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the game's part, with Robolectric as the Android host: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void playTheGamesPart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        SetLogLevelVerbose.Set(activity);
        // GoogleAnalytics.getInstance returns one shared instance, so this reads back the level
        // that Set just changed.
        System.out.println("analytics log level: " + GoogleAnalytics.getInstance(activity).getLogger().getLogLevel());

        AppRater.showRateDialog(activity);
        // Running the queued main-looper work first lets getLatestDialog find the shown dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewGroup rows = (ViewGroup) content.getChildAt(0);
        System.out.println("rate dialog: " + ((TextView) rows.getChildAt(0)).getText());
        // Child 0 holds the title and child 3 is taken as the store option; its text is printed,
        // so a change in the layout shows up in the output.
        TextView rateItNow = (TextView) rows.getChildAt(3);
        System.out.println("clicking: " + rateItNow.getText());
        rateItNow.performClick();
        // Messages that UnityPlayer.UnitySendMessage logs under the tag "Unity", as
        // gameObject.method(message), in the order they were sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity received: " + item.msg);
        }
        System.out.println("activity started: " + shadowOf(activity).getNextStartedActivity().getDataString());

        EventsServer server = new EventsServer();
        // Under Robolectric this only records a service intent; nothing is posted until the loop
        // below builds a service from that intent.
        EventsSenderService.startSelf(activity, server.url(), "session-1", "{\"session\": 1, \"seconds\": 310}");
        EventsSenderService.startSelf(activity, server.url(), "session-2", "{\"session\": 2, \"seconds\": 95}");
        // Android's part: the game's process is no longer in front, and each start reaches the
        // service; one that stopped itself is created anew.
        ActivityManager.RunningAppProcessInfo game =
                new ActivityManager.RunningAppProcessInfo(activity.getPackageName(), 1, null);
        // IMPORTANCE_SERVICE ranks below foreground. While the game is in front, the service sends
        // nothing and arms an alarm instead.
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(game));
        Intent start;
        // Each queued intent is popped once, here two, and null ends the loop.
        while ((start = shadowOf(activity).getNextStartedService()) != null) {
            EventsSenderService service =
                    Robolectric.buildService(EventsSenderService.class, start).create().startCommand(0, 1).get();
            // The polled value is ignored, so a missing post only costs the ten-second wait.
            server.received.poll(10, SECONDS);
            // After a successful send the service stops itself; Await fails the run after ten
            // seconds.
            Await.until(() -> shadowOf(service).isStoppedBySelf());
        }
        server.stop();

        // One count for each runner below.
        CountDownLatch ran = new CountDownLatch(2);
        new CompatibleAsyncTask().run(() -> {
            System.out.println("CompatibleAsyncTask ran on " + Thread.currentThread().getName()
                    + ", its looper's own: " + (Looper.myLooper().getThread() == Thread.currentThread()));
            ran.countDown();
            return null;
        });
        new RegularAsyncTask().run(() -> {
            System.out.println("RegularAsyncTask ran on " + Thread.currentThread().getName());
            ran.countDown();
            return null;
        });
        // A timeout returns false, which is ignored here, so the method ends either way.
        ran.await(10, SECONDS);
    }
}

/*
 * Stores a "session end" event string for each game session and posts it to a stored endpoint once
 * the game process is no longer in front, retrying until it is accepted. startSelf packs the
 * package name, endpoint, session id and event into an intent. onStartCommand saves them in
 * SharedPreferences and, on the first start of this instance, starts a Timer task that runs at
 * once and then hourly. Each run sends every stored event while the game is not running and drops
 * those that got HTTP 200. When no ids remain it stops the service; otherwise it sets a one-shot
 * alarm to restart the service later. The preferences and editor fields are shared by
 * onStartCommand and the timer thread, guarded by the instance lock.
 */
package com.zenrito.GameOpsNE.eventsmanager.utils;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class EventsSenderService extends IntentService {
    public static final String SHARED_PREF_KEY = "GameOpsNE:EventsSenderService";
    public static final String API_EVENTS_URL_KEY = "apiURLPrefix";
    public static final String PACKAGE_NAME_KEY = "packageName";
    public static final String SESSION_END_KEY = "sessionEndEvent";
    public static final String SESSION_IDS_KEY = "sessionIds";
    public static final String SESSION_ID_KEY = "sessionId";
    public static final String DELIMITER = ":";

    private static final String TAG = "EventsSenderService";

    /**
     * Set by the first onStartCommand so that later starts only store data and add no second timer
     * task; it is read and written under the instance lock.
     */
    private boolean runningIntervals = false;
    /**
     * Its thread runs the hourly check; cancel at the end of a run ends the thread.
     */
    private final Timer timer = new Timer();
    /**
     * Assigned on every onStartCommand before the timer task is scheduled, so the task always
     * finds them set.
     */
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor editor;

    public EventsSenderService() {
        super(EventsSenderService.class.getName());
    }

    /**
     * Returns null when building or executing the request throws. The URL is the one last stored
     * by onStartCommand. The client is shut down before returning, so only the status line is read.
     */
    private HttpResponse HTTPPostRequest(List<NameValuePair> parameters) {
        HttpResponse response = null;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(sharedPref.getString(API_EVENTS_URL_KEY, null));
        try {
            // One pair gives a form body of the shape data=<url-encoded event>.
            httppost.setEntity(new UrlEncodedFormEntity(parameters));
            response = httpclient.execute(httppost);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
        return response;
    }

    /**
     * Package "com.a.b" and id "42" give the key "com.a.b:sessionEndEvent:42".
     */
    private String fullSessionEndKey(String packageName, String sessionId) {
        return packageName + DELIMITER + SESSION_END_KEY + DELIMITER + sessionId;
    }

    /**
     * True only if a process named exactly as the package exists at an importance other than
     * service; false when none match, as after the game's process has ended.
     */
    private boolean isGameRunning(String packageName) {
        ActivityManager activityManager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
            // A process at IMPORTANCE_SERVICE runs only services such as this one, so the game
            // is not in front.
            if (processInfo.processName.equals(packageName) && processInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                return true;
            }
        }
        return false;
    }

    private void scheduleSelf() {
        Intent intent = new Intent(getApplicationContext(), this.getClass());
        intent.setPackage(getPackageName());
        // The alarm starts the service with an intent carrying no extras, so onStartCommand keeps
        // the stored values and only starts a timer if this instance has none running.
        PendingIntent pending = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        // The delay is 1000 * 70 * 60 = 4,200,000 ms, that is 70 minutes; ELAPSED_REALTIME does
        // not wake a sleeping device.
        alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000 * 70 * 60, pending);
    }

    /**
     * The event goes in a form field named "data"; only status 200 returns true, so any other
     * status or a failed request leaves the session stored for the next run.
     */
    private boolean sendEvent(String eventToSend) {
        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("data", eventToSend));

        HttpResponse response = HTTPPostRequest(data);
        if (response == null) {
            Log.d(TAG, "Error reporting events: response is null");
        } else if (response.getStatusLine().getStatusCode() == 200) {
            Log.d(TAG, "Events sent successfully");
            return true;
        } else {
            Log.d(TAG, "Error reporting events: " + response.getStatusLine());
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    /**
     * Synchronized so that storing a new session and the timer's cleanup block never interleave on
     * the shared editor.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        sharedPref = getSharedPreferences(SHARED_PREF_KEY, MODE_PRIVATE);
        editor = sharedPref.edit();

        // Extras are written only when present, so a restart intent without extras keeps the
        // values already stored.
        String endpoint = intent.getStringExtra(API_EVENTS_URL_KEY);
        if (endpoint != null) {
            editor.putString(API_EVENTS_URL_KEY, endpoint);
        }

        String packageName = intent.getStringExtra(PACKAGE_NAME_KEY);
        if (packageName != null) {
            editor.putString(PACKAGE_NAME_KEY, packageName);
        }

        String sessionEndEvent = intent.getStringExtra(SESSION_END_KEY);
        String sessionId = intent.getStringExtra(SESSION_ID_KEY);
        if (sessionEndEvent != null && sessionId != null) {
            // The key uses the package name from this same intent, matching the name the timer
            // later reads back from preferences.
            editor.putString(fullSessionEndKey(packageName, sessionId), sessionEndEvent);

            // The set returned by getStringSet must not be modified, so it is copied before the
            // new id is added; adding an id already present changes nothing.
            Set<String> sessionIds = new HashSet<String>(sharedPref.getStringSet(SESSION_IDS_KEY, new HashSet<String>()));
            sessionIds.add(sessionId);
            editor.putStringSet(SESSION_IDS_KEY, sessionIds);
        }
        // commit writes synchronously, so the timer thread reads the new data on its next run.
        editor.commit();

        if (!runningIntervals) {
            runningIntervals = true;

            // Delay 0 runs the first check immediately; the period INTERVAL_HOUR is 3,600,000 ms.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    String packageName = sharedPref.getString(PACKAGE_NAME_KEY, null);
                    Log.v(TAG, "Checking " + packageName);
                    Set<String> sessionIds = sharedPref.getStringSet(SESSION_IDS_KEY, null);

                    // While the game is running nothing is sent, and the stored ids stay in
                    // sessionIds, so the branch below sets the alarm.
                    if (sessionIds != null && !isGameRunning(packageName)) {
                        Set<String> sessionIdsToBeRemoved = new HashSet<>();
                        for (String currentSessionId : sessionIds) {
                            Log.v(TAG, "Sending session end event for session: " + currentSessionId);

                            String sessionEndEvent = sharedPref.getString(fullSessionEndKey(packageName, currentSessionId), null);
                            if (sendEvent(sessionEndEvent)) {
                                sessionIdsToBeRemoved.add(currentSessionId);
                            }
                        }
                        // Re-read rather than reuse the iterated set, so ids added by
                        // onStartCommand during the sends survive. It holds the same lock, so it
                        // adds none and replaces no editor between the re-read and the commit.
                        synchronized (EventsSenderService.this) {
                            sessionIds = new HashSet<String>(sharedPref.getStringSet(SESSION_IDS_KEY, new HashSet<String>()));
                            for (String sessionId : sessionIdsToBeRemoved) {
                                editor.remove(fullSessionEndKey(packageName, sessionId));
                                sessionIds.remove(sessionId);
                            }
                            editor.putStringSet(SESSION_IDS_KEY, sessionIds);
                            editor.commit();
                        }
                    }

                    // For example, with two stored ids where one send returns 200, one id remains,
                    // so the alarm is set and the timer keeps its hourly period.
                    if (sessionIds == null || sessionIds.isEmpty()) {
                        timer.cancel();
                        // Once stopped, a later start runs in a new instance with a new Timer and
                        // the flag false.
                        stopSelf();
                    } else {
                        scheduleSelf();
                    }
                }
            }, 0L, AlarmManager.INTERVAL_HOUR);
        }
        // If the system kills the process, it restarts the service and delivers the last intent
        // again; storing it a second time is harmless, because the id set ignores duplicates.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Called when the user removes the app's task; it arms the 70-minute alarm so that pending
        // events still get sent.
        scheduleSelf();
    }

    public static void startSelf(Context context, String apiPrefix, String sessionId, String sessionEnd) {
        Log.d(TAG, "Starting EventsSenderService");
        Intent startSenderIntent = new Intent(context, EventsSenderService.class);
        // The package name comes from the caller's context, so stored events are keyed to the
        // calling app and checked against its process.
        startSenderIntent.putExtra(PACKAGE_NAME_KEY, context.getPackageName());
        startSenderIntent.putExtra(API_EVENTS_URL_KEY, apiPrefix);
        startSenderIntent.putExtra(SESSION_ID_KEY, sessionId);
        startSenderIntent.putExtra(SESSION_END_KEY, sessionEnd);
        context.startService(startSenderIntent);
    }
}

/*
 * Checks the rate dialog's three choices. Each test shows the dialog, clicks the option whose text
 * matches, and then compares the started activity and the "Unity" log lines. Log lines add up
 * across shows within one test, so showing twice expects four messages in order.
 */
package com.zenrito.GameOpsNE.apprater.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * If no child has the given text, found stays null and the click throws, which fails the test.
     */
    private void show(String option) {
        AppRater.showRateDialog(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        ViewGroup ll = (ViewGroup) content.getChildAt(0);
        TextView found = null;
        // Every child is cast to TextView, and the last child with a matching text wins.
        for (int i = 0; i < ll.getChildCount(); i++) {
            TextView tv = (TextView) ll.getChildAt(i);
            if (tv.getText().toString().equals(option)) {
                found = tv;
            }
        }
        assertEquals("Rate Knights Game", ((TextView) ll.getChildAt(0)).getText().toString());
        found.performClick();
        // Any of the options has to close the dialog.
        assertFalse(dialog.isShowing());
    }

    private List<String> unity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void rateItNowOpensTheStoreAndTellsUnity() {
        show("Rate It Now");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.zenrito.disposableknights", intent.getDataString());
        // Showing the dialog sends OnAppRaterShow, then the click sends OnAppRaterClicked with its
        // value, here "NOW".
        assertEquals(List.of("GameOpsExtras.EventManager.OnAppRaterShow()",
                "GameOpsExtras.EventManager.OnAppRaterClicked({\"clicked\": \"NOW\"})"), unity());
    }

    @Test
    public void laterAndNoSendTheirOwnValues() {
        show("Remind Me Later");
        show("No, Thanks");
        // Neither "Later" nor "No" starts an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("GameOpsExtras.EventManager.OnAppRaterShow()",
                "GameOpsExtras.EventManager.OnAppRaterClicked({\"clicked\": \"LATER\"})",
                "GameOpsExtras.EventManager.OnAppRaterShow()",
                "GameOpsExtras.EventManager.OnAppRaterClicked({\"clicked\": \"NO\"})"), unity());
    }
}

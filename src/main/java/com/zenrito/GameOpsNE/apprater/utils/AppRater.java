/*
 * Builds a three-choice rating dialog in code, with no layout resources, and reports to the Unity
 * side when it is shown and which choice was tapped. The work is posted to the main thread, so
 * callers on other threads can use it. Each choice sends OnAppRaterClicked with a JSON payload of
 * NOW, LATER or NO to GameOpsExtras.EventManager and then dismisses the dialog. Only NOW opens the
 * store page. Nothing here records the choice or limits how often the dialog appears.
 */
package com.zenrito.GameOpsNE.apprater.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class AppRater {
    public static void showRateDialog(final Context mContext) {
        // Posting to a Handler on the context's main looper builds and shows the dialog on the UI
        // thread whatever thread calls this; the method returns before the dialog appears.
        new Handler(mContext.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(mContext);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Outside touches do not close the dialog, but by Dialog's default the back key
                // still cancels it, and that path sends no OnAppRaterClicked message.
                dialog.setCanceledOnTouchOutside(false);
                LinearLayout ll = new LinearLayout(mContext);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setBackgroundColor(Color.WHITE);

                TextView tv = new TextView(mContext);
                // The app label resource gives the heading text, so an app labelled "Foo" shows
                // "Rate Foo".
                String title = mContext.getString(mContext.getApplicationInfo().labelRes);
                tv.setText("Rate " + title);
                tv.setTextSize(18f);
                tv.setTypeface(null, Typeface.BOLD);
                // Width is in raw pixels, not density-independent units.
                tv.setWidth(240);
                tv.setPadding(20, 20, 20, 0);
                tv.setTextColor(Color.BLACK);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                ll.addView(tv);

                tv = new TextView(mContext);
                tv.setText("Please take a moment to rate us.\nThanks for your support!");
                tv.setPadding(20, 0, 20, 16);
                tv.setTextColor(Color.BLACK);
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                ll.addView(tv);

                // A one-pixel-high grey TextView serves as the divider between rows; the same
                // pattern repeats before each choice below.
                tv = new TextView(mContext);
                tv.setHeight(1);
                tv.setBackgroundColor(Color.rgb(210, 210, 210));
                ll.addView(tv);

                tv = new TextView(mContext);
                tv.setText("Rate It Now");
                tv.setTypeface(null,Typeface.BOLD);
                tv.setTextSize(16f);
                tv.setTextColor(Color.rgb(72,160,232));
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setPadding(20, 14, 20, 14);
                tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String packageName = mContext.getPackageName();
                        // The market: URI asks the system for an activity that shows the store
                        // page for this app's own package id.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        // UnitySendMessage calls the named method on the named Unity GameObject
                        // with this string; the payload's clicked value tells the receiver which
                        // of the three choices was taken.
                        UnityPlayer.UnitySendMessage("GameOpsExtras.EventManager", "OnAppRaterClicked", "{\"clicked\": \"NOW\"}");
                        dialog.dismiss();
                    }
                });
                ll.addView(tv);

                tv = new TextView(mContext);
                tv.setHeight(1);
                tv.setBackgroundColor(Color.rgb(210, 210, 210));
                ll.addView(tv);

                tv = new TextView(mContext);
                tv.setText("Remind Me Later");
                tv.setTextSize(16f);
                tv.setTextColor(Color.rgb(72,160,232));
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setPadding(20, 14, 20, 14);
                tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        UnityPlayer.UnitySendMessage("GameOpsExtras.EventManager", "OnAppRaterClicked", "{\"clicked\": \"LATER\"}");
                        dialog.dismiss();
                    }
                });
                ll.addView(tv);

                tv = new TextView(mContext);
                tv.setHeight(1);
                tv.setBackgroundColor(Color.rgb(210, 210, 210));
                ll.addView(tv);

                tv = new TextView(mContext);
                tv.setText("No, Thanks");
                tv.setTextSize(16f);
                tv.setTextColor(Color.rgb(72,160,232));
                tv.setGravity(Gravity.CENTER_HORIZONTAL);
                tv.setPadding(20, 14, 20, 14);
                tv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        UnityPlayer.UnitySendMessage("GameOpsExtras.EventManager", "OnAppRaterClicked", "{\"clicked\": \"NO\"}");
                        dialog.dismiss();
                    }
                });
                ll.addView(tv);

                dialog.setContentView(ll);
                dialog.show();
                // Sent once per display, with an empty payload, after show() is called.
                UnityPlayer.UnitySendMessage("GameOpsExtras.EventManager", "OnAppRaterShow", "");
            }
        });
    }
}

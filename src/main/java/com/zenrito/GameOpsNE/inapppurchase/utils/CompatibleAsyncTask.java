package com.zenrito.GameOpsNE.inapppurchase.utils;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;

/**
 * Runs a Callable on a new thread that has its own Looper.
 */
public class CompatibleAsyncTask {

	// Calls func on a new looper thread, logging any exception it throws
	public void run(final Callable func) {
		
		new Thread() {
			@Override
			public void run() {
				
				// The Activity below needs a Looper on this thread
				Looper.prepare();
				
				Activity activity = new Activity();
						
				// Queue the call on this thread's message loop
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d("CompatibleAsyncTask", "Running AsyncTask on UiThread");
						
						try {
							func.call();	
						}
						catch (Exception e) {
							// Only the message is logged; the stack trace and func's result are
							// dropped.
							Log.e("CompatibleAsyncTask", "Exception while calling func: " + e.getMessage());
						}	
						Looper.myLooper().quit();
					}
				});	
				
				// The posted call quits this loop once func returns, so the thread then ends.
				Looper.loop();
			}
		}.start();
	}
}

/*
 * Runs the Callable in an AsyncTask's doInBackground instead of the parent's new looper thread.
 * Exceptions are logged, not rethrown, and the Callable's result is discarded.
 */
package com.zenrito.GameOpsNE.inapppurchase.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.Callable;

/**
 * Runs a Callable in the background of a regular AsyncTask.
 */
public class RegularAsyncTask extends CompatibleAsyncTask {

	@Override
	public void run(final Callable func) {
		
		// A new task is built on each call, since an AsyncTask instance can execute only once.
		new AsyncTask<Void, Void, Void>() {
			
	        @Override
	        protected Void doInBackground(Void... params) {
	        	Log.d("RegularAsyncTask", "Running AsyncTask on regular thread");
	        	
	        	try {
					func.call();	
				}
				catch (Exception e) {
					Log.e("RegularAsyncTask", "Exception while calling func: " + e.getMessage());
				}	
	        	
	            return null;
	        }
	    }.execute();
	}
	
}

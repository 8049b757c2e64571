/*
 * Looks up usernames off the main thread and hands them to an AssignToActivity. doInBackground
 * passes the first parameter to loadItems, which asks the MainApplication for matches.
 * onPostExecute then forwards the list through deliverResult to onUsernamesLoaded.
 */
package com.velvoza.mobile.connection;

import android.os.AsyncTask;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ux.AssignToActivity;

import java.lang.ref.WeakReference;
import java.util.List;

public class AssignToTask extends AsyncTask {

	/**
	 * Held weakly so a pending task does not keep a closed activity alive; both loadItems and
	 * deliverResult skip their work once it is gone, leaving the result null.
	 */
	WeakReference<AssignToActivity> activityRef;
	
	
	@Override
	protected Object doInBackground(Object... params) {
		return loadItems((String) params[0]);
	}
	
	@Override
	protected void onPostExecute(Object object) {
		deliverResult((List<String>)object);
	}
	
	public AssignToTask(AssignToActivity aactivity) {
		this.activityRef = new WeakReference<AssignToActivity>(aactivity);
	}
	
	protected void deliverResult(List<String> items) {
		super.onPostExecute(items);
		
		if(this.activityRef.get() != null){			
			this.activityRef.get().onUsernamesLoaded(items);
		}
		
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	protected List<String> loadItems(String... params) {
		List<String> items = null;

		if(this.activityRef.get() != null){
			MainApplication app = (MainApplication)this.activityRef.get().getApplication();
			if(params[0] != null) {
				items = app.getUsernames(params[0]);
			}

			
		}
		return items;
	}

}

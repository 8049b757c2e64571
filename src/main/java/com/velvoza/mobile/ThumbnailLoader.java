/*
 * Fetches camera thumbnails in the background and delivers them to registered listeners on the
 * activity's UI thread. Each request gets a number from requestCounter, which the caller uses to
 * match callbacks. Single-time requests run on their own thread, while range requests are queued
 * on a single-thread executor and skipped after shutdown until restart. A ThumbnailTask calls the
 * application's fetch, decodes the Base64 image and reports either a bitmap or a failure.
 */
package com.velvoza.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.callbacks.PlaybackListener;
import com.velvoza.mipsdkmobile.communication.VideoCommand;
import com.velvoza.mobile.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailLoader 
{
	public interface ThumbnailListener
	{
		/**
		 * requestId equals the value returned by the request method that started the fetch.
		 */
		void onThumbnail(long requestId, Bitmap thumb);
		void onThumbnailFailed(long requestId);
	}
	
	private static final String TAG = ThumbnailLoader.class.getName();
	
	/**
	 * Shared by both request kinds; for example, the first call returns 0 and the next returns 1.
	 */
	private int requestCounter;
	private Activity activity;
	
	/**
	 * Iterated on the UI thread inside the notify runnables.
	 */
	private Set<ThumbnailListener> listeners = new HashSet<ThumbnailListener>();
	private ExecutorService executor;  
	
	private MainApplication app = null;
	
	public ThumbnailLoader(Activity activity) 
	{
		executor = Executors.newSingleThreadExecutor();
		this.activity = activity;
		app = (MainApplication) activity.getApplication();
	}

	public void shutdown() 
	{
		if (executor != null)
		{
			// Interrupts a running task and drops the queued ones.
			executor.shutdownNow();
		}
	}
	
	public void restart() 
	{
		// Replaces the executor without shutting down the one it held before.
		executor = Executors.newSingleThreadExecutor();
	}
	
	public long requestThumbnail(String cameraId, long timestamp) 
	{
		Logger.logDebug(TAG, "*** Requesting thumbnail for " + cameraId + " at time: " + timestamp);
		// Runs on its own thread, so shutdown does not affect it; 5000 is passed as the end
		// timestamp with mode "Time".
		ThumbnailTask task = new ThumbnailTask(requestCounter, cameraId, 320, 240, "Time", timestamp, 5000L);
		task.start();
		return requestCounter++;
	}
	
	public long requestThumbnailRange(String cameraId, long startTime, long endTime, String sessionId)
	{
		Logger.logDebug(TAG, "*** Requesting thumbnail for " + cameraId + " at time: " + startTime);
		ThumbnailTask task = new ThumbnailTask(requestCounter, cameraId, 320, 240, "TimeOrAfter", startTime, endTime);
		task.setToken(sessionId);
		// After shutdown the id is still returned, but no task runs and no callback ever arrives
		// for it.
		if (!executor.isShutdown())
		{
			executor.execute(task);
		}
		return requestCounter++;
	}
	
	protected void notifyNoThumbnail(final long requestId)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (ThumbnailListener listener : listeners)
				{
					listener.onThumbnailFailed(requestId);
				}
			}
		});
	}
	
	protected void notifyThumbnail(final long requestId, final long timestamp, final Bitmap bitmap)
	{
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				for (ThumbnailListener listener : listeners)
				{
					listener.onThumbnail(requestId, bitmap);
				}
			}
		});
	}
	
	public class ThumbnailTask extends Thread implements PlaybackListener 
	{
		private long requestId;
		private String cameraId;
		private String mode = null;
		private long timestamp = -1;
		private long endTimestamp = -1;
		private String width = "";
		private String height = "";
		/**
		 * When set, the fetch uses the overload that takes the token.
		 */
		private String token = null;
		
		private volatile VideoCommand result = null;

		public ThumbnailTask(long requestId, String cameraId, int width, int height, String mode, long timestamp, long endTimestamp) 
		{
			this.requestId = requestId;
			this.cameraId = cameraId;
			this.mode = mode;
			this.timestamp = timestamp;
			this.endTimestamp = endTimestamp;
			this.width = String.valueOf(width);
			this.height = String.valueOf(height);
		}
		
		public void setToken(String token)
		{
			this.token = token;
		}

		@Override
		public void run() 
		{
			// For the one fixed id compared here, no fetch is made; a bundled drawable's bitmap is
			// delivered instead.
			if (cameraId.equals("00000000-0000-0000-0000-000000000000"))
			{
				Drawable drawable = activity.getResources().getDrawable(R.drawable.alarm_output_icons);
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				notifyThumbnail(requestId, timestamp, bitmap);
				return;
			}
			HashMap<String, String> responseMap = null;
			if (token != null)
			{
				responseMap = app.fetchThumbnail(cameraId, mode, width, height, Long.toString(timestamp), Long.toString(endTimestamp), token);
			}
			else
			{
				responseMap = app.fetchThumbnail(cameraId, mode, width, height, Long.toString(timestamp), Long.toString(endTimestamp));
			}

			if (responseMap != null)
			{
				try
				{
					String base64 = responseMap.get("Thumbnail");
					// A response without a thumbnail ends the task with no callback at all.
					if (base64 == null)
					{
						return;
					}
					// Bad Base64 throws IllegalArgumentException, which leads to
					// onThumbnailFailed; bytes that are not an image make decodeByteArray return
					// null, and that null is delivered as the bitmap.
					byte[] bitmapA = Base64.decode(base64, Base64.DEFAULT);

					Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapA, 0, bitmapA.length);
					final String timestampString = responseMap.get("Timestamp");
					// A malformed timestamp throws NumberFormatException, a subclass of
					// IllegalArgumentException, so it also ends in onThumbnailFailed; a missing
					// one becomes 0.
					final long timestamp = timestampString != null ? Long.parseLong(timestampString) : 0l;
					notifyThumbnail(requestId, timestamp, bitmap);
				} 
				catch (IllegalArgumentException e)
				{
					// Notify listeners that no thumbnail was received
					notifyNoThumbnail(requestId);
				}
			}
			else
			{
				// Notify listeners that no thumbnail was received
				notifyNoThumbnail(requestId);
			}
		}

		@Override
		public void onFrameReceived(VideoCommand command) 
		{
			// Only frames with a positive size are kept.
			if (command.getFrameSize() > 0)
			{
				result = command;
			}
		}
	}

	public void addListener(ThumbnailListener listener)
	{
		listeners.add(listener);
	}
	
	public void removeListener(ThumbnailListener listener)
	{
		listeners.remove(listener);
	}
}

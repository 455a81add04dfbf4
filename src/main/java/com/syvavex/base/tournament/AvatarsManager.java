/*
 * Downloads user avatar bitmaps, keeps the most recently used ones in memory and hands them to
 * listeners on the main thread. loadAvatar answers from the cache by posting to the main looper,
 * joins a download already running for the same user, or starts a new AsyncTask. When a task
 * finishes, loadingComplete stores the result, drops the task from the in-flight map and calls
 * every listener that joined it. Both methods synchronize on the enum instance, so the cache, the
 * task map and each task's listener list change under one lock.
 */
package com.syvavex.base.tournament;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zenberel.utils.Log;
import com.zenberel.utils.SharedHTTPClient;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 * Singleton that manages avatar bitmaps.
 */
public enum AvatarsManager 
{
	/**
	 * The single enum constant gives one shared instance for the whole process.
	 */
	INSTANCE;
	
	private static final int MAX_AVATARS_IN_CACHE = 15;
	private HashMap<Long, GetAvatarTask> activeTasks = new HashMap<Long, GetAvatarTask>();
	private Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	/**
	 * The map is access-ordered (third argument true), so each get moves the entry to the end.
	 * removeEldestEntry then drops the least recently used entry once a put makes 16 entries,
	 * keeping at most 15.
	 */
	private LinkedHashMap<Long, Bitmap> avatars = new LinkedHashMap<Long, Bitmap>(MAX_AVATARS_IN_CACHE, 0.75f, true)
	{
		private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Bitmap> eldest) 
        {
            return size() > MAX_AVATARS_IN_CACHE;
        }
    };
	
	/**
	 * Listener that fires when avatar is loaded.
	 */
	public static interface OnAvatarLoadedListener
	{
		/**
		 * Called when avatar image is loaded or already loaded.
		 * @param userId User id associated with avatar image.
		 * @param avatar Loaded image. Null if loading failed.
		 */
		void onAvatartLoaded(long userId, Bitmap avatar);
	}
	
	/**
	 * Load avatar for specified user id. Cached avatars are delivered right away, otherwise
	 * the image is downloaded from the server.
	 * @param userId
	 * @param listener
	 */
	public synchronized void loadAvatar(final long userId, final OnAvatarLoadedListener listener)
	{
		// A null here means either no entry or a stored failed load (loadingComplete stores null
		// results), so both cases go on to download again.
		final Bitmap bitmap = this.avatars.get(userId);
		if(bitmap != null)
		{
			// Even a cache hit is delivered later through the main-thread handler, so the listener
			// is never called from inside loadAvatar.
			mainLoopHandler.post(new Runnable()
			{
				@Override
				public void run() 
				{
					listener.onAvatartLoaded(userId, bitmap);
				}
			});
		}
		else
		{
			// Concurrent requests for the same user share one download, and the new listener is
			// appended to the running task.
			GetAvatarTask task = this.activeTasks.get(userId);
			if(task != null)
			{
				task.addListener(listener);
			}
			else
			{
				task = new GetAvatarTask(userId, listener);
				this.activeTasks.put(userId, task);
				task.execute();
			}
		}
	}
	
	/**
	 * Called from onPostExecute, so it runs on the main thread; the listeners run while the lock
	 * is held.
	 */
	private synchronized void loadingComplete(GetAvatarTask task)
	{
		this.avatars.put(task.userId, task.avatar);
		this.activeTasks.remove(task.userId);
		
		for(OnAvatarLoadedListener l: task.listeners)
		{
			l.onAvatartLoaded(task.userId, task.avatar);
		}
	}
	
	private class GetAvatarTask extends AsyncTask<Void, Void, Bitmap>
	{
		private long userId;
		private ArrayList<OnAvatarLoadedListener> listeners = new ArrayList<AvatarsManager.OnAvatarLoadedListener>();
		private Bitmap avatar;
		
		public GetAvatarTask(long userId, OnAvatarLoadedListener listener)
		{
			this.userId = userId;
			this.listeners.add(listener);
		}
		
		public void addListener(OnAvatarLoadedListener listener)
		{
			this.listeners.add(listener);
		}
		
		@Override
		protected Bitmap doInBackground(Void... params) 
		{
			Bitmap result = null;
			
			String url = String.format(Locale.US, "http://www.gamesite.example/cgi-bin/get_avatar.plx?uid=%d&size=6", this.userId);
			
			try
			{
				HttpResponse response = SharedHTTPClient.executeGet(url, null);
				// Only 2xx responses are decoded; any other status or a null response leaves the
				// result null. decodeStream also returns null for data it cannot decode.
				if(response != null && response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300)
				{
					InputStream content = response.getEntity().getContent();
					try
					{
						result = BitmapFactory.decodeStream(content);
					}
					finally
					{
						// Closes the stream whether or not decoding throws.
						content.close();
					}
				}
			}
			catch(Exception e)
			{
				result = null;
				if(Log.LOG_ENABLED)
				{
					Log.e("Data at url " + url + " is not an image");
					e.printStackTrace();
				}
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Bitmap bmp)
		{
			this.avatar = bmp;
			AvatarsManager.this.loadingComplete(this);
		}
	}
}

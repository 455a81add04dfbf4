package com.zenberel.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * This is a base class for background updateable objects. Here we can place
 * some shared logic of data loading, caching and data retrieval.
 * 
 */
public abstract class Updatable implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Floor between update attempts, whether they succeed or fail.
	 */
	private static final long MIN_TIME_BETWEEN_UPDATED_MS = 15 * 1000;

	/**
	 * This error means that no error occured
	 */
	public static final int ERROR_NOT_SET = Integer.MIN_VALUE;

	protected static Executor executor = Executors.newFixedThreadPool(3);

	protected static Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The date of last successful update
	 */
	protected long lastUpdateDate;

	/**
	 * Transient: after deserialization this is 0, so the first needsUpdate check is not throttled.
	 */
	protected transient long lastUpdateAttemptDate;

	/**
	 * The error of latest update attempt
	 */
	protected transient int lastUpdateError;

	/**
	 * Indicates whether an update is in progress
	 */
	protected transient boolean updateInProgress;

	/**
	 * All update observers
	 */
	protected transient WeakObserver<OnUpdateListener> updateObserver;

	protected Updatable() {
		initializeTransientFields();
	}

	/**
	 * Transient fields come back null or zero, so the observer must be recreated here or listener
	 * calls would throw.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		initializeTransientFields();
	}

	/**
	 * This method is called after a new Updatable gets created and also after
	 * it gets deserialized
	 */
	protected void initializeTransientFields() {
		updateObserver = new WeakObserver<Updatable.OnUpdateListener>();
		lastUpdateError = ERROR_NOT_SET;
	}

	/**
	 * @return The date of last successful update attempt, 0 - never been
	 *         updated
	 */
	public long getLastUpdateDate() {
		return lastUpdateDate;
	}

	/**
	 * Indicates whether an update is in progress
	 */
	public boolean isUpdateInProgress() {
		return updateInProgress;
	}

	/**
	 * Returns true if no update is in progress, the last attempt is older than
	 * getMinTimeBetweenUpdates and the last successful update is older than
	 * getTimeBetweenUpdates
	 */
	public boolean needsUpdate() {
		if (!updateInProgress) {
			long currentTime = new Date().getTime();

			// Throttles retries. If the last attempt was 10 s ago, this returns false even when
			// the data is stale.
			if ((currentTime - lastUpdateAttemptDate) < getMinTimeBetweenUpdates()) {
				return false;
			}

			// When the class has never updated, lastUpdateDate is 0, so this is true for any
			// positive interval.
			return (currentTime - lastUpdateDate) > getTimeBetweenUpdates();
		}

		return false;
	}

	public long getMinTimeBetweenUpdates() {
		return MIN_TIME_BETWEEN_UPDATED_MS;
	}

	/**
	 * This method tells whether cached data exist
	 */
	public boolean hasCache() {
		return lastUpdateDate != 0;
	}

	/**
	 * Returns an error of a latest update process. If there was no error
	 * ERROR_NOT_SET is returned
	 */
	public int getLastError() {
		return lastUpdateError;
	}

	/**
	 * Performs an update. Executes performUpdate in some background thread and
	 * notifies observers about update process result through handler on the
	 * main thread
	 */
	public void update() {
		// Calls from other threads are re-posted, so updateInProgress and the listeners are only
		// touched on the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					update();
				}
			});

			return;
		}

		// A second call while an update is running is ignored; it does not queue another update.
		if (!updateInProgress) {

			updateInProgress = true;
			lastUpdateAttemptDate = new Date().getTime();

			for (OnUpdateListener listener : updateObserver.getListeners()) {
				listener.onUpdateStrated(this);
			}

			// The three-thread pool is shared by every Updatable, so at most three performUpdate
			// calls run at once.
			executor.execute(new Runnable() {

				@Override
				public void run() {

					try {

						final int error = performUpdate();

						handler.post(new Runnable() {

							@Override
							public void run() {
								// The result is applied on the main thread before listeners run,
								// so they see the final state.
								updateInProgress = false;
								lastUpdateError = error;
								if (error == Updatable.ERROR_NOT_SET) {
									// Only success moves lastUpdateDate. Failures update only the
									// error and the attempt time.
									lastUpdateDate = new Date().getTime();

									Log.v("Update complete " + Updatable.this.getClass().getSimpleName());

									for (OnUpdateListener listener : updateObserver.getListeners()) {
										listener.onUpdateComplete(Updatable.this);
									}
								} else {

									Log.w("Cannot update " + Updatable.this.getClass().getSimpleName() + " " + lastUpdateError);

									for (OnUpdateListener listener : updateObserver.getListeners()) {
										listener.onUpdateFailed(Updatable.this, error);
									}
								}

							}
						});
					} catch (final Exception e) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								// Rethrown on the main thread so the exception crashes visibly
								// instead of being swallowed by the executor.
								throw new RuntimeException(e);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Returns an object that manages listeners
	 */
	public WeakObserver<OnUpdateListener> getUpdateObserver() {
		return updateObserver;
	}

	/**
	 * Adds a listener that's a wrapper of getUpdateObserver().addListener
	 * method.
	 */
	public void addOnUpdateListener(OnUpdateListener listener) {
		updateObserver.addListener(listener);
	}

	/**
	 * Removes a listener that's a wrapper of getUpdateObserver().removeListener
	 * method.
	 */
	public void removeOnUpdateListener(OnUpdateListener listener) {
		updateObserver.removeListener(listener);
	}

	/**
	 * Describes update strategy(in ms). E.g. if this method returns 2 minutes
	 * needsUpdate will return true once it has been more than 2 minutes since
	 * last update.
	 */
	protected abstract long getTimeBetweenUpdates();

	/**
	 * Listener notified on the main thread about the start and the result of
	 * an update.
	 */
	public interface OnUpdateListener {
		void onUpdateStrated(Updatable me);

		void onUpdateComplete(Updatable me);

		void onUpdateFailed(Updatable me, int error);
	}

	/**
	 * Performs the update or intializes data. Is called on some background
	 * thread.
	 * 
	 * @return The error code of update result, ERROR_NOT_SET on success
	 */
	protected abstract int performUpdate();
}

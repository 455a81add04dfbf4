package com.zenberel.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * @param <I>
 *            interface of listeners.
 */
public class WeakObserver<I> {

	private ArrayList<WeakReference<I>> listeners;

	public WeakObserver() {
		listeners = new ArrayList<WeakReference<I>>();
	}

	/**
	 * Only a weak reference is kept. A listener with no other strong reference can vanish and is
	 * then silently skipped. Duplicates are allowed and get called once per entry.
	 */
	public void addListener(I listener) {
		listeners.add(new WeakReference<I>(listener));
	}

	public void removeListener(I listener) {
		for (int i = 0; i < listeners.size(); i++) {
			WeakReference<I> ref = listeners.get(i);

			// Delete it if it is dead
			// Or if it is the desired listener
			if (ref.get() == null || ref.get() == listener) {
				// Removes every matching entry. The decrement keeps the next element from being
				// skipped after the shift.
				listeners.remove(i--);
			}
		}
	}

	/**
	 * Returns a list of listeners and removes dead references
	 * 
	 */
	public List<I> getListeners() {
		// Returns a snapshot, so listeners may add or remove themselves while the caller iterates
		// over it.
		ArrayList<I> result = new ArrayList<I>();

		for (int i = 0; i < listeners.size(); i++) {
			WeakReference<I> ref = listeners.get(i);
			I listener = ref.get();

			if (listener == null) {
				listeners.remove(i--);
			} else {
				result.add(listener);
			}
		}

		return result;
	}
}

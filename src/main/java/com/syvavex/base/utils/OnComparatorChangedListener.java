/*
 * Receives notice that a comparator has changed.
 */
package com.syvavex.base.utils;

public interface OnComparatorChangedListener {
	public void onComparatorChanged();
}

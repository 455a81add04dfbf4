/*
 * Enumerates the non-empty subsets of a list of at most ten elements, keeping their original
 * order, by counting a bitmask upward from 1.
 */
package com.zenberel.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This iterator will iterate over all possible non-empty sub-lists of
 * provided master list.
 */
public class SublistIterator<T> implements Iterator<List<T>> {

	private final static int MAX_MASTER_LIST_SIZE = 10;

	private List<T> masterList;

	private long subsetsCount;

	private long cursor = 1;

	public SublistIterator(List<T> masterList) {
		if (masterList.size() > MAX_MASTER_LIST_SIZE) {
			throw new IllegalArgumentException("Input array is too big: " + masterList.size());
		}

		this.masterList = masterList;
		// For n elements there are 2^n masks; cursor starts at 1 to skip the empty one, so n=3
		// gives 7 sublists.
		subsetsCount = (1 << this.masterList.size());
	}

	@Override
	public boolean hasNext() {
		return cursor < subsetsCount;
	}

	@Override
	public List<T> next() {
		ArrayList<T> result = new ArrayList<T>(masterList.size());
		for (int i = 0; i < masterList.size(); i++) {
			// Bit i of the cursor selects element i: cursor 5 (binary 101) over [a, b, c] yields
			// [a, c].
			if (((1 << i) & cursor) > 0) {
				result.add(masterList.get(i));
			}
		}

		cursor++;

		return result;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

}

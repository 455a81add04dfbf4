package com.zenberel.utils;

import java.util.Comparator;

/**
 * Orders the other way round from the comparator it wraps.
 */
public class ReverseComparator<T> implements Comparator<T> {
	private final Comparator<T> comparator;

	public ReverseComparator(Comparator<T> c) {
		this.comparator = c;
	}

	@Override
	public int compare(T a, T b) {
		return comparator.compare(b, a);
	}
}

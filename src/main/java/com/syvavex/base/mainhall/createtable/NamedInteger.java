package com.syvavex.base.mainhall.createtable;

/**
 * An option value with the label shown for it.
 */
public class NamedInteger {
	private final int val;
	private final String name;

	public NamedInteger(int val, String name) {
		this.val = val;
		this.name = name;
	}

	public int getVal() {
		return val;
	}

	@Override
	public String toString() {
		return name;
	}
}

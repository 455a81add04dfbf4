package com.syvavex.base.model;

public enum InviteType {
	ALL(0x00), // all players
	IND(0x01), // individual invite
	SIMILAR(0x02), // similar rating invite
	DECLINE(0x04), // decline invite
	NONE(0x05);

	public final int value;

	InviteType(int value) {
		this.value = value;
	}

	public static InviteType fromVal(int value) {
		for (int i = 0; i < values().length; i++) {
			if (values()[i].value == value)
				return values()[i];
		}
		return null;
	}
}

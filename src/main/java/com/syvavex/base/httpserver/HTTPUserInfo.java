package com.syvavex.base.httpserver;

import com.syvavex.base.model.Player;

/**
 * The logged in user as the login reply describes him.
 */
public class HTTPUserInfo {
	public Float accountBalance;
	public String userName;
	public boolean badGuy;
	public boolean bonusTickets;
	public boolean isVip;
	public boolean canSendLogs;
	public String uid;
	public long flags;

	public boolean isMoneyPlayer() {
		return (flags & Player.Flag.MONEY.value) != 0;
	}
}

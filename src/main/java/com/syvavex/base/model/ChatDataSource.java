package com.syvavex.base.model;

import java.util.List;

/**
 * A chat: its players and messages. The version numbers change whenever the list changes, so
 * readers can poll them to know when to read the list again.
 */
public interface ChatDataSource {
	public int getPlayersListVersion();

	public List<Player> getPlayersList();

	public int getMessagesListVersion();

	public List<ChatLine> getMessages();

	public String getChatTitle();

	/**
	 * @return the table id, or -1 for the lobby chat
	 */
	public int getChatTableId();
}

package com.minonix.iportal.events;

import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;

/** Posted when a message pushed to the user has been saved, with its conversation. */
public class ReceiveChatMsgEvent {

	public Chat chat;
	public Conversation conv;

	/**
	 * Subscribers share these very objects, and the fields stay public and writable.
	 */
	public ReceiveChatMsgEvent(Chat chat, Conversation conv) {
		this.chat = chat;
		this.conv = conv;
	}
}

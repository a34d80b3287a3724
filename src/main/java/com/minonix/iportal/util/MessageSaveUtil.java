package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.events.ReceiveChatMsgEvent;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

/** Keeps the stored conversations in step with the messages: the one open now, and those received. */
public class MessageSaveUtil {

	/**
	 * These start empty, so isCurrentConversation needs no null check.
	 */
	private static String currentUserId = "";
	private static String currentTargetId = "";

	/**
	 * The text of a picture or voice message's body: JSON of its file and data (a thumbnail, or the
	 * seconds).
	 */
	public static String toContentJson(String path, String data) {
		try {
			// For example, {"filePath":"/a.jpg","data":"3"} for a voice message of three seconds.
			return new JSONObject().put("filePath", path).put("data", data).toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(path, e);
		}
	}

	/** The conversation on screen; ("", "") when none is. */
	public static void setCurrentConversation(String userId, String targetId) {
		currentUserId = userId;
		currentTargetId = targetId;
	}

	public static boolean isCurrentConversation(String userId, String targetId) {
		// Both ids must match. A null argument gives false.
		return currentUserId.equals(userId) && currentTargetId.equals(targetId);
	}

	/** The conversation has been read: its unread count goes back to 0. */
	public static void updateCurrentConversation(String userId, String targetId, Context context) {
		try {
			Dao<Conversation, Long> conversationDao = DBHelper.getInstance(context).getConversationDao();
			Conversation conversation = conversationDao.queryBuilder().where().eq("userId", userId).and()
					.eq("targetId", targetId).queryForFirst();
			// The update is written only when there is an unread count to reset.
			if (conversation != null && conversation.getUnReadCount() != 0) {
				conversation.setUnReadCount(0);
				conversationDao.update(conversation);
			}
		} catch (SQLException e) {
			// A failure is only logged, and the caller is not told of it.
			SeuLogUtil.error(MessageSaveUtil.class.getName(), "conversation", e);
		}
	}

	/**
	 * Saves a message pushed to the user (fields as the server lists messages) and its
	 * conversation, one more unread unless the conversation is open.
	 */
	public static ReceiveChatMsgEvent saveReceivedChat(Context context, JSONObject message)
			throws JSONException, SQLException {
		Chat chat = new Chat();
		chat.setId(message.getString("messageId"));
		chat.setContent(message.getString("content"));
		// contentType arrives as a string. A non-numeric value throws NumberFormatException, which
		// the method does not declare.
		chat.setContentType(Integer.parseInt(message.getString("contentType")));
		chat.setDeliverStatus(2);
		// A missing linkUrl becomes "", and missing numbers become 0.
		chat.setLinkUrl(message.optString("linkUrl"));
		chat.setAppHandle(message.optInt("appHandle"));
		chat.setBusinessType(message.optInt("businessType"));
		chat.setInOut(0);
		chat.setMyId(message.getString("toUserId"));
		chat.setChatterId(message.getString("fromUserId"));
		chat.setChatterName(message.getString("fromName"));
		chat.setTimeStamp(Long.parseLong(message.getString("timeStamp")));
		DBHelper helper = DBHelper.getInstance(context);
		// The chat is keyed by its id, so the same message pushed twice updates one row.
		helper.getChatDao().createOrUpdate(chat);

		Dao<Conversation, Long> conversationDao = helper.getConversationDao();
		Conversation conversation = conversationDao.queryBuilder().where().eq("userId", chat.getMyId()).and()
				.eq("targetId", chat.getChatterId()).queryForFirst();
		// This is the first message between this user and this chatter, so a new conversation is
		// started for the pair.
		if (conversation == null) {
			conversation = new Conversation();
			conversation.setUserId(chat.getMyId());
			conversation.setTargetId(chat.getChatterId());
		}
		conversation.setTargetName(chat.getChatterName());
		conversation.setMsgContent(new Message.Body(chat.getContent()).getText());
		conversation.setMsgTimeStamp(chat.getTimeStamp());
		conversation.setTimeStamp(chat.getTimeStamp());
		conversation.setLastMessageId(chat.getId());
		// The open conversation keeps its count. Every other conversation gains one unread per
		// message.
		if (!isCurrentConversation(chat.getMyId(), chat.getChatterId())) {
			conversation.setUnReadCount(conversation.getUnReadCount() + 1);
		}
		conversationDao.createOrUpdate(conversation);
		return new ReceiveChatMsgEvent(chat, conversation);
	}
}

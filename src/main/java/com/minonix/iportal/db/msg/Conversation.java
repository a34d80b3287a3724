/*
 * Maps one row of the ORMLite table t_m_conversation as plain fields with no logic; id, timeStamp
 * and lastMessageId have setters but no getters here.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/** The summary of one conversation of the user with a target: its newest message and unread count. */
@DatabaseTable(tableName = "t_m_conversation")
public class Conversation {

	/**
	 * ORMLite assigns this from the database when the row is created; a value given through setId
	 * matters only for operations on an existing row, such as an update or a delete.
	 */
	@DatabaseField(generatedId = true)
	private long id;

	@DatabaseField
	private String userId;

	@DatabaseField
	private String targetId;

	@DatabaseField
	private String targetName;

	@DatabaseField
	private int unReadCount;

	@DatabaseField
	private String msgContent;

	@DatabaseField
	private long msgTimeStamp;

	@DatabaseField
	private long timeStamp;

	@DatabaseField
	private String lastMessageId;

	public void setId(long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public int getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public long getMsgTimeStamp() {
		return msgTimeStamp;
	}

	public void setMsgTimeStamp(long msgTimeStamp) {
		this.msgTimeStamp = msgTimeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setLastMessageId(String lastMessageId) {
		this.lastMessageId = lastMessageId;
	}
}

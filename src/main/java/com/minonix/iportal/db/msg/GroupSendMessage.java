package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A group message the user sent: who it went out as (sendAuthor, "uc_u:(id)name" for the user,
 * "uc_o:(id)name" for a department), its recipients (a JSON array of "type:(id)name[:r]" or
 * "type:name") and channels.
 */
@DatabaseTable(tableName = "t_m_group_send_msg")
public class GroupSendMessage {

	/**
	 * Set by the caller, not generated. A second message saved with the same id addresses the same
	 * row.
	 */
	@DatabaseField(id = true)
	private String id;

	@DatabaseField
	private String channels;

	@DatabaseField
	private String content;

	@DatabaseField
	private String recipients;

	@DatabaseField
	private String sendAuthor;

	@DatabaseField
	private long timeStamp;

	@DatabaseField
	private String fromUserId;

	@DatabaseField
	private String fromUserName;

	/** The name in a recipient or author address. */
	private static String nameOf(String address) {
		// Worked example: "uc_o:(12)Maths:r" drops ":r", then takes the text after the first ')',
		// giving "Maths". "o:Maths", with no ')', gives the text after the first ':'. An address
		// with neither ':' nor ')' is returned whole, since indexOf gives -1 and -1 + 1 is 0.
		String name = address.endsWith(":r") ? address.substring(0, address.length() - 2) : address;
		int close = name.indexOf(')');
		return close >= 0 ? name.substring(close + 1) : name.substring(name.indexOf(':') + 1);
	}

	/** The recipients' names, joined by ",". */
	public String getNamesFromAddress() {
		StringBuilder names = new StringBuilder();
		try {
			JSONArray addresses = new JSONArray(recipients);
			for (int i = 0; i < addresses.length(); i++) {
				names.append(i == 0 ? "" : ",").append(nameOf(addresses.getString(i)));
			}
		} catch (JSONException e) {
			return "";
		}
		return names.toString();
	}

	/** The department the message went out for; "" when the user sent it as themself. */
	public String getNameFromAddress() {
		// Only a "uc_o:" author yields a name. A null author or a "uc_u:" author yields "".
		return sendAuthor != null && sendAuthor.startsWith("uc_o:") ? nameOf(sendAuthor) : "";
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setChannels(String channels) {
		this.channels = channels;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRecipients() {
		return recipients;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public String getSendAuthor() {
		return sendAuthor;
	}

	public void setSendAuthor(String sendAuthor) {
		this.sendAuthor = sendAuthor;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public void setFromUserId(String fromUserId) {
		this.fromUserId = fromUserId;
	}

	public String getFromUserName() {
		return fromUserName;
	}

	public void setFromUserName(String fromUserName) {
		this.fromUserName = fromUserName;
	}
}

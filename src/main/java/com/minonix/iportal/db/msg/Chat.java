/*
 * Maps one row of the ORMLite table t_m_chat, whose message payload lives in the content column as
 * JSON text. Every im_ and older-format getter goes through contentValue, which parses content
 * afresh on each call and reads one top-level key, so a bad or absent content yields "" rather
 * than an error. The two setters go through setContentValue, which parses content, puts the key
 * and writes the whole JSON back into content, and they throw if content is not JSON. getData
 * instead reads the body text through Message.Body and then parses that text as JSON in turn.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of a conversation between the user (myId) and a chatter: a user "u:<id>" or a box
 * "b:<n>". What kind of IM message it is, and a friend request's details, are read from the content
 * JSON: "im_version", "im_sysSubtype", "im_friendVerify_command" and the other "im_" keys for
 * version 1 messages, "subtype", "fromUserId" and the like for older ones.
 */
@DatabaseTable(tableName = "t_m_chat")
public class Chat {

	/**
	 * Primary key set by the caller, not generated, so it must be assigned before the row is
	 * created.
	 */
	@DatabaseField(id = true)
	private String id;

	/**
	 * JSON text that all the content-key accessors below read and rewrite.
	 */
	@DatabaseField
	private String content;

	@DatabaseField
	private int contentType;

	@DatabaseField
	private int deliverStatus;

	@DatabaseField
	private int businessType;

	@DatabaseField
	private String businessTypeName;

	@DatabaseField
	private String linkUrl;

	@DatabaseField
	private int appHandle;

	@DatabaseField
	private int messageType;

	@DatabaseField
	private int readType;

	@DatabaseField
	private boolean deal;

	@DatabaseField
	private int inOut;

	@DatabaseField
	private String myId;

	@DatabaseField
	private String chatterId;

	@DatabaseField
	private String chatterName;

	@DatabaseField
	private long timeStamp;

	/** The id of the message before this one at the server; "" or null while unknown. */
	@DatabaseField
	private String preMessageId;

	/** A picture's or voice's file: the local path, or its address at the server once uploaded. */
	@DatabaseField
	private String url;

	/**
	 * Missing keys give "" through optString. Content that is not a JSON object, or whose parsing
	 * throws NullPointerException, also gives "", so callers cannot tell an absent key from an
	 * empty one.
	 */
	private String contentValue(String key) {
		try {
			return new JSONObject(content).optString(key);
		} catch (JSONException | NullPointerException e) {
			return "";
		}
	}

	/**
	 * Other keys are kept, and the result is a freshly serialized string, so the change lives only
	 * in this object until the row is written again.
	 */
	private void setContentValue(String key, String value) {
		try {
			content = new JSONObject(content).put(key, value).toString();
		} catch (JSONException e) {
			// Unlike the readers, a malformed content fails here instead of being replaced.
			throw new IllegalStateException("content is not JSON", e);
		}
	}

	/** A picture's thumbnail (base64), or a voice's length in seconds: "data" in the body's text. */
	public String getData() {
		try {
			// Body turns an unparsable content into an empty object whose text is "", and parsing
			// "" throws, so both cases end in "". Example: content {"text":"{\"data\":\"12\"}"}
			// gives "12".
			return new JSONObject(new Message.Body(content).getText()).optString("data");
		} catch (JSONException e) {
			return "";
		}
	}

	public String getImMsgtype() {
		return contentValue("im_msgtype");
	}

	public String getImReadtype() {
		return contentValue("im_readtype");
	}

	/**
	 * im_attributes must be a nested object; if it is missing or of another type, getJSONObject
	 * throws and "" is returned.
	 */
	public String getImAttrbutes(String key) {
		try {
			return new JSONObject(content).getJSONObject("im_attributes").optString(key);
		} catch (JSONException | NullPointerException e) {
			return "";
		}
	}

	public int getImVersion() {
		String version = contentValue("im_version");
		// An absent key gives 0 and "1" gives 1; a value that is not an integer is not caught here
		// and throws NumberFormatException.
		return version.length() == 0 ? 0 : Integer.parseInt(version);
	}

	public String getImSysSubtype() {
		return contentValue("im_sysSubtype");
	}

	public String getImFriendVerifyCommand() {
		return contentValue("im_friendVerify_command");
	}

	public String getImFriendVerifyState() {
		return contentValue("im_friendVerify_state");
	}

	/**
	 * Writes the version 1 friend-request state into content; DealFriendRequestActivity reads it
	 * back through getImFriendVerifyState.
	 */
	public void setImFriendVerifyState(String state) {
		setContentValue("im_friendVerify_state", state);
	}

	public String getImFromUserId() {
		return contentValue("im_fromUserId");
	}

	public String getImFromUserName() {
		return contentValue("im_fromUserName");
	}

	public String getImMyReason() {
		return contentValue("im_myReason");
	}

	public String getImCategoryId() {
		return contentValue("im_categoryId");
	}

	public String getImNoteName() {
		return contentValue("im_noteName");
	}

	public String getSubtype() {
		return contentValue("subtype");
	}

	/**
	 * Older-format counterpart of setImFriendVerifyState: DealFriendRequestActivity reads subtype
	 * as the request state when im_version is not 1.
	 */
	public void setSubtype(String subtype) {
		setContentValue("subtype", subtype);
	}

	public String getFromUserId() {
		return contentValue("fromUserId");
	}

	public String getFromUserName() {
		return contentValue("fromUserName");
	}

	public String getMyReason() {
		return contentValue("myReason");
	}

	public String getCategoryId() {
		return contentValue("categoryId");
	}

	public String getNoteName() {
		return contentValue("noteName");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public int getDeliverStatus() {
		return deliverStatus;
	}

	public void setDeliverStatus(int deliverStatus) {
		this.deliverStatus = deliverStatus;
	}

	public int getBusinessType() {
		return businessType;
	}

	public void setBusinessType(int businessType) {
		this.businessType = businessType;
	}

	public void setBusinessTypeName(String businessTypeName) {
		this.businessTypeName = businessTypeName;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public int getAppHandle() {
		return appHandle;
	}

	public void setAppHandle(int appHandle) {
		this.appHandle = appHandle;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getReadType() {
		return readType;
	}

	public void setReadType(int readType) {
		this.readType = readType;
	}

	public boolean isDeal() {
		return deal;
	}

	public void setDeal(boolean deal) {
		this.deal = deal;
	}

	public int getInOut() {
		return inOut;
	}

	public void setInOut(int inOut) {
		this.inOut = inOut;
	}

	public String getMyId() {
		return myId;
	}

	public void setMyId(String myId) {
		this.myId = myId;
	}

	public String getChatterId() {
		return chatterId;
	}

	public void setChatterId(String chatterId) {
		this.chatterId = chatterId;
	}

	public String getChatterName() {
		return chatterName;
	}

	public void setChatterName(String chatterName) {
		this.chatterName = chatterName;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getPreMessageId() {
		return preMessageId;
	}

	public void setPreMessageId(String preMessageId) {
		this.preMessageId = preMessageId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}

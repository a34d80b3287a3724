package com.minonix.iportal.db.msg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A message for the IM server: who sends it to whom, its content and attached files. */
public class Message {

	/**
	 * toJson returns this object itself, so setters called afterwards change JSON already handed
	 * out.
	 */
	private final JSONObject json = new JSONObject();
	private final JSONArray attachments = new JSONArray();

	/**
	 * Rethrown unchecked, with the key as its message, so the setters need no throws clause.
	 */
	private void put(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(key, e);
		}
	}

	public void setId(String id) {
		put("id", id);
	}

	public void setContent(String content) {
		put("content", content);
	}

	public void setContentType(int contentType) {
		put("contentType", contentType);
	}

	public void setFrom(String from) {
		put("from", from);
	}

	public void setTo(String to) {
		put("to", to);
	}

	public void setFromName(String fromName) {
		put("fromName", fromName);
	}

	public void setTimeStamp(long timeStamp) {
		put("timeStamp", timeStamp);
	}

	public void setReadType(int readType) {
		put("readType", readType);
	}

	/** A file uploaded for this message, by its path at the server. */
	public void addAttachment(String url) {
		attachments.put(url);
	}

	/** The message as JSON, as the IM server takes it. */
	public JSONObject toJson() {
		// The same array is put each time. Calling toJson again keeps one "attachments" key, and
		// it holds attachments added after the first call too.
		put("attachments", attachments);
		return json;
	}

	/** A message's content: JSON with the body "version" and its "text", and fields of the IM kinds. */
	public static class Body {

		private final JSONObject json;

		public Body(String version, String text, JSONObject extra) {
			// A non-null extra is filled in place and becomes this body. Any "version" or "text"
			// it already held is overwritten.
			json = extra == null ? new JSONObject() : extra;
			try {
				json.put("version", version).put("text", text);
			} catch (JSONException e) {
				throw new IllegalArgumentException(text, e);
			}
		}

		public Body(String content) {
			JSONObject parsed;
			try {
				parsed = new JSONObject(content);
			} catch (JSONException e) {
				parsed = new JSONObject();
			}
			json = parsed;
		}

		public String getText() {
			return json.optString("text");
		}

		@Override
		public String toString() {
			return json.toString();
		}
	}
}

package com.minonix.iportal.db.msg;

import org.json.JSONException;
import org.json.JSONObject;

/** A message of the IM server. */
public class Message {

	/** A message's content: JSON with the body "version" and its "text", and fields of the IM kinds. */
	public static class Body {

		private final JSONObject json;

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

/*
 * Stand-in for the portal's message service ("/message", the call named by "method") and the IM
 * side's friend-request answers: messages between a user and a user or box ("b:1" holds friend
 * requests), kept in the PortalServer's store and pushed to the recipient's IM connection.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

class ChatCalls {

	private final PortalServer server;
	private final FriendCalls friends;

	private ChatCalls(PortalServer server, FriendCalls friends) {
		this.server = server;
		this.friends = friends;
	}

	static ChatCalls register(PortalServer server, FriendCalls friends) {
		ChatCalls calls = new ChatCalls(server, friends);
		server.calls.put("/message", calls::message);
		server.im.commands.put("acceptAddFriend", calls::acceptAddFriend);
		server.im.commands.put("sendMessage", calls::sendMessage);
		server.im.commands.put("setMessageRead", calls::setMessageRead);
		server.fileCalls.put("/im/", calls::file);
		friends.signedIn("/friend/checkBlack", calls::checkBlack);
		friends.signedIn("/box/info", (user, params) -> calls.boxInfo(params.get("boxId")));
		friends.signedIn("/box/readAll", calls::readAll);
		server.calls.put("/box/send", calls::boxSend);
		server.fileCalls.put("/box/app/", (path, type, body, query) -> new PortalServer.Reply("application/json",
				calls.boxInfo(path.substring("/box/app/".length())).toString().getBytes(StandardCharsets.UTF_8)));
		server.fileCalls.put("/box/icon/", (path, type, body, query) -> {
			try {
				return new PortalServer.Reply("image/png", Files.readAllBytes(Paths.get("stubs/box_icon.png")));
			} catch (IOException e) {
				return null;
			}
		});
		return calls;
	}

	private JSONArray chats() throws JSONException {
		return server.store.getJSONArray("chats");
	}

	private JSONObject message(Map<String, String> params) throws JSONException {
		if ("queryChatMessages".equals(params.get("method"))) {
			return queryChatMessages(params);
		}
		if ("removeMessageById".equals(params.get("method"))) {
			return removeMessageById(params);
		}
		if ("querySessionMessages".equals(params.get("method"))) {
			return querySessionMessages(params.get("senderId"));
		}
		if ("removeMessageBySession".equals(params.get("method"))) {
			return removeMessageBySession(params.get("ownerId"), params.get("targetId"));
		}
		return PortalServer.fail("unknownmethod");
	}

	/** Stores a message and pushes it to the recipient. */
	JSONObject send(String from, String fromName, String to, String toName, JSONObject content) throws JSONException {
		JSONObject chat = new JSONObject().put("id", String.valueOf(nextChatId())).put("from", from).put("fromName", fromName)
				.put("to", to).put("toName", toName).put("contentType", 0).put("timeStamp", System.currentTimeMillis())
				.put("content", content);
		return deliver(chat);
	}

	/** Stores the message and pushes it to its recipient's connection. */
	private JSONObject deliver(JSONObject chat) throws JSONException {
		String to = chat.getString("to");
		chats().put(chat);
		if (to.startsWith("u:")) {
			server.im.push(Long.parseLong(to.substring(2)), messageJson(chat, to));
		}
		return chat;
	}

	/** A message as the app reads it, seen by the user "me". */
	private static JSONObject messageJson(JSONObject chat, String me) throws JSONException {
		return new JSONObject().put("messageId", chat.getString("id")).put("content", chat.getJSONObject("content").toString())
				.put("contentType", String.valueOf(chat.getInt("contentType")))
				.put("linkUrl", chat.optString("linkUrl")).put("appHandle", String.valueOf(chat.optInt("appHandle")))
				.put("businessType", String.valueOf(chat.optInt("bizType"))).put("businessTypeName", chat.optString("bizName"))
				.put("isRecent", chat.optString("isRecent", "1")).put("inout", chat.getString("from").equals(me) ? "1" : "0")
				.put("fromUserId", chat.getString("from")).put("toUserId", chat.getString("to"))
				.put("fromName", chat.getString("fromName")).put("toUserName", chat.getString("toName"))
				.put("timeStamp", String.valueOf(chat.getLong("timeStamp")));
	}

	/**
	 * The newest messages between the two, older than the message "messageId" when it is given; a
	 * person's messages to the user are read once returned.
	 */
	private JSONObject queryChatMessages(Map<String, String> params) throws JSONException {
		String owner = params.get("ownerId");
		String target = params.get("targetId");
		String me = owner.startsWith("u:") ? owner : target;
		long before = Long.MAX_VALUE;
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (int i = 0; i < chats().length(); i++) {
			JSONObject chat = chats().getJSONObject(i);
			if (chat.getString("id").equals(params.get("messageId"))) {
				before = chat.getLong("timeStamp");
			}
			if ((chat.getString("from").equals(owner) && chat.getString("to").equals(target))
					|| (chat.getString("from").equals(target) && chat.getString("to").equals(owner))) {
				found.add(chat);
			}
		}
		found.sort((a, b) -> Long.compare(b.optLong("timeStamp"), a.optLong("timeStamp")));
		JSONArray data = new JSONArray();
		int count = Integer.parseInt(params.get("count"));
		for (JSONObject chat : found) {
			if (chat.getLong("timeStamp") < before && data.length() < count) {
				data.put(messageJson(chat, me));
				if (chat.getString("from").startsWith("u:") && chat.getString("to").equals(me)) {
					chat.put("isRecent", "0");
				}
			}
		}
		return PortalServer.ok(data);
	}

	/** Whether the message is between the user and the chatter. */
	private static boolean between(JSONObject chat, String me, String other) throws JSONException {
		return (chat.getString("from").equals(me) && chat.getString("to").equals(other))
				|| (chat.getString("from").equals(other) && chat.getString("to").equals(me));
	}

	/** Each conversation of the user: its newest message and how many it holds unread for the user. */
	private JSONObject querySessionMessages(String me) throws JSONException {
		if (me == null || !me.startsWith("u:") || server.findById("users", Long.parseLong(me.substring(2))) == null) {
			return PortalServer.fail("用户不存在");
		}
		Map<String, JSONObject> newest = new java.util.LinkedHashMap<String, JSONObject>();
		Map<String, Integer> unread = new java.util.HashMap<String, Integer>();
		for (int i = 0; i < chats().length(); i++) {
			JSONObject chat = chats().getJSONObject(i);
			String other = chat.getString("from").equals(me) ? chat.getString("to")
					: chat.getString("to").equals(me) ? chat.getString("from") : null;
			if (other == null) {
				continue;
			}
			if (!newest.containsKey(other) || newest.get(other).getLong("timeStamp") < chat.getLong("timeStamp")) {
				newest.put(other, chat);
			}
			boolean isUnread = chat.getString("to").equals(me) && !chat.optString("isRecent", "1").equals("0");
			unread.put(other, (unread.containsKey(other) ? unread.get(other) : 0) + (isUnread ? 1 : 0));
		}
		JSONArray data = new JSONArray();
		for (Map.Entry<String, JSONObject> session : newest.entrySet()) {
			data.put(new JSONObject().put("total", String.valueOf(unread.get(session.getKey())))
					.put("lastMessage", messageJson(session.getValue(), me)));
		}
		return PortalServer.ok(data);
	}

	private JSONObject removeMessageBySession(String me, String other) throws JSONException {
		for (int i = chats().length() - 1; i >= 0; i--) {
			if (between(chats().getJSONObject(i), me, other)) {
				chats().remove(i);
			}
		}
		return PortalServer.ok(new JSONObject());
	}

	/** The user's pending request from the user, or null. */
	JSONObject pendingRequest(long fromUserId, long toUserId) throws JSONException {
		for (int i = 0; i < chats().length(); i++) {
			JSONObject chat = chats().getJSONObject(i);
			JSONObject content = chat.getJSONObject("content");
			if (chat.getString("to").equals("u:" + toUserId) && content.optString("im_fromUserId").equals("u:" + fromUserId)
					&& content.optString("im_friendVerify_command").equals("apply")
					&& content.optString("im_friendVerify_state").equals("0")) {
				return chat;
			}
		}
		return null;
	}

	/** A friend-request message from the user, or of the user's answer, in the new-friends box. */
	JSONObject friendVerify(JSONObject from, JSONObject to, String command, String text, String myReason,
			String categoryId, String noteName) throws JSONException {
		JSONObject content = new JSONObject().put("text", text).put("im_version", 1).put("im_msgtype", "0")
				.put("im_readtype", "0").put("im_sysSubtype", "im_friendVerify").put("im_friendVerify_command", command)
				.put("im_friendVerify_state", command.equals("agree") ? "1" : "0").put("im_fromUserId", "u:" + from.getLong("id"))
				.put("im_fromUserName", from.getString("name")).put("im_myReason", myReason)
				.put("im_categoryId", categoryId).put("im_noteName", noteName);
		return send("b:1", "新朋友", "u:" + to.getLong("id"), to.getString("name"), content);
	}

	/**
	 * The user accepts a pending request: both become friends in the groups each chose, the request
	 * is marked accepted and the requester told.
	 */
	private JSONObject acceptAddFriend(JSONObject user, JSONObject params) throws JSONException {
		long requesterId = Long.parseLong(params.getString("targetUserId").substring(2));
		JSONObject request = pendingRequest(requesterId, user.getLong("id"));
		if (request == null || !request.getString("id").equals(params.optString("messageId"))) {
			return PortalServer.fail("该请求已处理");
		}
		JSONObject requester = server.findById("users", requesterId);
		JSONObject mine = friends.befriend(user.getLong("id"), requesterId, params.optLong("categoryId", -1),
				params.optString("noteName"));
		friends.befriend(requesterId, user.getLong("id"), params.optLong("targetCategoryId", -1),
				params.optString("targetNoteName"));
		request.getJSONObject("content").put("im_friendVerify_state", "1");
		friendVerify(user, requester, "agree", user.getString("name") + "已同意你的好友请求", "", "", "");
		return PortalServer.ok(friends.friendJson(mine));
	}

	/**
	 * A message from the user: refused when its recipient is not known ("notFoundDevice"), has the
	 * sender in the blacklist ("existBlackList") or takes no messages from strangers
	 * ("receiveconfig"); else stored, delivered, and answered with its id and time.
	 */
	private JSONObject sendMessage(JSONObject user, JSONObject message) throws JSONException {
		String to = message.getString("to");
		JSONObject recipient = to.startsWith("u:") ? server.findById("users", Long.parseLong(to.substring(2))) : null;
		if (recipient == null) {
			return PortalServer.fail("notFoundDevice");
		}
		JSONObject theirs = friends.friendOf(recipient.getLong("id"), user.getLong("id"));
		if (theirs != null && theirs.getLong("groupId") == -10) {
			return PortalServer.fail("existBlackList");
		}
		if (theirs == null && recipient.optBoolean("refuseStrangers")) {
			return PortalServer.fail("receiveconfig");
		}
		JSONArray attachments = message.optJSONArray("attachments");
		JSONObject chat = new JSONObject().put("id", String.valueOf(nextChatId())).put("from", "u:" + user.getLong("id"))
				.put("fromName", user.getString("name")).put("to", to).put("toName", recipient.getString("name"))
				.put("contentType", message.getInt("contentType")).put("timeStamp", System.currentTimeMillis())
				.put("content", new JSONObject(message.getString("content")))
				.put("file", attachments == null || attachments.length() == 0 ? "" : attachments.getString(0));
		deliver(chat);
		return new JSONObject().put("result", "1").put("messageid", chat.getString("id"))
				.put("timeStamp", String.valueOf(chat.getLong("timeStamp")));
	}

	private JSONObject removeMessageById(Map<String, String> params) throws JSONException {
		for (int i = 0; i < chats().length(); i++) {
			JSONObject chat = chats().getJSONObject(i);
			if (chat.getString("id").equals(params.get("messageId"))
					&& (chat.getString("from").equals(params.get("ownerId")) || chat.getString("to").equals(params.get("ownerId")))) {
				chats().remove(i);
				return PortalServer.ok(new JSONObject());
			}
		}
		return PortalServer.fail("消息不存在");
	}

	/** Marks the user's message handled. */
	private JSONObject setMessageRead(JSONObject user, JSONObject params) throws JSONException {
		for (int i = 0; i < chats().length(); i++) {
			JSONObject chat = chats().getJSONObject(i);
			if (chat.getString("id").equals(params.optString("messageId")) && chat.getString("to").equals("u:" + user.getLong("id"))) {
				chat.put("isRecent", "0");
				return PortalServer.ok(new JSONObject());
			}
		}
		return PortalServer.fail("消息不存在");
	}

	private JSONObject readAll(JSONObject user, Map<String, String> params) throws JSONException {
		for (int i = 0; i < chats().length(); i++) {
			JSONObject chat = chats().getJSONObject(i);
			if (chat.getString("from").equals(params.get("targetId")) && chat.getString("to").equals("u:" + user.getLong("id"))) {
				chat.put("isRecent", "0");
			}
		}
		return PortalServer.ok(new JSONObject());
	}

	/** An app's message to a user's box ("boxId", "toUserId", "text", optional "linkUrl" or "bizType"). */
	private JSONObject boxSend(Map<String, String> params) throws JSONException {
		JSONObject box = server.findById("boxes", Long.parseLong(params.get("boxId")));
		JSONObject user = server.findById("users", Long.parseLong(params.get("toUserId")));
		if (box == null || user == null) {
			return PortalServer.fail("消息盒或用户不存在");
		}
		JSONObject content = new JSONObject().put("version", "1.0").put("text", params.get("text")).put("im_version", 1)
				.put("im_msgtype", params.containsKey("linkUrl") || params.containsKey("bizType") ? "3" : "0").put("im_readtype", "0");
		JSONObject chat = new JSONObject().put("id", String.valueOf(nextChatId())).put("from", "b:" + box.getLong("id"))
				.put("fromName", box.getString("name")).put("to", "u:" + user.getLong("id")).put("toName", user.getString("name"))
				.put("contentType", 0).put("timeStamp", System.currentTimeMillis()).put("content", content)
				.put("linkUrl", params.containsKey("linkUrl") ? params.get("linkUrl") : "")
				.put("bizType", params.containsKey("bizType") ? Integer.parseInt(params.get("bizType")) : 0);
		deliver(chat);
		return PortalServer.ok(new JSONObject().put("messageId", chat.getString("id")));
	}

	private long nextChatId() throws JSONException {
		long id = 100;
		for (int i = 0; i < chats().length(); i++) {
			id = Math.max(id, Long.parseLong(chats().getJSONObject(i).getString("id")));
		}
		return id + 1;
	}

	/** Whether the target user has the user in the blacklist. */
	private JSONObject checkBlack(JSONObject user, Map<String, String> params) throws JSONException {
		JSONObject theirs = friends.friendOf(Long.parseLong(params.get("userId")), user.getLong("id"));
		return PortalServer.ok(new JSONObject().put("isBlack", theirs != null && theirs.getLong("groupId") == -10 ? "1" : "0"));
	}

	private JSONObject boxInfo(String boxId) throws JSONException {
		JSONObject box = server.findById("boxes", Long.parseLong(boxId));
		if (box == null) {
			return PortalServer.fail("消息盒不存在");
		}
		return PortalServer.ok(new JSONObject().put("attributes", new JSONObject().put("im_box_appName", box.getString("appName"))
				.put("im_box_showReadALLBtn", box.getString("showReadAllBtn"))));
	}

	/** Uploads ("/im/upload", multipart) and the uploaded files ("/im/<path>", "/im/file?messageId="). */
	private PortalServer.Reply file(String path, String contentType, byte[] body, Map<String, String> query)
			throws JSONException {
		JSONArray files = server.store.getJSONArray("files");
		if (path.equals("/im/upload")) {
			byte[] file = multipartFile(contentType, body);
			if (file == null) {
				return new PortalServer.Reply("application/json", PortalServer.fail("没有文件").toString().getBytes(StandardCharsets.UTF_8));
			}
			String name = "files/" + (files.length() + 1);
			files.put(new JSONObject().put("path", name).put("data", Base64.getEncoder().encodeToString(file)));
			return new PortalServer.Reply("application/json", PortalServer.ok(name).toString().getBytes(StandardCharsets.UTF_8));
		}
		String name = path.substring("/im/".length());
		if (name.equals("file")) {
			for (int i = 0; i < chats().length(); i++) {
				if (chats().getJSONObject(i).getString("id").equals(query.get("messageId"))) {
					name = chats().getJSONObject(i).optString("file");
				}
			}
		}
		for (int i = 0; i < files.length(); i++) {
			if (files.getJSONObject(i).getString("path").equals(name)) {
				return new PortalServer.Reply("application/octet-stream",
						Base64.getDecoder().decode(files.getJSONObject(i).getString("data")));
			}
		}
		return null;
	}

	/** The first file part of a multipart/form-data body. */
	private static byte[] multipartFile(String contentType, byte[] body) {
		if (contentType == null || !contentType.contains("boundary=")) {
			return null;
		}
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd > 0 && part.substring(0, headerEnd).contains("filename=")) {
				String data = part.substring(headerEnd + 4, part.length() - 2);
				return data.getBytes(StandardCharsets.ISO_8859_1);
			}
		}
		return null;
	}
}

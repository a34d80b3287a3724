/*
 * Stand-in for the portal's group-message ("群发") calls and its organisation tree: the roles a
 * user may send as (themself, or a department they send for), each role's channels, sending and
 * listing group messages, recent receivers, and the departments and their users, on the
 * PortalServer's in-memory store.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class GroupMessageCalls {

	private final PortalServer server;

	private GroupMessageCalls(PortalServer server) {
		this.server = server;
	}

	static void register(PortalServer server, FriendCalls friends) {
		GroupMessageCalls calls = new GroupMessageCalls(server);
		friends.signedIn("/groupmsg", calls::groupMessage);
		friends.signedIn("/groupmsg/roles", calls::roles);
		friends.signedIn("/groupmsg/channels", calls::channels);
		friends.signedIn("/groupmsg/recent", calls::recent);
		friends.signedIn("/org/depts", calls::depts);
		friends.signedIn("/org/users", (user, params) -> calls.users(params));
	}

	private JSONArray all(String collection) throws JSONException {
		return server.store.getJSONArray(collection);
	}

	/** The user's ways of sending: deptId -1 is the user themself. */
	private List<JSONObject> senders(long userId) throws JSONException {
		List<JSONObject> senders = new ArrayList<JSONObject>();
		for (int i = 0; i < all("senders").length(); i++) {
			if (all("senders").getJSONObject(i).getLong("userId") == userId) {
				senders.add(all("senders").getJSONObject(i));
			}
		}
		return senders;
	}

	/** The roles the user may send group messages as; refused ("noPerm") when there are none. */
	private JSONObject roles(JSONObject user, Map<String, String> params) throws JSONException {
		if (senders(user.getLong("id")).isEmpty()) {
			return PortalServer.fail("noPerm");
		}
		JSONArray roles = new JSONArray();
		for (JSONObject sender : senders(user.getLong("id"))) {
			long deptId = sender.getLong("deptId");
			roles.put(deptId == -1 ? new JSONObject().put("type", "0").put("orgId", "").put("orgName", "个人")
					: new JSONObject().put("type", "1").put("orgId", String.valueOf(deptId))
							.put("orgName", server.findById("departments", deptId).getString("name")));
		}
		return PortalServer.ok(roles);
	}

	private JSONObject channels(JSONObject user, Map<String, String> params) throws JSONException {
		long deptId = "0".equals(params.get("type")) ? -1 : Long.parseLong(params.get("domainId"));
		JSONArray channels = new JSONArray();
		for (JSONObject sender : senders(user.getLong("id"))) {
			for (int i = 0; sender.getLong("deptId") == deptId && i < sender.getJSONArray("channels").length(); i++) {
				int id = sender.getJSONArray("channels").getInt(i);
				channels.put(new JSONObject().put("channelId", id).put("channelName", id == 1 ? "短信" : id == 2 ? "邮件" : "微信"));
			}
		}
		return PortalServer.ok(channels);
	}

	private JSONObject groupMessage(JSONObject user, Map<String, String> params) throws JSONException {
		JSONArray messages = all("groupMessages");
		if ("send".equals(params.get("act"))) {
			JSONObject message = new JSONObject(params.get("sendMessage"));
			if (message.getJSONArray("recipients").length() == 0 || message.getString("content").trim().isEmpty()) {
				return PortalServer.fail("收信人和内容不能为空");
			}
			if (!mayAuthor(user, message.getString("sendAuthor"))) {
				return PortalServer.fail("无权以该身份发送");
			}
			JSONObject sent = new JSONObject().put("id", "g" + (messages.length() + 1)).put("opUserId", user.getLong("id"))
					.put("content", message.getString("content")).put("recipients", message.getJSONArray("recipients"))
					.put("sendAuthor", message.getString("sendAuthor")).put("channels", message.getJSONArray("channels"))
					.put("timeStamp", System.currentTimeMillis());
			messages.put(sent);
			return PortalServer.ok(json(sent));
		}
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (int i = 0; i < messages.length(); i++) {
			if (messages.getJSONObject(i).getLong("opUserId") == user.getLong("id")) {
				mine.add(messages.getJSONObject(i));
			}
		}
		mine.sort((a, b) -> Long.compare(b.optLong("timeStamp"), a.optLong("timeStamp")));
		int pageSize = Integer.parseInt(params.get("pageSize"));
		int page = Integer.parseInt(params.get("page"));
		JSONArray data = new JSONArray();
		for (int i = (page - 1) * pageSize; i < mine.size() && i < page * pageSize; i++) {
			data.put(json(mine.get(i)));
		}
		return PortalServer.ok(data);
	}

	/** Whether the user may send as the author: themself ("uc_u:(id)"), or a department they send for. */
	private boolean mayAuthor(JSONObject user, String author) throws JSONException {
		for (JSONObject sender : senders(user.getLong("id"))) {
			String expected = sender.getLong("deptId") == -1 ? "uc_u:(" + user.getLong("id") + ")"
					: "uc_o:(" + sender.getLong("deptId") + ")";
			if (author.startsWith(expected)) {
				return true;
			}
		}
		return false;
	}

	private static JSONObject json(JSONObject message) throws JSONException {
		return new JSONObject().put("messageId", message.getString("id")).put("channels", message.getJSONArray("channels"))
				.put("content", message.getString("content")).put("recipients", message.getJSONArray("recipients"))
				.put("sendAuthor", message.getString("sendAuthor")).put("timeStamp", message.getLong("timeStamp"));
	}

	/** The users and departments the user's messages went to, each once. */
	private JSONObject recent(JSONObject user, Map<String, String> params) throws JSONException {
		JSONArray recent = new JSONArray();
		List<String> seen = new ArrayList<String>();
		for (int i = 0; i < all("groupMessages").length(); i++) {
			JSONObject message = all("groupMessages").getJSONObject(i);
			for (int j = 0; message.getLong("opUserId") == user.getLong("id") && j < message.getJSONArray("recipients").length(); j++) {
				String address = message.getJSONArray("recipients").getString(j);
				if (!(address.startsWith("uc_u:(") || address.startsWith("uc_o:(")) || seen.contains(address)) {
					continue;
				}
				seen.add(address);
				String id = address.substring(address.indexOf('(') + 1, address.indexOf(')'));
				String name = address.substring(address.indexOf(')') + 1).replaceAll(":r$", "");
				recent.put(new JSONObject().put("id", id).put("name", name).put("type", address.startsWith("uc_u") ? 0 : 1));
			}
		}
		return PortalServer.ok(recent);
	}

	/** Whether a department is the sending department or under it. */
	private boolean under(long deptId, long top) throws JSONException {
		for (long id = deptId; id != 0; id = server.findById("departments", id).getLong("parentDeptId")) {
			if (id == top) {
				return true;
			}
		}
		return false;
	}

	/** The whole tree: tops are the roots; the user may send to the sending department's subtree. */
	private JSONObject depts(JSONObject user, Map<String, String> params) throws JSONException {
		long top = "0".equals(params.get("type")) ? -1 : Long.parseLong(params.get("ouId"));
		JSONArray orgs = new JSONArray();
		JSONArray tops = new JSONArray();
		for (int i = 0; i < all("departments").length(); i++) {
			JSONObject dept = all("departments").getJSONObject(i);
			orgs.put(new JSONObject().put("deptId", dept.getLong("id")).put("deptName", dept.getString("name"))
					.put("parentDeptId", dept.getLong("parentDeptId")).put("hasPerm", under(dept.getLong("id"), top) ? "1" : "0"));
			if (dept.getLong("parentDeptId") == 0) {
				tops.put(dept.getLong("id"));
			}
		}
		return PortalServer.ok(new JSONObject().put("orgs", orgs).put("tops", tops));
	}

	private JSONObject users(Map<String, String> params) throws JSONException {
		long deptId = Long.parseLong(params.get("parentId"));
		int pageSize = Integer.parseInt(params.get("pageSize"));
		int page = Integer.parseInt(params.get("page"));
		JSONArray data = new JSONArray();
		int found = 0;
		for (int i = 0; i < all("users").length(); i++) {
			JSONObject user = all("users").getJSONObject(i);
			if (user.getLong("deptId") == deptId && found++ >= (page - 1) * pageSize && data.length() < pageSize) {
				data.put(new JSONObject().put("userId", user.getLong("id")).put("userName", user.getString("name"))
						.put("hasPhoto", "0").put("orgId", deptId));
			}
		}
		return PortalServer.ok(data);
	}
}

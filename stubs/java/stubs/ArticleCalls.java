/*
 * Stand-in for the portal server's article calls: an article's page and detail, favourites and
 * comments, on the PortalServer's in-memory store.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

class ArticleCalls {

	private final PortalServer server;

	private ArticleCalls(PortalServer server) {
		this.server = server;
	}

	static void register(PortalServer server) {
		ArticleCalls calls = new ArticleCalls(server);
		server.pages.put("/article/page", calls::page);
		server.calls.put("/article/detail", calls::detail);
		server.calls.put("/favorite/isFavor", calls::isFavor);
		server.calls.put("/favorite/add", calls::addFavorite);
		server.calls.put("/favorite/delete", calls::deleteFavorite);
		server.calls.put("/comment/create", p -> calls.createComment(p, true));
		server.calls.put("/comment/createNoUser", p -> calls.createComment(p, false));
		server.calls.put("/comment/list", calls::listComments);
	}

	private JSONObject article(Map<String, String> params) throws JSONException {
		return server.findById("articles", Long.parseLong(params.get(params.containsKey("articleId") ? "articleId" : "id")));
	}

	private String page(Map<String, String> params) throws JSONException {
		JSONObject article = article(params);
		return "<html><head><title>" + article.getString("title") + "</title></head><body><h1>"
				+ article.getString("title") + "</h1><p>" + article.getString("content") + "</p></body></html>";
	}

	/** Confirmed comments only; those waiting for review are not shown or counted. */
	private JSONArray comments(long articleId) throws JSONException {
		JSONArray all = server.store.getJSONArray("comments");
		JSONArray result = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject comment = all.getJSONObject(i);
			if (comment.getLong("articleId") == articleId && comment.getBoolean("confirmed")) {
				result.put(comment);
			}
		}
		return result;
	}

	private JSONObject detail(Map<String, String> params) throws JSONException {
		JSONObject article = article(params);
		if (article == null) {
			return PortalServer.fail("文章不存在");
		}
		return PortalServer.ok(new JSONObject().put("commentCount", comments(article.getLong("id")).length())
				.put("isNeedConfirm", String.valueOf(article.getInt("isNeedConfirm")))
				.put("commentState", String.valueOf(article.getInt("commentState"))));
	}

	private JSONObject findFavorite(long userId, long articleId) throws JSONException {
		JSONArray favorites = server.store.getJSONArray("favorites");
		for (int i = 0; i < favorites.length(); i++) {
			JSONObject fav = favorites.getJSONObject(i);
			if (fav.getLong("userId") == userId && fav.getLong("articleId") == articleId) {
				return fav;
			}
		}
		return null;
	}

	private JSONObject isFavor(Map<String, String> params) throws JSONException {
		JSONObject user = server.sessionUser(params);
		if (user == null) {
			return PortalServer.fail("未登录");
		}
		JSONObject fav = findFavorite(user.getLong("id"), Long.parseLong(params.get("articleId")));
		return PortalServer.ok(new JSONObject().put("isFav", fav != null).put("favId", fav == null ? 0 : fav.getLong("id")));
	}

	private JSONObject addFavorite(Map<String, String> params) throws JSONException {
		JSONObject user = server.sessionUser(params);
		if (user == null) {
			return PortalServer.fail("未登录");
		}
		long articleId = Long.parseLong(params.get("articleId"));
		if (findFavorite(user.getLong("id"), articleId) != null) {
			return PortalServer.fail("已收藏");
		}
		JSONObject fav = new JSONObject().put("id", server.nextId("favorites")).put("favTime", System.currentTimeMillis())
				.put("articleTitle", params.get("articleTitle")).put("articleId", articleId)
				.put("articleUrl", params.get("articleUrl")).put("siteId", Long.parseLong(params.get("siteId")))
				.put("from", params.get("from")).put("userId", user.getLong("id"));
		server.store.getJSONArray("favorites").put(fav);
		return PortalServer.ok(fav);
	}

	private JSONObject deleteFavorite(Map<String, String> params) throws JSONException {
		JSONObject user = server.sessionUser(params);
		if (user == null) {
			return PortalServer.fail("未登录");
		}
		JSONArray favorites = server.store.getJSONArray("favorites");
		for (int i = 0; i < favorites.length(); i++) {
			JSONObject fav = favorites.getJSONObject(i);
			if (fav.getLong("id") == Long.parseLong(params.get("id")) && fav.getLong("userId") == user.getLong("id")) {
				favorites.remove(i);
				return PortalServer.ok(new JSONObject());
			}
		}
		return PortalServer.fail("收藏不存在");
	}

	private JSONObject createComment(Map<String, String> params, boolean signedIn) throws JSONException {
		JSONObject article = article(params);
		JSONObject user = server.sessionUser(params);
		int state = article.getInt("commentState");
		if (state == 0 || (signedIn && user == null) || (!signedIn && state != 2)) {
			return PortalServer.fail("不允许评论");
		}
		JSONObject comment = new JSONObject().put("id", server.nextId("comments")).put("articleId", article.getLong("id"))
				.put("content", params.get("content"))
				.put("pubTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))
				.put("userHeadUrl", "").put("userId", signedIn ? user.getLong("id") : 0)
				.put("userName", signedIn ? user.getString("name") : "游客")
				.put("confirmed", article.getInt("isNeedConfirm") == 0);
		server.store.getJSONArray("comments").put(comment);
		return PortalServer.ok(comment);
	}

	private JSONObject listComments(Map<String, String> params) throws JSONException {
		return PortalServer.ok(comments(Long.parseLong(params.get("articleId"))));
	}
}

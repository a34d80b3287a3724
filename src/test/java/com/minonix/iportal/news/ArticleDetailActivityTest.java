/*
 * Drives ArticleDetailActivity under Robolectric against a new PortalServer per test, opening
 * articles by id with the extras the screen reads. The three ids behave differently across the
 * tests: 1 has one comment and takes comments from signed-in users, 2 can be favourited and takes
 * guest comments for review, and 3 has no comments and refuses them. Helpers open the menu popup,
 * read which drawable the favourite icon came from, and submit a comment with toasts cleared. The
 * tests cover the page load, sharing, favouriting, sign-in for a result, comment checks and
 * posting, and back navigation through the web view.
 */
package com.minonix.iportal.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.StandIn;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cn.edu.cumt.iportal.R;
import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ArticleDetailActivityTest {

	private PortalServer server;
	/**
	 * Page URL of the last opened article; tests compare the web view's loaded URL and the shared
	 * text with it.
	 */
	private String url;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
		// isLogin is static, so it is reset here to start each test signed out; tests that need a
		// session call StandIn.signIn.
		MainActivity.isLogin = false;
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop(server);
	}

	private ActivityController<ArticleDetailActivity> open(long articleId) throws Exception {
		// Points at the server on the port it got for this test.
		url = "http://localhost:" + server.getPort() + "/article/page?id=" + articleId;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailActivity.class)
				.putExtra("articleId", articleId).putExtra("siteId", 1L).putExtra("articleUrl", url)
				.putExtra("articleTitle", "标题").putExtra("siteName", "学校");
		// Kept as a controller so tests can drive pause, stop, restart and resume.
		ActivityController<ArticleDetailActivity> controller = StandIn.open(ArticleDetailActivity.class, intent);
		StandIn.settle();
		return controller;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static PopupWindow openMenu(Activity activity) {
		activity.findViewById(R.id.more_fun_detail).performClick();
		// Clicking the more button shows a popup; the application's shadow returns the latest one
		// shown.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static int favIcon(PopupWindow menu) {
		ImageView icon = (ImageView) menu.getContentView().findViewById(R.id.fav_detail_img);
		// Resource id the icon's drawable was made from: collection1 while the article is not
		// favourited, collection2 once it is.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static void comment(Activity activity, String content) throws InterruptedException {
		// Cleared first so the toast read afterwards belongs to this submit.
		ShadowToast.reset();
		((EditText) activity.findViewById(R.id.comment_detail_content)).setText(content);
		activity.findViewById(R.id.send_comment_detail).performClick();
		StandIn.settle();
	}

	@Test
	public void viewShowsPageCountAndInputBySignIn() throws Exception {
		ArticleDetailActivity activity = open(1).get();

		assertEquals(url, shadowOf((SeuWebView) activity.findViewById(R.id.detail_webview_article)).getLastLoadedUrl());
		// Signed out, article 1 shows its count of one comment but hides the input.
		assertEquals("1", text(activity, R.id.commentcount_actionbar_detail));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.comment_count_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.article_comment_layout).getVisibility());

		StandIn.signIn("zhangsan", "zs123456");
		// Reopened after sign-in, the same article shows the input.
		activity = open(1).get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.article_comment_layout).getVisibility());

		activity = open(3).get();
		// Article 3 hides both the count and the input even when signed in.
		assertEquals(View.GONE, activity.findViewById(R.id.comment_count_layout).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.article_comment_layout).getVisibility());
	}

	@Test
	public void shareSendsTheArticleUrl() throws Exception {
		ActivityController<ArticleDetailActivity> controller = open(1);
		ArticleDetailActivity activity = controller.get();
		openMenu(activity).getContentView().findViewById(R.id.share_detail).performClick();

		Intent sent = shadowOf(activity).getNextStartedActivity();
		// Sharing sends the article's URL as the intent text.
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(url, sent.getStringExtra(Intent.EXTRA_TEXT));

		SeuWebView webView = (SeuWebView) activity.findViewById(R.id.detail_webview_article);
		// Coming back from the chooser must not reload the article: after pause and resume the web
		// view's last URL is still the followed link.
		webView.loadUrl(url + "&page=2"); // a link followed inside the page
		controller.pause().resume(); // back from the chooser
		StandIn.settle();
		assertEquals(url + "&page=2", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void favouriteTwiceAgreesWithTheStandIn() throws Exception {
		StandIn.signIn("zhangsan", "zs123456");
		ArticleDetailActivity activity = open(2).get();
		PopupWindow menu = openMenu(activity);
		assertEquals(R.drawable.collection1, favIcon(menu));

		menu.getContentView().findViewById(R.id.fav_detail).performClick();
		StandIn.settle();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// Each check reopens the article, so the icon shows the state fetched again rather than
		// one kept by the old screen.
		menu = openMenu(open(2).get());
		assertEquals(R.drawable.collection2, favIcon(menu));

		ShadowToast.reset();
		// Tapping favourite in the reopened menu removes it.
		menu.getContentView().findViewById(R.id.fav_detail).performClick();
		StandIn.settle();
		assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.collection1, favIcon(openMenu(open(2).get())));
	}

	@Test
	public void signedOutFavouriteOpensSignInAndComesBackSignedIn() throws Exception {
		ActivityController<ArticleDetailActivity> controller = open(1);
		ArticleDetailActivity activity = controller.get();
		openMenu(activity).getContentView().findViewById(R.id.fav_detail).performClick();

		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Intent login = started.intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Request code the screen used to start sign-in for a result.
		assertEquals(3002, started.requestCode);
		LoginActivity signIn = StandIn.signIn("zhangsan", "zs123456");
		// The screen is stopped while sign-in is on top, then gets the sign-in screen's result
		// code and restarts, as when the user returns.
		controller.pause().stop();
		shadowOf(activity).receiveResult(login, shadowOf(signIn).getResultCode(), null);
		controller.restart().resume();
		StandIn.settle();

		// Back from sign-in, the input shows without reopening and favouriting goes through.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.article_comment_layout).getVisibility());
		PopupWindow menu = openMenu(activity);
		menu.getContentView().findViewById(R.id.fav_detail).performClick();
		StandIn.settle();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void commentChecksAndPosts() throws Exception {
		ArticleDetailActivity guest = open(1).get();
		// Spaces alone are refused as empty.
		comment(guest, "   ");
		assertEquals("请填写评论内容", ShadowToast.getTextOfLatestToast());
		// 201 characters is over the limit; the text is built by replacing each NUL of a new
		// array.
		comment(guest, new String(new char[201]).replace('\0', '长'));
		assertEquals("输入的长度超过最大长度", ShadowToast.getTextOfLatestToast());
		((EditText) guest.findViewById(R.id.comment_detail_content)).setText("游客想评论");
		// A guest with valid text is sent to sign-in for a result instead of posting.
		guest.findViewById(R.id.send_comment_detail).performClick();
		assertEquals(LoginActivity.class.getName(),
				shadowOf(guest).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// Both still as a guest: article 3 refuses comments and article 2 accepts one for review.
		comment(open(3).get(), "不能评论");
		assertEquals("该文章不能评论！", ShadowToast.getTextOfLatestToast());
		comment(open(2).get(), "我要报名");
		assertEquals("评论成功，等待管理员审核", ShadowToast.getTextOfLatestToast());

		StandIn.signIn("zhangsan", "zs123456");
		ArticleDetailActivity activity = open(1).get();
		// Signed in, article 1 posts at once, its count goes from 1 to 2 and the input is emptied.
		comment(activity, "好消息");
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertEquals("2", text(activity, R.id.commentcount_actionbar_detail));
		assertEquals("", text(activity, R.id.comment_detail_content));

		activity.findViewById(R.id.comment_detail).performClick();
		Intent list = shadowOf(activity).getNextStartedActivity();
		// The article id reaches the comment list as a string extra.
		assertEquals("1", list.getStringExtra("articleId"));
		ArticleCommentActivity comments = StandIn.open(ArticleCommentActivity.class, list).get();
		final ListView listView = (ListView) comments.findViewById(R.id.comment_list);
		StandIn.settle();
		// Two comments now: the one it had and the new one at index 1, whose text holds the posted
		// content and the author's name.
		assertEquals(2, listView.getAdapter().getCount());
		assertTrue(listView.getAdapter().getItem(1).toString().contains("好消息"));
		assertTrue(listView.getAdapter().getItem(1).toString().contains("张三"));
	}

	@Test
	public void refusedCommentKeepsTheText() throws Exception {
		StandIn.signIn("zhangsan", "zs123456");
		// A replaced session makes the server refuse the post.
		SeuMobileUtil.putStringFromSharedPreferences(RuntimeEnvironment.getApplication(), "login_session", "expired");
		ArticleDetailActivity activity = open(1).get();
		comment(activity, "会被拒绝");

		assertEquals("评论失败，服务器内部错误", ShadowToast.getTextOfLatestToast());
		// A failed post keeps the typed text and leaves the count at 1.
		assertEquals("会被拒绝", text(activity, R.id.comment_detail_content));
		assertEquals("1", text(activity, R.id.commentcount_actionbar_detail));
	}

	@Test
	public void noCommentsToastAndBackThroughTheWebView() throws Exception {
		ArticleDetailActivity activity = open(3).get();
		activity.findViewById(R.id.comment_detail).performClick();
		// Article 3 has no comments, so the comment button only shows a toast.
		assertEquals("暂时无评论！", ShadowToast.getTextOfLatestToast());

		SeuWebView webView = (SeuWebView) activity.findViewById(R.id.detail_webview_article);
		// Back goes through the web view's history, one goBack per tap while it can go back, and
		// finishes the screen only when it cannot.
		shadowOf(webView).setCanGoBack(true);
		activity.findViewById(R.id.nav_back_icon_detail).performClick();
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertTrue(!activity.isFinishing());
		shadowOf(webView).setCanGoBack(false);
		activity.findViewById(R.id.nav_back_icon_detail).performClick();
		assertTrue(activity.isFinishing());
	}
}

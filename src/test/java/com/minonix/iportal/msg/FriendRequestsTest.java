/*
 * Robolectric tests of the new-friends list and of accepting, answering and viewing friend
 * requests, each run against a PortalServer that StandIn starts and signs a user into.
 * openRequests opens DialogRequestActivity and waits until the adapter holds the expected rows.
 * row maps a request index to its adapter position, which is one higher. accept drives
 * AcceptFriendRequestActivity from a row's accept button up to the first toast. Results are
 * checked in the views, in the local database reached through DBHelper and in server.store.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.StandIn;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.user.Friend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.edu.cumt.iportal.R;
import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class FriendRequestsTest {

	/**
	 * Application context used to reach DBHelper's friend and chat DAOs.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
		StandIn.signIn("lisi", "ls123456");
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop(server);
	}

	private static DialogRequestActivity openRequests(int rows) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogRequestActivity.class)
				.putExtra("targetId", "b:1");
		DialogRequestActivity activity = StandIn.open(DialogRequestActivity.class, intent).get();
		ListView list = (ListView) activity.findViewById(R.id.dialog_request_listview);
		// The adapter has two more rows than requests; row() skips the leading one, so five
		// requests wait for seven rows.
		StandIn.await("the new-friends list", () -> list.getAdapter().getCount() == rows + 2);
		return activity;
	}

	/** The request row at the position in the list: its views, as the adapter draws it. */
	private static View row(DialogRequestActivity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.dialog_request_listview);
		// Position 0 of the adapter is the leading row, so request index i is drawn at position i
		// + 1.
		return list.getAdapter().getView(position + 1, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static boolean shown(View view, int id) {
		return view.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private AcceptFriendRequestActivity accept(DialogRequestActivity requests, int position, String remark)
			throws Exception {
		row(requests, position).findViewById(R.id.item_dialog_request_accept).performClick();
		Intent intent = shadowOf(requests).getNextStartedActivity();
		AcceptFriendRequestActivity activity = StandIn.open(AcceptFriendRequestActivity.class, intent).get();
		StandIn.settle();
		// The toast is reset after the screen has settled, so the await below waits for the answer
		// to this confirmation only.
		ShadowToast.reset();
		((EditText) activity.findViewById(R.id.user_remark)).setText(remark);
		activity.findViewById(R.id.right_actionbar_base).performClick();
		StandIn.await("the answer to the acceptance", () -> ShadowToast.getLatestToast() != null);
		return activity;
	}

	@Test
	public void newFriendsListShowsStatesAndARequestThatArrives() throws Exception {
		DialogRequestActivity activity = openRequests(5);
		String[] names = { "吴九", "孙七", "郑十", "周八", "王五" };
		// Each triple gives the visibility of the accept button, the accepted mark and the refused
		// mark for the row of the same index.
		boolean[][] states = { { false, false, false }, { false, false, true }, { false, true, false },
				{ true, false, false }, { true, false, false } };
		for (int i = 0; i < 5; i++) {
			View row = row(activity, i);
			assertEquals(names[i], text(row, R.id.item_dialog_request_name));
			assertEquals(states[i][0], shown(row, R.id.item_dialog_request_accept));
			assertEquals(states[i][1], shown(row, R.id.item_dialog_request_state_yes));
			assertEquals(states[i][2], shown(row, R.id.item_dialog_request_state_no));
		}
		assertEquals("王五请求添加你为好友(我是王五)", text(row(activity, 4), R.id.item_dialog_request_reason));

		// The request can only arrive once user 1002 is online; the server command then sends an
		// addFriend from user 1001.
		StandIn.await("李四 online at the IM stand-in", () -> server.isOnline(1002));
		server.command(1001, "addFriend", new JSONObject().put("targetUserId", "u:1002").put("myReason", "老同学"));
		ListView list = (ListView) activity.findViewById(R.id.dialog_request_listview);
		// The list grows from seven to eight rows, and the new request shows at index 0 with its
		// accept button.
		StandIn.await("the arrived request in the list", () -> list.getAdapter().getCount() == 8);
		assertEquals("张三", text(row(activity, 0), R.id.item_dialog_request_name));
		assertTrue(shown(row(activity, 0), R.id.item_dialog_request_accept));
	}

	@Test
	public void acceptARequestWithGroupAndRemark() throws Exception {
		// A nine-character remark is rejected with the length toast, and the group field keeps its
		// default.
		AcceptFriendRequestActivity activity = accept(openRequests(5), 4, "一二三四五六七八九");
		assertEquals("输入的长度超过最大长度", ShadowToast.getTextOfLatestToast());
		assertEquals("我的好友", ((TextView) activity.findViewById(R.id.user_group)).getText().toString());
		ShadowToast.reset();
		((EditText) activity.findViewById(R.id.user_remark)).setText("老王");
		activity.findViewById(R.id.right_actionbar_base).performClick();
		StandIn.await("the answer to the acceptance", () -> ShadowToast.getLatestToast() != null);

		assertEquals("你们已经成为好友", ShadowToast.getTextOfLatestToast());
		assertEquals(DialogRequestActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// After acceptance the local friend row for owner 1002 holds the remark, and chat 101 is
		// marked with state "1".
		Friend wangwu = DBHelper.getInstance(app).getFriendDao().queryBuilder().where().eq("userId", 1003).and()
				.eq("ownerId", 1002).queryForFirst();
		assertEquals("老王", wangwu.getRemark());
		assertEquals("1", DBHelper.getInstance(app).getChatDao().queryForId("101").getImFriendVerifyState());
		assertEquals(-1, server.store.getJSONArray("friends").getJSONObject(9).getLong("groupId"));
		assertEquals(1002, server.store.getJSONArray("friends").getJSONObject(10).getLong("userId"));
		DialogRequestActivity requests = openRequests(5);
		assertTrue(shown(row(requests, 4), R.id.item_dialog_request_state_yes));
		((ListView) requests.findViewById(R.id.dialog_request_listview)).performItemClick(null, 4, 4);
		Intent deal = shadowOf(requests).getNextStartedActivity();
		assertEquals(DealFriendRequestActivity.class.getName(), deal.getComponent().getClassName());
		DealFriendRequestActivity dealing = StandIn.open(DealFriendRequestActivity.class, deal).get();
		dealing.findViewById(R.id.accept_friend_request).performClick();
		Intent acceptIntent = shadowOf(dealing).getNextStartedActivity();
		assertEquals("u:1006", acceptIntent.getStringExtra("fromUserId"));
		assertEquals("小李", acceptIntent.getStringExtra("targetNoteName"));

		// Signing in as the sender shows that user's single request row in the accepted state,
		// with no accept button.
		StandIn.signIn("wangwu", "ww123456");
		DialogRequestActivity theirs = openRequests(1);
		View told = row(theirs, 0);
		assertEquals("李四已同意你的好友请求", text(told, R.id.item_dialog_request_reason));
		assertTrue(shown(told, R.id.item_dialog_request_state_yes));
		assertTrue(!shown(told, R.id.item_dialog_request_accept));
		((ListView) theirs.findViewById(R.id.dialog_request_listview)).performItemClick(null, 1, 1);
		FriendRequestStateActivity answer = StandIn.open(FriendRequestStateActivity.class,
				shadowOf(theirs).getNextStartedActivity()).get();
		assertEquals("对方同意了你的好友申请", text(answer.findViewById(android.R.id.content), R.id.friend_request_deal_result));
	}

	@Test
	public void answeredRequestShowsItsStateAndTheUser() throws Exception {
		DialogRequestActivity requests = openRequests(5);
		((ListView) requests.findViewById(R.id.dialog_request_listview)).performItemClick(null, 1, 1);
		Intent intent = shadowOf(requests).getNextStartedActivity();
		FriendRequestStateActivity state = StandIn.open(FriendRequestStateActivity.class, intent).get();

		assertEquals("对方拒绝了你的好友申请",
				((TextView) state.findViewById(R.id.friend_request_deal_result)).getText().toString());
		state.findViewById(R.id.user_detail_layout).performClick();
		Intent detail = shadowOf(state).getNextStartedActivity();
		assertEquals(ContactSomeOneDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1007, detail.getLongExtra("user", 0));
	}

	@Test
	public void refusedAcceptAndMissingChat() throws Exception {
		DialogRequestActivity requests = openRequests(5);
		accept(requests, 4, "");
		Chat handled = DBHelper.getInstance(app).getChatDao().queryForId("101");
		// Setting chat 101 back to "0" in the local database only; the server has already handled
		// the request, so the second accept is answered with the already-handled toast.
		handled.setImFriendVerifyState("0");
		DBHelper.getInstance(app).getChatDao().update(handled);
		accept(requests, 4, "");
		assertEquals("该请求已处理", ShadowToast.getTextOfLatestToast());

		// No chat with id 999 exists, so the state screen finishes at once.
		Intent missing = new Intent(app, FriendRequestStateActivity.class).putExtra("chatId", "999")
				.putExtra("fromUserId", "u:1007").putExtra("fromUserName", "吴九");
		assertTrue(StandIn.open(FriendRequestStateActivity.class, missing).get().isFinishing());
	}
}

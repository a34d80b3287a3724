package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.StandIn;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.SeuMobileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.edu.cumt.iportal.R;
import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class AddFriendTest {

	/**
	 * The application context, used for string resources and preferences in the assertions.
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
		StandIn.signIn("zhangsan", "zs123456");
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop(server);
	}

	/**
	 * Fills the search field and taps the search text; callers check the toast and the result list
	 * straight after, without a wait.
	 */
	private static void search(MsgFriendsAddActivity activity, String query) {
		ShadowToast.reset();
		((EditText) activity.findViewById(R.id.activity_msg_friends_add_edit)).setText(query);
		activity.findViewById(R.id.activity_msg_friends_add_text).performClick();
	}

	/**
	 * Opens the confirm screen as the search screen would, with the target user and from set to
	 * MsgFriendsAddActivity; after a successful send the tests expect that screen to be started
	 * again.
	 */
	private static MsgFriendsAddConfirmActivity confirm(long userId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MsgFriendsAddConfirmActivity.class)
				.putExtra("userId", userId).putExtra("from", "MsgFriendsAddActivity");
		return StandIn.open(MsgFriendsAddConfirmActivity.class, intent).get();
	}

	/**
	 * Fills in remark and reason, taps the action-bar button, and blocks until any toast shows.
	 * Rejected input, success and failure all end the wait.
	 */
	private static void send(MsgFriendsAddConfirmActivity activity, String remark, String reason)
			throws InterruptedException {
		ShadowToast.reset();
		((EditText) activity.findViewById(R.id.friends_add_confirm_remark)).setText(remark);
		((EditText) activity.findViewById(R.id.friends_add_confirm_reason)).setText(reason);
		activity.findViewById(R.id.right_actionbar_base).performClick();
		StandIn.await("the answer to the friend request", () -> ShadowToast.getLatestToast() != null);
	}

	@Test
	public void searchUsersThenBlacklistedAndNewOnes() throws Exception {
		MsgFriendsAddActivity activity = StandIn.open(MsgFriendsAddActivity.class, null).get();
		// A query of only a space counts as no input.
		search(activity, " ");
		assertEquals(app.getString(R.string.tip_newfriend_noinput), ShadowToast.getTextOfLatestToast());
		// Add-from-contacts opens ContactActivity; settling lets the click's work finish before
		// the intent is read.
		activity.findViewById(R.id.add_from_contact_layout).performClick();
		StandIn.settle();
		assertEquals(ContactActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A name that matches no one gives the no-result toast.
		search(activity, "没有这个人");
		assertEquals(app.getString(R.string.tip_contact_noresult), ShadowToast.getTextOfLatestToast());

		// "wu" matches exactly one user, 吴九, who is on zhangsan's blacklist, so tapping add first
		// asks whether to continue. Only the positive answer goes on to the confirm screen, with
		// userId 1007.
		search(activity, "wu");
		ListView list = (ListView) activity.findViewById(R.id.friends_add_listview);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("吴九", ((User) list.getAdapter().getItem(0)).getUserName());
		list.getAdapter().getView(0, null, list).findViewById(R.id.friend_add_textview).performClick();
		StandIn.settle();
		assertEquals("该人员已经在你的黑名单中，是否继续添加好友？",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The confirm screen starts after the dialog's work, so the test polls for the intent
		// instead of reading it at once.
		StandIn.await("the confirm screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(1007, shadowOf(activity).getNextStartedActivity().getLongExtra("userId", 0));

		// "zheng" finds user 1008, who is not blacklisted, so the add button opens the confirm
		// screen directly, without a dialog.
		search(activity, "zheng");
		list.getAdapter().getView(0, null, list).findViewById(R.id.friend_add_textview).performClick();
		StandIn.settle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MsgFriendsAddConfirmActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1008, next.getLongExtra("userId", 0));
	}

	@Test
	public void confirmPicksGroupChecksLengthsAndSends() throws Exception {
		// The group picker is started for a result. It is opened from that intent and given the
		// confirm screen as its caller, so that the result it sets can be fed back.
		MsgFriendsAddConfirmActivity activity = confirm(1008);
		activity.findViewById(R.id.select_group).performClick();
		StandIn.settle();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		MsgGroupManageActivity groups = StandIn.open(MsgGroupManageActivity.class, picker.intent).get();
		shadowOf(groups).setCallingActivity(activity.getComponentName());
		ListView list = (ListView) groups.findViewById(R.id.group_list);
		// Three groups are listed; position 1 is 同学, clicked with 1 as both position and id.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("同学", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);
		// The picker's code and data are passed to the confirm screen by hand, and the chosen
		// group name then shows on the form.
		shadowOf(activity).receiveResult(picker.intent, shadowOf(groups).getResultCode(),
				shadowOf(groups).getResultIntent());
		assertEquals("同学",
				((TextView) activity.findViewById(R.id.friends_add_confirm_groupname)).getText().toString());

		// A 21-character reason is rejected, and so is a 9-character remark, while the 2- and
		// 4-character values of the third send pass. The same activity is reused for each try.
		send(activity, "小郑", "一二三四五六七八九十一二三四五六七八九十一");
		assertEquals("输入的验证信息长度超过最大长度", ShadowToast.getTextOfLatestToast());
		send(activity, "一二三四五六七八九", "你好");
		assertEquals("输入的别名长度超过最大长度", ShadowToast.getTextOfLatestToast());
		send(activity, "小郑", "我是张三");
		assertEquals(app.getString(R.string.tip_request_friend_ed), ShadowToast.getTextOfLatestToast());
		assertEquals(MsgFriendsAddActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The last stored chat is the friend request: sent from u:1001 to u:1008, with category 11
		// and the typed reason.
		JSONArray chats = server.store.getJSONArray("chats");
		JSONObject request = chats.getJSONObject(chats.length() - 1).getJSONObject("content");
		assertEquals("u:1001", request.getString("im_fromUserId"));
		assertEquals("u:1008", chats.getJSONObject(chats.length() - 1).getString("to"));
		assertEquals("11", request.getString("im_categoryId"));
		assertEquals("我是张三", request.getString("im_myReason"));
	}

	@Test
	public void userWhoAcceptsEveryoneBecomesAFriendAtOnce() throws Exception {
		// User 1004 accepts any request, so the send answers with the added-friend toast instead
		// of the request-sent one, even with an empty reason.
		send(confirm(1004), "老赵", "");

		assertEquals(app.getString(R.string.tip_add_friend_ed), ShadowToast.getTextOfLatestToast());
		// The friend row reaches the local database after the toast, so the test polls; a query
		// error counts as not yet written.
		StandIn.await("老赵 among the friends on the device", () -> {
			try {
				return DBHelper.getInstance(app).getFriendDao().queryBuilder().where().eq("userId", 1004).countOf() == 1;
			} catch (Exception e) {
				return false;
			}
		});
		assertEquals("老赵", DBHelper.getInstance(app).getFriendDao().queryBuilder().where().eq("userId", 1004)
				.queryForFirst().getRemark());
	}

	@Test
	public void requestThatCannotReachTheImServerFails() throws Exception {
		// Storing an expired session and reconnecting leaves the IM connection unusable, so the
		// request cannot go out.
		SeuMobileUtil.putStringFromSharedPreferences(app, "login_session", "expired");
		XMPPManager.getInstance().connect(app);
		// The chat count taken before the send lets the test prove that nothing was stored.
		int before = server.store.getJSONArray("chats").length();
		MsgFriendsAddConfirmActivity activity = confirm(1008);
		send(activity, "", "");

		assertEquals("好友请求发送失败", ShadowToast.getTextOfLatestToast());
		// On failure the confirm screen stays open.
		assertFalse(activity.isFinishing());
		assertEquals(before, server.store.getJSONArray("chats").length());
	}
}

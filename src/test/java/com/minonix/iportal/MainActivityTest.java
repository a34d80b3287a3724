/*
 * Robolectric tests of MainActivity's conversation list against the portal server that StandIn
 * starts from its seed file. Sign-in follows the app's own path: MainActivity starts LoginActivity
 * for a result, StandIn.signIn fills that form in a separate activity, and its result code is
 * handed back to MainActivity, which then loads the conversations. Requests and tasks run on other
 * threads, hence StandIn.await and StandIn.settle. MainActivity.isLogin and From_Type are static
 * and are reset before each test.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.msg.DialogMsgComponentActivity;
import com.minonix.iportal.msg.DialogNewActivity;
import com.minonix.iportal.msg.DialogRequestActivity;
import com.minonix.iportal.msg.FriendGroupManageActivity;
import com.minonix.iportal.msg.GeneralContactActivity;
import com.minonix.iportal.msg.GroupMessageActivity;
import com.minonix.iportal.msg.MsgFragment;
import com.minonix.iportal.util.SeuMobileUtil;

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
public class MainActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private PortalServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
		MainActivity.isLogin = false;
		// The other tests expect all three conversations under From_Type 1; the last two set 2 or
		// 3 and rebuild MsgFragment.
		MainActivity.From_Type = 1;
	}

	@After
	public void tearDown() throws Exception {
		StandIn.stop(server);
	}

	/** Starts the app signed out and signs in through the screen it asks for. */
	private MainActivity signedIn(String account, String password) throws Exception {
		MainActivity main = StandIn.open(MainActivity.class, null).get();
		StandIn.settle();
		return signIn(main, account, password);
	}

	private MainActivity signIn(MainActivity main, String account, String password) throws Exception {
		// The activity MainActivity started for a result must be LoginActivity; only the separate
		// sign-in's result code is passed back, with no data.
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		LoginActivity signIn = StandIn.signIn(account, password);
		shadowOf(main).receiveResult(login.intent, shadowOf(signIn).getResultCode(), null);
		// After the first rows appear, settle lets any further requests end before assertions run.
		StandIn.await("the signed-in user's conversations", () -> conversations(main).getAdapter().getCount() > 0);
		StandIn.settle();
		return main;
	}

	private static ListView conversations(MainActivity main) {
		return (ListView) main.findViewById(R.id.msgListView);
	}

	private static Conversation row(MainActivity main, int position) {
		return (Conversation) conversations(main).getAdapter().getItem(position);
	}

	@Test
	public void signedOutAsksToSignInThenListsTheUsersConversations() throws Exception {
		MainActivity main = StandIn.open(MainActivity.class, null).get();
		StandIn.settle();
		// Before sign-in, the empty-state picture must have its drawable's own size and be
		// centered in its area.
		View picture = main.findViewById(R.id.msg_empty_view);
		View area = main.findViewById(R.id.msg_empty_layout);
		assertEquals(View.VISIBLE, area.getVisibility());
		assertEquals(main.getResources().getDrawable(R.drawable.no_conv).getIntrinsicHeight(), picture.getHeight());
		assertEquals(main.getResources().getDrawable(R.drawable.no_conv).getIntrinsicWidth(), picture.getWidth());
		assertEquals((area.getWidth() - picture.getWidth()) / 2, picture.getLeft());
		assertEquals((area.getHeight() - picture.getHeight()) / 2, picture.getTop());
		signIn(main, "zhangsan", "zs123456");

		// Expected from the seed: b:2 with 5 unread, then b:0, then u:1002 whose last message is
		// the 25th, with 13 unread.
		assertEquals(3, conversations(main).getAdapter().getCount());
		assertEquals("b:2", row(main, 0).getTargetId());
		assertEquals(5, row(main, 0).getUnReadCount());
		assertEquals("b:0", row(main, 1).getTargetId());
		assertEquals("u:1002", row(main, 2).getTargetId());
		assertEquals("第25条消息", row(main, 2).getMsgContent());
		assertEquals(13, row(main, 2).getUnReadCount());
		assertTrue(ShadowToast.showedToast("非正常登录，请先登录"));
		assertTrue(ShadowToast.showedToast("用户不存在"));
	}

	@Test
	public void openEachKindAndANewMessageGoesToTheTop() throws Exception {
		MainActivity main = signedIn("zhangsan", "zs123456");
		ListView list = conversations(main);
		// Position 2 is u:1002. Robolectric only records the started intent, so the test opens
		// DialogNewActivity from it itself.
		list.performItemClick(null, 2, 2);
		Intent friend = shadowOf(main).getNextStartedActivity();
		assertEquals(DialogNewActivity.class.getName(), friend.getComponent().getClassName());
		assertEquals("u:1002", friend.getStringExtra("targetId"));
		DialogNewActivity chat = StandIn.open(DialogNewActivity.class, friend).get();
		ListView rows = (ListView) chat.findViewById(R.id.dialogListView);
		// The row counts 21 and then 26 follow from the seeded chat; changing the seed or the page
		// size changes them.
		StandIn.await("the first page of the chat", () -> rows.getAdapter().getCount() == 21);
		chat.onLoadMore(); // the older page: each of the 13 unread is read
		StandIn.await("the older page of the chat", () -> rows.getAdapter().getCount() == 26);
		chat.finish();
		list.performItemClick(null, 0, 0);
		assertEquals(DialogMsgComponentActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The IM connection must be up before user 1008's friend request is pushed; b:1 then tops
		// the list, u:1002 moves to position 3, and its unread count is 0 after the chat was read.
		StandIn.await("张三 online at the IM stand-in", () -> server.isOnline(1001));
		server.command(1008, "addFriend", new JSONObject().put("targetUserId", "u:1001").put("myReason", "同乡"));
		StandIn.await("the friend request's conversation at the top", () -> "b:1".equals(row(main, 0).getTargetId()));
		StandIn.settle();
		assertEquals("b:1", row(main, 0).getTargetId());
		assertEquals("u:1002", row(main, 3).getTargetId());
		assertEquals(0, row(main, 3).getUnReadCount());
		list.performItemClick(null, 0, 0);
		Intent requests = shadowOf(main).getNextStartedActivity();
		assertEquals(DialogRequestActivity.class.getName(), requests.getComponent().getClassName());
		assertEquals("b:1", requests.getStringExtra("targetId"));
	}

	@Test
	public void longPressDeletesAConversationAtTheStandInAndLocally() throws Exception {
		MainActivity main = signedIn("zhangsan", "zs123456");
		ListView list = conversations(main);
		// Calls the long-click listener directly and picks the dialog's first item. The
		// conversation must then leave the list and the local table, and the server must no longer
		// hold chat 201.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		StandIn.settle();
		StandIn.await("the deleted conversation to leave the list", () -> list.getAdapter().getCount() == 2);

		assertEquals(2, list.getAdapter().getCount());
		assertEquals(0, DBHelper.getInstance(app).getConversationDao().queryBuilder().where()
				.eq("targetId", "u:1002").countOf());
		assertEquals(null, StandIn.chatAt(server, "201"));
	}

	@Test
	public void topButtonsAndTheGroupMessageGrant() throws Exception {
		MainActivity main = signedIn("zhangsan", "zs123456");
		StandIn.await("the group-message button",
				() -> main.findViewById(R.id.group_msg_top).getVisibility() == View.VISIBLE);
		int[] buttons = { R.id.conncat_top, R.id.group_top, R.id.favor_top, R.id.group_msg_top };
		Class<?>[] screens = { ContactActivity.class, FriendGroupManageActivity.class, GeneralContactActivity.class,
				GroupMessageActivity.class };
		// Empties the local User table so ContactActivity opens with no rows; after the four
		// clicks and settle the test expects rows again.
		TableUtils.clearTable(DBHelper.getInstance(app).getConnectionSource(), User.class);
		ListView users = (ListView) StandIn.open(ContactActivity.class, null).get().findViewById(R.id.contact_list);
		assertEquals(0, users.getAdapter().getCount());
		// Each button must start the screen at the same index of screens.
		for (int i = 0; i < 4; i++) {
			main.findViewById(buttons[i]).performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		StandIn.settle();
		assertTrue(users.getAdapter().getCount() > 0);

		// Empties the stored login user and the first activity's recorded intents before signing
		// in as lisi in a new MainActivity, which must hide the group-message button.
		SeuMobileUtil.putStringFromSharedPreferences(app, "login_user", "");
		shadowOf(main).clearNextStartedActivities();
		MainActivity other = signedIn("lisi", "ls123456");
		StandIn.settle();
		assertEquals(View.GONE, other.findViewById(R.id.group_msg_top).getVisibility());
	}

	@Test
	public void fromTypeFiltersBoxesAndUsers() throws Exception {
		MainActivity main = signedIn("zhangsan", "zs123456");
		android.support.v4.app.FragmentManager fragments = main.getSupportFragmentManager();
		// The fragment is removed and a new one added after From_Type changes, so the list is
		// built again under the new value; 2 leaves only b:2.
		fragments.beginTransaction().remove(fragments.findFragmentById(R.id.main_content)).commit();
		fragments.executePendingTransactions();
		MainActivity.From_Type = 2;
		fragments.beginTransaction().add(R.id.main_content, MsgFragment.newInstance()).commit();
		fragments.executePendingTransactions();
		StandIn.settle();
		StandIn.await("the boxes-only list", () -> conversations(main).getAdapter().getCount() == 1);
		assertEquals("b:2", row(main, 0).getTargetId());
	}

	@Test
	public void usersOnlyFilter() throws Exception {
		MainActivity main = signedIn("zhangsan", "zs123456");
		android.support.v4.app.FragmentManager fragments = main.getSupportFragmentManager();
		fragments.beginTransaction().remove(fragments.findFragmentById(R.id.main_content)).commit();
		fragments.executePendingTransactions();
		MainActivity.From_Type = 3;
		fragments.beginTransaction().add(R.id.main_content, MsgFragment.newInstance()).commit();
		fragments.executePendingTransactions();
		StandIn.settle();
		StandIn.await("the users-only list", () -> conversations(main).getAdapter().getCount() == 1);
		assertEquals("u:1002", row(main, 0).getTargetId());
	}
}

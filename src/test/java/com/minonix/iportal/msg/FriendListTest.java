/*
 * Robolectric tests of the friend list, the per-group member manager, friend search and the group
 * list, each run against a PortalServer that StandIn starts and signs a user into. The manager
 * test changes members through MsgFriendManageActivity and checks the result in server.store with
 * groupOf. pickGroup plays the group picker by hand: it opens the picker from the intent the
 * screen started, clicks the chosen group and feeds the picker's result back to the screen. Lists
 * are checked row by row through rowTexts, which draws each row from the adapter.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.StandIn;
import com.minonix.iportal.view.SideBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.edu.cumt.iportal.R;
import stubs.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class FriendListTest {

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
	 * Scans the store's friends for owner 1001 and the given user; 0 means no such friendship row
	 * was found.
	 */
	private long groupOf(long userId) throws Exception {
		for (int i = 0; i < server.store.getJSONArray("friends").length(); i++) {
			JSONObject friend = server.store.getJSONArray("friends").getJSONObject(i);
			if (friend.getLong("ownerId") == 1001 && friend.getLong("userId") == userId) {
				return friend.getLong("groupId");
			}
		}
		return 0;
	}

	private static List<String> rowTexts(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(textId);
			// A hidden text view counts as an empty string, so the result has one entry per row
			// even where a row hides that view.
			texts.add(text.getVisibility() == View.VISIBLE ? text.getText().toString() : "");
		}
		return texts;
	}

	/**
	 * The screen learns which group to manage only from the groupId and groupName extras.
	 */
	private static ActivityController<MsgFriendManageActivity> manage(long groupId, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MsgFriendManageActivity.class)
				.putExtra("groupId", groupId).putExtra("groupName", name);
		return StandIn.open(MsgFriendManageActivity.class, intent);
	}

	/** Picks the group in the group picker the screen opened for request 3007. */
	private static void pickGroup(Activity activity, String name) throws Exception {
		// The screen must start the picker for a result with request code 3007; any other code
		// fails the test here.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(3007, picker.requestCode);
		MsgGroupManageActivity groups = StandIn.open(MsgGroupManageActivity.class, picker.intent).get();
		// Without a calling activity the picker's setResult would have no caller to record
		// against.
		shadowOf(groups).setCallingActivity(activity.getComponentName());
		ListView list = (ListView) groups.findViewById(R.id.group_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Picker items are compared with equals against the name, so they are plain group-name
			// strings; with no match nothing is clicked.
			if (list.getAdapter().getItem(i).equals(name)) {
				list.performItemClick(null, i, i);
			}
		}
		// The picker's result code and intent are handed to the screen as if the picker had
		// returned, then the move request is settled.
		shadowOf(activity).receiveResult(picker.intent, shadowOf(groups).getResultCode(),
				shadowOf(groups).getResultIntent());
		StandIn.settle();
	}

	@Test
	public void friendListWithIndex() throws Exception {
		MsgFriendListActivity activity = StandIn.open(MsgFriendListActivity.class, null).get();
		ListView list = (ListView) activity.findViewById(R.id.msg_friend_list);
		// Rows load asynchronously; the check waits for all four before reading them.
		StandIn.await("the friend list", () -> list.getAdapter().getCount() == 4);

		assertEquals(Arrays.asList("我的分组", "老李", "王五", "周八"), rowTexts(list, R.id.item_msg_friend_head_name));
		// The first row is a group row with its own index text, and each friend row shows its
		// initial.
		assertEquals(Arrays.asList("创建组", "L", "W", "Z"), rowTexts(list, R.id.item_msg_friend_index));
		SideBar sideBar = (SideBar) activity.findViewById(R.id.sideBar);
		sideBar.layout(0, 0, 20, 270);
		// With the bar 270 px tall, z is 270*25/27 + 1 = 251, which lies in the band at index 25
		// of 27 equal 10-px bands; touching there shows "Z" and selects row 3.
		float z = 270f * 25 / 27 + 1;
		sideBar.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, z, 0));
		assertEquals("Z", ((TextView) activity.findViewById(R.id.az_text)).getText().toString());
		assertEquals(3, list.getSelectedItemPosition());
	}

	@Test
	public void manageMembersMoveDeleteAndRename() throws Exception {
		MsgFriendManageActivity activity = manage(-1, "我的好友").get();
		ListView list = (ListView) activity.findViewById(R.id.friendmanage_listview);
		assertEquals(Arrays.asList("老李", "周八"), rowTexts(list, R.id.friend_name));
		// Moving with nothing selected only shows a toast.
		activity.findViewById(R.id.move_friend).performClick();
		assertEquals("请选择要移动的成员", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.right_actionbar_title_edit_layout).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.friendmanage_edit).getVisibility());
		// In edit mode, item clicks select rows; both selected friends are then moved to group 11
		// together.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		activity.findViewById(R.id.move_friend).performClick();
		pickGroup(activity, "同学");
		assertEquals("移动分组成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(11, groupOf(1002));
		assertEquals(11, groupOf(1006));
		// Back is pressed twice while the screen is still in edit mode; finishing is only checked
		// after the second press.
		activity.onBackPressed();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		activity = manage(-10, "黑名单").get();
		list = (ListView) activity.findViewById(R.id.friendmanage_listview);
		activity.findViewById(R.id.right_actionbar_title_edit_layout).performClick();
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 1, 1);
		activity.findViewById(R.id.move_friend).performClick();
		// From group -10 a move of two selected friends is refused; clicking row 1 again deselects
		// it, leaving one to move.
		assertEquals("请一个一个移动，不支持批量移动哦，亲！", ShadowToast.getTextOfLatestToast());
		list.performItemClick(null, 1, 1);
		activity.findViewById(R.id.move_friend).performClick();
		pickGroup(activity, "我的好友");
		assertEquals(-1, groupOf(1005));
		assertEquals(1, list.getAdapter().getCount());
		activity.onBackPressed();

		// Group 11 now holds three members; deleting one after confirmation leaves two.
		activity = manage(11, "同学").get();
		list = (ListView) activity.findViewById(R.id.friendmanage_listview);
		activity.findViewById(R.id.right_actionbar_title_edit_layout).performClick();
		list.performItemClick(null, 0, 0);
		activity.findViewById(R.id.delete_friend).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.settle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, list.getAdapter().getCount());

		((EditText) activity.findViewById(R.id.title_actionbar_icon_title_edit)).setText("老同学");
		activity.findViewById(R.id.right_actionbar_title_edit_layout).performClick();
		StandIn.settle();
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		JSONObject classmates = server.store.getJSONArray("groups").getJSONObject(10);
		assertEquals(11, classmates.getLong("id"));
		assertEquals("老同学", classmates.getString("name"));
		ShadowToast.reset();
		// Entering and leaving edit mode with the name unchanged must raise no toast, so no rename
		// is sent.
		activity.findViewById(R.id.right_actionbar_title_edit_layout).performClick();
		activity.findViewById(R.id.right_actionbar_title_edit_layout).performClick();
		StandIn.settle();
		assertEquals(null, ShadowToast.getLatestToast());

		ActivityController<MsgFriendManageActivity> left = manage(-1, "我的好友");
		left.get().findViewById(R.id.right_actionbar_title_edit_layout).performClick();
		// The screen is destroyed while in edit mode; a fresh screen for the same group must still
		// enter edit mode and show the edit panel.
		left.pause().stop().destroy(); // closed while editing
		activity = manage(-1, "我的好友").get();
		activity.findViewById(R.id.right_actionbar_title_edit_layout).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.friendmanage_edit).getVisibility());
	}

	@Test
	public void searchFriendsByNamePinyinLoginAndRemark() throws Exception {
		MsgFriendSearchActivity activity = StandIn.open(MsgFriendSearchActivity.class, null).get();
		EditText box = (EditText) activity.findViewById(R.id.search_editText);
		ListView list = (ListView) activity.findViewById(R.id.friend_search_listview);
		// Intrinsic height of the no_person drawable; the empty view is expected to be exactly
		// this tall.
		int picture = activity.getResources().getDrawable(R.drawable.no_person).getIntrinsicHeight();
		StandIn.settle();
		assertTrue(activity.findViewById(R.id.empty_friend_search).getHeight() > 0);
		assertEquals(picture, list.getEmptyView().getHeight());
		// Each query pairs a search text with the one friend it must match.
		String[][] queries = { { "王", "王五" }, { "zhouba", "周八" }, { "wujiu", "吴九" }, { "老", "老李" } };
		for (String[] query : queries) {
			box.setText(query[0]);
			assertEquals(1, list.getAdapter().getCount());
			assertEquals(query[1], rowTexts(list, R.id.friend_name).get(0));
			assertEquals(View.VISIBLE, list.getVisibility());
		}
		box.setText("没有这个人");
		View none = list.getEmptyView();
		StandIn.settle();
		assertEquals(View.VISIBLE, none.getVisibility());
		assertEquals(picture, none.getHeight());
		// A single space gives no rows and shows the empty_friend_search view, and clicking that
		// view finishes the screen.
		box.setText(" ");
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_friend_search).getVisibility());
		activity.findViewById(R.id.empty_friend_search).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void groupListWithCounts() throws Exception {
		MsgFriendsGroupsActivity activity = StandIn.open(MsgFriendsGroupsActivity.class, null).get();
		ListView list = (ListView) activity.findViewById(R.id.friends_columns_listview);

		assertEquals(Arrays.asList("我的好友", "黑名单", "同学", "同事"), rowTexts(list, R.id.group_name));
		// Counts are read as row text, so they are compared as strings.
		assertEquals(Arrays.asList("2", "2", "1", "0"), rowTexts(list, R.id.group_count));
		// Tapping the third group starts the add-confirm screen, which must stay open when started
		// with that intent.
		list.performItemClick(null, 2, 2);
		Intent confirm = shadowOf(activity).getNextStartedActivity();
		assertFalse(StandIn.open(MsgFriendsAddConfirmActivity.class, confirm).get().isFinishing());
	}
}
